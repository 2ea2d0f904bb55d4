package com.cynonix.plugins.comms;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a reply body whose first character is a status flag and whose remainder is the response
 * text.
 */
public class UVPipeResponse
{
  private static final String LOG_TAG = "U2Pipe";
  private static String _newLine = "\r\n";
  
  private String _response;
  private boolean _isError;
  private String _request;

  public UVPipeResponse(String Data, String Request)
  {
    // Null or empty data is an error with a null response text.
    if ((Data == null) || (Data.isEmpty()))
    {
      // error
      _isError = true;
    }
    else
    {
      // the first character is a status flag, "0" marks an error
      if (Data.startsWith("0"))
      {
        _isError = true;
      }
      // The flag is dropped whatever its value, e.g. "1OK\r\n" gives "OK".
      _response = Data.substring(1);
      // removing the \r\n at the end of the line
      if (_response.endsWith(_newLine))
        _response = _response.substring(0, _response.length() - _newLine.length());
    }
    
    // store the request if passed in.
    _request = Request;
  }
  
  public JSONObject getJSONObject() throws JSONException
  {
      JSONObject retObject = new JSONObject();
      retObject.put("error", _isError);
      retObject.put("response", _response);
      retObject.put("request", _request);
      return retObject;
  }

  public boolean IsError() 
  {
    return _isError;
  }
  
  /**
   * The response text becomes the message, so a server error text reaches JavaScript as
   * "exception".
   */
  public UVPipeException BuildUVPipeException()
  {
    return new UVPipeException(UVPipeErrorType.Response,new Exception(_response),_request);
  }
}
