package de.priritor.io;

import java.io.File;
import java.io.IOException;

/**
 * Copying and deleting whole directories; Apache Commons IO does the work.
 */
public class FileUtils
{
	private FileUtils()
	{
	}

	/**
	 * Copies a directory with everything in it to dest, creating dest if needed.
	 */
	public static void copyDirectory(File src, File dest) throws IOException
	{
		org.apache.commons.io.FileUtils.copyDirectory(src, dest);
	}

	/**
	 * Deletes a directory with everything in it.
	 */
	public static void deleteDirectory(File dir) throws IOException
	{
		org.apache.commons.io.FileUtils.deleteDirectory(dir);
	}
}
