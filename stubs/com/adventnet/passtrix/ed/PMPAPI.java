// Stand-in for the host's encryption API: reversible AES-GCM encryption, key derived from setting pmp.ed.key (made on first use).
package com.adventnet.passtrix.ed;

import com.adventnet.passtrix.PMPUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PMPAPI {
	private static final PMPAPI INSTANCE = new PMPAPI();
	private static final SecureRandom RANDOM = new SecureRandom();
	private final PMPED pmped = new PMPED();

	public static PMPAPI getInstance() {
		return INSTANCE;
	}

	public PMPED getPMPED() {
		return pmped;
	}

	/** True when setting CUSTOM_ENCRYPTION names a custom encryption in place of the built-in one. */
	public static boolean isNonDefaultCryptographyUsed() {
		return PMPUtils.isSettingEnabled("CUSTOM_ENCRYPTION");
	}

	/** Encrypts and decrypts text: Base64 of a 12-byte IV followed by the AES-256-GCM cipher text. */
	public static class PMPED {
		private static final String KEY_SETTING = "pmp.ed.key";

		/** Null stays null. */
		public String encryptPassword(String plainText) {
			if (plainText == null) {
				return null;
			}
			try {
				byte[] iv = new byte[12];
				RANDOM.nextBytes(iv);
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
				byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
				return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array());
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException("encryption failed", e);
			}
		}

		/** Null stays null; text not made by encryptPassword with this key fails with IllegalArgumentException. */
		public String decryptPassword(String cipherText) {
			if (cipherText == null) {
				return null;
			}
			try {
				byte[] data = Base64.getDecoder().decode(cipherText);
				if (data.length < 12 + 16) {
					throw new IllegalArgumentException("not an encrypted value");
				}
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, 12));
				return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
			} catch (GeneralSecurityException e) {
				throw new IllegalArgumentException("decryption failed", e);
			}
		}

		private static synchronized SecretKeySpec key() throws GeneralSecurityException {
			String secret = PMPUtils.getConfiguration(KEY_SETTING);
			if (secret == null || secret.isEmpty()) {
				byte[] random = new byte[32];
				RANDOM.nextBytes(random);
				secret = Base64.getEncoder().encodeToString(random);
				PMPUtils.updateConfiguration(KEY_SETTING, secret);
			}
			return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)), "AES");
		}
	}
}
