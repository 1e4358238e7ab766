package de.priritor.ems;

/**
 * The user interface of one end of a connection; the client hands on none (see
 * EMSC_ServerConnection.getUserInterface).
 */
public interface UserInterface
{
}
