package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.Base64;
import de.priritor.DNS;
import de.priritor.DNS2;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.TimeOuterFirer;
import de.priritor.emsc.lang.Xlate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * This class is in charge of finding servers.
 *
 * It tries to find them by going through various methods:
 * 
 *  - test a few static "hints"
 *  - find new servers through DNS, crypt-web-search and search engines
 * 
 */
public class SearchServersParallel {
	
	private static final String DNS_NAME = "ems.service-a.example";
	private static final String CGI_NAME = "cgi.service-b.example";
	private static final int SEARCHTHREAD_DELAY = 500;
	private static final int SEARCHTHREAD_DELAY_UDP = 1000;
	private static final int MAX_SEARCH_THREADS = 12;

	EMS ems;
	Config config;
	SearchStatus status;
	boolean allow_cached_data;
	String protos[];
	boolean dontRunInParallel;
	Tweaks tweaks;
	volatile boolean disable_U2;
	
	final HashSet<String> added = new HashSet<String>();
	final HashSet<String> active = new HashSet<String>();
	final HashMap<String,Server> done = new HashMap<String,Server>();
	volatile Server search_results[];
	boolean enable_https, enable_https_nonstandard, enable_http, enable_ftp, enable_udp, enable_dns, enable_cgir, enable_echo;
	boolean look_for_names_and_ips, look_for_cgi_relays;
	volatile boolean stop, cancelled;
	int stopAfterThisManyTried;
	volatile int thisManyTried;
	int stopAfterThisManyFound;

	/**
	 * 
	 * Construct a SearchServersParallel object.
	 * 
	 * @param ems A reference to the ems class instance.
	 * @param config The configuration to use.
	 * @param status Receives the progress of the search.
	 * @param protos The protocols to search for, or null for the defaults.
	 * @param allow_cached_data Whether previously found servers may be used.
	 */
	public SearchServersParallel(EMS ems, final Config config, final SearchStatus status, final String[] protos, boolean allow_cached_data) {
		super();
		this.ems = ems;
		this.config = config;
		this.status = status;
		// When protos is null, run() chooses the default protocols from the tweaks.
		this.protos = protos;
		this.allow_cached_data = allow_cached_data;
	}
	
	/**
	 * 
	 * Make the search stop as soon as this many servers have been found.
	 *
	 * @param thismany How many usable servers to look for.
	 */
	public void setStopAfterFound(int thismany) {
		// A value of 0 or less means no limit; the count covers usable servers in done.
		this.stopAfterThisManyFound = thismany;
	}
	
	/**
	 * 
	 * Make the search stop after this many addresses have been tried.
	 * This is a crude way of limiting/stopping a search. Every address that passes
	 * the filters in {@link SearchServersParallel#addAddress(String)} is counted,
	 * whether it turns out to be usable or not.
	 * 
	 * If you need stricter limits, you can use {@link SearchServersParallel#setStopAfterFound(int)}.
	 * 
	 * @param thismany How many probes to limit the search to.
	 * 
	 */
	public void setStopAfterTried(int thismany) {
		// 0 means no limit.
		this.stopAfterThisManyTried = thismany;
	}
	
	/**
	 * Run the search process. To be run from a thread that won't block too much.
	 */
	void run() {
		if (config == null) {
			// need a guaranteed-non-null config
			config = ems.newConfig;
		}
		// see if we already have a list of servers.
		if (allow_cached_data) {
			List<String> cached = config.get(Config.FOUND_SERVERS);
			// The loop retries after a broken entry is removed, so the cached list is used only if
			// every entry decodes.
			while (cached != null && cached.size() > 0 && search_results == null) {
				search_results = new Server[cached.size()];
				for (int i = 0; i < cached.size(); ++i) {
					try {
						byte info[] = Base64.base64ToByteArray(cached.get(i));
						search_results[i] = new Server(info);
					} catch (Exception e) {
						// drop the broken entry and retry with the rest
						cached.remove(i);
						search_results = null;
						break;
					}
				}
			}
			if (search_results != null) {
				// an incomplete list is not used
				for (Server search_result : search_results) {
					if (search_result == null) {
						search_results = null;
						break;
					}
				}
				if (search_results != null) {
					// done, it's all there
					return;
				}
			}
		}
		tweaks = Tweaks.get(config.get(Config.TWEAKS));
		if (this.protos != null) {
			for (String proto : protos) {
				if (proto == null || tweaks.protocolDisabled(proto)) continue;
				setEnableProtocol(proto, true);
			}
		} else {
			// Non-standard HTTPS is preferred, and plain HTTPS is enabled only when the
			// non-standard variant is disabled; CGI relays and DNS must be switched on in the
			// tweaks, while the rest are on unless switched off.
			if (!tweaks.protocolDisabled("HTTPS/non-standard")) setEnableProtocol("HTTPS/non-standard", true);
			else if (!tweaks.protocolDisabled("HTTPS")) setEnableProtocol("HTTPS", true);
			if (!tweaks.protocolDisabled("HTTP")) setEnableProtocol("HTTP", true);
			if (!tweaks.protocolDisabled("FTP")) setEnableProtocol("FTP", true);
			if (!tweaks.protocolDisabled("UDP")) setEnableProtocol("UDP", true);
			if (tweaks.protocolEnabled("CGI RELAYS")) setEnableProtocol("CGI RELAYS", true);
			if (tweaks.protocolEnabled("DNS")) setEnableProtocol("DNS", true);
		}
		if (ems.dump != null) ems.dump.dump("config for searching servers", config.toString());
		// get rid of old servers
		added.clear();
		active.clear();
		done.clear();
		stop = cancelled = false;
		
		if (ems.dump == null) {
			feeding = true;
			TimeOuterFirer.fire(new Runnable(){public void run(){workqueueWorker();}});
			feedHints();
			if (!stop) feedDNSSearch();
			if (!stop) feedCryptSearch();
			if (!stop) feedBingSearch();
			if (!stop) feedAskSearch();
			if (!stop) feedIxquickSearch();
			feeding = false;
		} else {
			// Serial mode is only used while dumping; addAddress then just collects into active,
			// and addAddresses_serial_process probes everything once all feeders are done.
			dontRunInParallel = true;
			TimeOuterFirer.fire(new Runnable(){
				public void run(){
					String where = null;
					try {
						where = "feedHints"; feedHints(); if (stop) return;
						where = "feedDNSSearch"; feedDNSSearch(); if (stop) return;
						where = "feedCryptSearch"; feedCryptSearch(); if (stop) return;
						where = "feedBingSearch"; feedBingSearch(); if (stop) return;
						where = "feedAskSearch"; feedAskSearch(); if (stop) return;
						where = "feedIxquickSearch"; feedIxquickSearch(); if (stop) return;
						where = "addAddress_serial_process"; addAddresses_serial_process();
					} catch (Exception e) {
						Barfers.barf("SearchServersParallel "+where, e);
					}
				}
			});
			// _getResults stops waiting once no search has been active for three rounds of 200 ms,
			// so it must not start before the serial thread has had time to put entries into active.
			try { Thread.sleep(3000); } catch (InterruptedException e) {}
		}
		_getResults();
		// get results into config
		if (!cancelled) {
			// A cancelled search never gets here, so the stored list keeps its old contents;
			// entries use the same Base64 form that is decoded at the top of run().
			ArrayList<String> saveable = new ArrayList<String>(search_results.length);
			for (Server search_result : search_results) {
				try {
					byte info[] = search_result.toSaveable();
					if (saveable != null) saveable.add(Base64.byteArrayToBase64(info));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					saveable = null;
				}
			}
			if (saveable == null) return;
			config.get(Config.FOUND_SERVERS).clear();
			config.get(Config.FOUND_SERVERS).addAll(saveable);
			Main.saveConfigTask.run();
		}
	}

	/**
	 * Cancel the running search.
	 */
    public void cancel() {
		if (ems.dump != null) ems.dump.dump("signal received", "cancel");
		// Only sets the flag: running probes finish, the feeders and the worker check it between
		// steps, and run() then skips saving the results.
		stop = cancelled = true;
	}

	void setEnableProtocol(String name, boolean enable) {
		if (name == null) return;
		// Names are upper-cased, and anything after a slash is read as options, for example
		// "https/non-standard" gives HTTPS with NON-STANDARD.
		name = name.toUpperCase();
		String[] parts = Misc.StringSplit(name, '/');
		String options = null;
		if (parts.length > 1) {
			name = parts[0];
			options = parts[1];
		}
		if (name.contains("HTTPS")) {
			enable_https = enable;
			// The look_for flag is set even when enable is false; unknown names change nothing
			// except the dump.
			look_for_names_and_ips = true;
			if (options != null && options.indexOf("NON-STANDARD") >= 0) enable_https_nonstandard = true;
		} else if ("HTTP".equals(name)) {
			enable_http = enable;
			look_for_names_and_ips = true;
		} else if ("FTP".equals(name)) {
			enable_ftp = enable;
			look_for_names_and_ips = true;
		} else if ("UDP".equals(name)) {
			enable_udp = enable;
			look_for_names_and_ips = true;
		} else if ("CGI RELAYS".equals(name)) {
			enable_cgir = enable;
			look_for_cgi_relays = true;
		} else if ("DNS".equals(name)) {
			enable_dns = enable;
			look_for_names_and_ips = true;
		} else if ("ECHO".equals(name)) {
			enable_echo = enable;
			look_for_names_and_ips = true;
		}
		if (ems.dump != null) ems.dump.dump("setEnableProtocol", name+"="+enable);
	}

	/**
	 * Filter address strings.
	 * Don't add the following:
	 * <ul>
	 * <li>IPv6 addresses starting with 0::</li>
	 * <li>private and link-local addresses</li>
	 * </ul>
	 * 
	 * @param address The address to be looked at.
	 * @return true if being excluded, false otherwise.
	 */
	boolean exclude(String address) {
		if (address.startsWith("0::")) {
			return true;
		}
		if (address.startsWith("10.")) {
			return true;
		}
		if (address.startsWith("169.254.")) {
			return true;
		}
		if (address.startsWith("192.168.")) {
			return true;
		}
		if (address.startsWith("172.")) {
			int i = Misc.extractInt(address, 4);
			if (i >= 16 && i <= 31) {
				return true;
			}
		}
		return false;
	}

	/**
	 * add a server address to the list of servers.
	 * server address may be:
	 * 	- a hostname
	 * 	- an IP address, IPv4 or IPv6
	 * 	- a hostname/path, and in this case the path points to a cgi relay
	 * 	- a U2 address
	 * 
	 * @param address The address to be added.
	 * 
	 */
	public void addAddress(String address) {
		if (stop) return;
		if (address == null || address.length() < 7) return;
		if (stopAfterThisManyTried != 0 && thisManyTried >= stopAfterThisManyTried) return;
		// A list such as "name;ip" is split and each part goes through all of the filters; the
		// combined string itself is never recorded in added.
		String addrs[] = Misc.StringSplit(address, ';');
		if (addrs.length > 1) {
			for (String addr : addrs) addAddress(addr);
			return;
		}
		if (exclude(address)) return;
		if (tweaks.skipThis(address)) return;
		// Checking and inserting under one lock makes sure only one caller goes on with a given
		// address.
		synchronized(added) {
			if (added.contains(address)) return;
			added.add(address);
		}
		// check stuff so that we don't re-add stuff that will just fail anyway...
		if (Misc.smellsLikeIPv6(address)) {
			if (!ems.enable_ipv6()) return;
			if (!look_for_names_and_ips) return;
		} else if (Misc.looksLikeIP(address)) {
			// IPv4 literals are skipped unless the connection protocol setting is 0, 4, 46 or 64.
			int scp = ems.newConfig.get(Config.SERVER_CONNECTION_PROTOCOL, 0);
			if (scp != 0 && scp != 4 && scp != 46 && scp != 64) return;
			if (!look_for_names_and_ips) return;
		} else {
			if (address.indexOf('/') >= 0) {
				// assume this is a cgi-relay
				if (!look_for_cgi_relays) return;
			} else if (!"U2".equals(address.substring(0, 2))) {
				// a hostname may publish a U2 address in its TXT record
				String u2Address = DNS.instance().lookupRecord(address, "TXT");
				if (u2Address != null && !"".equals(u2Address) && "U2".equals(u2Address.substring(0, 2))) {
					addAddress(u2Address);
				}
			}
		}
		// then actually add.
		if (stopAfterThisManyTried != 0) thisManyTried++;
		if (stopAfterThisManyFound > 0) {
			int numFoundServers = 0;
			synchronized(done) {
				Set<Map.Entry<String,Server>> ss = done.entrySet();
				Iterator<Map.Entry<String,Server>> i = ss.iterator();
				int count = 0;
				// The found-count walks at most 10000 entries of done.
				while (i.hasNext() && ++count < 10000) {
					Map.Entry<String,Server>e = i.next();
					Server s = e.getValue();
					if (s.getBoolean("usable")) numFoundServers++;
				}
			}
			// Reaching the target sets stop, but the current address is still queued.
			if (numFoundServers >= stopAfterThisManyFound) stop = true;
		}
		if (this.dontRunInParallel) addAddress_serial(address);
		else addAddress_parallel(address);
	}
	
	private void addAddress_serial(String address) {
		synchronized(active) {
			active.add(address);
		}
	}

	/**
	 * found_working counter: if too many working servers found using other methods, don't even bother trying the U2 stuff.
	 */
	private volatile int found_working = 0;

	/**
	 * fetch a server; settings and options already included.
	 * @param address The address to probe.
	 */
	private void _doAddress(String address) {
		updateStatus();
		int sp = -1;
		boolean u2 = false;
		if (!"U2".equals(address.substring(0, 2))) {
			sp = address.indexOf('/');
		} else {
			// this is a U2 address
			u2 = true;
			// wait until all non-U2 searches are done.
			boolean dont_try_u2_yet = true;
			if (dontRunInParallel) dont_try_u2_yet = false;
			if (disable_U2) dont_try_u2_yet = false;
			if (tweaks != null && tweaks.enableU2()) dont_try_u2_yet = false;
			// A U2 probe waits here, polling once a second, until every entry left in active is
			// itself a U2 address; the waiting address is already in active but never blocks
			// itself because it is U2 too.
			if (dont_try_u2_yet) {
				boolean others_are_running = true;
				while (others_are_running) {
					try { Thread.sleep(1000); } catch (InterruptedException e) {}
					others_are_running = false;
					synchronized (active) {
						Iterator<String> i = active.iterator();
						while (i.hasNext()) {
							String x = i.next();
							if (!"U2".equals(x.substring(0, 2))) {
								others_are_running = true;
								break;
							}
						}
					}
				}
			}
		}
		// Once disable_U2 is set, a U2 address that was waiting is dropped without a probe, but it
		// is still removed from active below.
		if ((u2 && disable_U2)) {
			// nop
		} else if ((look_for_cgi_relays && sp >= 0) || (this.look_for_names_and_ips && sp < 0)) {
			Server s = new Server(ems, address, null, config, status, this, enable_https, enable_http, enable_ftp, enable_udp, enable_dns, enable_echo, enable_https_nonstandard);
			s.start();
			// More than five reachable non-U2 servers switch U2 off for the rest of the search,
			// unless the tweaks force U2 on.
			if (s.isReachable() && !u2 && ++found_working > 5 && (tweaks == null || !tweaks.enableU2())) disable_U2 = true;
			synchronized(done) {
				// done is keyed by address, and added already keeps each address from reaching
				// this point twice.
				done.put(address, s);
			}
		}
		synchronized(active) {
			// Removal happens for every address, whether it was probed or not, since the wait for
			// U2 and the worker's thread limit depend on active shrinking.
			active.remove(address);
		}
	}

	/**
	 * Process every address in the active list.
	 * Only ever runs in non-parallel mode.
	 */
	private void addAddresses_serial_process() {
		while (true) {
			String address;
			synchronized(active) {
				// The address stays in active while it is probed and is removed by _doAddress, so
				// the next round picks a different one.
				if (active.isEmpty()) return;
				Iterator<String> i = active.iterator();
				address = i.next();
			}
			_doAddress(address);
		}
	}

	volatile boolean feeding;
	final LinkedBlockingQueue<String> workqueue = new LinkedBlockingQueue<String>();
	
	private void addAddress_parallel(final String address) {
		synchronized(workqueue) {
			try {
				workqueue.put(address);
			} catch (InterruptedException e) { /* not going to happen */ }
		}
	}
	
	/**
	 * Takes addresses from the workqueue and starts a search thread for each,
	 * keeping at most MAX_SEARCH_THREADS searches active at the same time.
	 * 
	 * Ends when the search is stopped or after 10 idle rounds with nothing running.
	 */
	private void workqueueWorker() {
		int idleCount = 0;
		// The worker ends after 10 rounds with an empty queue and nothing active, about 5 seconds
		// at 500 ms each; a round with searches or feeders still running does not count as idle.
		while(!stop && idleCount < 10) {
			int size;
			synchronized (active) {
				size = active.size();
			}
			// At most MAX_SEARCH_THREADS probes run at once; when full, recheck every second
			// instead of taking more work.
			if (size >= MAX_SEARCH_THREADS) {
				try {
					Thread.sleep(1000);
					continue;
				} catch (InterruptedException e) {
					continue;
				}
			}
			if (stop) return;
			String address;
			synchronized(workqueue) {
				address = workqueue.poll();
			}
			if (address == null) {
				if (size == 0 && !feeding) idleCount++;
				try {
					Thread.sleep(500);
					continue;
				} catch (InterruptedException e) {
					continue;
				}
			}
			idleCount = 0;
			TimeOuterFirer.fire(new Runnable(){
				public void run(){
					try {
						// race condition: the entry is only marked active once this thread runs.
						synchronized (active) {
							active.add(address);
						}
						_doAddress(address);
					} catch (Exception e) {
						Barfers.barf("SearchServersParallel.addAddress_parallel", e);
					}
				}
			});
			// Spacing the launches gives each new probe a 500 ms head start, or 1000 ms when UDP
			// is enabled.
			int delay = SEARCHTHREAD_DELAY;
			if (enable_udp) delay = SEARCHTHREAD_DELAY_UDP;
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {}
		}
	}

	/**
	 * determine how many searches have been added. 
	 * @return Gives the number of total searches that were run.
	 */
	public int searchesTotal() {
		int st;
		synchronized(added) {
			st = added.size();
		}
		return st;
	}

	/**
	 *  How many searches are still active ?
	 * 
	 * @return The number of searches still running.
	 */
	public int searchesRunning() {
		int sr;
		synchronized(active) {
			sr = active.size();
		}
		return sr;
	}

	/**
	 * Wait for the searches to be complete, and collect the results.
	 */
	void _getResults() {
		if (status != null) status.SearchStatus_text_detail(Xlate.get("SS_WaitingForResults"));
		int count = 0;
		if (ems.dump != null) ems.dump.dump("WIZARD_CONNECTABLE_SERVERS","waiting for results");
		do {
			// wait for searches to complete.
			try { Thread.sleep(200); } catch (InterruptedException e) {}
			if (activeSearches > 0 || !workqueue.isEmpty()) count = 0;
			else ++count;
			updateStatus();
			// The search also ends once enough usable servers have been found, which leaves the
			// remaining probes unwaited for.
			if (this.stopAfterThisManyFound > 0 && foundServers >= this.stopAfterThisManyFound) {
				stop = true;
			}
		} while ((activeSearches > 0 || count < 3) && !stop);
		if (status != null) {
			status.SearchStatus_done_major(100);
			status.SearchStatus_text_detail(Xlate.get("SS_CONSOLIDATING"));
		if (ems.dump != null) ems.dump.dump("WIZARD_CONNECTABLE_SERVERS","now consolidating results");
		}
		HashMap<String, Server> results = new HashMap<String,Server>(); 
		Set<Map.Entry<String,Server>> ss;
		Iterator<Map.Entry<String,Server>> i;
		synchronized(done) {
			ss = done.entrySet();
			i = ss.iterator();
			int count2 = 0;
			while (i.hasNext() && ++count2 < 10000) {
				Map.Entry<String,Server>e = i.next();
				if (e == null) continue;
				Server s = e.getValue();
				if (s == null) continue;
				// Usable results are merged by their "name" value, so several addresses of one
				// server become a single entry; unusable or nameless ones are dropped.
				String key = s.getString("name");
				if (key == null) continue;
				if (!s.getBoolean("usable")) continue;
				Server existing = results.get(key);
				if (existing == null) {
					results.put(key, s);
					continue;
				}
				s = Server.merge(existing, s);
				results.put(key, s);
			}
		}
		Server[] servers = new Server[results.size()];
		ss = results.entrySet();
		i = ss.iterator();
		int j = 0;
		while (i.hasNext() && j < 10000) {
			Map.Entry<String,Server>e = i.next();
			servers[j++] = e.getValue();
		}
		search_results = servers;
		if (ems.dump != null) {
			for (j = 0; j < servers.length; j++) {
				ems.dump.dump("WIZARD FOUND CONNECTABLE SERVER", servers[j].dump());
			}
		}
	}
	
	volatile int lastActiveSearches = 0;
	volatile int lastTotalSearches = 0;
	volatile int lastFoundServers = 0;
	
	volatile int activeSearches = 0;
	volatile int totalSearches = 0;
	volatile int foundServers = 0;

	volatile int lastActiveCount = 0;
	volatile long last_shown = 0;
	final Object updateStatusMutex = new Object();

	/**
	 * Update the status of the progress dialogue.
	 */
	void updateStatus() {
		// foundServers is recounted from zero on every call, so it never carries over from an
		// earlier count.
		int found = 0;
		synchronized(active) {
			activeSearches = active.size();
		}
		synchronized(added) {
			totalSearches = added.size();
		}
		synchronized(done) {
			// beware: done.size() is the number of searched servers, not necessarily the number of found servers.
			Set<Map.Entry<String,Server>> ss = done.entrySet();
			Iterator<Map.Entry<String,Server>> i = ss.iterator();
			int count = 0;
			while (i.hasNext() && ++count < 10000) {
				Map.Entry<String,Server>e = i.next();
				Server s = e.getValue();
				if (s.getBoolean("usable")) {
					found++;
					// More than 8 usable servers switch U2 off, in the same way as found_working
					// does in _doAddress.
					if (found > 8) disable_U2 = true;
				}
			}
		}
		foundServers = found;
		if (status != null) {
			synchronized(updateStatusMutex) {
				// The dialogue is updated only when one of the three counters has changed.
				if (lastActiveSearches != activeSearches || lastTotalSearches != totalSearches || lastFoundServers != foundServers) {
					// The percentage is the share of searches still running, for example 3 active
					// out of 12 gives 25.
					status.SearchStatus_done_major(100*activeSearches/Math.max(1, totalSearches));
					status.SearchStatus_text_major(Xlate.get("SS_Status", totalSearches, activeSearches));
					status.SearchStatus_text_minor(Xlate.get("SS_FOUND", foundServers));
					lastActiveSearches = activeSearches;
					lastTotalSearches = totalSearches;
					lastFoundServers = foundServers;
					if (ems.dump != null) {
						synchronized(active) {
							long now = System.currentTimeMillis();
							// The list of running searches is dumped at most every 5 seconds and
							// only when its size has changed.
							if (active.size() != lastActiveCount && now - last_shown >= 5000) {
								last_shown = now;
								lastActiveCount = active.size();
								Iterator<String> i = active.iterator();
								StringBuilder sb = new StringBuilder();
								sb.append("still running:\r\n");
								while (i.hasNext()) {
									String key = i.next();
									sb.append("   ");
									sb.append(key);
									sb.append("\r\n");
								}
								ems.dump.dump("WIZARD_CONNECTABLE_SERVERS",sb.toString());
							}
						}
					}
					
				}
				
			}
		}
	}

	/**
	 * Get the results of the search.
	 * Runs a new search first if runNewSearch is set.
	 * 
	 * @param runNewSearch Should a new search be run ?
	 * @return The list of servers, or null if there are none. Each server has its own entry in the list.
	 */
	public Server[] getResults(boolean runNewSearch) {
		if (runNewSearch) run();
		// An empty result is reported as null, the same as no result at all.
		if (search_results == null || search_results.length == 0) return null;
		return search_results;
	}

	/**
	 * Get the results of the search.
	 * 
	 * @return The list of servers. Each server has its own entry in the list.
	 */
	public Server[] getResults() {
		return getResults(true);
	}

	/**
	 * Add the built-in hint addresses.
	 */
	public void feedHints() {
		if (stop) return;
		if (tweaks.isDisabled("hints")) return;
		ArrayList<String> hints = new ArrayList<String>(Arrays.asList(new String[]{
				"ems01.service-a.example;203.0.113.1",
				"ems02.service-a.example;203.0.113.2",
				"ems03.service-a.example;203.0.113.3",
				"ems04.service-a.example;203.0.113.4",
				"ems06.service-a.example;203.0.113.6",
				"ems08.service-a.example;203.0.113.8",
				"ems11.service-a.example;203.0.113.11",
				"ems12.service-a.example;203.0.113.12",
				"ems13.service-a.example;203.0.113.13",
				"ems14.service-a.example;203.0.113.14",
				"ems15.service-a.example;203.0.113.15",
				"ems16.service-a.example;203.0.113.16",
				"ems18.service-a.example;203.0.113.18",
				"ems19.service-a.example;203.0.113.19",
				"ems20.service-a.example;203.0.113.20",
				"ems22.service-a.example;203.0.113.22",
				"ems23.service-a.example;203.0.113.23",
				"ems24.service-a.example;203.0.113.24",
				"ems27.service-a.example;203.0.113.27",
				"ems28.service-a.example;203.0.113.28",
				"203.0.113.30",
				}));
		if (ems.enable_ipv6()) {
			hints.add("2001:db8::1");
			hints.add("2001:db8::2");
			hints.add("2001:db8::3");
			hints.add("2001:db8::4");
			hints.add("2001:db8::5");
			hints.add("2001:db8::6");
			hints.add("2001:db8::7");
			hints.add("2001:db8::8");
			hints.add("2001:db8::9");
			hints.add("2001:db8::10");
			hints.add("2001:db8::11");
			hints.add("2001:db8::12");
			hints.add("2001:db8::13");
			hints.add("2001:db8::14");
			hints.add("2001:db8::15");
			hints.add("2001:db8::16");
			hints.add("2001:db8::17");
			hints.add("2001:db8::18");
			hints.add("2001:db8::19");
		}
		if (look_for_cgi_relays) {
			hints.add("relay1.example/cgi-relays.php");
			hints.add("relay2.example/asd.php");
			hints.add("relay3.example/main.php");
			hints.add("relay4.example/templates/system/css/cgi.php");
		}
		// Shuffling makes each run probe the hints in a different order.
		Collections.shuffle(hints);
		for (String addthis : hints) {
			addAddress(addthis);
			if (stop) break;
		}

		// The U2 hints are added after the shuffled list; their probes wait in _doAddress anyway
		// until the other searches are done.
		addAddress("U2AJBo6rBzOps6LF0MneADp48=");
		addAddress("U2NpGLh/hCvnzzY9S5sU7mhAPgKa4=");
		addAddress("U2B9LW97dwnBUTobGNBI9vJWrz");
		addAddress("U2+dIwMu+0QlJNso4/WNe6/4AOn9w=");
		addAddress("U2eeDa232QtkRMMZigaHnygnb5TA==");
		addAddress("U222em97rnKLr8LldFQLBGbFKp");

		if (ems.enable_ipv6()) {
		}
	}

	/**
	 * Consult the system's DNS server to resolve DNS_NAME and add each solution as a server address
	 */
	public void feedDNSSearch() {
		if (stop) return;
		if (tweaks.isDisabled("dnssearch")) return;
		if (ems.newConfig.get(Config.AVOID_DNS, false)) return;
		if (look_for_names_and_ips) {
			status.SearchStatus_text_detail(Xlate.get("SS_AskingDNSsystem"));
			String ips[] = DNS2.lookupIPs(DNS_NAME, 0);
			if (ips != null) for (String ha : ips) {
				// IPv6 answers are dropped unless IPv6 is enabled.
				if (ems.enable_ipv6() || !Misc.smellsLikeIPv6(ha)) addAddress(ha);
			}
			else {
				Log.getLog().error("could not resolve "+DNS_NAME);
			}
		}
		if (look_for_cgi_relays) {
			status.SearchStatus_text_detail(Xlate.get("SS_AskingDNSsystem"));
			String txt = DNS2.lookupRecord(CGI_NAME, "TXT");
			if (txt != null) {
				// The TXT record holds several relay addresses separated by semicolons.
				String cgir[] = Misc.StringSplit(txt, ';');
				for (String c : cgir) {
					addAddress(c);
				}
			}
		}
	}

	/**
	 *  attempt crypt-web-search.
	 */
	public void feedCryptSearch() {
		if (stop) return;
		if (tweaks.isDisabled("cryptsearch")) return;
		if (!look_for_names_and_ips) return;
		CryptWebSearch cws = new CryptWebSearch(ems, config, status);
		String ss[] = cws.getResults();
		if (ss != null && ss.length > 0) for (String s : ss) {
			addAddress(s);
		}
		if (ems.enable_ipv6()) {
			cws = new CryptWebSearch(ems, config, status, "/freedom-servers-04071776.cgi", "SS_DirectServersIPv6");
			ss = cws.getResults();
			if (ss != null && ss.length > 0) for (String s : ss) {
				addAddress(s);
			}
		}
	}

	/**
	 * attempt to find servers using bing search.
	 */
	public void feedBingSearch() {
		if (tweaks.isDisabled("bingsearch")) return;
		status.SearchStatus_text_detail(Xlate.get("SS_AskingSearchEngines"));
		if (look_for_names_and_ips) {
			feedBingSearch("SS_DirectServers", 117774704L, "Eat My Shorts!");
			if (ems.enable_ipv6()) {
				feedBingSearch("SS_DirectServersIPv6", 67573622L, "Burp!");
			}
		}
		if (look_for_cgi_relays) {
			feedBingSearch("SS_CGIServers", 118562819L, "Oi!");
		}
	}

	/**
	 * attempt to find servers using bing search.
	 */
	public void feedBingSearch(String type, long seed, String pattern) {
		// Repeated here because this overload can also be called directly.
		if (tweaks.isDisabled("bingsearch")) return;
		BingSearchParallel bsp = new BingSearchParallel(ems, config, seed, status, type, pattern);
		bsp.start();
		String ss[] = bsp.getResults();
		if (ss != null && ss.length > 0) for (String s : ss) {
			// Each result may hold several addresses separated by semicolons.
			String parts[] = Misc.StringSplit(s, ';');
			for (String part : parts) {
				addAddress(part);
			}
		}
	}

	/**
	 * attempt to find servers using Ask Search.
	 */
	public void feedAskSearch() {
		if (tweaks.isDisabled("asksearch")) return;
		status.SearchStatus_text_detail(Xlate.get("SS_AskingSearchEngines"));
		if (look_for_cgi_relays) {
			feedAskSearch("SS_CGIServers", 118562819L, "Oi!"); // seed is same as for CGI bing seed currently.
		}
	}

	/**
	 * attempt to find servers using Ask search.
	 */
	public void feedAskSearch(String type, long seed, String pattern) {
		if (tweaks.isDisabled("asksearch")) return;
		AskSearchParallel asp = new AskSearchParallel(ems, config, seed, status, type, pattern);
		asp.start();
		String ss[] = asp.getResults();
		if (ss != null && ss.length > 0) for (String s : ss) {
			String parts[] = Misc.StringSplit(s, ';');
			for (String part : parts) {
				addAddress(part);
			}
		}
	}

	/**
	 * attempt to find servers using Ixquick search.
	 */
	public void feedIxquickSearch() {
		if (tweaks.isDisabled("ixquicksearch")) return;
		status.SearchStatus_text_detail(Xlate.get("SS_AskingSearchEngines"));
		if (look_for_names_and_ips) {
			feedIxquickSearch("SS_DirectServers", 117774704L, "Eat My Shorts!!"); /* note the double exclams */
			if (ems.enable_ipv6()) {
				feedIxquickSearch("SS_DirectServersIPv6", 67573622L, "Burp!!"); /* note the double exclams */
			}
		}
		if (look_for_cgi_relays) {
			feedIxquickSearch("SS_CGIServers", 118562819L, "Oi!");
		}
	}

	/**
	 * attempt to find servers using Ixquick search.
	 */
	public void feedIxquickSearch(String type, long seed, String pattern) {
		if (tweaks.isDisabled("ixquicksearch")) return;
		IxquickSearchParallel isp = new IxquickSearchParallel(ems, config, seed, status, type, pattern);
		isp.start();
		String ss[] = isp.getResults();
		if (ss != null && ss.length > 0) for (String s : ss) {
			String parts[] = Misc.StringSplit(s, ';');
			for (String part : parts) {
				addAddress(part);
			}
		}
	}
	
}
