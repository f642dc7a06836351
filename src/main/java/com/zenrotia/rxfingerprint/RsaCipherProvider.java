package com.zenrotia.rxfingerprint;

import android.annotation.TargetApi;
import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Supplies RSA/ECB/PKCS1Padding ciphers for an AndroidKeyStore key pair. Only the private key
 * requires user authentication: encryption uses the public key and runs without a fingerprint,
 * decryption needs one.
 */
class RsaCipherProvider
  extends CipherProvider
{
  private static final int RSA_KEY_SIZE = 2048;
  private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
  
  RsaCipherProvider(@NonNull Context context, @Nullable String name)
    throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException
  {
    super(context, name);
  }
  
  @TargetApi(23)
  private static void createKeyPair(String name)
    throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException
  {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", ANDROID_KEY_STORE);
    // The padding here must match the transformation in createCipher, or cipher init fails.
    KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(name, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setKeySize(RSA_KEY_SIZE).setEncryptionPaddings(new String[] { KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1 }).setUserAuthenticationRequired(true).build();
    generator.initialize(spec);
    generator.generateKeyPair();
  }
  
  /**
   * Creates a key pair only when none exists under this name, so data encrypted earlier stays
   * decryptable.
   */
  private PublicKey findOrCreatePublicKey(String name)
    throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, KeyStoreException, InvalidKeySpecException
  {
    if (!keyExists(name)) {
      createKeyPair(name);
    }
    Certificate certificate = keyStore.getCertificate(name);
    if (certificate == null) {
      throw new KeyStoreException("No certificate stored for key " + name);
    }
    // The keystore's public key carries the private key's authentication restriction, so it is
    // copied into a plain key that any provider can use without a fingerprint.
    PublicKey publicKey = certificate.getPublicKey();
    return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey.getEncoded()));
  }
  
  private PrivateKey getPrivateKey(String name)
    throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidKeyException
  {
    // Keystore keys take no password, hence null.
    Key key = keyStore.getKey(name, null);
    if (!(key instanceof PrivateKey)) {
      throw new InvalidKeyException("No private key stored for key " + name);
    }
    return (PrivateKey)key;
  }
  
  @Override
  Cipher cipherForEncryption()
    throws GeneralSecurityException, IOException
  {
    Cipher cipher = createCipher();
    cipher.init(Cipher.ENCRYPT_MODE, findOrCreatePublicKey(keyName));
    return cipher;
  }
  
  @Override
  Cipher createCipher()
    throws NoSuchPaddingException, NoSuchAlgorithmException
  {
    return Cipher.getInstance(TRANSFORMATION);
  }
  
  /**
   * This never creates a key. The returned cipher can be used only after the user authenticated
   * with it.
   */
  Cipher getCipherForDecryption()
    throws NoSuchAlgorithmException, NoSuchPaddingException, KeyStoreException, UnrecoverableKeyException, InvalidKeyException
  {
    Cipher cipher = createCipher();
    cipher.init(Cipher.DECRYPT_MODE, getPrivateKey(keyName));
    return cipher;
  }
}
