package de.priritor.ems;

/**
 * One end of a tunnel connection, as the streams, ports and forwarders see it.
 */
public interface Connection
{
	/** the settings of this end (an emsc Config on the client) */
	Object getConfig();

	boolean sendFrame(Frame f, int hogIndex, boolean dontblock);

	void sendFrame(Frame f, int hogIndex);

	void sendFrame(Frame f);

	boolean isLocalIPAddress(String ip);

	int assignStreamId();

	boolean registerStream(Stream stream);

	void unregisterStream(Stream stream);

	boolean raise_priority();

	UserInterface getUserInterface();

	void speedTestStats(boolean remote, long runtime, int packetsReceived, long averageDelay, double variance);

	void underlyingNetworkHasChanged();

	int getQueueLevel();

	/** true when a gap in a stream's DATA is to be filled at once, not after the resend pause */
	boolean fast_retransmit();
}
