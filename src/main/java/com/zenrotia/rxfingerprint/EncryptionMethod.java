package com.zenrotia.rxfingerprint;

/**
 * Chooses the key type behind RxFingerprint.encrypt and RxFingerprint.decrypt. AES needs a
 * fingerprint for both directions; RSA encrypts with the public key at once and needs a
 * fingerprint only to decrypt with the private key.
 */
public enum EncryptionMethod
{
  AES,  RSA;
}
