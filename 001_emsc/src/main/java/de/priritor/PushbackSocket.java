package de.priritor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * Wraps a connected socket so that bytes already read can be put back. Reading from
 * getInputStream() first gives the pushed-back bytes, the latest pushback first, then the
 * wrapped socket's own input. Everything else goes to the wrapped socket.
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

	@Override
	public SocketAddress getRemoteSocketAddress()
	{
		return socket.getRemoteSocketAddress();
	}

	@Override
	public SocketAddress getLocalSocketAddress()
	{
		return socket.getLocalSocketAddress();
	}

	@Override
	public InetAddress getInetAddress()
	{
		return socket.getInetAddress();
	}

	@Override
	public InetAddress getLocalAddress()
	{
		return socket.getLocalAddress();
	}

	@Override
	public int getPort()
	{
		return socket.getPort();
	}

	@Override
	public int getLocalPort()
	{
		return socket.getLocalPort();
	}

	@Override
	public synchronized void setSoTimeout(int timeout) throws SocketException
	{
		socket.setSoTimeout(timeout);
	}

	@Override
	public synchronized int getSoTimeout() throws SocketException
	{
		return socket.getSoTimeout();
	}

	@Override
	public void setTcpNoDelay(boolean on) throws SocketException
	{
		socket.setTcpNoDelay(on);
	}

	@Override
	public boolean getTcpNoDelay() throws SocketException
	{
		return socket.getTcpNoDelay();
	}

	@Override
	public void setKeepAlive(boolean on) throws SocketException
	{
		socket.setKeepAlive(on);
	}

	@Override
	public boolean isConnected()
	{
		return socket.isConnected();
	}

	@Override
	public boolean isClosed()
	{
		return socket.isClosed();
	}

	@Override
	public void shutdownInput() throws IOException
	{
		socket.shutdownInput();
	}

	@Override
	public void shutdownOutput() throws IOException
	{
		socket.shutdownOutput();
	}

	@Override
	public boolean isInputShutdown()
	{
		return socket.isInputShutdown();
	}

	@Override
	public boolean isOutputShutdown()
	{
		return socket.isOutputShutdown();
	}

	@Override
	public String toString()
	{
		return "PushbackSocket[" + socket + "]";
	}
}
