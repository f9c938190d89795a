/*
 * Gives Gson the full generic type of the per-facing parameters map.
 */
package com.garmevel.horizon.utils;

import android.hardware.Camera;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

final class ParametersMapType extends TypeToken<HashMap<Integer, Camera.Parameters>>{}
