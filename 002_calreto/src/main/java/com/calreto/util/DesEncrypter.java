package com.calreto.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES with a key made from a text. The cipher bytes travel as Base64 text, so that they fit a
 * SharedPreferences string. Decrypting text that was not encrypted with the same key throws.
 */
public class DesEncrypter
{
	private final SecretKey mKey;

	public DesEncrypter(String keyText) throws Exception
	{
		mKey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyText.getBytes(StandardCharsets.UTF_8)));
	}

	public String encrypt(String text) throws Exception
	{
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, mKey);
		return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
	}

	public String decrypt(String base64) throws Exception
	{
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, mKey);
		return new String(cipher.doFinal(Base64.decode(base64, Base64.NO_WRAP)), StandardCharsets.UTF_8);
	}
}
