/*
 * Adapts an RxJava Consumer to PwdActivity.onDecryptionError. Each accept casts the stored target
 * to PwdActivity, the stored dialog to AlertDialog and the value to Throwable, then hands all
 * three on.
 */
package com.talravio.DataVault;

import android.app.AlertDialog;

import io.reactivex.functions.Consumer;

final class PwdActivityDialogErrorConsumer
implements Consumer
{
   private final Object dialog;
   private final Object target;
   
   private void invoke(Object value) throws Exception
   {
      PwdActivity activity = (PwdActivity)this.target;
      AlertDialog alertDialog = (AlertDialog)this.dialog;
      activity.onDecryptionError(alertDialog, (Throwable)value);
   }
   
   /**
    * Target comes first, then dialog. Type mismatches surface as a ClassCastException only when
    * accept runs.
    */
   public PwdActivityDialogErrorConsumer(Object target, Object dialog)
   {
      this.target = target;
      this.dialog = dialog;
   }
   
   @Override
   public final void accept(Object value) throws Exception
   {
      this.invoke(value);
   }
}
