/*
 * Turns text into AES ciphertext as Base64 and back. encrypt and decrypt each build a fresh Cipher
 * through cipher, which derives the key from the given text, so decrypt recovers the value only
 * when given the same key text that encrypt used.
 */
package app.crypto;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Encrypts values stored on the device (the login and the card number) with AES under a key made from
 * the given text (the device id), as Base64 text.
 */
public class AesCipher {

	public static String encrypt(String key, String plain) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchProviderException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		// Padding grows the plaintext to the next full 16 bytes: 5 bytes become 16 and 16 bytes
		// become 32, and 16 bytes of ciphertext encode as 24 Base64 characters.
		return Base64.encodeBase64String(cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decrypt(String key, String encrypted) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchProviderException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		// A different key text or altered input can fail the padding check with
		// BadPaddingException instead of returning wrong text.
		return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decodeBase64(encrypted)), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String key) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException {
		// SHA-256 gives 32 bytes for any key text; only the first 16 are kept, so the key is
		// always a 128-bit AES key.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
		return cipher;
	}
}
