// Stand-in for the web pages that the server search reads (the search engines' result pages and the
// project's own list of servers), which can't be had: it serves its own addresses in their place.
package stubs;

import de.priritor.Base64;
import de.priritor.RC4;
import de.priritor.emsc.EMSC_SC_tcp;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Usage: java -cp emsc.jar stubs.SearchFeeds --port 8443 --keystore FILE ADDRESS...
 * It is the upstream proxy of the client (PROXYHOST, PROXYPORT): a CONNECT is answered with TLS of
 * its own, whose self-signed certificate it writes to FILE (PKCS12, password "standin"; the client
 * trusts it with -Djavax.net.ssl.trustStore=FILE -Djavax.net.ssl.trustStorePassword=standin).
 * Every page it serves lists each ADDRESS, RC4-encrypted as IxquickSearchParallel reads it, under
 * the patterns of the search engines' direct servers ("Eat My Shorts!!") and of the crypt web
 * search ("Eat My Shorts!").
 */
public class SearchFeeds
{
	static final String[] PATTERNS = {"Eat My Shorts!!", "Eat My Shorts!"};

	public static void main(String[] args)
		throws IOException
	{
		if (args.length < 5 || !args[0].equals("--port") || !args[2].equals("--keystore"))
		{
			System.err.println("usage: stubs.SearchFeeds --port PORT --keystore FILE ADDRESS...");
			System.exit(2);
		}
		final SSLContext tls = TcpFrontDoor.tls(new File(args[3]));
		StringBuilder page = new StringBuilder("<html><body>\n");
		SecureRandom r = new SecureRandom();
		for (int i = 4; i < args.length; i++)
		{
			for (String pattern : PATTERNS)
			{
				String key = "k" + Integer.toHexString(r.nextInt());
				byte[] data = args[i].getBytes(StandardCharsets.US_ASCII);
				new RC4(key + "Ay caramba!!").doCrypto(data);
				page.append("<p>").append(pattern).append(' ').append(key).append(' ')
					.append(Base64.byteArrayToBase64(data).replace('+', '.')).append("</p>\n");
			}
		}
		final byte[] answer = ("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n" + page + "</body></html>\n").getBytes(StandardCharsets.US_ASCII);
		ServerSocket ss = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getLoopbackAddress());
		TunnelServer.log("stand-in search pages on port " + ss.getLocalPort());
		while (true)
		{
			final Socket s = ss.accept();
			TunnelServer.daemon(new Runnable()
			{
				@Override
				public void run()
				{
					serve(s, tls, answer);
				}
			}, "page");
		}
	}

	static void serve(Socket s, SSLContext tls, byte[] answer)
	{
		try
		{
			List<String> head = EMSC_SC_tcp.readHead(s.getInputStream());
			String request = head.get(0);
			Socket t = s;
			if (request.startsWith("CONNECT "))
			{
				s.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, null, s.getPort(), false);
				ssl.setUseClientMode(false);
				t = ssl;
				head = EMSC_SC_tcp.readHead(t.getInputStream());
				request += ": " + head.get(0);
			}
			String length = EMSC_SC_tcp.header(head, "Content-Length");
			if (length != null)
				t.getInputStream().readNBytes(Integer.parseInt(length.trim()));
			TunnelServer.log("search page: " + request);
			t.getOutputStream().write(answer);
			t.close();
		}
		catch (IOException | RuntimeException e)
		{
			TunnelServer.log("search page: " + e);
		}
		finally
		{
			EMSC_SC_tcp.close(s);
		}
	}
}
