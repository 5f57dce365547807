// Stand-in for the device's AndroidKeyStore JCA provider: a KeyStore that lists the keys it made
// and an AES KeyGenerator initialised with a KeyGenParameterSpec, which keeps each generated key
// under the spec's alias for the process. Encryption itself stays the JDK's.
package com.velnotix.device;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {
  /**
   * Keys live in this static map only for the life of the JVM, whereas the device keystore keeps
   * them across processes.
   */
  private static final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

  private AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "AndroidKeyStore stand-in");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  /** Installs the provider, as Android does at start. */
  public static void install() {
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreProvider());
  }

  public static final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream stream, char[] password) {}
    @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
      SecretKey key = keys.get(alias);
      return key == null ? null : new KeyStore.SecretKeyEntry(key);
    }

    @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
    @Override public int engineSize() { return keys.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public String engineGetCertificateAlias(Certificate certificate) { return null; }
    /**
     * Always null here, whereas the device keystore gives the key's creation date.
     */
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate certificate) { throw new UnsupportedOperationException(); }
  }

  public static final class Generator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException();
      spec = (KeyGenParameterSpec) params;
    }

    @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }
    @Override protected void engineInit(int keySize, SecureRandom random) { throw new UnsupportedOperationException(); }

    @Override
    protected SecretKey engineGenerateKey() {
      try {
        KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
        // With no size in the spec this picks 256 bits, whereas the device's AES key generator
        // defaults to 128.
        generator.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
        // This is a SunJCE key, so getEncoded gives its bytes, unlike device keystore keys, which
        // give null. The spec's purposes, block modes and padding are not enforced.
        SecretKey key = generator.generateKey();
        keys.put(spec.getKeystoreAlias(), key);
        return key;
      } catch (Exception error) {
        throw new IllegalStateException(error);
      }
    }
  }
}
