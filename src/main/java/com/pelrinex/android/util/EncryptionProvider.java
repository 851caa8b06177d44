/*
 * Turns an input stream and the server's RSA public key into an EncryptedDocument. The key is
 * rebuilt from the upload settings, and the stream is encrypted into a cache file. Only after that
 * are the AES key and IV wrapped with RSA. The three returned values belong together, because the
 * file can be decrypted only with the key and IV returned by the same call.
 */
package com.pelrinex.android.util;

import android.util.Base64;

import com.pelrinex.android.BreezyApplication;
import com.pelrinex.api.models.EncryptedDocument;
import com.pelrinex.api.models.UploadSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Encrypts documents so that only the holder of the upload settings' private key can read them.
 * The document is encrypted with a fresh 256-bit AES key and 16-byte IV (AES/CBC/PKCS5Padding);
 * the raw key and IV bytes are each encrypted with the RSA public key (RSA/ECB/PKCS1Padding) and
 * given as URL-safe Base64 without padding, so they can go into a URL as they are.
 */
public class EncryptionProvider {

	/**
	 * generateKey then yields a 32-byte key, and those encoded bytes are what gets RSA-encrypted.
	 */
	private static final int SYMMETRIC_KEY_BITS = 256;
	/**
	 * AES works on 16-byte blocks, and CBC needs an IV of exactly one block.
	 */
	private static final int IV_LENGTH = 16;
	private static final int BUFFER_SIZE = 8192;
	/**
	 * URL_SAFE replaces + and / with - and _, NO_PADDING drops the trailing =, and NO_WRAP keeps
	 * the string on one line.
	 */
	private static final int ENCODED_KEY_FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

	/**
	 * Reads the stream to its end and closes it. The encrypted document is written to a new file
	 * in the application's cache directory.
	 */
	public static EncryptedDocument encryptDocumentStream(UploadSettings settings, InputStream documentStream) throws Exception {
		PublicKey publicKey = getPublicKey(settings);

		KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
		keyGenerator.init(SYMMETRIC_KEY_BITS);
		SecretKey symmetricKey = keyGenerator.generateKey();

		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);

		Cipher documentCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		documentCipher.init(Cipher.ENCRYPT_MODE, symmetricKey, new IvParameterSpec(iv));

		File encryptedFile = File.createTempFile("encrypted", ".bin", BreezyApplication.getInstance().getCacheDir());
		// CipherOutputStream encrypts as bytes are written, but the last padded block is written
		// only when the stream is closed.
		OutputStream output = new CipherOutputStream(new FileOutputStream(encryptedFile), documentCipher);
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			while ((read = documentStream.read(buffer)) != -1) {
				output.write(buffer, 0, read);
			}
		} finally {
			// The output must be closed before the file is used, or it lacks its final block; the
			// input is closed even when reading or writing throws.
			output.close();
			documentStream.close();
		}

		String encryptedIv = Base64.encodeToString(encryptWithPublicKey(publicKey, iv), ENCODED_KEY_FLAGS);
		String encryptedKey = Base64.encodeToString(encryptWithPublicKey(publicKey, symmetricKey.getEncoded()), ENCODED_KEY_FLAGS);

		return new EncryptedDocument(encryptedIv, encryptedKey, encryptedFile);
	}

	/**
	 * Modulus and exponent are standard Base64 of the unsigned big-endian bytes.
	 */
	private static PublicKey getPublicKey(UploadSettings settings) throws Exception {
		// Signum 1 reads the bytes as a positive number, so a modulus whose first byte has its top
		// bit set does not turn negative.
		BigInteger modulus = new BigInteger(1, Base64.decode(settings.getPublicKeyModulus(), Base64.DEFAULT));
		BigInteger exponent = new BigInteger(1, Base64.decode(settings.getPublicKeyExponent(), Base64.DEFAULT));
		return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
	}

	private static byte[] encryptWithPublicKey(PublicKey publicKey, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		// The input must fit one RSA block, the modulus length in bytes less 11 for PKCS1 padding;
		// the 16-byte IV and 32-byte key fit any modulus of 512 bits or more.
		return cipher.doFinal(data);
	}
}
