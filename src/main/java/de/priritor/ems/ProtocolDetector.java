package de.priritor.ems;

/**
 * Tells the protocol of a stream from its first bytes.
 */
public interface ProtocolDetector
{
}
