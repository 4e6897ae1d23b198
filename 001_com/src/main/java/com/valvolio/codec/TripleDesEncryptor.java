/*
 * Encrypts a string with Triple DES in CBC mode and returns the ciphertext as text. encryptString
 * turns the source into UTF-8 bytes and passes them, with a key decoded by KeyDecoder and a fixed
 * 8-byte IV, to desEdeCbcEncrypt. It then passes the result through ByteEncoder. Any exception
 * along the way is printed, and the method returns an empty string.
 */
package com.valvolio.codec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TripleDesEncryptor {
	public static String encryptString(String source) {
		String ret = "";

		try {
			KeyDecoder keyDecoder = new KeyDecoder();
			byte key[] = keyDecoder.decodeString("ZGnd4VpamYjmZ2hW5vcHc3R1dFtsWJby");
			byte iv[] = { 0x8, 0x9, 0x6, 0x1, 0x7, 0x7, 0x6, 0x3 };
			byte data[] = source.getBytes("UTF-8");
			byte cryptBuffer[] = desEdeCbcEncrypt(key, iv, data);
			ByteEncoder encoder = new ByteEncoder();
			ret = encoder.encode(cryptBuffer);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	private static byte[] desEdeCbcEncrypt(byte[] key, byte[] iv, byte[] input) throws InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, 
			IllegalBlockSizeException, NoSuchPaddingException {
		// DESedeKeySpec needs at least 24 key bytes and uses the first 24; a shorter decoded key
		// throws InvalidKeyException, which encryptString catches.
		DESedeKeySpec keySpec = new DESedeKeySpec(key);
		SecretKeyFactory skf = SecretKeyFactory.getInstance("desede");
		SecretKey cryptKey = skf.generateSecret(keySpec);
		Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");

		cipher.init(Cipher.ENCRYPT_MODE, cryptKey, new IvParameterSpec(iv));

		return cipher.doFinal(input);
	}
}
