/*
 * Holds the ISO-8859-1 charset, which maps each byte to one char, as a constant.
 */
package de.priritor.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Character sets by name.
 */
public class Charsets
{
	public static final Charset ISO_8859_1 = StandardCharsets.ISO_8859_1;

	private Charsets()
	{
	}
}
