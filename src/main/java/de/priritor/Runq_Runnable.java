package de.priritor;

/**
 * A piece of work that can wait in a connection's backlog.
 */
public interface Runq_Runnable extends Runnable
{
}
