/*
 * Decrypts a Base64 string with AES under the key built by getSecretKey and returns the plaintext
 * as a String.
 */
package com.ixrarex.statcalc;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SecretCipher {

	private static final String TAG = "l";

	/**
	 * Returns a new key spec on each call, or null if the SHA1PRNG lookup throws.
	 */
	static SecretKeySpec getSecretKey() {

		// placeholder for the 16-byte AES key
		byte[] key = new byte[16];
		String string = "any data used as random seed";
		byte[] keyStart = string.getBytes();

		SecretKeySpec skeySpec = null;

		try {
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
			sr.setSeed(keyStart);

			skeySpec = new SecretKeySpec(key, "AES");
		} catch (Exception e) {
			DebugLog.log(TAG, "AES secret key spec error: " + e.getMessage());
		}

		return skeySpec;
	}

	static String decrypt(String encodedString) {
		DebugLog.log(SecretCipher.TAG, "AES spec: " + SecretCipher.getSecretKey().toString());

		byte[] dec = new byte[0];
		try {

			// Get the cipher
			Cipher cipher = Cipher.getInstance("AES");

			// Initialize it for decryption using the SKeySpec as the key
			cipher.init(Cipher.DECRYPT_MODE, getSecretKey());

			dec = cipher.doFinal(Base64.decode(encodedString, Base64.NO_WRAP));

		} catch (Exception e) {
			DebugLog.log(TAG, "AES encryption error" + e.getMessage());
		}

		// If anything in the try block fails, dec keeps its zero-length value and an empty string
		// comes back; the bytes are decoded with the platform default charset.
		return new String(dec);
	}

}
