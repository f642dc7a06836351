// Stands in for the device's key store ("AndroidKeyStore"), which a host JVM lacks. It is a JCA
// provider registered by the host run and by tests through install(), never by app code.
//
// It offers the KeyStore type "AndroidKeyStore", KeyPairGenerator "RSA" and KeyGenerator "AES",
// both initialised only with an android.security.keystore.KeyGenParameterSpec. Keys are real
// software keys (so the JVM's / Conscrypt's Cipher providers can use them) held in a static
// in-memory map for the run: alias -> key (+ a minimal certificate carrying the RSA public key).
// Not modelled: user-authentication locking and key invalidation (any stored key is usable at any
// time). No Cipher is offered: under Robolectric, Conscrypt and BC already give
// "AES/CBC/PKCS7Padding" and "RSA/ECB/PKCS1Padding".
package com.talravio.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.*;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {
  public static final String NAME = "AndroidKeyStore";
  private static final long serialVersionUID = 1L;

  private record Entry(Key key, Certificate cert, Date created) {}

  private static final Map<String, Entry> KEYS = new ConcurrentHashMap<>();

  private AndroidKeyStoreStandIn() {
    super(NAME, "1.0", "Host stand-in for the device key store");
    putService(new Svc("KeyStore", NAME, Store::new));
    putService(new Svc("KeyPairGenerator", "RSA", RsaGenerator::new));
    putService(new Svc("KeyGenerator", "AES", AesGenerator::new));
  }

  /** Registers the provider once. A stand-in left by another class loader (another Robolectric
   *  sandbox) is replaced, since its KeyGenParameterSpec class is not ours. */
  public static synchronized void install() {
    Provider present = Security.getProvider(NAME);
    if (present instanceof AndroidKeyStoreStandIn) return;
    if (present != null && present.getClass().getName().equals(AndroidKeyStoreStandIn.class.getName()))
      Security.removeProvider(NAME);
    else if (present != null) return;
    Security.addProvider(new AndroidKeyStoreStandIn());
  }

  /** Forgets every key, for tests. */
  public static void reset() {
    KEYS.clear();
  }

  private final class Svc extends Service {
    private final Supplier<Object> make;
    Svc(String type, String algorithm, Supplier<Object> make) {
      super(AndroidKeyStoreStandIn.this, type, algorithm, Svc.class.getName(), null, null);
      this.make = make;
    }
    @Override public Object newInstance(Object parameter) { return make.get(); }
  }

  private static KeyGenParameterSpec spec(AlgorithmParameterSpec s) throws InvalidAlgorithmParameterException {
    if (s instanceof KeyGenParameterSpec k) return k;
    throw new InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec, got " + s);
  }

  /** Not a signed X.509 certificate: it only carries the public key (getEncoded is its SPKI). */
  private static final class PublicKeyCertificate extends Certificate {
    private static final long serialVersionUID = 1L;
    private final PublicKey key;
    PublicKeyCertificate(PublicKey key) { super("X.509"); this.key = key; }
    @Override public PublicKey getPublicKey() { return key; }
    @Override public byte[] getEncoded() { return key.getEncoded(); }
    @Override public void verify(PublicKey k) throws CertificateException { throw new CertificateException("stand-in certificate is unsigned"); }
    @Override public void verify(PublicKey k, String p) throws CertificateException { verify(k); }
    @Override public String toString() { return "AndroidKeyStore stand-in certificate for " + key.getAlgorithm() + " key"; }
  }

  private static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String a, char[] p) { Entry e = KEYS.get(a); return e == null ? null : e.key(); }
    @Override public Certificate engineGetCertificate(String a) { Entry e = KEYS.get(a); return e == null ? null : e.cert(); }
    @Override public Certificate[] engineGetCertificateChain(String a) {
      Certificate c = engineGetCertificate(a);
      return c == null ? null : new Certificate[] {c};
    }
    @Override public Date engineGetCreationDate(String a) { Entry e = KEYS.get(a); return e == null ? null : e.created(); }
    @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] chain) {
      KEYS.put(a, new Entry(k, chain == null || chain.length == 0 ? null : chain[0], new Date()));
    }
    @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] chain) throws KeyStoreException { throw new KeyStoreException("encoded keys not supported"); }
    /**
     * Certificate entries are refused here, while the Android key store accepts trusted
     * certificate entries.
     */
    @Override public void engineSetCertificateEntry(String a, Certificate c) throws KeyStoreException { throw new KeyStoreException("certificate entries not supported"); }
    @Override public void engineDeleteEntry(String a) { KEYS.remove(a); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(KEYS.keySet())); }
    @Override public boolean engineContainsAlias(String a) { return KEYS.containsKey(a); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String a) { return KEYS.containsKey(a); }
    @Override public boolean engineIsCertificateEntry(String a) { return false; }
    @Override public String engineGetCertificateAlias(Certificate c) {
      for (Map.Entry<String, Entry> e : KEYS.entrySet()) if (c != null && c.equals(e.getValue().cert())) return e.getKey();
      return null;
    }
    @Override public KeyStore.Entry engineGetEntry(String a, KeyStore.ProtectionParameter p) {
      Entry e = KEYS.get(a);
      if (e == null) return null;
      return e.key() instanceof PrivateKey k ? new KeyStore.PrivateKeyEntry(k, new Certificate[] {e.cert()})
          : new KeyStore.SecretKeyEntry((SecretKey) e.key());
    }
    @Override public void engineStore(OutputStream s, char[] p) { throw new UnsupportedOperationException("AndroidKeyStore cannot be stored"); }
    @Override public void engineLoad(InputStream s, char[] p) {
      if (s != null) throw new IllegalArgumentException("AndroidKeyStore takes no InputStream");
    }
  }

  private static final class RsaGenerator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;
    @Override public void initialize(int keySize, SecureRandom r) { throw new IllegalArgumentException("AndroidKeyStore needs a KeyGenParameterSpec"); }
    @Override public void initialize(AlgorithmParameterSpec s, SecureRandom r) throws InvalidAlgorithmParameterException { spec = spec(s); }
    @Override public KeyPair generateKeyPair() {
      if (spec == null) throw new IllegalStateException("not initialised");
      try {
        KeyPairGenerator software = KeyPairGenerator.getInstance("RSA");
        software.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
        KeyPair pair = software.generateKeyPair();
        // The pair is a plain software pair whose private key gives its bytes from getEncoded,
        // where Android key store keys return null; the spec's purposes, digests, paddings and
        // block modes are ignored, so no use is refused as it would be on a device.
        KEYS.put(spec.getKeystoreAlias(), new Entry(pair.getPrivate(), new PublicKeyCertificate(pair.getPublic()), new Date()));
        return pair;
      } catch (NoSuchAlgorithmException e) {
        throw new ProviderException(e);
      }
    }
  }

  private static final class AesGenerator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;
    private SecureRandom random = new SecureRandom();
    @Override protected void engineInit(SecureRandom r) { throw new UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec"); }
    @Override protected void engineInit(int keySize, SecureRandom r) { engineInit(r); }
    @Override protected void engineInit(AlgorithmParameterSpec s, SecureRandom r) throws InvalidAlgorithmParameterException {
      KeyGenParameterSpec k = spec(s);
      int bits = k.getKeySize() > 0 ? k.getKeySize() : 256;
      if (bits != 128 && bits != 192 && bits != 256) throw new InvalidAlgorithmParameterException("AES key size " + bits);
      spec = k;
      if (r != null) random = r;
    }
    @Override protected SecretKey engineGenerateKey() {
      if (spec == null) throw new IllegalStateException("not initialised");
      byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
      random.nextBytes(bytes);
      SecretKey key = new SecretKeySpec(bytes, "AES");
      // The key is a SecretKeySpec whose getEncoded gives its bytes, unlike Android key store
      // keys, which return null; the spec's block modes, paddings and randomized-encryption rule
      // are not enforced.
      KEYS.put(spec.getKeystoreAlias(), new Entry(key, null, new Date()));
      return key;
    }
  }
}
