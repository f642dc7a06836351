package com.talravio.DataVault;

import android.app.AlertDialog;

import io.reactivex.functions.Consumer;

/**
 * Passes a decryption failure and the captured AlertDialog to PwdActivity; casts run per call, so
 * wrong constructor arguments surface only then.
 */
final class PwdActivityDialogErrorConsumer
implements Consumer
{
   private final Object dialog;
   private final Object target;
   
   private void invoke(java.lang.Object value) throws java.lang.Exception
   {
      PwdActivity activity = (PwdActivity)this.target;
      AlertDialog alertDialog = (AlertDialog)this.dialog;
      activity.onDecryptionError((AlertDialog)alertDialog, (Throwable)value);
   }
   
   public PwdActivityDialogErrorConsumer(java.lang.Object target, java.lang.Object dialog)
   {
      this.target = target;
      this.dialog = dialog;
   }
   
   @Override
   public final void accept(java.lang.Object value) throws java.lang.Exception
   {
      this.invoke(value);
   }
}
