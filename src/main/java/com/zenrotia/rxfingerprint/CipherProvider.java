package com.zenrotia.rxfingerprint;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Base for the providers of keystore-backed ciphers. It opens the "AndroidKeyStore" once per
 * instance and fixes the key alias that every cipher of this instance uses.
 */
abstract class CipherProvider
{
  static final String ANDROID_KEY_STORE = "AndroidKeyStore";
  
  final String keyName;
  final KeyStore keyStore;
  
  /**
   * A null name selects a per-application default alias.
   */
  CipherProvider(@NonNull Context context, @Nullable String keyName)
    throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException
  {
    this.keyName = keyName != null ? keyName : context.getPackageName() + ".fingerprint_key";
    keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
    // The AndroidKeyStore takes no stream or password.
    keyStore.load(null);
  }
  
  /**
   * Returns an uninitialised cipher whose transformation matches the generated key.
   */
  abstract Cipher createCipher()
    throws NoSuchPaddingException, NoSuchAlgorithmException;
  
  /**
   * Returns a cipher initialised for encryption, creating the key when none exists yet.
   */
  abstract Cipher cipherForEncryption()
    throws GeneralSecurityException, IOException;
  
  boolean keyExists(String name)
    throws KeyStoreException
  {
    return keyStore.containsAlias(name);
  }
}
