package de.priritor.emsc;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Frames in DNS messages over TCP (each message after its two-byte length). The client's bytes go
 * as the data of a NULL record in the additional section of a query for "session.counter"; the
 * server's as the data of a NULL answer record of a response. The bytes of the messages, put
 * together, are the frames. The static codec serves the server's side of the protocol as well.
 */
public class EMSC_SC_dns extends EMSC_SC_tcp
{
	public static final int MAX_CHUNK = 60000;
	static final int TYPE_NULL = 10;

	int queryId;
	DataInputStream din;

	public EMSC_SC_dns(EMS ems, EMSC_ServerConnection c, String server)
	{
		super(ems, c, server);
	}

	@Override
	protected void open(String host, int port)
		throws IOException
	{
		Socket s = connect(host, port);
		din = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		out = s.getOutputStream();
	}

	@Override
	protected void writeBytes(byte[] b, int len)
		throws IOException
	{
		for (int off = 0; off < len; off += MAX_CHUNK)
		{
			queryId = (queryId + 1) & 0xffff;
			out.write(message(queryId, session_id + "." + Integer.toHexString(queryId), b, off, Math.min(MAX_CHUNK, len - off)));
		}
		out.flush();
	}

	@Override
	protected int readBytes(byte[] b)
		throws IOException
	{
		return readRecord(din, b);
	}

	/**
	 * A DNS message with its length in front, carrying b[off..off+len) in a NULL record: for a
	 * name, a query for it with the record in the additional section; for null, a response with
	 * no question and the record as the answer for the root.
	 */
	public static byte[] message(int id, String name, byte[] b, int off, int len)
	{
		ByteBuffer m = ByteBuffer.allocate(40 + (name == null ? 0 : name.length()) + len);
		m.putShort((short) 0).putShort((short) id);
		if (name == null)
			m.putShort((short) 0x8180).putShort((short) 0).putShort((short) 1).putInt(0).put((byte) 0);
		else
		{
			m.putShort((short) 0x0100).putShort((short) 1).putInt(0).putShort((short) 1);
			for (String label : name.split("\\."))
				m.put((byte) label.length()).put(label.getBytes(StandardCharsets.US_ASCII));
			m.put((byte) 0).putShort((short) TYPE_NULL).putShort((short) 1).putShort((short) 0xc00c);
		}
		m.putShort((short) TYPE_NULL).putShort((short) 1).putInt(0).putShort((short) len).put(b, off, len);
		m.putShort(0, (short) (m.position() - 2));
		return Arrays.copyOf(m.array(), m.position());
	}

	/**
	 * Reads messages until one has a record, copies its data to b and returns its length; -1 at
	 * the end of the input.
	 */
	public static int readRecord(DataInputStream in, byte[] b)
		throws IOException
	{
		int n = 0;
		while (n == 0)
		{
			byte[] m;
			try
			{
				m = new byte[in.readUnsignedShort()];
			}
			catch (EOFException e)
			{
				return -1;
			}
			in.readFully(m);
			n = recordData(m, b);
		}
		return n;
	}

	/**
	 * Copies the data of the first record of message m to b and returns its length (0 for none).
	 */
	static int recordData(byte[] m, byte[] b)
		throws IOException
	{
		try
		{
			ByteBuffer bb = ByteBuffer.wrap(m);
			int p = 12;
			for (int i = bb.getChar(4); i > 0; i--)
				p = skipName(m, p) + 4;
			if (bb.getChar(6) + bb.getChar(8) + bb.getChar(10) == 0)
				return 0;
			p = skipName(m, p) + 8;
			int len = bb.getChar(p);
			if (len > b.length)
				throw new IOException("DNS record too long");
			System.arraycopy(m, p + 2, b, 0, len);
			return len;
		}
		catch (IndexOutOfBoundsException e)
		{
			throw new IOException("bad DNS message");
		}
	}

	static int skipName(byte[] m, int p)
	{
		while ((m[p] & 0xff) != 0)
		{
			if ((m[p] & 0xc0) == 0xc0)
				return p + 2;
			p += (m[p] & 0xff) + 1;
		}
		return p + 1;
	}

	@Override
	public String getProtoName()
	{
		return "dns";
	}
}
