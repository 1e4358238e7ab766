package de.priritor.ems;

/**
 * Tells the protocol of a stream from its first bytes.
 */
public interface ProtocolDetector
{
	/**
	 * The protocol's name ("http", "tls", "ssh"...), or null while more bytes are needed or none fits.
	 */
	String detect(byte[] b, int length);
}
