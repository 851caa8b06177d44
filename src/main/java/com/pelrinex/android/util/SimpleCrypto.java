/*
 * Pairs encrypt and decrypt around one format. decrypt splits the Base64 data back into its first
 * 16 bytes as the IV and the rest as cipher text. Both methods get the same key from the seed
 * through getKey, and text goes in and out as UTF-8.
 */
package com.pelrinex.android.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short texts with a key derived from a seed. The AES key is the SHA-256 digest of the
 * seed, so the same seed always gives the same key. The result is Base64 of a random 16-byte IV
 * followed by the AES/CBC/PKCS5Padding cipher text.
 */
public class SimpleCrypto {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	public static String encrypt(String seed, String cleartext) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);

		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, getKey(seed), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(cleartext.getBytes("UTF-8"));

		// Example: a 5-byte text pads to one 16-byte block, so the result is 32 bytes, which is 44
		// Base64 characters.
		byte[] result = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, result, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return Base64.encodeToString(result, Base64.NO_WRAP);
	}

	public static String decrypt(String seed, String encrypted) throws Exception {
		byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);

		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, getKey(seed), new IvParameterSpec(Arrays.copyOfRange(data, 0, IV_LENGTH)));
		// With a wrong seed the padding check usually fails and doFinal throws instead of
		// returning text.
		byte[] decrypted = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		return new String(decrypted, "UTF-8");
	}

	private static SecretKeySpec getKey(String seed) throws Exception {
		// SHA-256 gives 32 bytes, so the key is always AES-256 whatever the seed's length.
		byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
		return new SecretKeySpec(key, "AES");
	}
}
