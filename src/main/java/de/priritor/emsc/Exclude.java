package de.priritor.emsc;

import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.emsc.lang.Xlate;

import java.util.ArrayList;

public class Exclude
{
	long start;
	long end;

	public Exclude(String ip, int vlsm)
	{
		this.start = 0xffffffffL & Misc.IPToInt(ip);
		if (vlsm == 0)
			this.end = start;
		else
		{
			final long m = (0xffffffff00000000L >> vlsm) & 0xffffffffL;
			this.start = this.start & m;
			this.end = (this.start | (~m)) & 0xffffffffL;
		}
	}

	public Exclude(long s, long e)
	{
		this.start = s & 0xffffffffL;
		this.end = e & 0xffffffffL;
	}

	public Exclude(String ip, String mask)
	{
		this.start = Misc.IPToInt(ip) & 0xffffffffL;
		long m = Misc.IPToInt(mask) & 0xffffffffL;
		this.start = this.start & m;
		this.end = (this.start | (~m)) & 0xffffffffL;
	}

	public Exclude(String ip)
	{
		this.start = this.end = Misc.IPToInt(ip) & 0xffffffffL;
	}

	public long size()
	{
		return ((this.end - this.start + 1L) & 0x1ffffffffL);
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Exclude ");
		sb.append(Misc.intToIP((int)start));
		sb.append(" - ");
		sb.append(Misc.intToIP((int)end));
		return sb.toString();
	}

	static void sort_excludes(ArrayList<Exclude> excludes)
	{
		if (excludes.isEmpty())
			return;
		Exclude[] e = new Exclude[excludes.size()];
		excludes.toArray(e);

		int i, j;
		for (i = 0; i < e.length - 1; i++)
		{
			for (j = i+1; j < e.length; j++)
			{
				if (e[i].start > e[j].start)
				{
					Exclude x = e[i];
					e[i] = e[j];
					e[j] = x;
				}
			}
		}

		ArrayList<Exclude> v = new ArrayList<Exclude>();
		Exclude last = null;
		for (i = 0; i < e.length; i++)
		{
			Exclude n = e[i];
			if (last == null)
				v.add(n);
			else
			{
				if (n.start >= last.start && n.start <= (last.end + 1))
				{
					if (n.end > last.end)
						last.end = n.end; // adjust end of last
					continue; // keep merging into last
				}
				else
					v.add(n); // not equal and not joinable
			}
			last = n;
		}
		excludes.clear();
		excludes.addAll(v);
	}

	static class Route
	{
		final String ip;
		final int vlsm;
		Route(String ip, int vlsm)
		{
			this.ip = ip;
			this.vlsm = vlsm;
		}
	}

	static ArrayList<Route> getRoutes(ArrayList<Exclude> excludes)
	{
		ArrayList<Route> routes = new ArrayList<Route>(128);
		long ip = 0L;
		int exp = 0;
		while (ip < 0x100000000L)
		{
			long ex = _excl(excludes, ip, exp);
			if (ex > 0L)
			{
				ip = ex;
				exp = _exp(ip);
			}
			else if (ex >= 0L)
			{
				routes.add(new Route(Misc.intToIP((int)ip), exp +1));
				long size = _size(exp);
				ip += size;
				exp = _exp(ip);
			}
			else
			{
				if (++exp > 32)
					break;
			}
		}
		return routes;
	}

	static ArrayList<long[]> print_routes(ArrayList<Exclude> excludes)
	{
		ArrayList<long[]> routes = new ArrayList<long[]>(128);
		long ip = 0L;
		int exp = 0;
		while (ip < 0x100000000L)
		{
			long ex = _excl(excludes, ip, exp);
			if (ex > 0L)
			{
				ip = ex;
				exp = _exp(ip);
			}
			else if (ex >= 0L)
			{
				long size = _size(exp);
				long[] r = new long[2];
				r[0] = ip;
				r[1] = ~(size-1);
				routes.add(r);
				ip += size;
				exp = _exp(ip);
			}
			else
			{
				if (++exp > 32)
					break;
			}
		}
		return routes;
	}

	private static int _exp(long ip)
	{

		int exp = 0;
		while (exp < 32)
		{
			long size = _size(exp);
			long mask = (~(size-1)) & 0xffffffffL; // 0xFF00 / 0x100 => mask:0xFF00 
			if ((ip & mask) == ip)
				break;
			exp++;
		}
		return exp;
	}

	private static long _size(int exp)
	{
		if (exp == 32)
			return 1;
		int m = 32 - 1 - exp;
		return (1L << m);
	}

	private static long _excl(ArrayList<Exclude> excludes,
		long start,
		int exp)
	{
		long start_at = 0L;
		long end = start + _size(exp) - 1;
		boolean excl = false;

		for (int i = 0; i < excludes.size(); i++)
		{
			Exclude e = excludes.get(i);
			if (e.start == start && ((e.end + 1) & 0xffffffffL) > start_at)
				start_at = (e.end + 1);
			if (e.start <= end && e.start >= start)
				excl = true;
			else if (e.end >= start && e.start <= end)
				excl = true;
		}
		if (start_at != 0)
			return start_at;
		if (excl)
			return -1L;
		return 0L;
	}

	static boolean reduce_route_complexity(ArrayList<Exclude> excludes)
	{
		Log.getLog().info(Xlate.get("OPENVPN_REDCOMP"));
		long smallest = 0x7fffffff;
		int i;
		for (i = 0; i < excludes.size(); i++)
		{
			Exclude e = excludes.get(i);
			long size = e.size();
			if (size < smallest)
				smallest = size;
		}
		if (smallest == 0)
			return false;
		ArrayList<Exclude> ex = new ArrayList<Exclude>();
		for (i = 0; i < excludes.size(); i++)
		{
			Exclude e = excludes.get(i);
			long size = e.size();
			if (size == smallest)
				ex.add(e);
		}
		long mask = 0x100000000L;
		while (mask > smallest)
			mask >>= 1;
		mask <<= 1;
		mask -= 1;
		for (i = 0; i < ex.size(); i++)
		{
			Exclude e = ex.get(i);
			e.start = e.start & (~mask);
			e.end   = e.end | mask;
		}
		return true;
	}

}
