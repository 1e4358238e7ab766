package de.priritor.emsc;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Frames in DNS messages over TCP (each message after its two-byte length). The client's bytes go
 * as the data of a NULL record in the additional section of a query for
 * "session.counter"; the server's as the data of a NULL answer record of a response. The bytes of
 * the messages, put together, are the frames.
 */
public class EMSC_SC_dns extends EMSC_SC_tcp
{
	static final int MAX_CHUNK = 60000;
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
		in = din;
		out = s.getOutputStream();
	}

	@Override
	protected void writeBytes(byte[] b, int len)
		throws IOException
	{
		for (int off = 0; off < len; off += MAX_CHUNK)
			out.write(query(b, off, Math.min(MAX_CHUNK, len - off)));
		out.flush();
	}

	/**
	 * A query message, with its length in front, carrying b[off..off+len).
	 */
	byte[] query(byte[] b, int off, int len)
	{
		queryId = (queryId + 1) & 0xffff;
		byte[] name = (session_id + "." + Integer.toHexString(queryId)).getBytes(StandardCharsets.US_ASCII);
		int qlen = name.length + 2 + 4;
		int total = 12 + qlen + 12 + len;
		byte[] m = new byte[2 + total];
		int p = 0;
		p = put16(m, p, total);
		p = put16(m, p, queryId);
		p = put16(m, p, 0x0100);
		p = put16(m, p, 1);
		p = put16(m, p, 0);
		p = put16(m, p, 0);
		p = put16(m, p, 1);
		int start = 0;
		for (int i = 0; i <= name.length; i++)
		{
			if (i == name.length || name[i] == '.')
			{
				m[p++] = (byte) (i - start);
				System.arraycopy(name, start, m, p, i - start);
				p += i - start;
				start = i + 1;
			}
		}
		m[p++] = 0;
		p = put16(m, p, TYPE_NULL);
		p = put16(m, p, 1);
		p = put16(m, p, 0xc00c);
		p = put16(m, p, TYPE_NULL);
		p = put16(m, p, 1);
		p = put16(m, p, 0);
		p = put16(m, p, 0);
		p = put16(m, p, len);
		System.arraycopy(b, off, m, p, len);
		return m;
	}

	static int put16(byte[] b, int p, int v)
	{
		b[p] = (byte) (v >> 8);
		b[p + 1] = (byte) v;
		return p + 2;
	}

	@Override
	protected int readBytes(byte[] b)
		throws IOException
	{
		while (true)
		{
			int len = din.readUnsignedShort();
			byte[] m = new byte[len];
			din.readFully(m);
			int n = recordData(m, b);
			if (n > 0)
				return n;
		}
	}

	/**
	 * Copies the data of the first record of message m to b and returns its length (0 for none).
	 */
	static int recordData(byte[] m, byte[] b)
		throws IOException
	{
		try
		{
			int qd = get16(m, 4);
			int rr = get16(m, 6) + get16(m, 8) + get16(m, 10);
			int p = 12;
			for (int i = 0; i < qd; i++)
				p = skipName(m, p) + 4;
			if (rr == 0)
				return 0;
			p = skipName(m, p) + 8;
			int len = get16(m, p);
			if (len > b.length)
				throw new IOException("DNS record too long");
			System.arraycopy(m, p + 2, b, 0, len);
			return len;
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			throw new IOException("bad DNS message");
		}
	}

	static int skipName(byte[] m, int p)
	{
		while (true)
		{
			int l = m[p] & 0xff;
			if (l == 0)
				return p + 1;
			if ((l & 0xc0) == 0xc0)
				return p + 2;
			p += l + 1;
		}
	}

	static int get16(byte[] b, int p)
	{
		return ((b[p] & 0xff) << 8) | (b[p + 1] & 0xff);
	}

	@Override
	public String getProtoName()
	{
		return "dns";
	}
}
