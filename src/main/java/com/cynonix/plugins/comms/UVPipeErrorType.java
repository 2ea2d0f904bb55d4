/*
 * Plugin failure categories; only ReConnect triggers one retried request.
 */
package com.cynonix.plugins.comms;

public enum UVPipeErrorType
{
  Connection, Communication, Response, ReConnect 
}
