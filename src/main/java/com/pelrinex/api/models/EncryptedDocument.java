package com.pelrinex.api.models;

import java.io.File;

/**
 * Pairs an IV and key, both held as strings, with the encrypted document file.
 */
public class EncryptedDocument {
	private String _iv;

	public String get_iv() {
		return _iv;
	}

	public void set_iv(String _iv) {
		this._iv = _iv;
	}

	private String _key;

	public String get_key() {
		return _key;
	}

	public void set_key(String _key) {
		this._key = _key;
	}

	/**
	 * Encrypted document as a File.
	 */
	private File _file;

	public File getFile() {
		return _file;
	}

	// The document bytes are not kept; getFile() returns null for instances built here.
	public EncryptedDocument(String iv, String key, byte[] document) {
		_iv = iv;
		_key = key;
	}

	public EncryptedDocument(String iv, String key, File file) {
		_iv = iv;
		_key = key;
		_file = file;
	}
}
