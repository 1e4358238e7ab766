/*
 * Bridges a local UDP port and the tunnel connection. start binds a DatagramSocket and runs a
 * listener thread that wraps each received datagram in an OPENVPN Frame. Each frame carries the
 * sender's association id and is sent over the Connection. The static receiveFrame routes
 * returning frames by that id to the association's port, which sends the payload back to the peer.
 * stop closes the socket, which ends the listener. periodic expires idle associations at most once
 * per RUN_EVERY.
 */
package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.Log;
import de.priritor.ems.Connection;
import de.priritor.ems.Frame;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class OpenVPNPort {
    /**
     * Receive buffer size. By DatagramSocket semantics, a longer datagram is cut to this length.
     */
    static final int MIN_BUFFERSIZE = 1500;
    static final int MAX_AGE = 10000; // ten seconds

    /**
     * The hog index is the payload length times this factor, so a 1200-byte datagram gets 4800.
     */
    static final int HOG_FACTOR = 4;
    static final int RUN_EVERY = 20000; // twice MAX_AGE, in msecs

    EMS ems;
    Connection connection;
    int port;
    DatagramSocket ds;
                
    /**
     * Static, so all ports share one expiry schedule.
     */
    static volatile long lastTimeRun;

    public OpenVPNPort(EMS ems, Connection c, int port) {
        this.ems = ems;
        connection = c;
        this.port = port;
    }

    /**
     * Returns false when the port cannot be bound, after stop has cleared the references.
     * Otherwise it starts the listener thread and returns true.
     */
    public boolean start() {
        try {
            ds = new DatagramSocket(port);
        } catch (IOException e) {
            Log.getLog().error("could not create OpenVPN socket on port " + port + ", it's probably in use");
            stop();
            return false;
        }

        Thread t;
        t = new Thread(new Runnable() {
            public void run() {
                try
                {
                    listener();
                }
                catch (Exception e)
                {
                    Barfers.barf("OpenVPNPort", e);
                }
            }
        });
        t.setName("OpenVPN listener");
        t.start();
        return true;
    }

    public void stop() {
        if (ds != null) {
            try {
                ds.close();
            } catch (Exception e) {
            }
            ds = null;
        }
        connection = null;
        ems = null;
    }

    // receive datagrams on this port and send them as frames over the connection
    void listener() {
        // The loop ends when stop nulls or closes the socket. receive then throws IOException, or
        // NullPointerException if ds became null after the check.
        while (ds != null)
            {
            byte[] buffer = new byte[MIN_BUFFERSIZE];
            DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
            try
            {
                ds.receive(dp); // blocks until close
            }
            catch (NullPointerException e)
            {
                return;
            }
            catch (IOException e)
            {
                return;
            }
            // look up or create the association for the sender
            OpenVPNAssociation a = OpenVPNAssociation.get(this, dp.getAddress(), dp.getPort());
            
            long now = System.currentTimeMillis();
            a.used(now);
            int length = dp.getLength();
            // Build frame
            Frame f = Frame.getInstance(Frame.OPENVPN, a.number, 0, dp.getData(), dp.getLength());
            f.setHogIndex(length * HOG_FACTOR);
            // The frame is given an expiry MAX_AGE ahead, ten seconds after receipt.
            f.setExpiry(now + MAX_AGE);
            // Reads the field once, because stop may null it concurrently between the check and
            // the send.
            Connection c = connection;
            if (c != null)
                c.sendFrame(f, f.getHogIndex(), true);

            // in case it did not work, the frame is silently discarded
        }
        
    }

    public void receive(Frame f, OpenVPNAssociation a) {
        // Sends the frame payload to the peer's recorded address and port. A failed send,
        // including one on a socket already nulled by stop, destroys the association.
        DatagramPacket dp = new DatagramPacket(f.getDataBuffer(), f.getDataLength(), a.openvpn_addr, a.openvpn_port);
        try {
            ds.send(dp);
        } catch (NullPointerException e)
        {
            a.destroy();
        } catch (IOException e) {
            a.destroy();
        }
    }

    public static void receiveFrame(Frame f) {
        if (f.getType() != Frame.OPENVPN)
            return; // not handled by this port
        int id = f.getStreamId();
        OpenVPNAssociation a = OpenVPNAssociation.get(id);
        if (a != null) {
            OpenVPNPort ovpnp = a.ovpnp;
            if (ovpnp != null)
                ovpnp.receive(f, a);
        }
    }
    
    public static void periodic(long now)
    {
        // Example: with lastTimeRun 0 and now 25000 the expiry runs and lastTimeRun becomes 25000,
        // so the next run happens at now 45000 or later.
        if (now - OpenVPNPort.lastTimeRun >= OpenVPNPort.RUN_EVERY)
        {
            lastTimeRun = now;
            // run it. max once per RUN_EVERY
            run_periodic(now);
        }
    }
    
    static void run_periodic(long now)
    {
        OpenVPNAssociation.expire_all(now);
    } 
}
