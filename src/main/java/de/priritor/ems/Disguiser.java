package de.priritor.ems;

/**
 * Hides the bytes of one datagram from a reader of the network, keyed by a string and a nonce
 * that the datagram carries; unhide undoes hide.
 */
public interface Disguiser
{
	void hide(byte[] b, int offset, int length, int nonce);

	void unhide(byte[] b, int offset, int length, int nonce);
}
