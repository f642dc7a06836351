package com.talravio.DataVault;

import com.zenrotia.rxfingerprint.data.FingerprintEncryptionResult;

import io.reactivex.functions.Consumer;

/**
 * Routes each fingerprint encryption result to the settings FingerprintEncryptionHandler;
 * SecuritySettingsErrorConsumer handles the failure path for the same handler type.
 */
final class SecuritySettingsEncryptionConsumer
implements Consumer
{
   private final Object target;
   
   private void invoke(java.lang.Object value) throws java.lang.Exception
   {
      PreferencesActivity.SecuritySettingsFragment.FingerprintEncryptionHandler handler = (PreferencesActivity.SecuritySettingsFragment.FingerprintEncryptionHandler)this.target;
      handler.onEncryptionResult((FingerprintEncryptionResult)value);
   }
   
   public SecuritySettingsEncryptionConsumer(java.lang.Object target)
   {
      this.target = target;
   }
   
   @Override
   public final void accept(java.lang.Object value) throws java.lang.Exception
   {
      this.invoke(value);
   }
}
