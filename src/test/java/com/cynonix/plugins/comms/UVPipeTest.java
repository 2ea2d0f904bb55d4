/*
 * Tests the UVPipe plugin's "comms" action end to end over real loopback sockets. A U2Server runs
 * on a daemon thread, started once for the class, and answers the well-formed requests. Single
 * tests open their own ServerSockets to stage a silent server, a closed port and a dropped
 * connection. Each call builds a fresh activity through StartApp.comms and checks the status and
 * the JSON message that the page would get. The arguments run host, port, command, argument array
 * and then timeout in milliseconds.
 */
package com.cynonix.plugins.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.cynonix.ionicframework.TrafMobile.MainActivity;
import com.cynonix.ionicframework.TrafMobile.StartApp;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UVPipeTest
{
  private static U2Server server;

  @BeforeClass
  public static void startServer() throws Exception
  {
    // Port 0 lets the system pick a free port, which the tests read back with getPort.
    server = new U2Server(0);
    Thread thread = new Thread(server);
    // The accept loop never ends, and as a daemon thread it does not keep the JVM alive once the
    // tests finish.
    thread.setDaemon(true);
    thread.start();
  }

  /** A freshly started app. */
  private static MainActivity app()
  {
    // Each call gets its own activity and plugin instance, so no plugin state carries over between
    // tests.
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Runs one "comms" call and returns the result that reached the page. */
  private static PluginResult comms(Object... args) throws Exception
  {
    return StartApp.comms(app(), new JSONArray(args));
  }

  @Test
  public void commandWithArgumentsIsAnsweredByTheServer() throws Exception
  {
    PluginResult result = comms("localhost", server.getPort(), "CMD", new JSONArray("[A,B]"), 5000);
    assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
    JSONObject reply = new JSONObject(result.getMessage());
    assertFalse(reply.getBoolean("error"));
    assertEquals("CMD A B", reply.getString("response"));
    assertEquals("CMD A B", reply.getString("request"));
  }

  @Test
  public void serverErrorFlagGivesResponseError() throws Exception
  {
    PluginResult result = comms("localhost", server.getPort(), "", new JSONArray());
    assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
    JSONObject error = new JSONObject(result.getMessage());
    assertEquals("Response", error.getString("errorCode"));
    assertEquals("Empty request", error.getString("exception"));
  }

  @Test
  public void failuresGiveCommunicationAndConnectionErrors() throws Exception
  {
    int port;
    // Backlog 1 on loopback: the connection completes in the backlog although accept is never
    // called, so the plugin's read waits out its 300 ms.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      port = socket.getLocalPort();
      // A server that takes the connection and never answers: the read times out.
      PluginResult silent = comms("localhost", port, "CMD", new JSONArray(), 300);
      assertEquals("Connection", new JSONObject(silent.getMessage()).getString("errorCode"));
    }
    // Closed now: the connection is refused.
    PluginResult refused = comms("localhost", port, "CMD", new JSONArray(), 300);
    assertEquals("Communication", new JSONObject(refused.getMessage()).getString("errorCode"));
  }

  @Test
  public void connectionClosedBeforeTheReplyIsRetriedOnANewSocket() throws Exception
  {
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      // This local thread shadows the shared server field.
      Thread server = new Thread(() -> {
        // Reads "000003CMD" on two connections: closes the first unanswered, answers the second.
        for (String reply : new String[] {"", "0000031OK"})
        {
          try (Socket connection = socket.accept())
          {
            // 9 bytes are the "000003" header plus "CMD".
            new DataInputStream(connection.getInputStream()).readFully(new byte[9]);
            // The empty reply closes the connection with no data. "0000031OK" is length 3, flag 1
            // and text "OK", which is the response the retry must return.
            connection.getOutputStream().write(reply.getBytes("ISO-8859-1"));
          }
          catch (Exception e) {}
        }
      });
      server.setDaemon(true);
      server.start();
      PluginResult result = comms("localhost", socket.getLocalPort(), "CMD", new JSONArray(), 5000);
      assertEquals("OK", new JSONObject(result.getMessage()).getString("response"));
    }
  }

  @Test
  public void unknownActionIsNotHandled() throws Exception
  {
    // Passing a null callback relies on the plugin returning false for an unknown action without
    // touching the callback.
    assertFalse(StartApp.uvPipe(app()).execute("other", new JSONArray(), null));
  }
}
