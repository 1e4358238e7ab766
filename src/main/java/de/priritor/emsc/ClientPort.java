package de.priritor.emsc;

import de.priritor.Log;
import de.priritor.ems.Connection;
import de.priritor.ems.Streams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A local port whose connections are carried through the tunnel to remotehost:remoteport.
 */
public class ClientPort
{
	protected Connection sc;
	protected int localport;
	protected String remotehost;
	protected int remoteport;
	private final ServerSocket ss;

	public ClientPort(Connection sc, int localport, String remotehost, int remoteport)
		throws IOException
	{
		this.sc = sc;
		this.localport = localport;
		this.remotehost = remotehost;
		this.remoteport = remoteport;
		ss = new ServerSocket(localport, 50, InetAddress.getByName("0.0.0.0"));
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				acceptLoop();
			}
		}, "port " + localport);
		t.setDaemon(true);
		t.start();
	}

	void acceptLoop()
	{
		while (!ss.isClosed())
		{
			try
			{
				final Socket s = ss.accept();
				Thread t = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						_client_create_stream(s);
					}
				}, "port " + localport + " client");
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e)
			{
				if (!ss.isClosed())
					Log.getLog().warn("local port " + localport + ": " + e);
			}
		}
	}

	/**
	 * Carries the accepted socket s through the tunnel.
	 */
	protected void _client_create_stream(Socket s)
	{
		Streams.createStream(s, remotehost, remoteport, sc).start();
	}

	public void close()
	{
		try
		{
			ss.close();
		}
		catch (IOException e)
		{
		}
	}
}
