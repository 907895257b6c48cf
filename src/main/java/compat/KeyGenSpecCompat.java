/* The API 30 form of "every use of the key needs a strong biometric". */
package compat;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

public final class KeyGenSpecCompat {
  private KeyGenSpecCompat() {
  }

  public static void setPerUseAuthentication(KeyGenParameterSpec.Builder spec) {
    spec.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
  }
}
