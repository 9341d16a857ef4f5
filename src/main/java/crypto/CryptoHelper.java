package crypto;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Encrypts the values the app sends to the library web service (password, id and name), which the
 * service decrypts with the same key: AES/CBC/PKCS5Padding, Base64 text.
 */
public class CryptoHelper {

	private static final byte[] KEY = "libraryMobileKey".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] IV = "libraryMobileIv0".getBytes(StandardCharsets.US_ASCII);

	private Cipher encryptor;
	private Cipher decryptor;

	public CryptoHelper(Context context) {
	}

	public void init() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidAlgorithmParameterException, IOException {
		SecretKeySpec key = new SecretKeySpec(KEY, "AES");
		encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
		encryptor.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(IV));
		decryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
		decryptor.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV));
	}

	public String encrypt(String plain) throws IllegalBlockSizeException, BadPaddingException {
		return Base64.encodeBase64String(encryptor.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
	}

	/** Text that is not this cipher's output fails with IllegalBlockSizeException or BadPaddingException. */
	public String decrypt(String encrypted) throws IllegalBlockSizeException, BadPaddingException {
		return new String(decryptor.doFinal(Base64.decodeBase64(encrypted)), StandardCharsets.UTF_8);
	}
}
