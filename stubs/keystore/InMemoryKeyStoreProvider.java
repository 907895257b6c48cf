/*
 * Stand-in for the device's "AndroidKeyStore" security provider, which Robolectric lacks: AES keys
 * made by its KeyGenerator from a KeyGenParameterSpec are kept in memory under the spec's alias,
 * and its KeyStore finds and deletes them. The ciphers themselves come from the JDK. Each Robolectric
 * sandbox has its own copy of this class; installIfMissing puts the caller's copy in place of another's.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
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

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Imitates the device keystore in memory: the generator keeps each AES key in one shared map under
 * its spec's alias, the store reads and deletes from that map, and installIfMissing replaces
 * another class loader's copy.
 */
public final class InMemoryKeyStoreProvider extends Provider {
  static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public InMemoryKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore stand-in");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  public static void installIfMissing() {
    Provider present = Security.getProvider("AndroidKeyStore");
    // The stand-in of another Robolectric sandbox (another class loader) cannot read this one's specs.
    if (present != null && present.getClass() != InMemoryKeyStoreProvider.class
        && present.getClass().getName().equals(InMemoryKeyStoreProvider.class.getName())) {
      Security.removeProvider("AndroidKeyStore");
      present = null;
    }
    if (present == null) {
      Security.addProvider(new InMemoryKeyStoreProvider());
    }
  }

  public static final class Generator extends KeyGeneratorSpi {
    private String alias;
    private int bits = 256;
    private SecureRandom random = new SecureRandom();

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      // Only the alias and key size are read; purposes, block modes and user-authentication rules
      // in the spec are ignored, which the device keystore enforces.
      KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
      alias = spec.getKeystoreAlias();
      if (spec.getKeySize() > 0) {
        bits = spec.getKeySize();
      }
      if (random != null) {
        this.random = random;
      }
    }

    @Override
    protected void engineInit(SecureRandom random) {
      throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
    }

    @Override
    protected void engineInit(int keysize, SecureRandom random) {
      throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
    }

    @Override
    protected SecretKey engineGenerateKey() {
      byte[] bytes = new byte[bits / 8];
      random.nextBytes(bytes);
      // The raw bytes stay in the key, so getEncoded returns them; device keystore keys hide their
      // material.
      SecretKey key = new SecretKeySpec(bytes, "AES");
      KEYS.put(alias, key);
      return key;
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override
    public Key engineGetKey(String alias, char[] password) {
      return KEYS.get(alias);
    }

    @Override
    public void engineDeleteEntry(String alias) {
      KEYS.remove(alias);
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(KEYS.keySet());
    }

    @Override
    public int engineSize() {
      return KEYS.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw new UnsupportedOperationException("keys are made by the KeyGenerator");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException("keys are made by the KeyGenerator");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException("no certificates");
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException("kept in memory only");
    }
  }
}
