package de.priritor.emsc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The http protocol inside TLS, through a CONNECT of the upstream proxy when one is set. The
 * server's certificate is not checked: the session's credentials are.
 */
public class EMSC_SC_https extends EMSC_SC_http
{
	public EMSC_SC_https(EMS ems, EMSC_ServerConnection c, String server)
	{
		super(ems, c, server);
	}

	@Override
	protected void open(String host, int port)
		throws IOException
	{
		Socket s = connectTunnel(host, port);
		SSLSocket ssl = (SSLSocket) trustingContext().getSocketFactory().createSocket(s, host, port, true);
		socket = ssl;
		ssl.startHandshake();
		StringBuilder sb = requestHead("GET", host, port, path());
		sb.append("\r\n");
		OutputStream os = ssl.getOutputStream();
		os.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
		os.flush();
		InputStream is = new BufferedInputStream(ssl.getInputStream());
		expectStatus(readHead(is), 200);
		in = is;
		out = os;
	}

	static SSLContext trustingContext()
		throws IOException
	{
		TrustManager tm = new X509TrustManager()
		{
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType)
			{
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType)
			{
			}

			@Override
			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[0];
			}
		};
		try
		{
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, new TrustManager[] { tm }, new SecureRandom());
			return ctx;
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
	}

	@Override
	public String getProtoName()
	{
		return "https";
	}
}
