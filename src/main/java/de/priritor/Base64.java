package de.priritor;

/**
 * Standard Base64 with padding, as in RFC 4648.
 */
public class Base64
{
	protected Base64()
	{
	}

	/**
	 * Decodes Base64 text. Throws IllegalArgumentException if the text is not valid Base64.
	 */
	public static byte[] base64ToByteArray(String s)
	{
		return java.util.Base64.getDecoder().decode(s);
	}

	/**
	 * Encodes bytes as Base64 text.
	 */
	public static String byteArrayToBase64(byte[] b)
	{
		return java.util.Base64.getEncoder().encodeToString(b);
	}
}
