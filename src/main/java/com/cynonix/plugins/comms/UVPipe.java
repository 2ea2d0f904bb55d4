/*
 * Cordova plugin that sends one text command to a TCP server and returns the server's reply to
 * JavaScript. execute accepts only the "comms" action and calls comms. comms resolves the host,
 * opens a new socket, and writes a six-digit length header followed by the command. It then uses
 * read to fetch a six-digit reply length and that many bytes. UVPipeResponse parses the reply, and
 * each failure becomes a UVPipeException error object; a ReConnect failure closes the socket and
 * is retried once after one second.
 */
package com.cynonix.plugins.comms;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class UVPipe extends CordovaPlugin 
{
  private static final String LOG_TAG = "U2Pipe";
  private static final String EXECUTE_ACTION  = "comms";
  private static final String SERVER_ENCODING = "ISO-8859-1";

  /**
   * Counts ReConnect retries within one execute call. It is reset there, so each call gets at most
   * one retry.
   */
  private int _executeCount = 0;
  /**
   * The socket and streams are set in comms and released by closeSocket.
   */
  private BufferedOutputStream _out;
  private BufferedInputStream _in;
  private Socket _socket;
  
  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
  {
    // Returning false for any other action lets Cordova report the action as unknown.
    boolean ret = false;
    if (action.equals(EXECUTE_ACTION))
    {
      _executeCount = 0;
      comms(args, callbackContext);
      ret = true;
    }
    return ret;
  }
  
  // U2 Server Communcations
  private void comms(JSONArray args, CallbackContext callbackContext) throws JSONException
  {
    // Expected args are host, port, command, an array of command arguments and an optional fifth
    // timeout in milliseconds. A missing required entry throws JSONException out to the caller.
    String strHostName = args.getString(0);
    int intPort = args.getInt(1);
    String strCommand = args.getString(2);
    JSONArray argsList = args.getJSONArray(3);
    String strHostAdress = strHostName;
    try
    {
      // If name lookup fails, the raw host name is kept, and the connect step resolves or fails on
      // its own.
      InetAddress inetaddress = InetAddress.getByName(strHostName);
      strHostAdress = inetaddress.getHostAddress();
    }
    catch (Exception e)
    {
      strHostAdress = strHostName;
    }
    
    // -1 means the timeout was not given. Both that case and an explicit -1 fall back to a 10
    // second read timeout, while 0 would make reads wait without limit.
    int intTimeout = -1;
    if (args.length() >= 5)
      intTimeout = args.getInt(4);
    
    String strRequest = "";
    byte[] writeBuffer;

    _socket = new Socket();

    if (intTimeout == -1)
      intTimeout = 10000; // default to 10 seconds
    
    // Build the request
    strRequest += strCommand;
        
    // Arguments are joined with single spaces, so command GET with arguments A and B becomes "GET
    // A B". Spaces inside an argument are not escaped.
    for (int intIndex = 0; intIndex < argsList.length(); intIndex++)
    {
      strRequest += " " + argsList.getString(intIndex);
    }
 
    Log.i(LOG_TAG,"Details=" + strHostAdress + "(" + intPort + ")");
    Log.i(LOG_TAG,"Command=" + strRequest);
    try
    {
      // Communications with the Server
      try
      {
        // Set timeout and connect if required
        _socket.connect(new InetSocketAddress(strHostAdress, intPort),5000); // 5 secs for a socket to connect.
        // This timeout applies to every blocking read in read(). When it expires, a
        // SocketTimeoutException is thrown, which the general catch below reports as a Connection
        // error.
        _socket.setSoTimeout(intTimeout);
        _socket.setSoLinger(false, 0);

        //get in and out streams
        _in = new BufferedInputStream(_socket.getInputStream());
        _out = new BufferedOutputStream(_socket.getOutputStream());

      }
      catch(Exception e)
      {
        // Any connect or stream setup failure is reported as Communication and handled by the
        // UVPipeException catch.
        Log.e(LOG_TAG,"Comms Error",e);
        throw new UVPipeException(UVPipeErrorType.Communication,e,strRequest);
      }

      // Send over the command
      int intRequestLength = strRequest.length();
      // The header is a six-digit, zero-padded length, so the 7-character request "GET A B" is
      // sent as "000007GET A B". Under ISO-8859-1 the character count equals the byte count.
      NumberFormat formatter = new DecimalFormat("000000");
      String sIntRequestLength = formatter.format(intRequestLength);
      String strWriteRequest = sIntRequestLength + strRequest;

      writeBuffer = strWriteRequest.getBytes(SERVER_ENCODING);

      Log.i(LOG_TAG,"Writing " + strWriteRequest);
      _out.write(writeBuffer);
      _out.flush();

      // read in the length from 1st 6 bytes
      String strResponseLength = read(6);
                
      Log.i(LOG_TAG,"Length to read " + strResponseLength);
      int responseLength = 0;
      // A header that is not a number leaves the length at 0, which is reported below as a
      // Communication error.
      try { responseLength = Integer.parseInt(strResponseLength); } catch (NumberFormatException e) { responseLength = 0; }

      // read in the data
      if (responseLength > 0)
      {
        String strResponse = read(responseLength);
        // The reply body starts with a status character. UVPipeResponse flags "0" as an error,
        // which is rethrown here as a Response exception.
        UVPipeResponse uvresponse = new UVPipeResponse(strResponse,strRequest);
          
        if (uvresponse.IsError())
        {
          throw uvresponse.BuildUVPipeException(); 
        }
        else
        {
          callbackContext.success(uvresponse.getJSONObject());
        }
      }
      else
      {
        throw new UVPipeException(UVPipeErrorType.Communication,new Exception("Unable to read data from Socket"),strRequest);
      }
    }
    catch(UVPipeException e)
    {
      Log.e(LOG_TAG,"Comms Error",e);
      // ReConnect comes only from read(), when the server closes the connection or the first
      // attempts return nothing. The socket is closed before the one retry.
      if (e.getErrorType() == UVPipeErrorType.ReConnect)
      {
        // The retry runs comms again with the same arguments. Only the first ReConnect in an
        // execute call retries, because a second one raises the counter to 2.
        closeSocket();
        _executeCount++;
        if (_executeCount == 1)
        {
          // recurrsive call
          try { Thread.sleep(1000); } catch (Exception eee) {}
          comms(args,callbackContext);
        }
      }
      
      callbackContext.error(e.getErrorObject());
    }
    catch (Exception e)
    {
      Log.e(LOG_TAG,"Comms Error",e);
      callbackContext.error(new UVPipeException(UVPipeErrorType.Connection,e,strRequest).getErrorObject()); 
    }
    finally
    {
      // close the socket if required
      closeSocket();
    }

  }
  
  /**
   * Closes the streams and socket only when the socket has connected, then clears the stream
   * fields, ignoring any close errors. isConnected stays true after close, so the call from
   * finally after a retry closes again with no effect.
   */
  private void closeSocket()
  {
    try
    {
      if ((_socket != null) && (_socket.isConnected()))
      {
        // Clear Streams
        if (_in != null) _in.close();
        if (_out != null) _out.close();
        _socket.close();

        _in = null;
        _out = null;
      }
    }
    catch(Exception e)
    {
      // ignored
    }
  }
  
  // read in data from the socket according to length passed in
  private String read(int intLength) throws Exception 
  {
    // Returns null when nothing is read, for example when intLength is 0 and the loop never runs.
    String strResult = null;
    byte[] readbuffer;
    Log.i(LOG_TAG,"Reading " + intLength);
    
    int intTotalCount = 0;
    int intCount = 0;
     
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    
    // Reads until intLength bytes have arrived, with at most 1000 read attempts.
    while ((intTotalCount < intLength) && (intCount < 1000))
    {
      intCount++;
      // If the first two attempts brought no bytes, the third attempt throws ReConnect instead of
      // reading again.
      if ((intCount > 2) && (intTotalCount == 0))
      {
        throw new UVPipeException(UVPipeErrorType.ReConnect,new Exception("Unable to read data"),null); 
      }
      int intBuffer = intLength - intTotalCount;
      Log.i(LOG_TAG,"Read Attempt " + intCount + " Remaining " + intBuffer);
      // Each chunk is at most 1024 bytes and never more than what is still missing, so no bytes
      // past this message are consumed. For 2500 bytes, full reads give chunks of 1024, 1024 and
      // 452.
      if (intBuffer < 1024)
      {
        readbuffer = new byte[intBuffer];
      }
      else
      {
        readbuffer = new byte[1024];
      }
      int intRead = _in.read(readbuffer,0,readbuffer.length);
      // -1: the server closed the connection before all the data came.
      if (intRead == -1)
      {
        throw new UVPipeException(UVPipeErrorType.ReConnect,new Exception("Unable to read data"),null); 
      }
      baos.write(readbuffer,0,intRead);
      
      intTotalCount += intRead;
      Log.i(LOG_TAG,"Read Attempt Complete - " + intRead);
    }
    Log.i(LOG_TAG,"Read Complete - " + intTotalCount);
    if (intTotalCount > 0) { strResult = new String(baos.toByteArray(),0,intTotalCount,SERVER_ENCODING); }
    
    return strResult;
    
  }

}
