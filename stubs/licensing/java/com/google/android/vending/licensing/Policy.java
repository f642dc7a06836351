/*
 * Stand-in for Google Play licensing (com.google.android.vending.licensing), which is not served
 * by any package registry. It provides only what the app calls. The checker always refuses: it
 * never grants a license.
 */
package com.google.android.vending.licensing;

/**
 * Reason codes passed to LicenseCheckerCallback. The stand-in checker only ever reports
 * NOT_LICENSED.
 */
public interface Policy
{
  int LICENSED = 1;
  int NOT_LICENSED = 2;
  int RETRY = 3;
}
