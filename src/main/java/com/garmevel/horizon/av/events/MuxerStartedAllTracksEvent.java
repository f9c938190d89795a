/*
 * Empty class with no fields, so an instance carries only its type.
 */
package com.garmevel.horizon.av.events;

public class MuxerStartedAllTracksEvent
{

}
