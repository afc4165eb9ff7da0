/* Stand-in for the maker's common library (com.obvivio.common.util): file helpers. */
package com.obvivio.common.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * File system helpers.
 */
public class FileUtil
{
	private FileUtil()
	{
	}

	/**
	 * Copies a file, replacing the target if it exists.
	 */
	public static void copyFile(String src, String dest) throws IOException
	{
		Files.copy(Paths.get(src), Paths.get(dest), StandardCopyOption.REPLACE_EXISTING);
	}
}
