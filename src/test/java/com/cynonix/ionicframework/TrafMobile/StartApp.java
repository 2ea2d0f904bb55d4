package com.cynonix.ionicframework.TrafMobile;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app here, where Robolectric stands in for the device (see the README):
 * mvn -q test -Dtest=StartApp
 * It starts MainActivity and prints the page its WebView loads.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
  @Test
  public void start()
  {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView webView = activity.findViewById(100);
    System.out.println("MainActivity started; its WebView loaded " + shadowOf(webView).getLastLoadedUrl());
  }
}
