package com.zenrotia.rxfingerprint.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Shared part of the encryption and decryption results: the event kind and, for HELP, the message
 * to show.
 */
public abstract class FingerprintAuthenticationResult
{
  private final String message;
  private final FingerprintResult result;
  
  FingerprintAuthenticationResult(@NonNull FingerprintResult result, @Nullable String message)
  {
    this.result = result;
    this.message = message;
  }
  
  /**
   * Null except for HELP.
   */
  @Nullable
  public String getMessage()
  {
    return message;
  }
  
  @NonNull
  public FingerprintResult getResult()
  {
    return result;
  }
}
