/*
 * Forwards each error received by this RxJava Consumer to onEncryptionError of the
 * FingerprintEncryptionHandler nested in PreferencesActivity.SecuritySettingsFragment, casting the
 * stored target to the handler and the value to Throwable.
 */
package com.talravio.DataVault;

import io.reactivex.functions.Consumer;

final class SecuritySettingsErrorConsumer
implements Consumer
{
   private final Object target;
   
   private void invoke(Object value) throws Exception
   {
      PreferencesActivity.SecuritySettingsFragment.FingerprintEncryptionHandler handler = (PreferencesActivity.SecuritySettingsFragment.FingerprintEncryptionHandler)this.target;
      handler.onEncryptionError((Throwable)value);
   }
   
   public SecuritySettingsErrorConsumer(Object target)
   {
      this.target = target;
   }
   
   @Override
   public final void accept(Object value) throws Exception
   {
      this.invoke(value);
   }
}
