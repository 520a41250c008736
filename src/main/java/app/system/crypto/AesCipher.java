/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, keyed directly by the
 * characters of a password string. encrypt and decrypt both pass the password through
 * stringToBytes and deriveKey, then use the same cipher setup. Data written by encrypt therefore
 * comes back from decrypt only with the same password.
 */
package app.system.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

	/**
	 * Keeps only the low 8 bits of each char, so the byte count equals the string length. AES
	 * accepts only 16-, 24- or 32-byte keys, so a password of any other length makes cipher init
	 * throw InvalidKeyException.
	 */
	public static byte[] stringToBytes(String string) {
		byte bytes[] = new byte[string.length()];
		for (int i = 0; i < string.length(); ++i) {
			char c = string.charAt(i);
			bytes[i] = (byte) c;
		}
		return bytes;
	}

	// 以字符串密码加密
	public static byte[] encrypt(String password, byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte bytes[] = stringToBytes(password);
		byte seed[] = deriveKey(bytes);
		return aesEncrypt(seed, data);
	}
	
	/**
	 * 生成密钥
	 * @param bytes 密钥种子
	 * @return 密钥
	 */
	private static byte[] deriveKey(byte[] bytes)
	{
		// The spec hands back the same bytes it was given, so the key is the raw password bytes.
		SecretKeySpec keySpec = new SecretKeySpec(bytes, "AES");
		return keySpec.getEncoded();
	}

	// AES 加密函数
	private static byte[] aesEncrypt(byte[] key, byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The IV is a new array of block size, 16 bytes for AES, built the same way on every call.
		// This is how aesDecrypt can reverse aesEncrypt without the IV being stored alongside the
		// data.
		byte blockSize[] = new byte[cipher.getBlockSize()];
		AlgorithmParameterSpec algorithmParameterSpec = new IvParameterSpec(blockSize);
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, algorithmParameterSpec);
		// Output is the input length rounded up to the next multiple of 16, adding a full block
		// when the input is already aligned; for example, 20 bytes in gives 32 out and 16 in gives
		// 32.
		return cipher.doFinal(data);
		
	}

	// 以字符串密码解密
	public static byte[] decrypt(String password, byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte bytes[] = stringToBytes(password);
		byte seed[] = deriveKey(bytes);
		return aesDecrypt(seed, data);
	}
	
	// AES 解密函数
	private static byte[] aesDecrypt(byte[] key, byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		byte blockSize[] = new byte[cipher.getBlockSize()];
		AlgorithmParameterSpec algorithmParameterSpec = new IvParameterSpec(blockSize);
		cipher.init(Cipher.DECRYPT_MODE, keySpec, algorithmParameterSpec);
		// A wrong password or altered data usually fails the padding check here and surfaces as
		// BadPaddingException.
		return cipher.doFinal(data);
		
	}
	
	

}
