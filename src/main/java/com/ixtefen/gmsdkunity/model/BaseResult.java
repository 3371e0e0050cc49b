/*
 * A result left untouched has code 0 and a null message, which reads as success; setMSDKError
 * copies an error over both.
 */
package com.ixtefen.gmsdkunity.model;

import com.ixtefen.sdk.android.model.MSDKError;

/** What every message to the game carries: resultCode 0 means success, anything else the error. */
public class BaseResult {
  public int resultCode;
  public String message;

  public void setMSDKError(MSDKError error) {
    resultCode = error.getCode();
    message = error.getMessage();
  }
}
