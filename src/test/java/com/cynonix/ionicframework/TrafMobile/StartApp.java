/*
 * Drives the app from a test run, with Robolectric in place of a device. The activity is built
 * through its lifecycle, and the URL its WebView loaded is printed. When the comms property is
 * set, its JSON array goes to the UVPipe plugin held by the activity's plugin manager. comms and
 * uvPipe are public and static so other tests can reuse the same path into the plugin.
 */
package com.cynonix.ionicframework.TrafMobile;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app here, where Robolectric stands in for the device (see the README):
 * mvn -q test -Dtest=StartApp [-Dcomms='["localhost",7000,"CMD",["A","B"],5000]']
 * It starts MainActivity and prints the page its WebView loads. Given comms, it hands those
 * arguments to the running app's UVPipe plugin, as cordova.exec does, and prints the reply.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
  @Test
  public void start() throws Exception
  {
    // setup() drives the activity through create, start and resume, so the WebView and the plugin
    // manager exist before they are read.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView webView = activity.findViewById(100);
    System.out.println("MainActivity started; its WebView loaded " + shadowOf(webView).getLastLoadedUrl());
    String comms = System.getProperty("comms");
    // Without the property no plugin call is made.
    if (comms == null)
      return;
    PluginResult result = comms(activity, new JSONArray(comms));
    // getStatus returns an int, so it is compared with the enum's ordinal; anything but OK is
    // reported here as error.
    String callback = result.getStatus() == PluginResult.Status.OK.ordinal() ? "success" : "error";
    System.out.println("UVPipe comms " + callback + ": " + result.getMessage());
  }

  /** Hands args to the running app's UVPipe as cordova.exec does; returns the result the page gets. */
  public static PluginResult comms(MainActivity activity, JSONArray args) throws Exception
  {
    // A one-element array, because the anonymous callback can only capture effectively final
    // locals.
    PluginResult[] result = new PluginResult[1];
    // The null webView is not reached, because sendPluginResult is overridden and keeps the result
    // instead.
    uvPipe(activity).execute("comms", args, new CallbackContext("UVPipe0", null)
    {
      @Override
      public void sendPluginResult(PluginResult pluginResult)
      {
        // Cordova hands only the first result of a call to the page.
        if (result[0] == null) result[0] = pluginResult;
      }
    });
    // Holds only a result sent before execute returned; a result sent later from another thread is
    // not seen here.
    return result[0];
  }

  /** The plugin as the running app's PluginManager hands it to cordova.exec calls. */
  public static CordovaPlugin uvPipe(MainActivity activity)
  {
    // The field is read by name through reflection, so renaming it in the activity's class
    // hierarchy breaks this only at run time.
    CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
    // This is the instance the plugin manager keeps, the same one that cordova.exec calls reach.
    return appView.getPluginManager().getPlugin("UVPipe");
  }
}
