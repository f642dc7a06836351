/*
 * Adapts an RxJava Consumer to PwdActivity.onDecryptionResult. On accept, the stored target and
 * dialog are cast back to PwdActivity and AlertDialog, and the value to
 * FingerprintDecryptionResult, before the call.
 */
package com.talravio.DataVault;

import android.app.AlertDialog;

import com.zenrotia.rxfingerprint.data.FingerprintDecryptionResult;

import io.reactivex.functions.Consumer;

final class PwdActivityResultConsumer
implements Consumer
{
   private final Object dialog;
   private final Object target;
   
   private void invoke(Object value) throws Exception
   {
      PwdActivity activity = (PwdActivity)this.target;
      AlertDialog alertDialog = (AlertDialog)this.dialog;
      activity.onDecryptionResult(alertDialog, (FingerprintDecryptionResult)value);
   }
   
   /**
    * Target comes first, then dialog; both are kept as Object and checked only when accept casts
    * them.
    */
   public PwdActivityResultConsumer(Object target, Object dialog)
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
