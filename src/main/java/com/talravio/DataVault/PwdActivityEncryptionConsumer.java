/*
 * Routes each value received by this RxJava Consumer to PwdActivity.onEncryptionResult, after
 * casting the stored target to PwdActivity and the value to FingerprintEncryptionResult.
 */
package com.talravio.DataVault;

import com.zenrotia.rxfingerprint.data.FingerprintEncryptionResult;

import io.reactivex.functions.Consumer;

final class PwdActivityEncryptionConsumer
implements Consumer
{
   private final Object target;
   
   /**
    * Casts happen on every call, so a wrong target type fails at accept time, not construction.
    */
   private void invoke(Object value) throws Exception
   {
      PwdActivity activity = (PwdActivity)this.target;
      activity.onEncryptionResult((FingerprintEncryptionResult)value);
   }
   
   public PwdActivityEncryptionConsumer(Object target)
   {
      this.target = target;
   }
   
   @Override
   public final void accept(Object value) throws Exception
   {
      this.invoke(value);
   }
}
