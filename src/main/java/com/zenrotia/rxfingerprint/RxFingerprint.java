package com.zenrotia.rxfingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.zenrotia.rxfingerprint.data.FingerprintDecryptionResult;
import com.zenrotia.rxfingerprint.data.FingerprintEncryptionResult;
import com.zenrotia.rxfingerprint.data.FingerprintResult;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

/**
 * Entry point: encrypts and decrypts strings with AndroidKeyStore keys unlocked by a fingerprint.
 *
 * <p>Every observable starts its work on subscription. A fingerprint prompt reports FAILED and
 * HELP as items and keeps listening; a successful touch emits one AUTHENTICATED item carrying the
 * result and completes; a fingerprint error ends the stream with onError. Disposing cancels a
 * running prompt.
 *
 * <p>Encrypted text is Base64 (NO_WRAP). For AES it is the Base64 IV, ":" and the Base64
 * ciphertext; for RSA it is the Base64 ciphertext alone.
 */
public final class RxFingerprint
{
  private static final String IV_SEPARATOR = ":";
  
  private RxFingerprint() {}
  
  /**
   * Runs with the cipher the user just unlocked and returns the text for the AUTHENTICATED item.
   */
  private interface CipherOperation
  {
    String run(Cipher cipher)
      throws GeneralSecurityException;
  }
  
  /**
   * Builds one item of a result stream: its kind, the HELP message and the AUTHENTICATED text.
   */
  private interface ResultFactory<T>
  {
    T create(FingerprintResult result, String message, String value);
  }
  
  /**
   * Carries onAuthenticationError; the message is the one the system supplied.
   */
  private static final class FingerprintAuthenticationException
    extends Exception
  {
    private static final long serialVersionUID = 1L;
    
    FingerprintAuthenticationException(int errorCode, CharSequence message)
    {
      super(message != null ? message.toString() : "Fingerprint authentication error " + errorCode);
    }
  }
  
  /**
   * Shows nothing by itself: it asks the system to listen for a finger with cipher as the crypto
   * object and turns the callbacks into items of emitter.
   */
  @SuppressWarnings("deprecation")
  private static <T> void authenticate(Context context, Cipher cipher, final ObservableEmitter<T> emitter, final CipherOperation operation, final ResultFactory<T> results)
  {
    FingerprintManager manager = fingerprintManager(context);
    if (manager == null) {
      emitter.onError(new IllegalStateException("Fingerprint authentication is not available"));
      return;
    }
    final CancellationSignal cancellationSignal = new CancellationSignal();
    // Set once the system reported an outcome; the prompt is then over and needs no cancelling.
    final AtomicBoolean finished = new AtomicBoolean();
    emitter.setCancellable(() -> {
      if (!finished.get()) {
        cancellationSignal.cancel();
      }
    });
    if (emitter.isDisposed()) {
      return;
    }
    manager.authenticate(new FingerprintManager.CryptoObject(cipher), cancellationSignal, 0, new FingerprintManager.AuthenticationCallback()
    {
      @Override
      public void onAuthenticationError(int errorCode, CharSequence errString)
      {
        finished.set(true);
        emitter.tryOnError(new FingerprintAuthenticationException(errorCode, errString));
      }
      
      @Override
      public void onAuthenticationFailed()
      {
        emitter.onNext(results.create(FingerprintResult.FAILED, null, null));
      }
      
      @Override
      public void onAuthenticationHelp(int helpCode, CharSequence helpString)
      {
        emitter.onNext(results.create(FingerprintResult.HELP, helpString != null ? helpString.toString() : null, null));
      }
      
      @Override
      public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
      {
        finished.set(true);
        // Only the cipher handed back here is unlocked for the operation.
        FingerprintManager.CryptoObject cryptoObject = result.getCryptoObject();
        if (cryptoObject == null || cryptoObject.getCipher() == null) {
          emitter.tryOnError(new IllegalStateException("Authentication returned no cipher"));
          return;
        }
        String value;
        try {
          value = operation.run(cryptoObject.getCipher());
        }
        catch (GeneralSecurityException | RuntimeException e) {
          Logger.error("Cipher operation failed after authentication", e);
          emitter.tryOnError(e);
          return;
        }
        emitter.onNext(results.create(FingerprintResult.AUTHENTICATED, null, value));
        emitter.onComplete();
      }
    }, null);
  }
  
  private static byte[] decode(String text)
  {
    return Base64.decode(text, Base64.NO_WRAP);
  }
  
  /**
   * Decrypts text produced by encrypt with the same method and key name. Nothing is emitted before
   * the user touches the sensor: the AUTHENTICATED item carries the plaintext. Malformed input, a
   * missing key or an invalidated key (see keyInvalidated) end the stream with onError before any
   * prompt.
   */
  @NonNull
  public static Observable<FingerprintDecryptionResult> decrypt(@NonNull final EncryptionMethod method, @NonNull final Context context, @Nullable final String keyName, @Nullable final String encrypted)
  {
    return Observable.create(emitter -> {
      if (encrypted == null || encrypted.isEmpty()) {
        throw new IllegalArgumentException("Nothing to decrypt");
      }
      final byte[] cipherText;
      Cipher cipher;
      switch (method) {
        case AES: {
          int separator = encrypted.indexOf(IV_SEPARATOR);
          if (separator < 0) {
            throw new IllegalArgumentException("Encrypted text carries no IV");
          }
          byte[] iv = decode(encrypted.substring(0, separator));
          cipherText = decode(encrypted.substring(separator + 1));
          cipher = new AesCipherProvider(context, keyName).getCipherForDecryption(iv);
          break;
        }
        case RSA: {
          cipherText = decode(encrypted);
          cipher = new RsaCipherProvider(context, keyName).getCipherForDecryption();
          break;
        }
        default:
          throw new IllegalArgumentException("Unknown encryption method " + method);
      }
      authenticate(context, cipher, emitter, unlocked -> new String(unlocked.doFinal(cipherText), StandardCharsets.UTF_8), FingerprintDecryptionResult::new);
    });
  }
  
  /**
   * Encrypts toEncrypt under the key keyName, creating the key on first use. AES waits for a
   * fingerprint; RSA needs none, since it encrypts with the public key, and emits its
   * AUTHENTICATED item during subscription.
   */
  @NonNull
  public static Observable<FingerprintEncryptionResult> encrypt(@NonNull final EncryptionMethod method, @NonNull final Context context, @Nullable final String keyName, @NonNull final String toEncrypt)
  {
    return Observable.create(emitter -> {
      if (toEncrypt == null) {
        throw new IllegalArgumentException("Nothing to encrypt");
      }
      final byte[] plainText = toEncrypt.getBytes(StandardCharsets.UTF_8);
      switch (method) {
        case AES: {
          Cipher cipher = new AesCipherProvider(context, keyName).cipherForEncryption();
          authenticate(context, cipher, emitter, unlocked -> {
            byte[] cipherText = unlocked.doFinal(plainText);
            return encode(unlocked.getIV()) + IV_SEPARATOR + encode(cipherText);
          }, FingerprintEncryptionResult::new);
          break;
        }
        case RSA: {
          Cipher cipher = new RsaCipherProvider(context, keyName).cipherForEncryption();
          String encrypted = encode(cipher.doFinal(plainText));
          emitter.onNext(new FingerprintEncryptionResult(FingerprintResult.AUTHENTICATED, null, encrypted));
          emitter.onComplete();
          break;
        }
        default:
          throw new IllegalArgumentException("Unknown encryption method " + method);
      }
    });
  }
  
  private static String encode(byte[] data)
  {
    return Base64.encodeToString(data, Base64.NO_WRAP);
  }
  
  @SuppressWarnings("deprecation")
  @Nullable
  private static FingerprintManager fingerprintManager(Context context)
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return null;
    }
    return (FingerprintManager)context.getSystemService(Context.FINGERPRINT_SERVICE);
  }
  
  /**
   * True when the device has fingerprint hardware and at least one enrolled finger.
   */
  @SuppressWarnings("deprecation")
  public static boolean isAvailable(@NonNull Context context)
  {
    FingerprintManager manager = fingerprintManager(context);
    if (manager == null) {
      return false;
    }
    try {
      return manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }
    catch (SecurityException e) {
      Logger.warn("Fingerprint state unreadable without USE_FINGERPRINT: " + e.getMessage());
      return false;
    }
  }
  
  /**
   * True when throwable reports that the key was invalidated, e.g. because fingerprints were
   * added or removed since it was created. Data encrypted under that key is lost.
   */
  public static boolean keyInvalidated(Throwable throwable)
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && throwable instanceof KeyPermanentlyInvalidatedException;
  }
}
