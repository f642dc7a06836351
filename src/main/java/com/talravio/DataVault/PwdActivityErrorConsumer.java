package com.talravio.DataVault;

import io.reactivex.functions.Consumer;

/**
 * Forwards an encryption failure to the PwdActivity given at construction; a non-Throwable value
 * fails the cast.
 */
final class PwdActivityErrorConsumer
implements Consumer
{
   private final Object target;
   
   private void invoke(java.lang.Object value) throws java.lang.Exception
   {
      PwdActivity activity = (PwdActivity)this.target;
      activity.onEncryptionError((Throwable)value);
   }
   
   public PwdActivityErrorConsumer(java.lang.Object target)
   {
      this.target = target;
   }
   
   @Override
   public final void accept(java.lang.Object value) throws java.lang.Exception
   {
      this.invoke(value);
   }
}
