/*
 * Tracks each peer, identified by address and UDP port, that sends datagrams to a local
 * OpenVPNPort. Each peer gets a numeric id that serves as the stream id of its tunnel frames. Two
 * shared concurrent maps index associations by a "host:port" key and by id. start adds an
 * association to both maps, and destroy and expire_all remove it from both. The port-taking get
 * creates an association on a miss, while get by id routes returning frames. Associations idle for
 * EXPIRE_AFTER ms are dropped by expire_all.
 */
package de.priritor.emsc;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

public class OpenVPNAssociation implements Comparable {

    static final int EXPIRE_AFTER = 30000; // 30 seconds
    /**
     * incrementAndGet runs before use, so the first id is START_NUMBER + 1.
     */
    static final int START_NUMBER = 1000000000;
    OpenVPNPort ovpnp;
    String key;
    final InetAddress openvpn_addr;
    final int openvpn_port;
    final int number;
    /**
     * Written by the listener thread and read by expire_all on another thread, hence volatile.
     */
    volatile long lastUsed;
    static final AtomicInteger last_number;
    static final Map<String, OpenVPNAssociation> byKey;
    static final Map<Integer, OpenVPNAssociation> byId;

    static {
        last_number = new AtomicInteger(START_NUMBER);
        byKey = new ConcurrentSkipListMap<String, OpenVPNAssociation>();
        byId = new ConcurrentSkipListMap<Integer,OpenVPNAssociation>();
    }

    public OpenVPNAssociation(OpenVPNPort ovpnp, InetAddress ia, int port) {
        this.ovpnp = ovpnp;
        this.openvpn_addr = ia;
        this.openvpn_port = port;
        number = last_number.incrementAndGet();
    }

    public void start() {
        // Stamps lastUsed before the maps are filled, so a concurrent expire_all does not see a
        // zero timestamp and drop the new entry at once.
        used();
        makeKey();
        byId.put(hashId(), this);
        byKey.put(key, this);
    }

    boolean expire(long now) {
        // Example: with lastUsed 1000 and now 31000 the difference is 30000, which reaches
        // EXPIRE_AFTER, so the association expires.
        if (now - lastUsed >= EXPIRE_AFTER) {
            // Clearing the port makes OpenVPNPort.receiveFrame skip this association even while it
            // is still reachable by id.
            ovpnp = null;
            return true;
        }
        return false;
    }

    void used() {
        used(System.currentTimeMillis());
    }

    void used(long when) {
        lastUsed = when;
    }
    
    
    // count length of byKey
    public static int numberOfAssociations() {
        if (byKey == null)
            return 0;
        return byKey.size();
    }

    public void destroy() {
        byId.remove(hashId());
        byKey.remove(key);
        ovpnp = null;
    }

    static void expire_all(long now) {
        // Expired entries are found in one pass over byKey and removed from both maps afterwards.
        ArrayList<OpenVPNAssociation> exp = new ArrayList<OpenVPNAssociation>();
        Iterator<Map.Entry<String, OpenVPNAssociation>> i = byKey.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, OpenVPNAssociation> e = i.next();
            OpenVPNAssociation a = e.getValue();
            if (a.expire(now)) {
                exp.add(a);
            }
        }
        for (OpenVPNAssociation a : exp) {
            byId.remove(a.hashId());
            byKey.remove(a.key);
            a.ovpnp = null;
        }
    }

    private void makeKey() {
        key = makeKey(openvpn_addr, openvpn_port);
    }

    private static String makeKey(InetAddress ia, int port) {
        StringBuilder sb = new StringBuilder(24);
        sb.append(ia.getHostAddress());
        sb.append(':');
        sb.append(port);
        return sb.toString();
    }

    private int hashId() {
        return hashId(number);
    }

    /**
     * The id maps to itself, so byId is keyed directly by the association number.
     */
    private static int hashId(int number) {
        return number;
    }

    static OpenVPNAssociation get(InetAddress ia, int port) {
        return get(null, ia, port);
    }

    static OpenVPNAssociation get(OpenVPNPort ovpnp, InetAddress ia, int port) {
        String key = makeKey(ia, port);
        OpenVPNAssociation a = byKey.get(key);
        // Without a port, as in the two-argument get, a lookup never creates an association and
        // may return null.
        if (a == null && ovpnp != null) {
            // only make a new association if we have an ovpnp
            a = new OpenVPNAssociation(ovpnp, ia, port);
            a.start();
        }
        return a;
    }

    static OpenVPNAssociation get(int id) {
        return byId.get(hashId(id));
    }

    @Override
    public int compareTo(Object o) {
        if (!(o instanceof OpenVPNAssociation)) {
            throw new IllegalArgumentException("can only compare to OpenVPNAssociation");
        }
        OpenVPNAssociation other = (OpenVPNAssociation) o;
        if (number < other.number)
            return -1;
        if (number > other.number)
            return 1;
        return 0;
    }
}
