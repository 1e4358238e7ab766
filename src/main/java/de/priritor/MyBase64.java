package de.priritor;

/**
 * The same Base64 as Base64, under the name some callers use.
 */
public class MyBase64 extends Base64
{
	private MyBase64()
	{
	}
}
