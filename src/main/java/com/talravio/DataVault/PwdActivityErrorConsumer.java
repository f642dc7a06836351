/*
 * Forwards each error received by this RxJava Consumer to PwdActivity.onEncryptionError, casting
 * the stored target to PwdActivity and the value to Throwable on every accept call.
 */
package com.talravio.DataVault;

import io.reactivex.functions.Consumer;

final class PwdActivityErrorConsumer
implements Consumer
{
   private final Object target;
   
   private void invoke(Object value) throws Exception
   {
      PwdActivity activity = (PwdActivity)this.target;
      activity.onEncryptionError((Throwable)value);
   }
   
   public PwdActivityErrorConsumer(Object target)
   {
      this.target = target;
   }
   
   @Override
   public final void accept(Object value) throws Exception
   {
      this.invoke(value);
   }
}
