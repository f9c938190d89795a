package com.garmevel.horizon.utils;

import android.hardware.Camera;

import com.google.b.c.a_2;

import java.util.HashMap;

/**
 * A named subclass keeps the HashMap<Integer, Camera.Parameters> type argument readable through
 * getType().
 */
final class ParametersMapType extends a_2<HashMap<Integer, Camera.Parameters>>{}
