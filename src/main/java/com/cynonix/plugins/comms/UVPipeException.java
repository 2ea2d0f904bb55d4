/*
 * Checked exception that carries a UVPipeErrorType, the underlying exception and the request text.
 * getErrorObject turns it into the JSON passed to the Cordova error callback.
 */
package com.cynonix.plugins.comms;

import org.json.JSONException;
import org.json.JSONObject;

public class UVPipeException extends Exception
{
  private Exception _baseException;
  private String _baseCommand;
  private UVPipeErrorType _errorType;

  public UVPipeException(UVPipeErrorType errorType, Exception innerException, String baseCommand)
  {
    super();
    _errorType = errorType;
    _baseException = innerException;
    _baseCommand = baseCommand;
  }
  
  /**
   * Builds errorCode, exception (the inner exception's message) and errorDesc. The stored request
   * text is not included.
   */
  public JSONObject getErrorObject() throws JSONException
  {
    JSONObject retObject = new JSONObject();
    retObject.put("errorCode", _errorType);
    retObject.put("exception", _baseException.getMessage());
    String strErrorDescription = "Unknown";
    // errorDesc repeats the constant's name for each of the four values; "Unknown" is only the
    // fallback.
    switch (_errorType)
    {
      case Connection: 
        strErrorDescription = "Connection";
        break;
      case Communication: 
        strErrorDescription = "Communication";
        break;
      case Response:
        strErrorDescription = "Response";
        break;
      case ReConnect:
        strErrorDescription = "ReConnect";
    }
    retObject.put("errorDesc",strErrorDescription);
    return retObject;
  }
  
  public UVPipeErrorType getErrorType() 
  {
    return _errorType;
  }
}
