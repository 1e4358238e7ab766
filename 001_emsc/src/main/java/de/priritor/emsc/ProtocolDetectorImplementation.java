package de.priritor.emsc;

import de.priritor.ems.ProtocolDetector;

/**
 * Tells HTTP, TLS and SSH apart by the first bytes of a stream.
 */
public class ProtocolDetectorImplementation
	implements ProtocolDetector
{
	static final String[] HTTP_METHODS = { "GET ", "POST ", "HEAD ", "PUT ", "CONNECT ", "OPTIONS ", "DELETE " };

	@Override
	public String detect(byte[] b, int length)
	{
		if (length >= 3 && b[0] == 0x16 && b[1] == 0x03)
			return "tls";
		String s = new String(b, 0, Math.min(length, 8), java.nio.charset.StandardCharsets.ISO_8859_1);
		if (s.startsWith("SSH-"))
			return "ssh";
		for (String m : HTTP_METHODS)
			if (s.startsWith(m))
				return "http";
		return null;
	}
}
