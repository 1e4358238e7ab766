package de.priritor.emsc;

import de.priritor.Base64;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Like post, but the client's frames also go in GET requests: in the query, as URL-encoded Base64
 * (d), a few kilobytes per request.
 */
public class EMSC_SC_get extends EMSC_SC_post
{
	static final int MAX_PER_REQUEST = 3000;

	public EMSC_SC_get(EMS ems, EMSC_ServerConnection c, String server)
	{
		super(ems, c, server);
	}

	@Override
	String path(String host)
	{
		return "/search";
	}

	@Override
	protected void writeBytes(byte[] b, int len)
		throws IOException
	{
		for (int off = 0; off < len; off += MAX_PER_REQUEST)
		{
			byte[] part = Arrays.copyOfRange(b, off, Math.min(len, off + MAX_PER_REQUEST));
			deliver(httpRequest("GET", query("u") + "&d=" + URLEncoder.encode(Base64.byteArrayToBase64(part), StandardCharsets.US_ASCII), null, 0));
		}
	}

	@Override
	public String getProtoName()
	{
		return "get";
	}
}
