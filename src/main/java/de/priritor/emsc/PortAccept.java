/*
 * Parses and formats a rule of remote port, optional local host and local port, separated by
 * spaces or tabs.
 */
package de.priritor.emsc;

import java.util.StringTokenizer;

public class PortAccept
{
    public int remoteport = 0;
    public String localhost = null;
    public int localport = 0;

    // parse entry
    public PortAccept(String s)
    {
        String lh = "localhost";
        StringTokenizer st = new StringTokenizer(s, " \t");
        if (!st.hasMoreTokens())
        {
            return;
        }
        s = st.nextToken();
        int rp, lp;
        try
        {
            rp = Integer.parseInt(s);
        }
        catch (NumberFormatException e)
        {
            return;
        }
        if (!st.hasMoreTokens())
        {
            return;
        }
        s = st.nextToken();
        if (st.hasMoreTokens())
        {
            lh = s;
            s = st.nextToken();
        }
        try
        {
            lp = Integer.parseInt(s);
        }
        catch (NumberFormatException e)
        {
            return;
        }
        remoteport = rp;
        localhost = lh;
        localport = lp;
    }

    public PortAccept(int remoteport, String localhost, int localport)
    {
        this.remoteport = remoteport;
        this.localport = localport;
        this.localhost = localhost;
    }

    public PortAccept()
    {
    }

    public String toString()
    {
        // The host is omitted when it is null, empty or "localhost", so "8080 3128" formats back
        // to the same text.
        if (localhost != null && !localhost.equals("") && !localhost.equals("localhost"))
        {
            return "" + remoteport + " " + localhost + " " + localport;
        }
        else
        {
            return "" + remoteport + " " + localport;
        }
    }

    public static PortAccept valueOf(String s)
    {
        return new PortAccept(s);
    }
}
