package de.priritor.emsc;

import de.priritor.ems.ProtocolDetector;

/**
 * The client's protocol detector, handed out by EMSC_ServerConnection.
 */
public class ProtocolDetectorImplementation
	implements ProtocolDetector
{
}
