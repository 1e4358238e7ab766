package de.priritor;

import java.util.Arrays;

/**
 * A byte array that grows as bytes are appended.
 */
public class ByteBuffer
{
	private byte[] data;
	private int length;

	/**
	 * Starts with room for size bytes; it grows when needed.
	 */
	public ByteBuffer(int size)
	{
		data = new byte[Math.max(size, 16)];
	}

	public void append(byte b)
	{
		if (length == data.length)
		{
			data = Arrays.copyOf(data, data.length * 2);
		}
		data[length++] = b;
	}

	/**
	 * Returns a copy of the bytes appended so far.
	 */
	public byte[] getBytes()
	{
		return Arrays.copyOf(data, length);
	}
}
