package com.talravio.DataVault;

import com.zenrotia.rxfingerprint.data.FingerprintEncryptionResult;

import io.reactivex.functions.Consumer;

/**
 * Delivers each fingerprint encryption result to the given SetupActivity; SetupErrorConsumer
 * handles its failures.
 */
final class SetupEncryptionConsumer
implements Consumer
{
   private final Object target;
   
   private void invoke(java.lang.Object value) throws java.lang.Exception
   {
      SetupActivity activity = (SetupActivity)this.target;
      activity.onEncryptionResult((FingerprintEncryptionResult)value);
   }
   
   public SetupEncryptionConsumer(java.lang.Object target)
   {
      this.target = target;
   }
   
   @Override
   public final void accept(java.lang.Object value) throws java.lang.Exception
   {
      this.invoke(value);
   }
}
