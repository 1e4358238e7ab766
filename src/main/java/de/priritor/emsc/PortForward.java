/*
 * Parses and formats a forwarding rule of local port, optional remote host and optional remote
 * port, separated by spaces or tabs.
 */
package de.priritor.emsc;

import java.util.StringTokenizer;

public class PortForward
{
    public int localport = 0;
    public String remotehost = "";
    public int remoteport = 0;

    public PortForward()
    {
    }

    /**
     * Examples: "3128" gives local and remote port 3128 with host ""; "3128 8080" sets remote port
     * 8080; "3128 host 8080" also sets the host. A non-numeric first or third token leaves all
     * defaults, because fields are assigned only at the end.
     */
    public PortForward(String s)
    {
        String rh = "";
        StringTokenizer st = new StringTokenizer(s, " \t");
        if (!st.hasMoreTokens())
        {
            return;
        }
        s = st.nextToken();
        int rp, lp;
        try
        {
            rp = lp = Integer.parseInt(s);
        }
        catch (NumberFormatException e)
        {
            return;
        }
        if (st.hasMoreTokens())
        {
            s = st.nextToken();
            try
            {
                rp = Integer.parseInt(s);
            }
            catch (NumberFormatException e1)
            {
                // A non-numeric second token is taken as the host, and the remote port stays equal
                // to the local port unless a third token follows.
                rh = s;
            }
            if (st.hasMoreTokens())
            {
                s = st.nextToken();
                try
                {
                    rp = Integer.parseInt(s);
                }
                catch (NumberFormatException e1)
                {
                    return;
                }
            }
        }
        localport = lp;
        remotehost = rh;
        remoteport = rp;
    }

    public PortForward(int localport, String remotehost, int remoteport)
    {
        this.localport = localport;
        this.remotehost = remotehost;
        this.remoteport = remoteport;
    }

    public String toString()
    {
        // An empty host is omitted, so "3128 host" formats as "3128 host 3128" and "3128" as "3128
        // 3128".
        String out = "" + localport;
        if (remotehost != null && !remotehost.equals(""))
        {
            out = out + " " + remotehost;
        }
        out = out + " " + remoteport;
        return out;
    }

    public static PortForward valueOf(String s)
    {
        return new PortForward(s);
    }
}
