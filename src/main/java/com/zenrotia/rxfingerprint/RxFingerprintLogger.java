package com.zenrotia.rxfingerprint;

/**
 * Receives the library's log output; Logger falls back to a DefaultLogger when none was set.
 */
public interface RxFingerprintLogger
{
  void error(String message, Throwable throwable);
  
  void warn(String message);
}
