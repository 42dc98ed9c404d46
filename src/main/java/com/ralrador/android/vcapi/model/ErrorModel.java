package com.ralrador.android.vcapi.model;

/**
 * The error of a VaultBridge reply: {code, message}.
 */
public class ErrorModel
{
  private int code;
  private String message;

  public ErrorModel(int code, String message)
  {
    this.code = code;
    this.message = message;
  }
}
