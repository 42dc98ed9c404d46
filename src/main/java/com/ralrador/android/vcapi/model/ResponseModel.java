package com.ralrador.android.vcapi.model;

/**
 * Every reply of the VaultBridge: {error, data}. Gson leaves out a null member, so the empty
 * reply is {}.
 */
public class ResponseModel
{
  private ErrorModel error;
  private Object data;

  public ResponseModel(ErrorModel error, Object data)
  {
    this.error = error;
    this.data = data;
  }
}
