/*
 * Runs the client side of the tunnel over UDP. startConnection reads the tunnel settings, picks
 * the first server that passes a UDP test, opens a local datagram socket with its own receive
 * thread, builds the codec and starts the check and keepalive timers. sendFrame only queues a
 * frame and wakes the send timer. send_a_frame drains the shared queue into datagrams and can move
 * to a fresh source socket by frame count, by elapsed time or after a restart. Socket threads
 * decode what arrives and hand it to receiveFrame, which updates lastSeen for check and isActive.
 * _stop cancels the timers, closes every socket and sets stopListener, which ends the send loop
 * and the listeners.
 */
package de.priritor.emsc;

import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.ems.CoDec_UDP;
import de.priritor.ems.Connection;
import de.priritor.ems.Disguiser;
import de.priritor.ems.DisguiserAES;
import de.priritor.ems.DisguiserRandom;
import de.priritor.ems.Frame;
import de.priritor.ems.FrameQueue;
import de.priritor.emsc.lang.Xlate;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A UDP version of the EMSC_SC - but a lot different from
 * the TCP.
 * 
 */

public class EMSC_SC_udp extends EMSC_SC implements TimeOutable {

	static final boolean DEBUG = false;
	static final boolean DUMP_RECEIVED_FRAMES = false;

	/**
	 * Keepalive period in ms. startConnection lowers it to new_port_time when that is smaller;
	 * port changes happen only while sending, so a keepalive is what lets a timed change happen on
	 * an idle link.
	 */
	static final int KEEPALIVE_INTERVAL = 20*1000;

	/**
	 * Payload ceiling in bytes. txBufferSize pins the minimum, maximum and current buffer size to
	 * this value.
	 */
	static final int MAX_PAYLOAD_SIZE = 1400;

	// check to see if we need to kill the connection
	static final int CHECK_EVERY = 10*1000;

	/** time without received frames after which the connection state is re-evaluated */
	static final int ACTIVE_TIMEOUT = 60*1000;

	// minimum receive buffer size for the listening socket
	static final int MIN_RXBUF_SIZE = 128*1024;

	static final int MIN_SLEEP = 0;
	/**
	 * Upper bound in ms on the pause calculateSleep may ask for after one frame.
	 */
	static final int MAX_SLEEP = 10*1000;

	InetAddress server;
	int serverport;

	/**
	 * Frames between source port changes; 0 or less turns this off.
	 */
	int new_port_every;
	/**
	 * Milliseconds between source port changes; 0 turns this off, and startConnection raises
	 * positive values to at least 1000.
	 */
	int new_port_time;
	/**
	 * Set by restartConnection and consumed by the next datagram sent.
	 */
	volatile boolean forceChangeSourcePort;
	volatile long new_port_last;
	volatile int new_port_counter;

	/**
	 * Read by the send loop and the timers; changeSourcePort replaces it while they run.
	 */
	volatile UDPSocket udpsocket;

	CoDec_UDP codec;
	TimeOuter to_check;
	TimeOuter to_keepalive;
	TimeOuter to_send;

	int keepalive_interval;

	/**
	 * Set by the first received frame, so language, version and method are sent once per
	 * connection; _stop clears it.
	 */
	boolean greetingSent;

	/**
	 * Time in ms of the last received frame; check and isActive measure silence from it.
	 */
	volatile long lastSeen;
	volatile boolean stopListener;

	/**
	 * Guards currently_sending, so at most one thread runs the send loop at a time.
	 */
	final Object lock_send = new Object();
	volatile boolean currently_sending;

	/**
	 * Constructor.
	 */
	public EMSC_SC_udp(EMS ems, Connection c, String test_server) {
		super(ems,c,test_server);
	}

	@Override
	protected void startConnection() {

		if(refuseToRun()) {
			return;
		}

		// we need to read the config in here...

		// tunnelport
		serverport = ems.newConfig.get(Config.TUNNELPORT,0);

		// prepare the server to connect to
		String s = ems.newConfig.get(Config.TUNNELHOST);
		s = U2.decode(s);
		String[] ss = Misc.StringSplit(s, ';');
		server = null;
		boolean hint_dns = false;
		// Tries each semicolon-separated host in order and stops at the first whose UDP test
		// returns 2. With AVOID_DNS set, entries that do not look like an IP are skipped and noted
		// in hint_dns for the error message. An exception on one host moves on to the next.
		for(int i=0;server==null && i<ss.length;i++) {
			try {
				if(ems.newConfig.get(Config.AVOID_DNS,false) && (!Misc.looksLikeIP(ss[i]))) {
					hint_dns = true;
					continue;
				}
				Server sss = new Server(ems,ss[i]);
				if(sss.test_udp(serverport,true) == 2 /* working? */) {
					server = InetAddress.getByName(sss.getString("udp_working_address"));
					addConnectedVia(server.getHostAddress());
					break;
				}
			} catch(Exception e) { }
		}

		// No host worked: tear down, report the state change and ask ems to reconnect.
		if(server == null) {
			Log.getLog().error("Could not connect to server, try again please.");
			if(hint_dns) {
				Log.getLog().info("(This could be caused by your config setting to avoid DNS.)");
			}
			_stop();
			signalConnectionStateChanged();
			ems.connectionFailed(); // reconnect
			return;
		}

		int port = ems.newConfig.get(Config.UDP_SRCPORT,0);
		new_port_every = ems.newConfig.get(Config.UDP_NEWSRCPORTEVERY,0);
		new_port_time = ems.newConfig.get(Config.UDP_NEWSRCPORTTIME,0);

		// A timed change below one second is raised, for example 250 becomes 1000. Zero or
		// negative values leave it off.
		if(new_port_time > 0 && new_port_time < 1000) {
			new_port_time = 1000;
		}

		// Tweaks override the config only with positive values, so a tweak of 0 cannot switch off
		// a configured setting.
		String tn = ems.newConfig.get(Config.TWEAKS);
		if(tn != null) {
			Tweaks t = Tweaks.get(tn);
			int x = t.getOtherInt("udp_srcport");
			if(x > 0)
				port = x;
			x = t.getOtherInt("udp_newsrcportevery");
			if(x > 0)
				new_port_every = x;
			x = t.getOtherInt("udp_newsrcporttime");
			if(x > 0)
				new_port_time = x;

			x = t.getOtherInt("udp_dstport");
			if(x > 0)
				serverport = x;
		}

		// allow negative values to indicate random local port
		if(port < 0) {
			port = 0;
		}

		// Only the object is built here; startListener opens the socket later.
		udpsocket = new UDPSocket(this,port);

		// encryption?
		boolean encryption = ems.newConfig.get(Config.ENCRYPTION,false);
		boolean aes = ems.newConfig.get(Config.AES,false) & encryption;

		// Encryption is flagged by upper-casing the first character of session_id, and AES also
		// upper-cases the third. For example "abcdef" becomes "AbCdef" with AES. charAt needs at
		// least three characters.
		if(encryption) {
			StringBuilder x = new StringBuilder();

			char cc = session_id.charAt(0);
			if(encryption) {
				cc = Character.toUpperCase(cc);
			}
			x.append(cc);

			cc = session_id.charAt(1);
			x.append(cc);

			cc = session_id.charAt(2);
			if(aes) {
				cc = Character.toUpperCase(cc);
			}
			x.append(cc);
			x.append(session_id.substring(3));
			session_id = x.toString();
		}

		Disguiser new_rxd = null;
		Disguiser new_txd = null;
		// Each direction gets its own disguiser, keyed by the session id plus "downlink" for
		// receiving or "uplink" for sending. Without encryption both stay null.
		if(encryption) {
			StringBuilder sb = new StringBuilder(64);
			sb.append(session_id);
			sb.append("downlink");
			if(aes) {
				new_rxd = new DisguiserAES(sb.toString());
			} else {
				new_rxd = new DisguiserRandom(sb.toString());
			}

			sb.setLength(0);
			sb.append(session_id);
			sb.append("uplink");
			if(aes) {
				new_txd = new DisguiserAES(sb.toString());
			} else {
				new_txd = new DisguiserRandom(sb.toString());
			}
		}

		codec = new CoDec_UDP(new_rxd,new_txd);

		codec.setSessionID(session_id);

		// to_check runs check every CHECK_EVERY ms. to_send is not scheduled here; triggerTX
		// schedules it when frames are queued.
		to_check = TimeOuterFactory.create(this,"EMSC_SC_udp check");
		to_check.periodic(CHECK_EVERY);

		to_keepalive = TimeOuterFactory.create(this,"EMSC_SC_udp keepalive");
		keepalive_interval = KEEPALIVE_INTERVAL;
		if(new_port_time > 0) {
			keepalive_interval = Math.min(KEEPALIVE_INTERVAL, new_port_time);
		}
		to_keepalive.periodic(keepalive_interval);

		to_send = TimeOuterFactory.create(this,"EMSC_SC_udp send");

		// Must be false before the listener starts, or its loop exits at once.
		stopListener = false;

		// On failure this path returns without calling connectionFailed.
		if(udpsocket.startListener() == false) {
			/* FAIL */
			server = null;
			serverport = 0;
			_stop();
			signalConnectionStateChanged();
			return;
		}

		txBufferSize();

		// The first keepalive goes out at once instead of after keepalive_interval.
		sendKeepalive();
	}

	void sendKeepalive() {
		// we're sending an empty frame as keepalive
		Frame f = Frame.getInstance(Frame.KEEPALIVE);
		sendFrame(f);
	}

	@Override
	void restartConnection() {
		super.restartConnection();

		// allocate a new source-port with the next frame sent
		forceChangeSourcePort = true;
	}

	@Override
	boolean hasRestartConnection() {
		return true;
	}

	protected void _stop() {
		stopListener = true;

		// NullPointerException covers timers that were never created when startConnection returned
		// early.
		try {
			to_check.cancel();
		} catch(NullPointerException e) { };
		to_check = null;

		try {
			to_keepalive.cancel();
		} catch(NullPointerException e) { };
		to_keepalive = null;

		try {
			to_send.cancel();
		} catch(NullPointerException e) { };
		to_send = null;

		udpsocket = null;
		// close all remaining sockets/timeouters roughly ...
		UDPSocket.closeAll();

		server = null;
		serverport = 0;

		greetingSent = false;

		// The next connection gets a fresh session id.
		generateSessionId();
	}

	protected void startUsingCredentials() {
		// An encryption secret takes precedence; without one the codec gets the configured
		// username and password.
		byte[] es = getEncryptionSecret();
		if(es == null) {
			codec.setCredentials(
					ems.newConfig.get(Config.USERNAME),
					ems.newConfig.get(Config.PASSWORD)
			);
		} else {
			codec.setEncryptionSecret(es);
		}
	}

	protected void stopUsingCredentials() {
		codec.setCredentials(null,null);
		codec.setEncryptionSecret(null);
	}

	@Override
	public boolean sendFrame(Frame f, int hogIndex, boolean dontblock) {
		// Returns false once stopped or when no server was chosen. Otherwise the frame is enqueued
		// under the queue's lock and, if accepted, the send timer is woken.
		if(stopListener) {
			return false;
		}
		if(server == null) {
			return false;
		}

		// A local copy, so the queue that is locked is the same one used.
		FrameQueue l_sendq = sendq;
		boolean queued = false;
		synchronized(l_sendq) {
			queued = l_sendq.enqueue(f,null,hogIndex,dontblock);
		}
		if(queued) {
			triggerTX();
		}

		return queued;
	}

	/**
	 * Runs on the send timer and sends queued frames until the queue is empty, a pause is due, or
	 * an error occurs.
	 */
	void send_a_frame() {
		if(detectStandby()) {
			// should requeue...
			return;
		}

		if(server == null) {
			return;
		}

		FrameQueue l_sendq = sendq;
		if(l_sendq == null) {
			return;
		}

		// A second caller returns at once; the running loop picks up its frame.
		synchronized(lock_send) {
			if(currently_sending) {
				return;
			}

			currently_sending = true;
		}

		Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 1);

		Frame f = l_sendq.dequeue();
		// _stop sets stopListener and clears server and udpsocket: the loop ends then, since a frame
		// can no longer go out (retrying it would never end).
		while(f != null && !stopListener) {

			sendFrame_dump(f);

			// The buffer is 29 bytes larger than the frame data. Client_encode returns the number
			// of bytes actually used.
			byte[] b = new byte[f.getDataLength()+29];
			int len = codec.Client_encode(b,f);
			try {

				// Three triggers can force a port change: the restart flag, the frame count and
				// the elapsed time. With new_port_every=3, the third frame brings the counter to
				// 3, so the change happens before that frame is sent and the counter returns to 0.
				boolean csp = forceChangeSourcePort;
				if(forceChangeSourcePort) {
					forceChangeSourcePort = false;
				}

				if(new_port_every > 0) {
					if(++new_port_counter >= new_port_every) {
						csp = true;
					}
				}
				
				// timed source port changing
				if(new_port_time > 0) {
					long now = System.currentTimeMillis();
					if(new_port_last+new_port_time <= now) {
						csp = true;
					}
				}

				// The change comes before the send, so this frame already leaves from the new
				// socket.
				if(csp) {
					changeSourcePort();
					new_port_last = System.currentTimeMillis();
					new_port_counter = 0;
				}

				DatagramPacket dp = new DatagramPacket(b,len,server,serverport);
				udpsocket.socket.send(dp);

				// A 100-byte datagram is counted as 128 bytes.
				int dlen = len + 28; // 28 is rough IP header size
				sentBytes(dlen);

				int sleep = calculateSleep(f,dlen);
				if(sleep < 0) sleep = 0;
				if(sleep > MAX_SLEEP) sleep = MAX_SLEEP;

				// A pause over 10 ms ends the loop and pushes the send timer back by that amount.
				// A pause of 1 to 10 ms is slept here before the next frame.
				if(sleep > 10) {
					// longer pauses are left to the timeouter
					to_send.pushback(sleep);
					break;
				} else {
					if(sleep > 0) {
						try {
							Thread.sleep(sleep);
						} catch(InterruptedException e) { };
					}
					f = l_sendq.dequeue();
				}

			} catch(IOException e) {
				// Any exception ends the loop and the dequeued frame is not retried.
				break;
			} catch(NullPointerException e) {
				break;
			} catch(Exception e) {
				e.printStackTrace();
				break;
			}
		}

		// triggerTX does nothing while currently_sending is true, so frames queued meanwhile would
		// stay stuck unless the timer is prodded here.
		synchronized(lock_send) {
			currently_sending = false;
			if(l_sendq.size() > 0) {
				TimeOuter t = to_send;
				if(t != null && !t.scheduled()) {
					t.advance(-1);
				}
			}
		}
	}

	/**
	 * Opens a socket on a free port. Its startListener sets expiry timers on the older sockets, so
	 * replies still in flight to them are read. If opening fails, the new socket is closed and the
	 * current one stays.
	 */
	void changeSourcePort() {
		UDPSocket s = new UDPSocket(this);

		if(s.startListener()) {
			udpsocket = s;
		} else {
			s.close();
		}

		if(ems.dump != null) {
			ems.dump.dumpSingleLine("EMSC_SC_udp.UDPSocket","changed source port to " + s.port);
		}
	}

	@Override
	public String getServerConnectionLocalIP() {
		niy("getServerConnectionLocalIP");
		return null;
	}

	private void niy(String name) {
		Log.getLog().debug("not yet implemented in UDP connection code: "+name);
	}

	@Override
	public boolean avoidServerHopping() {
		return true;
	}

	@Override
	public void triggerTX() {
		// While the loop runs nothing is done; the loop dequeues new frames itself, or its end
		// prods the timer.
		if(!currently_sending) {
			TimeOuter l_to_send = to_send;
			if(l_to_send != null) {
				l_to_send.reschedule(-1);
			}
		}
	}

	@Override
	public void stopLink() {
		_stop();
	}

	@Override
	public boolean isActive() {
		if(server == null) {
			return false;
		}

		// With the default 20000 ms interval, the link counts as active if a frame arrived in the
		// last 30000 ms.
		if(System.currentTimeMillis()-lastSeen < 1.5f*keepalive_interval) {
			return true;
		}
		return false;
	}

	@Override
	protected void receiveFrame(Frame f) {
		if(f == null)
			return;

		if(ems.dump!=null) {
			ems.dump.dumpSingleLine("rf",f.dump());
		}

		lastSeen = System.currentTimeMillis();
		super.receiveFrame(f);

		// Only the first frame of a connection sends the greeting.
		if(!greetingSent) {
			greetingSent = true;
			sendLanguage();
			sendVersion();
			reportConnectionMethod();
			signalConnectionStateChanged();
		}
	}

	@Override
	void reportConnectionMethod() {
		if(connMethodReported) {
			return;
		}

		StringBuilder sb = new StringBuilder();
		int port = ems.newConfig.get(Config.UDP_SRCPORT,0);

		if(port > 0) {
			sb.append("udp_srcport=");
			sb.append(port);
			sb.append('\n');
		}

		if(new_port_every > 0) {
			sb.append("udp_newsrcportevery=");
			sb.append(new_port_every);
			sb.append('\n');
		}

		if(new_port_time > 0) {
			sb.append("udp_newsrcporttime=");
			sb.append(new_port_time);
			sb.append('\n');
		}

		reportConnectionMethod(sb);
	}

	@Override
	protected int txBufferSize() {
		// UDP has no stream to size buffers for, so all three are fixed at the payload ceiling.
		MAX_BUFFERSIZE = MAX_PAYLOAD_SIZE;
		MIN_BUFFERSIZE = MAX_PAYLOAD_SIZE;
		buffersize = MAX_PAYLOAD_SIZE;
		return MAX_PAYLOAD_SIZE;
	}

	@Override
	public void timeout(TimeOuter to) {
		// Dispatches by timer identity; timers not owned here go to the superclass.
		if(to == to_send) {
			send_a_frame();

		} else if(to == to_check) {
			check();

		} else if(to == to_keepalive) {
			sendKeepalive();

		} else {
			super.timeout(to);
		}
	}

	@Override
	void setKeepaliveInterval(int kai) {
		// Only logs; the interval stays as startConnection set it.
		Log.getLog().debug(Xlate.get("SC_UDP_KEEPALIVE"));
	}

	/**
	 * Periodically called to check the activity-state and kill
	 * the connection if we didn't hear from the remote end for too
	 * long.
	 *
	 */
	void check() {
		long now = System.currentTimeMillis();
		long ago = now-lastSeen;
		// 180 s of silence stops the link and asks for a reconnect. 60 s only signals a state
		// change, by which time isActive already reports false at the default interval.
		if(ago >= (ACTIVE_TIMEOUT*3)) {
			stopLink();
			ems.connectionFailed(); // reconnect
		} else if(ago >= ACTIVE_TIMEOUT) {
			signalConnectionStateChanged();
		}
	}

	@Override
	public String getProtoName() {
		return "udp";
	}

	@Override
	public String getAdditionalConnectionInfo() {
		// Falls back to the configured port when serverport is 0, for example after _stop.
		if(serverport == 0) {
			serverport = ems.newConfig.get(Config.TUNNELPORT,0);
		}
		return "(port "+serverport+")";
	}

	@Override
	public boolean fast_retransmit() {
		return true;
	}

	@Override
	public boolean protocolUsesIVInsteadOfRekey() {
		return false;
	}

	/**
	 * One local datagram socket with its own daemon receive thread. Every started instance is kept
	 * in the static list all, so closeAll and expiry can reach it.
	 */
	static class UDPSocket implements TimeOutable {

		/**
		 * Expiry in ms for old sockets once ten or more are open.
		 */
		static final int EXPIRE_SOCKET = 10*1000;

		static final ArrayList<UDPSocket> all = new ArrayList<>();

		int port;

		EMSC_SC_udp sc;

		DatagramSocket socket;

		TimeOuter to_timeout;

		UDPSocket(EMSC_SC_udp sc) {
			this(sc,0);
		}

		UDPSocket(EMSC_SC_udp sc, int port) {
			this.sc = sc;
			this.port = port;
		}

		/**
		 * Registers this socket, opens it (a fixed port that cannot be bound falls back to any
		 * free port), starts the receive thread and sets expiry timers on every other socket.
		 * Returns false and unregisters itself if no socket opens.
		 */
		boolean startListener() {

			synchronized(all) {
				all.add(this);
			}

			try {
				if(port != 0) {
					try {
						socket = new DatagramSocket(port);
					} catch(IOException e) {
						Log.getLog().notice("could not create local socket on port "+port+", will try other port");
						socket = new DatagramSocket();
					}
				} else {
					socket = new DatagramSocket();
					port = socket.getLocalPort();
				}
			} catch(IOException e) {

				if(sc.ems.dump != null) {
					sc.ems.dump.dumpSingleLine("EMSC_SC_udp.UDPSocket","could not create socket "+port);
				}
				synchronized(all) {
					all.remove(this);
				}
				return false;
			}

			Thread listener = new Thread(new Runnable(){
				@Override
				public void run() {
					socket_listener();
				}
			});
			listener.setDaemon(true);
			listener.start();

			// set the timeout for all others so they get some
			// more time to actually receive packets, if the
			// server sends back packets ...
			timeOutAllOthers();

			return true;
		}

		/**
		 * Creates the expiry timer on first use and then moves it by kat ms.
		 */
		void setTimeout(int kat) {
			if(to_timeout == null) {
				to_timeout = TimeOuterFactory.create(this,"EMSC_SC_udp UDPSocket timeout");
			}
			to_timeout.advance(kat);
		}

		void timeout() {
			synchronized(all) {
				all.remove(this);
			}
			close();
		}

		/**
		 * Closing the socket makes a blocked receive throw and end the listener thread. Clearing
		 * sc ends the loop at its next round.
		 */
		void close() {
			if(sc.ems.dump != null) {
				sc.ems.dump.dumpSingleLine("EMSC_SC_udp.UDPSocket","shutting down "+port);
			}

			try { socket.close(); } catch(Exception e) { };
			socket = null;

			to_timeout = null;

			sc = null;
		}

		static void closeAll() {
			synchronized(all) {
				// Removal through the iterator while holding the lock avoids a
				// ConcurrentModificationException.
				for(Iterator<UDPSocket> ui=all.iterator();ui.hasNext();) {
					UDPSocket u = ui.next();
					u.close();
					ui.remove();
				}
			}
		}

		@Override
		public void timeout(TimeOuter to) {
			if(to == to_timeout) {
				timeout();
			}
		}

		void timeOutAllOthers() {
			timeOutAllExcept(this);
		}

		static void timeOutAllExcept(UDPSocket exception) {
			synchronized(all) {
				int kat = EXPIRE_SOCKET;

				// With fewer than 10 sockets the expiry is max(10000, 60000) = 60000 ms; with 10
				// or more it is 10000 ms, so frequent port changes do not keep many sockets open
				// for a minute.
				int size = all.size();
				if(size < 10) {
					kat = Math.max(EXPIRE_SOCKET,ACTIVE_TIMEOUT);
				}

				for(Iterator<UDPSocket> iu=all.iterator();iu.hasNext();) {
					UDPSocket u = iu.next();
					if(exception != null && exception == u) {
						continue;
					}
					u.setTimeout(kat);
				}
			}
		}

		// receives packets on this socket until the connection stops listening
		void socket_listener() {
			try {
				// Raises the receive buffer to 128 KB when smaller; failures are ignored. One 8 KB
				// packet buffer is reused for every datagram.
				int rxbs = socket.getReceiveBufferSize();
				if(rxbs < MIN_RXBUF_SIZE) {
					socket.setReceiveBufferSize(MIN_RXBUF_SIZE);
				}
			} catch(Exception e) { };

			Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 1);

			byte[] data = new byte[8*1024];

			DatagramPacket dp = new DatagramPacket(data,0,data.length);

			// stopListener is only checked between packets. A blocked receive ends when close()
			// closes the socket, which throws and ends the thread.
			// close() clears sc, so it is read once per round and the loop ends when it is null.
			EMSC_SC_udp l_sc = sc;
			while(l_sc != null && l_sc.stopListener == false) {

				try {
					socket.receive(dp);
					// Counts 28 extra bytes per datagram, matching the send side.
					l_sc.receivedBytes(dp.getLength() + 28);
				} catch(Exception e) {
					return;
				}

				// Datagrams the codec cannot decode return null and are dropped.
				Frame f = l_sc.codec.Client_decode(dp.getData(),dp.getLength());
				if(f != null) {
					l_sc.receiveFrame(f);
				}
				l_sc = sc;
			}
		} // socket_listener()
	} // UDPSocket

}
