/*
 * Supplies AES ciphers whose keys live in the Android Keystore under keyName, using the inherited
 * keyStore. Encryption goes through cipherForEncryption, which reuses the named key or generates
 * it on first use. Decryption goes through getCipherForDecryption, which only reads an existing
 * key and needs the IV the encryption cipher produced. Both build their cipher through
 * createCipher, so its transformation must match the key's parameters. Since the key requires user
 * authentication, the initialized cipher is usable only after the user authenticates.
 */
package com.zenrotia.rxfingerprint;

import android.annotation.TargetApi;
import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

class AesCipherProvider
  extends CipherProvider
{
  /**
   * Key length in bits given to the key generator, yielding AES-256 keys.
   */
  private static final int AES_KEY_SIZE = 256;
  
  AesCipherProvider(@NonNull Context context, @Nullable String name)
    throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException
  {
    super(context, name);
  }
  
  /**
   * Generates the key inside the Android Keystore under the given alias; the returned SecretKey is
   * a handle whose material stays in the keystore. KeyGenParameterSpec needs API 23.
   */
  @TargetApi(23)
  private static SecretKey createKey(String name)
    throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException
  {
    KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", ANDROID_KEY_STORE);
    // The block mode and padding here must match the transformation in createCipher, or cipher
    // init fails.
    KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(name, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setKeySize(AES_KEY_SIZE).setBlockModes(new String[] { KeyProperties.BLOCK_MODE_CBC }).setUserAuthenticationRequired(true).setEncryptionPaddings(new String[] { KeyProperties.ENCRYPTION_PADDING_PKCS7 }).build();
    keyGenerator.init(spec);
    return keyGenerator.generateKey();
  }
  
  /**
   * Uses keyExists to pick between reading and generating, so repeated encryptions under one name
   * share the same key.
   */
  private SecretKey findOrCreateKey(String name)
    throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, UnrecoverableKeyException, CertificateException, KeyStoreException, IOException
  {
    if (!keyExists(name)) {
      return createKey(name);
    }
    return getKey(name);
  }
  
  /**
   * Keystore entries carry no password, hence null. For a missing alias KeyStore.getKey returns
   * null, which makes a later cipher init throw.
   */
  private SecretKey getKey(String name)
    throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
  {
    return (SecretKey)keyStore.getKey(name, null);
  }
  
  @Override
  Cipher cipherForEncryption()
    throws NoSuchAlgorithmException, NoSuchPaddingException, CertificateException, UnrecoverableKeyException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException, InvalidKeyException
  {
    Cipher cipher = createCipher();
    // No IV is given, so the cipher generates one, which must be kept for decryption.
    cipher.init(Cipher.ENCRYPT_MODE, findOrCreateKey(keyName));
    return cipher;
  }
  
  /**
   * PKCS7 padding lets CBC take plaintext of any length, rounded up to whole 16-byte blocks, e.g.
   * 20 bytes of input become 32 bytes of ciphertext.
   */
  @Override
  @TargetApi(23)
  Cipher createCipher()
    throws NoSuchPaddingException, NoSuchAlgorithmException
  {
    return Cipher.getInstance("AES/CBC/PKCS7Padding");
  }
  
  /**
   * For AES in CBC mode the IV must be 16 bytes; any other length makes init throw
   * InvalidAlgorithmParameterException.
   */
  Cipher getCipherForDecryption(byte[] iv)
    throws CertificateException, NoSuchAlgorithmException, IOException, InvalidKeyException, UnrecoverableKeyException, KeyStoreException, InvalidAlgorithmParameterException, NoSuchPaddingException
  {
    Cipher cipher = createCipher();
    // This never creates a key, and iv must be the one produced at encryption.
    cipher.init(Cipher.DECRYPT_MODE, getKey(keyName), new IvParameterSpec(iv));
    return cipher;
  }
}
