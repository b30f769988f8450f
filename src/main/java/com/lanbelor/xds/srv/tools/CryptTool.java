package com.lanbelor.xds.srv.tools;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Stream encryption of stored documents with a secret key (e.g. AES) taken from a keystore
 * (PKCS12). The store and the key share one password. The encrypted stream is the random
 * IV (one cipher block) followed by the data in CBC mode with PKCS5 padding; closing the output
 * stream finishes the cipher.
 */
public class CryptTool {

	public CryptTool() {
	}

	/** Decrypts in, which starts with the IV. */
	public InputStream getDecryptInputStream(String keystoreFile, String keystoreAlias, String keystorePasswd,
			InputStream in) throws Exception {
		Key key = _getKey(keystoreFile, keystoreAlias, keystorePasswd);
		Cipher c = Cipher.getInstance(key.getAlgorithm() + "/CBC/PKCS5Padding");
		byte[] iv = new byte[c.getBlockSize()];
		new DataInputStream(in).readFully(iv);
		c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
		return new CipherInputStream(in, c);
	}

	/** Writes a fresh IV to out and returns the stream that encrypts into it. */
	public OutputStream getEncryptOutputStream(String keystoreFile, String keystoreAlias, String keystorePasswd,
			OutputStream out) throws Exception {
		Key key = _getKey(keystoreFile, keystoreAlias, keystorePasswd);
		Cipher c = Cipher.getInstance(key.getAlgorithm() + "/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, key);
		out.write(c.getIV());
		return new CipherOutputStream(out, c);
	}

	private Key _getKey(String keystoreFile, String keystoreAlias, String keystorePasswd) throws Exception {
		char[] pw = keystorePasswd == null ? null : keystorePasswd.toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream fin = new FileInputStream(keystoreFile);
		try {
			ks.load(fin, pw);
		} finally {
			fin.close();
		}
		Key key = ks.getKey(keystoreAlias, pw);
		if (!(key instanceof SecretKey)) {
			throw new Exception("No secret key '" + keystoreAlias + "' in keystore " + keystoreFile);
		}
		return key;
	}
}
