package com.zenrotia.rxfingerprint.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * One event of RxFingerprint.decrypt; only an AUTHENTICATED result carries the plaintext.
 */
public class FingerprintDecryptionResult
  extends FingerprintAuthenticationResult
{
  private final String decrypted;
  
  public FingerprintDecryptionResult(@NonNull FingerprintResult result, @Nullable String message, @Nullable String decrypted)
  {
    super(result, message);
    this.decrypted = decrypted;
  }
  
  /**
   * Null unless AUTHENTICATED.
   */
  @Nullable
  public String getDecrypted()
  {
    return decrypted;
  }
}
