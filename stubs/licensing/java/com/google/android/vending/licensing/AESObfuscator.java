/*
 * Stand-in for Google Play licensing (com.google.android.vending.licensing), which is not served
 * by any package registry. It provides only what the app calls. The checker always refuses: it
 * never grants a license.
 */
package com.google.android.vending.licensing;

/**
 * Accepts the arguments of the real obfuscator and keeps none of them.
 */
public class AESObfuscator
  implements Obfuscator
{
  public AESObfuscator(byte[] salt, String applicationId, String deviceId) {}
}
