package de.priritor.emsc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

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
		send(os, "USER anonymous\r\n");
		expect(is, "331");
		send(os, "PASS guest@\r\n");
		expect(is, "230");
		send(os, "TYPE I\r\n");
		expect(is, "200");
		in = is;
		out = os;
	}

	/** Reads a reply, all lines of a "123-" one, and fails unless its code is code. */
	static void expect(InputStream is, String code)
		throws IOException
	{
		String line;
		do
			line = readLine(is);
		while (line.length() >= 4 && line.charAt(3) == '-');
		if (!line.startsWith(code))
			throw new IOException("FTP answer \"" + line + "\"");
	}

	@Override
	public String getProtoName()
	{
		return "ftp";
	}
}
