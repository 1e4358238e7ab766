package de.priritor;

import java.nio.charset.StandardCharsets;

/**
 * The RC4 stream cipher. The key is the ISO-8859-1 bytes of a string. Encrypting and decrypting
 * are the same operation; the key stream carries on from one call to the next.
 */
public class RC4
{
	private final int[] s = new int[256];
	private int i;
	private int j;

	public RC4(String key)
	{
		byte[] k = key.getBytes(StandardCharsets.ISO_8859_1);
		for (int n = 0; n < 256; n++)
		{
			s[n] = n;
		}
		for (int n = 0, m = 0; n < 256; n++)
		{
			m = (m + s[n] + (k[n % k.length] & 0xff)) & 0xff;
			swap(n, m);
		}
	}

	/**
	 * XORs the data with the next bytes of the key stream, in place.
	 */
	public void doCrypto(byte[] data)
	{
		for (int n = 0; n < data.length; n++)
		{
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			swap(i, j);
			data[n] ^= (byte)s[(s[i] + s[j]) & 0xff];
		}
	}

	private void swap(int a, int b)
	{
		int t = s[a];
		s[a] = s[b];
		s[b] = t;
	}
}
