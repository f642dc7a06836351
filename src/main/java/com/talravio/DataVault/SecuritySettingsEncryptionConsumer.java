/*
 * Passes each value received by this RxJava Consumer to onEncryptionResult of the
 * FingerprintEncryptionHandler nested in PreferencesActivity.SecuritySettingsFragment, casting the
 * stored target to that handler and the value to FingerprintEncryptionResult.
 */
package com.talravio.DataVault;

import com.zenrotia.rxfingerprint.data.FingerprintEncryptionResult;

import io.reactivex.functions.Consumer;

final class SecuritySettingsEncryptionConsumer
implements Consumer
{
   private final Object target;
   
   private void invoke(Object value) throws Exception
   {
      PreferencesActivity.SecuritySettingsFragment.FingerprintEncryptionHandler handler = (PreferencesActivity.SecuritySettingsFragment.FingerprintEncryptionHandler)this.target;
      handler.onEncryptionResult((FingerprintEncryptionResult)value);
   }
   
   /**
    * The target must be that nested handler, or accept throws ClassCastException.
    */
   public SecuritySettingsEncryptionConsumer(Object target)
   {
      this.target = target;
   }
   
   @Override
   public final void accept(Object value) throws Exception
   {
      this.invoke(value);
   }
}
