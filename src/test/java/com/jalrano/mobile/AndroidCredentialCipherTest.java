/*
 * Checks the credential cipher singleton against the AndroidKeyStore alias it keys under. The
 * first encrypt creates the key. Sealed output is a 12-byte IV, then the ciphertext, then a
 * 16-byte tag. Decrypt rejects truncated, altered or keyless input. The @Before step deletes the
 * alias, so each test starts with no key.
 */
package com.jalrano.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;

import keystore.InMemoryKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cipher as the native core calls it, over the keystore stand-in Rust.create installs at start. */
@RunWith(RobolectricTestRunner.class)
public class AndroidCredentialCipherTest {
  /**
   * This must match the alias the cipher uses, or the containsAlias and deleteEntry steps would
   * check and drop nothing.
   */
  static final String ALIAS = "com.jalrano.mobile.credentials.v1";
  static final AndroidCredentialCipher CIPHER = AndroidCredentialCipher.INSTANCE;
  KeyStore store;

  @Before
  public void dropTheKey() throws Exception {
    InMemoryKeyStoreProvider.installIfMissing();
    store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    store.deleteEntry(ALIAS);
  }

  @Test
  public void firstEncryptMakesTheKeyAndDecryptGivesTheDataBack() throws Exception {
    byte[] secret = "secret".getBytes(StandardCharsets.UTF_8);
    assertFalse(store.containsAlias(ALIAS));
    byte[] sealed = CIPHER.encrypt(secret);
    assertTrue(store.containsAlias(ALIAS));
    assertEquals(12 + secret.length + 16, sealed.length); // IV, ciphertext, tag
    assertArrayEquals(secret, CIPHER.decrypt(sealed));
  }

  @Test
  public void decryptRefusesShortAlteredOrKeylessInput() throws Exception {
    byte[] sealed = CIPHER.encrypt(new byte[0]);
    assertEquals(0, CIPHER.decrypt(sealed).length); // 28 bytes: the shortest valid input
    // 27 bytes is one short of IV plus tag, so the length check throws before any decryption is
    // tried.
    assertThrows(IllegalArgumentException.class, () -> CIPHER.decrypt(Arrays.copyOf(sealed, 27)));
    byte[] altered = sealed.clone();
    // For empty plaintext the tag occupies bytes 12 to 27, so flipping byte 20 changes the tag and
    // GCM authentication fails.
    altered[20] ^= 1;
    assertThrows(AEADBadTagException.class, () -> CIPHER.decrypt(altered));
    store.deleteEntry(ALIAS);
    // Once the key is deleted, decrypting earlier output must fail with IllegalStateException.
    assertThrows(IllegalStateException.class, () -> CIPHER.decrypt(sealed));
  }
}
