/*
 * Encrypt-only helper: whatever decrypts must use the same KEY, and any cipher setup failure is
 * turned into an unchecked IllegalStateException.
 */
package cy0j.ce.ceclient.common.utils;

import android.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 确认收货二维码的内容加密。快递员端用同一密钥解密。
 */
public class AES {

	private static final byte[] KEY = { 'c', 'y', '0', 'j', '.', 'c', 'e', '.', 'q', 'u', 'i', 'c', 'k', 's', 'v', 'c' };

	/**
	 * AES/ECB/PKCS5Padding 加密，结果为 Base64 文本（不换行）
	 */
	public static String encrypt(byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			// PKCS5 padding rounds up to 16-byte blocks, e.g. 20 input bytes give 32 bytes of
			// ciphertext, which is 44 Base64 characters.
			return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

}
