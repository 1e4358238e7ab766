package de.priritor.ems;

import java.util.Random;

/**
 * Makes harmless-looking search words from a seed: the same seed gives the same words.
 */
public class WordGenerator
{
	static final String[] WORDS = { "weather", "recipe", "garden", "music", "travel", "football", "history", "movie",
		"coffee", "mountain", "river", "library", "science", "holiday", "market", "painting" };

	private final Random random;

	public WordGenerator(long seed)
	{
		random = new Random(seed);
	}

	/**
	 * Two or three words.
	 */
	public String[] getSomeWords()
	{
		String[] words = new String[2 + random.nextInt(2)];
		for (int i = 0; i < words.length; i++)
			words[i] = WORDS[random.nextInt(WORDS.length)];
		return words;
	}
}
