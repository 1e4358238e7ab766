package de.priritor.emsc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Frames after an FTP control dialogue: the server greets with 220, the client logs in anonymously
 * (USER, PASS) and asks for binary mode (TYPE I); after the 200 both sides send frames on the
 * control connection.
 */
public class EMSC_SC_ftp extends EMSC_SC_tcp
{
	public EMSC_SC_ftp(EMS ems, EMSC_ServerConnection c, String server)
	{
		super(ems, c, server);
	}

	@Override
	protected void open(String host, int port)
		throws IOException
	{
		Socket s = connect(host, port);
		InputStream is = new BufferedInputStream(s.getInputStream());
		OutputStream os = s.getOutputStream();
		expect(is, "220");
		command(os, "USER anonymous");
		expect(is, "331");
		command(os, "PASS guest@");
		expect(is, "230");
		command(os, "TYPE I");
		expect(is, "200");
		in = is;
		out = os;
	}

	static void command(OutputStream os, String line)
		throws IOException
	{
		os.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		os.flush();
	}

	/**
	 * Reads a reply, all lines of a "123-" one, and fails unless its code is code.
	 */
	static void expect(InputStream is, String code)
		throws IOException
	{
		while (true)
		{
			String line = readLine(is);
			if (line.length() >= 4 && line.charAt(3) == '-')
				continue;
			if (!line.startsWith(code))
				throw new IOException("FTP answer \"" + line + "\"");
			return;
		}
	}

	static String readLine(InputStream is)
		throws IOException
	{
		StringBuilder sb = new StringBuilder();
		int ch;
		while ((ch = is.read()) != '\n')
		{
			if (ch < 0)
				throw new IOException("the link ended in the FTP dialogue");
			if (ch != '\r' && sb.length() < 4096)
				sb.append((char) ch);
		}
		return sb.toString();
	}

	@Override
	public String getProtoName()
	{
		return "ftp";
	}
}
