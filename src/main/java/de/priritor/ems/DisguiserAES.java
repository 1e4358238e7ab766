/*
 * Disguises a datagram's bytes in place with AES in counter mode, keyed by the key string's
 * SHA-256 digest and a counter block that starts with the nonce and is zero elsewhere.
 */
package de.priritor.ems;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in counter mode, keyed by the SHA-256 of the key string; the nonce starts the counter.
 */
public class DisguiserAES
	implements Disguiser
{
	private final SecretKeySpec key;

	public DisguiserAES(String key)
	{
		try
		{
			byte[] h = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			// Only the first 16 of the 32 digest bytes are kept, giving an AES-128 key.
			this.key = new SecretKeySpec(h, 0, 16, "AES");
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void hide(byte[] b, int offset, int length, int nonce)
	{
		try
		{
			byte[] iv = new byte[16];
			Frame.putInt(iv, 0, nonce);
			Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			c.doFinal(b, offset, length, b, offset);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void unhide(byte[] b, int offset, int length, int nonce)
	{
		// Counter mode only XORs a key stream, so hiding again with the same nonce restores the
		// bytes.
		hide(b, offset, length, nonce);
	}
}
