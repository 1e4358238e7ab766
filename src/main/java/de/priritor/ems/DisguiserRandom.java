package de.priritor.ems;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * XORs the bytes with a key stream made by hashing the key, the nonce and a block counter.
 */
public class DisguiserRandom
	implements Disguiser
{
	private final byte[] key;

	public DisguiserRandom(String key)
	{
		this.key = key.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public void hide(byte[] b, int offset, int length, int nonce)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] block = new byte[8];
			Frame.putInt(block, 0, nonce);
			for (int i = 0; i < length; i += 32)
			{
				Frame.putInt(block, 4, i);
				md.update(key);
				byte[] ks = md.digest(block);
				for (int j = 0; j < 32 && i + j < length; j++)
					b[offset + i + j] ^= ks[j];
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void unhide(byte[] b, int offset, int length, int nonce)
	{
		hide(b, offset, length, nonce);
	}
}
