/*
 * Stand-in for Google Play licensing (com.google.android.vending.licensing), which is not served
 * by any package registry. It provides only what the app calls. The checker always refuses: it
 * never grants a license.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Answers every check with dontAllow(Policy.NOT_LICENSED). The answer is posted to the main
 * Looper, so it arrives later on the main thread as a server reply would, never inside
 * checkAccess.
 */
public class LicenseChecker
{
  private final Handler handler = new Handler(Looper.getMainLooper());
  
  public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {}
  
  public synchronized void checkAccess(final LicenseCheckerCallback callback)
  {
    handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        callback.dontAllow(Policy.NOT_LICENSED);
      }
    });
  }
  
  /**
   * Drops answers that have not been delivered yet.
   */
  public synchronized void onDestroy()
  {
    handler.removeCallbacksAndMessages(null);
  }
}
