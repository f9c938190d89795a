/*
 * Declares an empty configuration class with no fields or methods.
 */
package com.garmevel.horizon.av;

public class SessionConfig {

}
