// Stand-in for the tunnel service, which can't be had: part of a small server that lets the client
// be run and tested against something real on this machine.
package stubs;

import de.priritor.ems.Frame;

/**
 * Handles the frames of one type that the session does not handle itself (UDP 10, OpenVPN 24, ...).
 * Register one with ServerSession.addHandler, e.g. in TunnelServer.main.
 */
public interface FrameHandler
{
	/**
	 * Takes a frame from an authenticated session.
	 */
	void frame(ServerSession s, Frame f);

	/**
	 * The session was dropped: forget what was kept for it.
	 */
	default void sessionEnded(ServerSession s)
	{
	}
}
