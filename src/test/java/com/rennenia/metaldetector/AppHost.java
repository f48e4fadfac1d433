package com.rennenia.metaldetector;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.rennenia.metaldetector.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The host's part, as Android does it on a device: the manifest's lifecycle provider, a
 * magnetometer, and MainActivity started from its launcher intent (the application first).
 */
public final class AppHost
{
  private AppHost() {}

  /** Robolectric starts no manifest providers; one test class per JVM may call this. */
  public static void attachProcessLifecycle()
  {
    Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
  }

  public static ActivityController<MainActivity> launch(boolean magnetometer)
  {
    Context context = RuntimeEnvironment.getApplication();
    if (magnetometer) {
      shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(context, MainActivity.class.getName());
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  /** The magnetometer reports one reading (µT on each axis). */
  public static void reading(float x, float y, float z)
  {
    Sensor sensor = sensors().getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    shadowOf(sensors()).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { x, y, z }).build());
  }

  private static SensorManager sensors()
  {
    return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
  }
}
