package com.talravio.DataVault;

import io.reactivex.functions.Consumer;

/**
 * Forwards an encryption failure to the given SetupActivity; a non-Throwable value fails the cast.
 */
final class SetupErrorConsumer
implements Consumer
{
   private final Object target;
   
   private void invoke(java.lang.Object value) throws java.lang.Exception
   {
      SetupActivity activity = (SetupActivity)this.target;
      activity.onEncryptionError((Throwable)value);
   }
   
   public SetupErrorConsumer(java.lang.Object target)
   {
      this.target = target;
   }
   
   @Override
   public final void accept(java.lang.Object value) throws java.lang.Exception
   {
      this.invoke(value);
   }
}
