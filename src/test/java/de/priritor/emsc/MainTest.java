/*
 * Starts Main as a separate JVM for each case with the test's class path and user.home, then
 * checks the exit codes of help, version and bad options, how the config file is saved and topped
 * up from its backup, and the log level of headless runs.
 */
package de.priritor.emsc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command line options, each run as a separate program the way a user starts it.
 */
class MainTest
{
	@TempDir
	Path dir;

	/** the output of the program, and its exit code last; a run still going after seconds is ended */
	static List<String> run(int seconds, String... args)
		throws Exception
	{
		List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"), Main.class.getName()));
		// -D arguments go in at index 1, right after java, so they become JVM options: run(4,
		// "-Dx=1", "--nogui") gives java -Dx=1 -Duser.home=… -cp … Main --nogui.
		for (String a : args)
			cmd.add(a.startsWith("-D") ? 1 : cmd.size(), a);
		File log = File.createTempFile("main", ".out");
		log.deleteOnExit();
		// stderr goes into the same file, so both streams are read as one list of lines.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		// A run that outlasts the limit is destroyed; the next waitFor waits for it to end so its
		// exit code can be read.
		if (!p.waitFor(seconds, TimeUnit.SECONDS))
			p.destroy();
		p.waitFor();
		List<String> out = new ArrayList<String>(Files.readAllLines(log.toPath()));
		// The exit code is appended as the last line, which exit() reads back.
		out.add("" + p.waitFor());
		return out;
	}

	static String exit(List<String> out)
	{
		return out.get(out.size() - 1);
	}

	@Test
	void helpVersionAndErrors()
		throws Exception
	{
		String cf = dir.resolve("c.cfg").toString();
		List<String> help = run(30, "--configfile", cf, "--help");
		assertEquals("1", exit(help));
		assertTrue(String.join("\n", help).contains("--nogui"));

		List<String> version = run(30, "--configfile", cf, "--version");
		assertEquals("0", exit(version));
		assertEquals("Version " + EMS.getClientVersion(), version.get(0));

		List<String> unknown = run(30, "--configfile", cf, "--bogus");
		assertEquals("2", exit(unknown));
		assertTrue(unknown.get(0).contains("--bogus"));

		// --log with no value must exit with 2 and name the option on the first line.
		List<String> novalue = run(30, "--log");
		assertEquals("2", exit(novalue));
		assertTrue(novalue.get(0).contains("--log"));
	}

	@Test
	void configIsKeptAndToppedUpFromBackup()
		throws Exception
	{
		File f = dir.resolve("ems.cfg").toFile();
		File old = new File(f.getPath() + ".OLD");
		Files.writeString(f.toPath(), "USERNAME=anna\n#END\n");
		// --lang de_DE must be saved into the file, and the text from before kept in the .OLD file
		// beside it.
		assertEquals("0", exit(run(30, "--configfile", f.getPath(), "--lang", "de_DE", "--version")));
		assertTrue(Files.readAllLines(f.toPath()).contains("LOCALE=de_DE"));
		assertEquals("USERNAME=anna\n#END\n", Files.readString(old.toPath()));

		// a cut-off file: the rest comes from the backup
		Files.writeString(f.toPath(), "LOCALE=de_DE\nUSERN");
		// The file lacks #END, so USERNAME comes from the backup while the file's own LOCALE=de_DE
		// beats the backup's fr_FR, and the rewritten file ends with #END.
		Files.writeString(old.toPath(), "USERNAME=bert\nLOCALE=fr_FR\n#END\n");
		assertEquals("0", exit(run(30, "--configfile", f.getPath(), "--version")));
		List<String> now = Files.readAllLines(f.toPath());
		assertTrue(now.contains("USERNAME=bert"));
		assertTrue(now.contains("LOCALE=de_DE"));
		assertEquals("#END", now.get(now.size() - 1));
	}

	@Test
	void headlessLogLevelAndDump()
		throws Exception
	{
		Path cf = dir.resolve("c.cfg");
		Files.writeString(cf, "PROTOCOL=udp\nTUNNELHOST=127.0.0.1\nLOCALPORT=0\n#END\n");
		File dump = dir.resolve("dump.txt").toFile();
		// At --log 0 ERROR lines are expected but no INFO or DEBUG ones, and --dump must write a
		// non-empty file.
		String quiet = String.join("\n", run(4, "--nogui", "--configfile", cf.toString(), "--log", "0", "--dump", dump.getPath()));
		assertTrue(quiet.contains("ERROR"), quiet);
		assertFalse(quiet.contains(" INFO ") || quiet.contains(" DEBUG "), quiet);
		assertTrue(dump.length() > 0);
		String chatty = String.join("\n", run(4, "--nogui", "--configfile", cf.toString(), "--log", "4"));
		assertTrue(chatty.contains(" INFO ") || chatty.contains(" DEBUG "), chatty);
	}
}
