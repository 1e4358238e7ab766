/*
 * Checks that Config values of several types come back unchanged after writeConfig and readConfig,
 * and that reading skips a value that does not parse and a last line without an end, leaving the
 * config incomplete until an #END line is read.
 */
package de.priritor.emsc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ConfigTest
{
	/**
	 * Fills the given Config from UTF-8 text and returns that same object, so a second call can
	 * add to it.
	 */
	static Config read(String text, Config c)
		throws Exception
	{
		Config.readConfig(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), c);
		return c;
	}

	@Test
	void typedValuesSurviveAWriteAndRead()
		throws Exception
	{
		Config c = new Config();
		c.set(Config.TUNNELPORT, 443);
		c.set(Config.ENCRYPTION, true);
		c.get(Config.PORTFORWARDS).add(new PortForward(9000, "localhost", 9001));
		c.get(Config.PORTACCEPTS).add(new PortAccept(7000, "localhost", 22));
		c.get(Config.HEADER).put("X-Test", "a=b");
		c.get(Config.LOCALAUTH).add("user\tpass");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Config.writeConfig(out, c);

		Config d = read(out.toString(StandardCharsets.UTF_8), new Config());
		// Text from writeConfig must read back as complete.
		assertFalse(d.isIncomplete());
		assertEquals(443, d.get(Config.TUNNELPORT));
		assertTrue(d.get(Config.ENCRYPTION));
		assertEquals("9000 localhost 9001", d.get(Config.PORTFORWARDS).get(0).toString());
		assertEquals(22, d.get(Config.PORTACCEPTS).get(0).localport);
		assertEquals("a=b", d.get(Config.HEADER).get("X-Test"));
		assertEquals("user\tpass", d.get(Config.LOCALAUTH).get(0));
	}

	@Test
	void aValueThatDoesNotParseIsSkippedAndACutLastLineIsNotRead()
		throws Exception
	{
		// 40702x does not parse, so LOCALPORT stays null; TUNNELPORT=4 has no line end and no #END
		// follows, so it is dropped rather than read as 4.
		Config c = read("USERNAME=anna\nLOCALPORT=40702x\nTUNNELPORT=4", new Config());
		assertEquals("anna", c.get(Config.USERNAME));
		assertEquals(null, c.get(Config.LOCALPORT));
		assertEquals(null, c.get(Config.TUNNELPORT));
		assertTrue(c.isIncomplete());
		// Reading the rest into the same object sets the port.
		read("TUNNELPORT=4000\n#END\n", c);
		assertEquals(4000, c.get(Config.TUNNELPORT));
	}
}
