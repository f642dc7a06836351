package com.zenrotia.rxfingerprint.data;

/**
 * Outcome of one fingerprint event. AUTHENTICATED ends the stream with the crypto result; FAILED
 * (finger not recognised) and HELP (a hint for the user) leave it waiting for another touch.
 */
public enum FingerprintResult
{
  AUTHENTICATED,  FAILED,  HELP;
}
