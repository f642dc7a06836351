/*
 * Routes each value received by this RxJava Consumer to SetupActivity.onEncryptionResult, casting
 * the stored target to SetupActivity and the value to FingerprintEncryptionResult on every accept.
 */
package com.talravio.DataVault;

import com.zenrotia.rxfingerprint.data.FingerprintEncryptionResult;

import io.reactivex.functions.Consumer;

final class SetupEncryptionConsumer
implements Consumer
{
   private final Object target;
   
   /**
    * A wrong target type fails at this cast, not at construction.
    */
   private void invoke(Object value) throws Exception
   {
      SetupActivity activity = (SetupActivity)this.target;
      activity.onEncryptionResult((FingerprintEncryptionResult)value);
   }
   
   public SetupEncryptionConsumer(Object target)
   {
      this.target = target;
   }
   
   @Override
   public final void accept(Object value) throws Exception
   {
      this.invoke(value);
   }
}
