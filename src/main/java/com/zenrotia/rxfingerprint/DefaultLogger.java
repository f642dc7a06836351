package com.zenrotia.rxfingerprint;

import android.util.Log;

/**
 * Writes to android.util.Log under a single tag.
 */
class DefaultLogger
  implements RxFingerprintLogger
{
  private static final String TAG = "RxFingerprint";
  
  @Override
  public void error(String message, Throwable throwable)
  {
    Log.e(TAG, message, throwable);
  }
  
  @Override
  public void warn(String message)
  {
    Log.w(TAG, message);
  }
}
