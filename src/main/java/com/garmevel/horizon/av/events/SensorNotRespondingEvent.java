package com.garmevel.horizon.av.events;

/**
 * Indicates that the sensor has stopped providing data.
 */
public class SensorNotRespondingEvent {}
