package de.priritor.emsc;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Map;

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
		SSLSocket ssl = (SSLSocket) trustingContext().getSocketFactory().createSocket(connectTunnel(host, port), host, port, true);
		socket = ssl;
		ssl.startHandshake();
		StringBuilder sb = head("GET", path(), host, port);
		for (Map.Entry<String, Object> e : configHeaders().entrySet())
			sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
		send(ssl.getOutputStream(), sb.append("\r\n"));
		answered(ssl);
	}

	static SSLContext trustingContext()
		throws IOException
	{
		TrustManager tm = new X509TrustManager()
		{
			public void checkClientTrusted(X509Certificate[] chain, String authType)
			{
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType)
			{
			}

			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[0];
			}
		};
		try
		{
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, new TrustManager[] { tm }, null);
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
