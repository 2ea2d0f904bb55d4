/*
 * Builds MainActivity through Robolectric and checks that its WebView loaded the bundled start
 * page and that the config and splash resources resolve by name to their generated R ids.
 */
package com.cynonix.ionicframework.TrafMobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
  @Test
  public void startLoadsTheStartPageFromTheAppsOwnResources()
  {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The lookup works only if the activity gives its WebView this same id.
    WebView webView = activity.findViewById(100);
    assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
    // getIdentifier gives 0 for a name with no resource, so a renamed or missing resource fails
    // here.
    assertEquals(R.xml.config, activity.getResources().getIdentifier("config", "xml", activity.getPackageName()));
    assertEquals(R.drawable.screen, activity.getResources().getIdentifier("screen", "drawable", activity.getPackageName()));
  }
}
