package de.priritor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.Socket;

/**
 * Wraps a connected socket so that bytes already read can be put back. Reading from
 * getInputStream() first gives the pushed-back bytes, the latest pushback first, then the
 * wrapped socket's own input. Writing and closing go to the wrapped socket.
 */
public class PushbackSocket extends Socket
{
	private final Socket socket;
	private final PushbackInputStream in;

	private PushbackSocket(Socket socket, int size) throws IOException
	{
		this.socket = socket;
		this.in = new PushbackInputStream(socket.getInputStream(), size)
		{
			// pushed-back bytes are returned on their own, without waiting for the socket's
			@Override
			public int read(byte[] b, int off, int len) throws IOException
			{
				int avail = buf.length - pos;
				return super.read(b, off, avail > 0 ? Math.min(len, avail) : len);
			}
		};
	}

	/**
	 * Wraps socket with room for size pushed-back bytes.
	 */
	public static PushbackSocket createFromSocket(Socket socket, int size) throws IOException
	{
		return new PushbackSocket(socket, size);
	}

	/**
	 * Puts len bytes from b at off back, so they are read next and in their order. Throws
	 * IOException if they do not fit.
	 */
	public void pushback(byte[] b, int off, int len) throws IOException
	{
		in.unread(b, off, len);
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		return in;
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		return socket.getOutputStream();
	}

	@Override
	public synchronized void close() throws IOException
	{
		socket.close();
		super.close();
	}
}
