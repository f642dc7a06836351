package com.zenrotia.rxfingerprint.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * One event of RxFingerprint.encrypt; only an AUTHENTICATED result carries the encrypted text.
 */
public class FingerprintEncryptionResult
  extends FingerprintAuthenticationResult
{
  private final String encrypted;
  
  public FingerprintEncryptionResult(@NonNull FingerprintResult result, @Nullable String message, @Nullable String encrypted)
  {
    super(result, message);
    this.encrypted = encrypted;
  }
  
  /**
   * The text to pass to RxFingerprint.decrypt later; null unless AUTHENTICATED.
   */
  @Nullable
  public String getEncrypted()
  {
    return encrypted;
  }
}
