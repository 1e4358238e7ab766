/*
 * Runs GUI code without a display: a second program start must be handed to a running
 * RemoteControl listener, and the Linux Firefox handler must write the proxy prefs while a copy of
 * the old prefs.js appears under the backup path.
 */
package de.priritor.emsc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.priritor.emsgui.RemoteControl;
import de.priritor.emsgui.handlers.impl.LinuxFirefoxAppHandler;
import de.priritor.emsgui.wizard.YFApplication;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The parts of the GUI program that run without a display.
 */
class GuiTest
{
	@TempDir
	File dir;

	@Test
	void aSecondStartIsHandedToTheRunningOne()
		throws Exception
	{
		int port = TunnelTest.freePort();
		Config c = new Config();
		c.set(Config.REMOTECONTROL_PORT, port);
		AtomicBoolean shown = new AtomicBoolean();
		// shown turns true only if the listener runs this Runnable.
		RemoteControl.listen(c, new Runnable()
		{
			@Override
			public void run()
			{
				shown.set(true);
			}
		});
		Path cfg = dir.toPath().resolve("c.cfg");
		Files.writeString(cfg, "REMOTECONTROL_PORT=" + port + "\nLOCALE=en_US\n#END\n");
		// The child program reads the same remote control port from its config file and must exit
		// with 0 within 30 seconds.
		assertEquals("0", MainTest.exit(MainTest.run(30, "--configfile", cfg.toString())));
		assertTrue(shown.get());
		// A fresh free port has no listener, so sendCommand is expected to give null.
		c.set(Config.REMOTECONTROL_PORT, TunnelTest.freePort());
		assertNull(RemoteControl.sendCommand(c, "window show"));
	}

	@Test
	void linuxFirefoxGetsTheProxyAndTheOldPrefsAreKept()
		throws Exception
	{
		// the build sets user.home to a folder under target before any class reads it
		File profile = new File(System.getProperty("user.home"), ".mozilla/firefox/abc.default");
		profile.mkdirs();
		// IsRelative=1 makes Path resolve against ~/.mozilla/firefox, giving the abc.default
		// folder made above.
		Files.writeString(new File(profile.getParentFile(), "profiles.ini").toPath(), "[Profile0]\nName=default\nIsRelative=1\nPath=abc.default\n");
		String old = "user_pref(\"network.proxy.type\", 0);\n";
		Files.writeString(new File(profile, "prefs.js").toPath(), old);
		// backups of an earlier run would do for the check below
		de.priritor.io.FileUtils.deleteDirectory(new File(YFApplication.shortBackupPath, "LinuxFirefoxAppHandler"));
		// Writes both prefs.js and user.js in that profile.
		new LinuxFirefoxAppHandler().setProxy("127.0.0.1", 8080);
		String prefs = Files.readString(new File(profile, "prefs.js").toPath());
		assertTrue(prefs.contains("\"network.proxy.http_port\", 8080"), prefs);
		assertTrue(YFApplication.shortBackupPath.startsWith(System.getProperty("user.home")));
		boolean kept = false;
		// At least one file in the handler's backup folder must hold the old prefs.js text
		// exactly.
		for (File f : new File(YFApplication.shortBackupPath, "LinuxFirefoxAppHandler").listFiles())
			kept |= Files.readString(f.toPath()).equals(old);
		assertTrue(kept);
	}
}
