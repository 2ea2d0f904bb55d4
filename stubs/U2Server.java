/*
 * Stand-in for the U2 server, which can't be had here. It speaks UVPipe's framing and does
 * nothing else. Start it with: java stubs/U2Server.java PORT   (it listens on 127.0.0.1)
 * Each connection carries one request: a six-digit zero-padded length, then that many ISO-8859-1
 * bytes. The reply has the same framing and a status flag first: "1", the request text and "\r\n"
 * when the request has text; "0" and a short error text when it is empty.
 */
package com.cynonix.plugins.comms;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

public class U2Server implements Runnable
{
  private static final Charset SERVER_ENCODING = Charset.forName("ISO-8859-1");

  private final ServerSocket _server;

  public U2Server(int port) throws Exception
  {
    _server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
  }

  public int getPort()
  {
    return _server.getLocalPort();
  }

  public static void main(String[] args) throws Exception
  {
    U2Server server = new U2Server(Integer.parseInt(args[0]));
    System.out.println("U2 stand-in listening on 127.0.0.1:" + server.getPort());
    server.run();
  }

  @Override
  public void run()
  {
    while (true)
    {
      try (Socket socket = _server.accept())
      {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] header = new byte[6];
        in.readFully(header);
        byte[] body = new byte[Integer.parseInt(new String(header, SERVER_ENCODING))];
        in.readFully(body);
        String request = new String(body, SERVER_ENCODING);
        String reply = request.isEmpty() ? "0Empty request" : "1" + request + "\r\n";
        OutputStream out = socket.getOutputStream();
        out.write((String.format("%06d", reply.length()) + reply).getBytes(SERVER_ENCODING));
        out.flush();
      }
      catch (Exception e)
      {
        // A broken request ends only its own connection.
        System.err.println("U2 stand-in: " + e);
      }
    }
  }
}
