/*
 * Forwards each error received by this RxJava Consumer to SetupActivity.onEncryptionError, casting
 * the stored target to SetupActivity and the value to Throwable on every accept.
 */
package com.talravio.DataVault;

import io.reactivex.functions.Consumer;

final class SetupErrorConsumer
implements Consumer
{
   private final Object target;
   
   private void invoke(Object value) throws Exception
   {
      SetupActivity activity = (SetupActivity)this.target;
      activity.onEncryptionError((Throwable)value);
   }
   
   public SetupErrorConsumer(Object target)
   {
      this.target = target;
   }
   
   @Override
   public final void accept(Object value) throws Exception
   {
      this.invoke(value);
   }
}
