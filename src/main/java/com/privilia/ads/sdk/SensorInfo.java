package com.privilia.ads.sdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * The current accelerometer reading (x, y, z), or null before the first one.
 */
final class SensorInfo {
    private static volatile float[] acceleration;

    static void init() {
        SensorManager manager = (SensorManager) SDK.getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor == null) {
            return;
        }
        manager.registerListener(new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                acceleration = new float[]{event.values[0], event.values[1], event.values[2]};
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        }, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    static float[] getAcceleration() {
        return acceleration;
    }
}
