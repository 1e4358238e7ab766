/*
 * Relays UDP datagrams between a local client and the connection, one forwarder per client flow.
 * Each instance takes a new uaid and registers in the static forwarders table, then binds a port
 * in 64000..65000 or adopts a given socket. A background thread runs receive, which optionally
 * strips a SOCKS5 UDP header, prefixes "uaid:desthost:destport:" and sends the result as a UDP
 * frame. Frames from the connection enter the static receiveFromConnection, which finds the
 * forwarder by uaid and either records the server address and port or sends the payload back to
 * the client. An optional inactivity timer calls close, which announces the uaid to the other side
 * and then stops and unregisters.
 */
package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.SparseArray;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.ems.Connection;
import de.priritor.ems.Frame;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Manage UDP-type communication from a local client, translating the
 * UDP packets into frames and forwarding them through the connection,
 * and back.
 */
public class UDPForwarder implements TimeOutable
{
  /**
   * Bounds for allocated local ports; last_port is reset to the start whenever an increment leaves
   * this range.
   */
  final static int PORTRANGE_START = 64000;
  final static int PORTRANGE_END = 65000;
  /**
   * The loop pre-decrements, so at most 199 ports are tried, and ports skipped for the wrong
   * parity still use up a try.
   */
  final static int PORT_TRIES = 200;
  /**
   * Milliseconds until outgoing frames expire, and also the longest wait for server details.
   */
  final static int DEFAULT_EXPIRY = 10000;
  final static int DEFAULT_TIMEOUT=60000;


  // ------------------------------ class properties

  static volatile int last_port = 0;
  final static boolean DEBUG = false;
  /**
   * Incremented only under the forwarders lock, so ids start at 1 and are unique while the counter
   * does not wrap.
   */
  public volatile static int last_uaid = 0;
  /**
   * Maps uaid to a running forwarder; incoming frames are routed through it, and stop removes the
   * entry.
   */
  public final static SparseArray<UDPForwarder> forwarders = new SparseArray<UDPForwarder>();

  // ------------------------------ Instance/Object properties

  boolean socks5;

  /**
   * In SOCKS5 mode this is rewritten from each datagram's header; DNS redirection and
   * fixup_desthost may also replace it.
   */
  public String desthost;

  public int destport;
  int uaid;
  Connection c;
  /**
   * Address that replies are sent to; when no source host is given it is taken from the first
   * received datagram.
   */
  InetAddress client;
  public volatile String sourcehost;

  public volatile int sourceport;
  /**
   * Filled in by a frame that carries no payload; the getters wait for it.
   */
  volatile String serveraddress;
  volatile int serverport;
  DatagramSocket ss;
  /**
   * Bound to sport + 1 only when 'E' was requested.
   */
  public DatagramSocket ss_rtcp;
  int sport = 0;
  /**
   * Kept as passed, so 'E' stays 'E' in the frame prefixes even though allocation uses 'e'.
   */
  char oddeven;

  // whether we need an rtcp port, too
  boolean need_rtcp;
  Thread t;
  volatile boolean stop = false;
  Config config;
  String untranslated_destaddr;
  /**
   * Cache of the last reply source in SOCKS5 form, with its address type: 1 for IPv4, 3 for a
   * length-prefixed name.
   */
  byte[] r_last_srcaddrX;
  String r_last_srcaddr;
  byte r_last_addrtype;
  TimeOuter to_timeout;
  /**
   * 0 means no inactivity timer.
   */
  int timeout = 0;
  boolean fixup_desthost = false;

  // ------------------------------ Constructors

  public UDPForwarder(Connection c, String sourcehost, int sourceport)
  {
    // SOCKS5 mode without a fixed destination: each datagram names its own target in its header.
    this(c, sourcehost, sourceport, true, null, 0, (char)0);
  }

  public UDPForwarder(Connection c, String sourcehost, int sourceport, String desthost, int destport, char oddeven)
  {
    this(c, sourcehost, sourceport, false, desthost, destport, oddeven);
  }

  /**
   * Constructs a new UDPForwarder instance.
   * @param c the connection
   * @param sourcehost the source host
   * @param sourceport the source port
   * @param desthost the destination host
   * @param destport the destination port
   * @param ds the {@code DatagramSocket} to use
   */
  public UDPForwarder(Connection c, String sourcehost, int sourceport, String desthost, int destport, DatagramSocket ds)
  {
    // Adopts the given socket, so no port is allocated and no RTCP socket is opened.
    this(c, sourcehost, sourceport, false, desthost, destport, (char)0, ds);
  }

  UDPForwarder(Connection c, String sourcehost, int sourceport, boolean socks5, String desthost, int destport, char oddeven)
  {
    this (c, sourcehost, sourceport, socks5, desthost, destport, oddeven, null);
  }
  /**
   * Constructs a new UDPForwarder instance.
   * @param c the connection
   * @param sourcehost the source host
   * @param sourceport the source port
   * @param socks5 whether to use socks5 rfc1928 encapsulation
   * @param desthost the destination host
   * @param destport the destination port
   * @param oddeven the follow character: '\0' - dynamic port allocation and no following of oddeven port
   * 'o' - only allocate ports with odd numbers.
   * 'e' - only allocate ports with even numbers.
   * 'E' - allocate even port for RTP and odd port for RTCP
   * @param ds the {@code DatagramSocket} to use
   */
  UDPForwarder(Connection c, String sourcehost, int sourceport, boolean socks5, String desthost, int destport, char oddeven, DatagramSocket ds)
  {
    // if 'ds' is not null, it is a socket to use,
    // else, allocate one.
    this.c = c;
    this.sourcehost = sourcehost;
    this.sourceport = sourceport;
    this.socks5 = socks5;
    this.desthost = desthost;
    this.destport = destport;
    this.oddeven = oddeven;

    // 'E' changes only the local copy to 'e', so RTP gets an even port and the RTCP socket takes
    // the odd one above it.
    if (oddeven == 'E')
    {
      oddeven = 'e';
      need_rtcp = true;
    }

    config = (Config)c.getConfig();

    // Registered before any socket exists, so the uaid is reserved even if port allocation then
    // fails.
    synchronized (forwarders)
    {
      uaid = ++last_uaid;
      forwarders.put(uaid, this);
    }

    if (ds == null)
    {
      try
      {
        this.ss = null;
        this.ss_rtcp = null;
        int maxtries = PORT_TRIES;
        while ((ss == null) && (--maxtries > 0))
        {
          synchronized (forwarders)
          {
            Thread.yield();
            // Example: with last_port 0 the increment gives 1, which is out of range, so sport
            // becomes 64000; the next forwarder tries 64001.
            this.sport = ++last_port;
            if ((last_port < PORTRANGE_START) || (last_port > PORTRANGE_END))
            {
              last_port = PORTRANGE_START;
              this.sport = PORTRANGE_START;
            }

            // A parity mismatch skips the bind; the next pass increments again, so an 'e' request
            // after 64001 tries 64002.
            if ((oddeven == 'o') && ((sport & 1) == 0))
            {
              continue;
            }

            if ((oddeven == 'e') && ((sport & 1) != 0))
            {
              continue;
            }
          }

          try
          {
            ss = new DatagramSocket(sport);
            if (need_rtcp)
            {
              ss_rtcp = new DatagramSocket(sport + 1);
            }
          }
          catch (SocketException e)
          {
            // If the RTCP bind fails, the RTP socket is closed as well and the pair is retried on
            // the next port.
            if (ss != null)
            {
              ss.close();
            }
            ss = null;
            if (ss_rtcp != null)
            {
              ss_rtcp.close();
            }
            ss_rtcp = null;
          }

        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    else
    {
      ss = ds;
      sport = ss.getLocalPort();
    }

    try
    {
      // With a known source, the socket is connected so it only exchanges datagrams with that
      // client; otherwise receive learns the client.
      if ((sourcehost != null) && !"0.0.0.0".equals(sourcehost))
      {
        client = InetAddress.getByName(sourcehost);
        if (sourceport != 0)
        {
          ss.connect(client, sourceport);
        }
      }
    }
    catch (UnknownHostException e)
    {
      e.printStackTrace();
    }

    // Any exception in receive stops the forwarder; it is reported through Barfers only for an
    // EMSC_ServerConnection.
    t = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          UDPForwarder.this.receive();
        }
        catch (Exception e)
        {
          if (c instanceof EMSC_ServerConnection)
          {
            Barfers.barf("UDPForwarder", e);
          }
          UDPForwarder.this.stop();
        }
      }
    });
    t.setName("UDPForwarder");
    t.start();
  }

  // ------------------------------ Methods

  /**
   * Use a 60 second inactivity timeout to terminate a forwarder.<br>
   * The timer is extended with incoming or outgoing packets.<br>
   * Timeout 0 means no timeout at all.
   */
  public void useTimeout()
  {
    useTimeout(DEFAULT_TIMEOUT);
  }

  /**
   * Use a timeout of a specific amount of milliseconds to terminate
   * a forwarder.<br>
   * The timer is extended with incoming or outgoing packets.<br>
   * Timeout 0 means no timeout at all.
   *
   * @param timeout timeout in msecs
   */
  public void useTimeout(int timeout)
  {
    this.timeout = timeout;
    resetTimeout();
  }

  public void fixup_desthost(boolean yn)
  {
    fixup_desthost = yn;
  }

  void resetTimeout()
  {
    // With no timeout set, no timer is created.
    if (timeout == 0)
    {
      return;
    }
    if (to_timeout == null)
    {
      // The timer is created once and then rescheduled on every packet in either direction.
      to_timeout = TimeOuterFactory.create("UDPForwarder timeout");
      to_timeout.init(this);
    }
    to_timeout.reschedule(timeout);
  }

  @Override
  public void timeout(TimeOuter to)
  {
    // Only this forwarder's own timer leads to close.
    if (to == to_timeout)
    {
      close();
    }
  }

  void stop()
  {
    // The flag makes repeated calls return early, such as the one from receive after the socket is
    // closed.
    if (stop)
    {
      return;
    }
    stop = true;
    try
    {
      if (to_timeout != null)
      {
        try
        {
          to_timeout.cancel();
        }
        catch (NullPointerException e)
        {
        }
        to_timeout = null;
      }

      // Closing the socket unblocks receive, which then fails with an IOException and calls stop,
      // which returns early.
      if(t!=null){t.interrupt();}
      ss.close();
      if (ss_rtcp != null)
      {
        ss_rtcp.close();
      }
      ss_rtcp = null;
      ss = null;

    }
    catch (NullPointerException e)
    {
    }

    synchronized (forwarders)
    {
      forwarders.remove(uaid);
    }
  }

  public int getLocalPort()
  {
    return sport;
  }

  // send a frame to other side to figure out its address,
  // then wait for a short while for response.

  private void figureOutServerDetails()
  {
    // Asks the other side for its address with an empty host and port 0; for uaid 7 and 'E' the
    // payload is "7::E0:".
    StringBuilder sb = new StringBuilder();
    sb.append(uaid);
    sb.append("::");
    if (oddeven != 0)
    {
      sb.append(oddeven);
    }
    sb.append("0:");
    byte[] payload = sb.toString().getBytes();
    Frame f = Frame.getInstance(Frame.UDP, payload);
    f.setExpiry(System.currentTimeMillis() + DEFAULT_EXPIRY);
    this.c.sendFrame(f);

    // Polls every 500 ms, at most 20 times, until a payload-less frame sets serverport; an
    // interrupt ends the wait early.
    long wait = DEFAULT_EXPIRY;
    long tick = 500;
    try
    {
      while ((wait > 0) && (this.serverport <= 0))
      {
        Thread.sleep(tick);
        wait -= tick;
      }
    }
    catch (InterruptedException e)
    {
    }
    if (this.serverport == 0)
    {
      return;
    }
  }

  public int getClientPort()
  {
    return sourceport;
  }

  public String getClientAddress()
  {
    return sourcehost;
  }

  public int getServerPort()
  {
    // Can block for up to DEFAULT_EXPIRY while the server details are requested, and still return
    // 0.
    if (serverport == 0)
    {
      figureOutServerDetails();
    }
    return serverport;
  }

  public String getServerAddress()
  {
    if (serveraddress == null)
    {
      figureOutServerDetails();
    }
    return serveraddress;
  }

  void receive()
  {
    // Datagrams longer than 2048 bytes are truncated to the buffer size.
    byte[] buffer = new byte[2048];
    DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
    byte[] spd = null;
    byte[] fdata;
    String last_desthost = null, prefix;
    byte[]prefixX = null;
    int last_destport = 0;
    Frame f;

    while (!stop)
    {
      try
      {
        // ICMP errors from earlier sends skip to the next datagram; any other I/O failure ends the
        // forwarder.
        ss.receive(dp);
      }
      catch (PortUnreachableException e)
      {
        continue;
      }
      catch (NoRouteToHostException e)
      {
        continue;
      }
      catch (IOException e)
      {
        stop();
        return;
      }

      if ((client == null) || (sourcehost == null) || (sourceport == 0))
      {
        client = dp.getAddress();
        sourcehost = client.getHostAddress();
        sourceport = dp.getPort();
      }

      int len = 0, length = 0, totallength = 0;

      spd = dp.getData();

      length = dp.getLength();

      if (dp.getOffset() != 0)
      {
        Log.getLog().error("datagram offset != 0, not supported");
        continue;
      }

      if (socks5)
      {
        // Ten bytes is the smallest SOCKS5 UDP header: 2 reserved, fragment, type, 4 IPv4 bytes
        // and a 2-byte port.
        if (length < 10)
        {
          continue;
        }

        // This test tests for valid SOCKS5 frame (the one to be
        // encapsulated within the frame)

        if (spd[2] != 0)
        {
          continue;
        }

        // IPv4 target: address in bytes 4..7, big-endian port in bytes 8..9, so bytes 0x00 0x35
        // give port 53.
        if (spd[3] == 1)
        {
          this.desthost = Misc.IPBytesToDotted(spd, 4);
          int ppos = 8;
          this.destport = ((spd[ppos] & 0xff) << 8) | (spd[ppos + 1] & 0xff);
          totallength = ppos + 2;
        }
        else
        {
          // Only a domain name (type 3) is accepted besides IPv4: length byte at 4, name, then
          // port; a 3-character name gives a 10-byte header.
          if (spd[3] != 3)
          {
            continue;
          }
          int slen = spd[4] & 0xff;
          if (5 + slen + 2 > length)
          {
            continue;
          }
          this.desthost = new String(spd, 5, slen);
          int ppos = 5 + slen;
          this.destport = ((spd[ppos] & 0xff) << 8) | (spd[ppos + 1] & 0xff);
          totallength = ppos + 2;
        }
      }

      // Applies in both modes; the original target is kept so replies can be mapped back.
      if ((this.destport == 53) && config.get(Config.REDIRECT_DNS, false))
      {
        this.untranslated_destaddr = this.desthost;
        this.desthost = "8.8.8.8";
      }

      if ((prefixX == null) || (last_desthost == null) || (last_destport != destport) || (!last_desthost.equals(desthost)))
      {
        // each unique destination address:destination port
        // results in a new prefix. Keep this until setup
        // changes for optimisation.

        StringBuilder sb = new StringBuilder(128);
        sb.append(uaid);
        sb.append(':');
        sb.append(desthost);
        sb.append(':');
        if (oddeven != 0)
        {
          sb.append(oddeven);
        }
        sb.append(destport);
        sb.append(':');
        prefix = sb.toString();

        prefixX = prefix.getBytes();
        last_destport = destport;
        last_desthost = desthost;
      }

      if (socks5)
      {
        // Frame data is prefix plus payload; a 30-byte datagram with a 10-byte header and a
        // 14-byte prefix gives 34 bytes.
        len = prefixX.length + length - totallength;
      }
      else
      {
        len = prefixX.length + length;
      }
      fdata = new byte[len];
      System.arraycopy(prefixX, 0, fdata, 0, prefixX.length);

      if (socks5)
      {
        System.arraycopy(spd, totallength, fdata, prefixX.length, length - totallength);
      }
      else
      {
        System.arraycopy(spd, 0, fdata, prefixX.length, length);
      }
      f = Frame.getInstance(Frame.UDP, fdata);
      f.setExpiry(System.currentTimeMillis() + DEFAULT_EXPIRY);
      this.c.sendFrame(f);
      resetTimeout();
    }
  }

  public void close()
  {
    if (stop)
    {
      return;
    }
    // A frame holding only the uaid is sent before the socket is closed and the entry removed.
    byte[] data = ("" + uaid).getBytes();
    Frame f = Frame.getInstance(Frame.UDP, data);
    c.sendFrame(f, 0, true);
    stop();
  }

  // The frame reads "uaid:srcaddr:srcport:payload" and is handed to the
  // forwarder registered under uaid; unknown uaids are dropped.
  // A frame without payload carries the server side address and port.

  public static void receiveFromConnection(Frame f)
  {
    if (forwarders == null)
    {
      return;
    }
    int pos = 0;
    byte[] data = f.getDataBuffer();
    int dlen = f.getDataLength();

    while ((pos < dlen) && (data[pos] != ':'))
    {
      pos++;
    }
    int offset = 0;
    // The uaid is read from the start of the frame; the colon scan above only places pos for the
    // fields that follow.
    int uaid = Misc.extractInt(data, offset, dlen);
    UDPForwarder udpf;

    synchronized (forwarders)
    {
      udpf = forwarders.get(uaid);
    }
    if (udpf == null)
    {
      return;
    }

    pos++;
    offset = pos;

    while ((pos < dlen) && (data[pos] != ':'))
    {
      pos++;
    }

    String srcaddr = new String(data, offset, pos - offset);

    pos++;
    offset = pos;

    // The port is parsed first, then pos moves to the colon that ends it.
    int srcport = Misc.extractInt(data, offset, dlen);
    while ((pos < dlen) && (data[pos] != ':'))
    {
      pos++;
    }

    // Only a frame with no colon after the port counts as server details: "7:h:5000" sets them,
    // while "7:h:5000:" delivers an empty datagram.
    if (dlen - pos == 0)
    {
      udpf.serveraddress = srcaddr;
      udpf.serverport = srcport;
      return;
    }
    pos++;

    udpf.receiveFromConnection(srcaddr, srcport, data, pos, dlen - pos);
  }

  // send data from the connection on to the local client,
  // prepended with a socks5 header (including the address and
  // port number for srcaddr/srcport) if socks5 is used
  void receiveFromConnection(String srcaddr, int srcport, byte[] data, int offset, int length)
  {
    // Until the client port is known there is nowhere to send, so the data is dropped.
    if (sourceport == 0)
    {
      return;
    }

    if ((r_last_srcaddr == null) || (!r_last_srcaddr.equals(srcaddr)))
    {
      // A dotted IPv4 source is sent as type 1; anything else becomes a length-prefixed name,
      // which may also become the destination.
      r_last_srcaddrX = Misc.IPDottedToBytes(srcaddr);
      if (r_last_srcaddrX != null)
      {
        r_last_addrtype = 1;
      }
      else
      {
        r_last_addrtype = 3;
        int addrlen = srcaddr.length();
        r_last_srcaddrX = new byte[addrlen + 1];
        r_last_srcaddrX[0] = (byte)addrlen;
        System.arraycopy(srcaddr.getBytes(), 0, r_last_srcaddrX, 1, addrlen);
        if (this.fixup_desthost)
        {
          this.desthost = srcaddr;
          this.destport = srcport;
        }
      }
      if (srcaddr.equals("127.0.0.1"))
      {
        r_last_srcaddrX = Misc.IPDottedToBytes(this.untranslated_destaddr);
      }
    }

    if (socks5)
    {
      // Falls back to the plain source address when the remapped address could not be encoded.
      if (r_last_srcaddrX == null)
      {
        r_last_srcaddrX = Misc.IPDottedToBytes(srcaddr);
      }

      byte[] sf;

      // Header is 4 bytes plus address plus 2 for the port: 10 bytes for IPv4, and also 10 for a
      // 3-character name.
      int totallength = 4 + r_last_srcaddrX.length + 2;
      sf = new byte[totallength + length];
      sf[0] = 0;
      sf[1] = 0;
      sf[2] = 0;
      sf[3] = r_last_addrtype;
      System.arraycopy(r_last_srcaddrX, 0, sf, 4, r_last_srcaddrX.length);
      sf[4 + r_last_srcaddrX.length] = (byte)((srcport >> 8) & 0xff);
      sf[4 + r_last_srcaddrX.length + 1] = (byte)(srcport & 0xff);
      System.arraycopy(data, offset, sf, totallength, length);
      DatagramPacket out = new DatagramPacket(sf, sf.length, client, sourceport);
      try
      {
        ss.send(out);
      }
      catch (PortUnreachableException e)
      {
        Log.getLog().info("can't send forwarded UDP packet to " + client.getHostAddress() + " port " + sourceport + ", got ICMP Port Unreachable");
        return;
      }
      catch (NoRouteToHostException e)
      {
        Log.getLog().info("can't send forwarded UDP packet to " + client.getHostAddress() + " port " + sourceport + ", got ICMP No Route To Host");
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        stop();
        return;
      }
    }
    else
    {
      byte[] pdata = new byte[length];
      System.arraycopy(data, offset, pdata, 0, length);

      try
      {
        // The client address is resolved on first use when it was not resolved in the constructor.
        if (client == null)
        {
          client = InetAddress.getByName(sourcehost);
        }
        DatagramPacket out = new DatagramPacket(pdata, pdata.length, client, sourceport);
        ss.send(out);
      }
      catch (PortUnreachableException e)
      {
        Log.getLog().info("can't send forwarded UDP packet to " + client.getHostAddress() + " port " + sourceport + ", got ICMP Port Unreachable");
        return;
      }
      catch (NoRouteToHostException e)
      {
        Log.getLog().info("can't send forwarded UDP packet to " + client.getHostAddress() + " port " + sourceport + ", got ICMP No Route To Host");
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        stop();
        return;
      }
    }
    // Only a successful send extends the timer; every error path returns before this point.
    resetTimeout();
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder(128);
    sb.append("UDPForwarder ");
    sb.append("sourcehost=");
    sb.append(this.sourcehost);
    sb.append(' ');
    sb.append("sourceport=");
    sb.append(this.sourceport);
    sb.append(' ');
    sb.append("desthost=");
    sb.append(this.desthost);
    sb.append(' ');
    sb.append("destport=");
    sb.append(this.destport);
    sb.append(' ');
    sb.append("serverport=");
    sb.append(serverport);
    return sb.toString();
  }

  // ------------------------------ static methods

  public static String list()
  {
    if (forwarders.size() == 0)
    {
      return "No UDPForwarders\n";
    }
    StringBuilder sb = new StringBuilder(512);

    synchronized (forwarders)
    {
      UDPForwarder f;
      int nsize = forwarders.size();
      // Walks the entries by index while holding the lock, so the table cannot change in between.
      for (int i = 0; i < nsize; i++)
      {
        f = forwarders.valueAt(i);
        sb.append(f);
        sb.append("\n");
      }
    }
    return sb.toString();
  }

  public static int numberOfForwarders()
  {
    synchronized (forwarders)
    {
      return forwarders.size();
    }
  }
}
