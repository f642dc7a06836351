/*
 * Static gate for the library's log output. warn and error go to a pluggable RxFingerprintLogger,
 * lazily created as a DefaultLogger if none is set, and are dropped once disableLogging has been
 * called, since no method turns shouldLog back on.
 */
package com.zenrotia.rxfingerprint;

class Logger
{
  private static RxFingerprintLogger logger;
  private static boolean shouldLog = true;
  
  private Logger() {}
  
  private static void createDefaultLogger()
  {
    logger = new DefaultLogger();
  }
  
  static void disableLogging()
  {
    shouldLog = false;
  }
  
  static void error(String message, Throwable throwable)
  {
    if (shouldLog)
    {
      if (logger == null) {
        createDefaultLogger();
      }
      logger.error(message, throwable);
    }
  }
  
  /**
   * Passing null makes the next logged message fall back to a fresh DefaultLogger.
   */
  static void setLogger(RxFingerprintLogger logger)
  {
    Logger.logger = logger;
  }
  
  static void warn(String message)
  {
    if (shouldLog)
    {
      if (logger == null) {
        createDefaultLogger();
      }
      logger.warn(message);
    }
  }
}
