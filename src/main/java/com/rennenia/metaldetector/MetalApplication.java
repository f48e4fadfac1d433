package com.rennenia.metaldetector;

import android.app.Application;

import com.rennenia.metaldetector.helpers.AppOpenManager;

/**
 * The application named in the manifest. It starts the app-open ad manager, which follows the
 * process lifecycle from then on.
 */
public class MetalApplication extends Application
{
  private AppOpenManager appOpenManager;

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.appOpenManager = new AppOpenManager(this);
  }
}
