/*
 * Encrypts and decrypts small byte arrays with an AES-256-GCM key kept in the Android Keystore
 * under one fixed alias, through a process-wide singleton. encrypt creates the key on first use.
 * decrypt only looks the key up and fails if it is missing, so nothing can be decrypted until an
 * encrypt call has made the key. Ciphertext travels as one array: the 12-byte IV the cipher chose,
 * followed by the GCM output with its 16-byte tag. Loading the class loads the native library and
 * runs nativeInit once.
 */
package com.jalrano.mobile;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import androidx.annotation.Keep;
import runtime.KotlinIntrinsics;

@Keep
public final class AndroidCredentialCipher {
    /**
     * Static initializers run in textual order, so this instance exists before the static block at
     * the end calls nativeInit on it.
     */
    public static final AndroidCredentialCipher INSTANCE = new AndroidCredentialCipher();

    /**
     * Changing this name makes decrypt throw for all earlier ciphertext, because decrypt never
     * creates a key.
     */
    private static final String ALIAS = "com.jalrano.mobile.credentials.v1";

    private native void nativeInit();

    public final void initialize() {
        // Calling this forces the static initializer, which loads the native library.
    }

    private AndroidCredentialCipher() {}

    private final SecretKey key(boolean create) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);

        Key existing = store.getKey(ALIAS, null);
        // Only a SecretKey entry is reused; a missing entry or one of any other type leads to the
        // exception below or to a new key, depending on create.
        SecretKey key = existing instanceof SecretKey ? (SecretKey) existing : null;
        if (key != null) {
            return key;
        }

        if (!create) {
            throw new IllegalStateException("Credential key unavailable");
        }

        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build();
        generator.init(spec);
        return generator.generateKey();
    }

    public final synchronized byte[] encrypt(byte[] data) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        KotlinIntrinsics.checkNotNullParameter("data", data);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        // The Keystore cipher picks the IV during init, and decrypt assumes exactly 12 IV bytes at
        // the front, so any other length is refused here.
        if (cipher.getIV().length != 12) {
            throw new IllegalStateException("Check failed.".toString());
        }
        byte[] iv = cipher.getIV();
        KotlinIntrinsics.checkNotNullExpressionValue("getIV(...)", iv);
        byte[] ciphertext = cipher.doFinal(data);
        KotlinIntrinsics.checkNotNullExpressionValue("doFinal(...)", ciphertext);
        // Example: 5 bytes of data give 21 bytes of GCM output (5 plus the 16-byte tag), so output
        // is 33 bytes, with the IV at offsets 0 to 11.
        byte[] output = Arrays.copyOf(iv, iv.length + ciphertext.length);
        System.arraycopy(ciphertext, 0, output, iv.length, ciphertext.length);
        KotlinIntrinsics.checkNotNull(output);
        return output;
    }

    public final synchronized byte[] decrypt(byte[] data) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        KotlinIntrinsics.checkNotNullParameter("data", data);
        // 28 is the 12-byte IV plus the 16-byte tag, which is the size an encrypted empty array
        // has; shorter input cannot be valid.
        if (!(data.length >= 28)) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, Arrays.copyOfRange(data, 0, 12)));
        int size = data.length;
        int i = 12;
        // Always true after the length requirement, so everything after the IV is decrypted; an
        // altered or truncated array fails tag verification in doFinal and throws.
        if (i <= size) {
            byte[] doFinal = cipher.doFinal(data, i, data.length - i);
            KotlinIntrinsics.checkNotNullExpressionValue("doFinal(...)", doFinal);
            return doFinal;
        }
        throw new IndexOutOfBoundsException("toIndex (" + i + ") is greater than size (" + size + ").");
    }

    static {
        System.loadLibrary("jalrano_lib");
        INSTANCE.nativeInit();
    }
}
