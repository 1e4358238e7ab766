package de.priritor.ems;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A TCP socket carried over a connection as frames: OPEN to host:port, DATA both ways, CLOSE.
 */
public class Stream
{
	static final int CHUNK = 1024;

	final Connection c;
	final int id;
	final Socket socket;
	final String host;
	final int port;
	volatile boolean closed;

	Stream(Connection c, int id, Socket socket, String host, int port)
	{
		this.c = c;
		this.id = id;
		this.socket = socket;
		this.host = host;
		this.port = port;
	}

	public int getId()
	{
		return id;
	}

	/**
	 * Registers the stream, asks the other end to open host:port (when one is given) and carries
	 * what the socket reads.
	 */
	public void start()
	{
		c.registerStream(this);
		if (host != null)
		{
			byte[] target = (host + ":" + port).getBytes(StandardCharsets.ISO_8859_1);
			c.sendFrame(Frame.getInstance(Frame.OPEN, id, 0, target, target.length));
		}
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				pump();
			}
		}, "stream " + id);
		t.setDaemon(true);
		t.start();
	}

	void pump()
	{
		byte[] b = new byte[CHUNK];
		try
		{
			InputStream is = socket.getInputStream();
			int n;
			while (!closed && (n = is.read(b)) > 0)
				c.sendFrame(Frame.getInstance(Frame.DATA, id, 0, b, n), n);
		}
		catch (IOException e)
		{
			// the socket is gone: close below
		}
		close(true);
	}

	/**
	 * Takes a frame that the other end sent for this stream.
	 */
	public void receiveFrame(Frame f)
	{
		if (f.getType() == Frame.DATA)
		{
			try
			{
				OutputStream os = socket.getOutputStream();
				os.write(f.getDataBuffer(), 0, f.getDataLength());
				os.flush();
			}
			catch (IOException e)
			{
				close(true);
			}
		}
		else if (f.getType() == Frame.CLOSE)
			close(false);
	}

	/**
	 * Closes the socket once, telling the other end when tell is set.
	 */
	public void close(boolean tell)
	{
		synchronized (this)
		{
			if (closed)
				return;
			closed = true;
		}
		if (tell)
			c.sendFrame(Frame.getInstance(Frame.CLOSE, id, 0, null, 0));
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
		}
		c.unregisterStream(this);
	}
}
