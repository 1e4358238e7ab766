package de.priritor.emsgui;

import de.priritor.Log;
import de.priritor.emsc.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Commands to a running GUI over a loopback port (Config.REMOTECONTROL_PORT): a command is one
 * line, and so is the reply. "window show" brings the window to the front and is answered "OK".
 */
public class RemoteControl
{
	static final int DEFAULT_PORT = 18079;
	static final int TIMEOUT = 2000;

	private RemoteControl()
	{
	}

	static int port(Config config)
	{
		return config.get(Config.REMOTECONTROL_PORT, DEFAULT_PORT);
	}

	/** Sends line on s and returns the line read from s; a null line only reads. */
	static String talk(Socket s, String line)
		throws IOException
	{
		s.setSoTimeout(TIMEOUT);
		if (line != null)
			s.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
		return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
	}

	/**
	 * Sends a command to the program listening on this config's port; returns its reply, or
	 * null when nothing answers.
	 */
	public static String sendCommand(Config config, String command)
	{
		try (Socket s = new Socket())
		{
			s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port(config)), TIMEOUT);
			return talk(s, command);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/** Listens on this config's port in a daemon thread and runs showWindow on "window show". */
	public static void listen(Config config, final Runnable showWindow)
	{
		final ServerSocket ss;
		try
		{
			ss = new ServerSocket(port(config), 5, InetAddress.getLoopbackAddress());
		}
		catch (IOException e)
		{
			Log.getLog().warn("remote control: cannot listen on port " + port(config) + ": " + e);
			return;
		}
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while (true)
				{
					try (Socket s = ss.accept())
					{
						boolean show = "window show".equals(talk(s, null));
						if (show)
							showWindow.run();
						s.getOutputStream().write((show ? "OK\n" : "ERROR unknown command\n").getBytes(StandardCharsets.UTF_8));
					}
					catch (IOException e)
					{
						Log.getLog().debug("remote control: " + e);
					}
				}
			}
		}, "RemoteControl");
		t.setDaemon(true);
		t.start();
	}
}
