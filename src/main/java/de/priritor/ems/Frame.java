package de.priritor.ems;

import java.nio.charset.StandardCharsets;

/**
 * One unit of the tunnel protocol: a type, a stream id, one integer argument and a payload.
 * On the wire: type (1 byte), stream id (4), argument (4), payload length (2), payload.
 */
public class Frame
{
	public static final int KEEPALIVE = 0;
	/** opens a stream; payload "host:port" (sent by the client), or a connection reported on a PortAccept port (sent by the server) */
	public static final int OPEN = 1;
	/** bytes of a stream; the argument numbers the DATA of the stream from 0 (see Stream) */
	public static final int DATA = 3;
	public static final int CLOSE = 4;
	/** acknowledges the DATA of a stream: the argument is the number of the DATA expected next */
	public static final int ACK = 7;
	/** a control message; payload "KEYWORD\ntext" */
	public static final int CONTROL = 5;
	/** asks the server to accept connections on the port in the argument */
	public static final int ACCEPT = 6;
	public static final int UDP = 10;
	public static final int OPENVPN = 24;

	public static final int HEADER_SIZE = 11;

	private final int type;
	private final int streamId;
	private final int arg;
	private final byte[] data;
	private final int length;
	private int hogIndex;
	private long expiry;

	private Frame(int type, int streamId, int arg, byte[] data, int offset, int length)
	{
		this.type = type;
		this.streamId = streamId;
		this.arg = arg;
		this.data = new byte[length];
		if (length > 0)
			System.arraycopy(data, offset, this.data, 0, length);
		this.length = length;
	}

	public static Frame getInstance(int type)
	{
		return new Frame(type, 0, 0, null, 0, 0);
	}

	public static Frame getInstance(int type, byte[] data)
	{
		return new Frame(type, 0, 0, data, 0, data.length);
	}

	/**
	 * The payload is copied, so the caller may reuse data.
	 */
	public static Frame getInstance(int type, int streamId, int arg, byte[] data, int length)
	{
		return new Frame(type, streamId, arg, data, 0, length);
	}

	/** a CONTROL frame of keyword and text */
	public static Frame control(String keyword, String text)
	{
		return getInstance(CONTROL, (keyword + "\n" + text).getBytes(StandardCharsets.UTF_8));
	}

	/** the keyword and the text of a CONTROL frame */
	public String[] controlParts()
	{
		String t = new String(data, 0, length, StandardCharsets.UTF_8);
		int nl = t.indexOf('\n');
		return nl < 0 ? new String[] { t, "" } : new String[] { t.substring(0, nl), t.substring(nl + 1) };
	}

	public int getType()
	{
		return type;
	}

	public int getStreamId()
	{
		return streamId;
	}

	public int getArg()
	{
		return arg;
	}

	public byte[] getDataBuffer()
	{
		return data;
	}

	public int getDataLength()
	{
		return length;
	}

	public int getHogIndex()
	{
		return hogIndex;
	}

	public void setHogIndex(int hogIndex)
	{
		this.hogIndex = hogIndex;
	}

	/**
	 * The time (System.currentTimeMillis) after which the frame is no longer worth sending; 0 = never.
	 */
	public void setExpiry(long expiry)
	{
		this.expiry = expiry;
	}

	public long getExpiry()
	{
		return expiry;
	}

	public int encodedLength()
	{
		return HEADER_SIZE + length;
	}

	/**
	 * Writes the frame to b at offset and returns the number of bytes written.
	 */
	public int encode(byte[] b, int offset)
	{
		b[offset] = (byte) type;
		putInt(b, offset + 1, streamId);
		putInt(b, offset + 5, arg);
		b[offset + 9] = (byte) (length >> 8);
		b[offset + 10] = (byte) length;
		System.arraycopy(data, 0, b, offset + HEADER_SIZE, length);
		return HEADER_SIZE + length;
	}

	/**
	 * The frame at b[offset..offset+available), or null when it is cut off.
	 */
	public static Frame decode(byte[] b, int offset, int available)
	{
		if (available < HEADER_SIZE)
			return null;
		int len = ((b[offset + 9] & 0xff) << 8) | (b[offset + 10] & 0xff);
		if (available < HEADER_SIZE + len)
			return null;
		return new Frame(b[offset] & 0xff, getInt(b, offset + 1), getInt(b, offset + 5), b, offset + HEADER_SIZE, len);
	}

	public static void putInt(byte[] b, int offset, int v)
	{
		b[offset] = (byte) (v >> 24);
		b[offset + 1] = (byte) (v >> 16);
		b[offset + 2] = (byte) (v >> 8);
		b[offset + 3] = (byte) v;
	}

	public static int getInt(byte[] b, int offset)
	{
		return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16) | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
	}

	/**
	 * One line for the dump: type, stream id, argument, length and the start of the payload.
	 */
	public String dump()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("type=").append(type).append(" sid=").append(streamId).append(" arg=").append(arg).append(" len=").append(length);
		if (length > 0)
			sb.append(" data=");
		for (int i = 0; i < length && i < 16; i++)
			sb.append(String.format("%02x", data[i]));
		return sb.toString();
	}
}
