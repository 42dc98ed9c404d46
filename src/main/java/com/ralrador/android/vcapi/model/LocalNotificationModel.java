package com.ralrador.android.vcapi.model;

/**
 * A scheduled local notification as the page reads it: {date, text, action,
 * callbackFunctionName, callbackParameter}; date is "yyyy-MM-dd'T'HH:mm:ss".
 */
public class LocalNotificationModel
{
  private String date;
  private String text;
  private String action;
  private String callbackFunctionName;
  private String callbackParameter;

  public void setDate(String date)
  {
    this.date = date;
  }

  public void setText(String text)
  {
    this.text = text;
  }

  public void setAction(String action)
  {
    this.action = action;
  }

  public void setCallbackFunctionName(String callbackFunctionName)
  {
    this.callbackFunctionName = callbackFunctionName;
  }

  public void setCallbackParameter(String callbackParameter)
  {
    this.callbackParameter = callbackParameter;
  }
}
