package com.talravio.DataVault;

import io.reactivex.functions.Consumer;

/**
 * Routes an encryption failure to the settings FingerprintEncryptionHandler; any other target
 * makes accept throw ClassCastException.
 */
final class SecuritySettingsErrorConsumer
implements Consumer
{
   private final Object target;
   
   private void invoke(java.lang.Object value) throws java.lang.Exception
   {
      PreferencesActivity.SecuritySettingsFragment.FingerprintEncryptionHandler handler = (PreferencesActivity.SecuritySettingsFragment.FingerprintEncryptionHandler)this.target;
      handler.onEncryptionError((Throwable)value);
   }
   
   public SecuritySettingsErrorConsumer(java.lang.Object target)
   {
      this.target = target;
   }
   
   @Override
   public final void accept(java.lang.Object value) throws java.lang.Exception
   {
      this.invoke(value);
   }
}
