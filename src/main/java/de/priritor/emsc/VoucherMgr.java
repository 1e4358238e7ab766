/*
 * Declares one callback, receive_reply, that accepts a reply string.
 */
package de.priritor.emsc;

public interface VoucherMgr
{
  public void receive_reply(String reply);
}
