/*
 * Runs the app under Robolectric the way a device would host it and feeds it forty magnetometer
 * readings, each followed by 100 ms of main-looper time. It then draws the activity's whole window
 * into a bitmap and writes that bitmap out as a PNG.
 */
package com.rennenia.metaldetector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.rennenia.metaldetector.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start (README): hosts the app as Android would, lets it run a few seconds with the
 * magnetometer reporting, and saves the window to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
  @Test
  public void start() throws Exception
  {
    // Must run before launch, because Robolectric does not start the manifest's lifecycle provider
    // on its own.
    AppHost.attachProcessLifecycle();
    MainActivity activity = AppHost.launch(true).get();
    // Four simulated seconds: x climbs from 30 to 69 while z swings as a sine with a period of
    // about 25 steps, so the chart gets a varying trace.
    for (int i = 0; i < 40; i++) {
      AppHost.reading(30f + i, 40f, (float) (60 * Math.sin(i / 4.0)));
      ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }
    View decor = activity.getWindow().getDecorView();
    // The bitmap takes the decor view's laid-out size, so the image matches the window.
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    File file = new File("target/screenshot.png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: " + file.getAbsolutePath());
  }
}
