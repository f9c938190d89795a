package com.garmevel.horizon.av.events;

/**
 * Indicates that the sensor is providing data again.
 */
public class SensorRespondedEvent {}
