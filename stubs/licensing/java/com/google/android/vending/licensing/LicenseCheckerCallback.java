/*
 * Stand-in for Google Play licensing (com.google.android.vending.licensing), which is not served
 * by any package registry. It provides only what the app calls. The checker always refuses: it
 * never grants a license.
 */
package com.google.android.vending.licensing;

/**
 * Receives the answer of LicenseChecker.checkAccess on the main thread.
 */
public interface LicenseCheckerCallback
{
  void allow(int reason);
  
  void applicationError(int errorCode);
  
  void dontAllow(int reason);
}
