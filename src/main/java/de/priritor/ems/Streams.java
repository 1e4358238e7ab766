package de.priritor.ems;

import java.net.Socket;

/**
 * Makes the streams of a connection.
 */
public class Streams
{
	/**
	 * A stream that carries socket to host:port at the other end.
	 */
	public static Stream createStream(Socket socket, String host, int port, Connection c)
	{
		return new Stream(c, c.assignStreamId(), socket, host, port);
	}

	/**
	 * A stream that joins the one the other end opened under streamId.
	 */
	public static Stream joinStream(Socket socket, int streamId, Connection c)
	{
		return new Stream(c, streamId, socket, null, 0);
	}
}
