// Stand-in for the serial port finder of android-serialport-api, which no registry serves: it
// lists the serial device files that the kernel's driver table names.
package android_serialport_api;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SerialPortFinder
{
	private static final String DRIVERS_FILE = "/proc/tty/drivers";

	public SerialPortFinder()
	{
	}

	/**
	 * Device prefixes (e.g. "/dev/ttyS") of the drivers of type "serial". Each line of the driver
	 * table ends with: prefix, major, minor range, type; the driver name before them may contain
	 * spaces.
	 */
	private List<String> readSerialPrefixes() throws IOException
	{
		List<String> prefixes = new ArrayList<String>();
		BufferedReader in = new BufferedReader(new FileReader(DRIVERS_FILE));
		try
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				String[] fields = line.trim().split("\\s+");
				if (fields.length < 5)
					continue;
				if (!fields[fields.length - 1].equals("serial"))
					continue;
				String prefix = fields[fields.length - 4];
				if (prefix.startsWith("/dev/") && !prefixes.contains(prefix))
					prefixes.add(prefix);
			}
		}
		finally
		{
			in.close();
		}
		return prefixes;
	}

	/** Paths of the existing device files whose path starts with one of the serial prefixes. */
	public String[] getAllDevicePaths()
	{
		List<String> prefixes;
		try
		{
			prefixes = readSerialPrefixes();
		}
		catch (IOException ex)
		{
			return new String[0];
		}
		catch (SecurityException ex)
		{
			return new String[0];
		}

		Set<String> paths = new LinkedHashSet<String>();
		for (String prefix : prefixes)
		{
			File dir = new File(prefix.substring(0, prefix.lastIndexOf('/') + 1));
			File[] files = dir.listFiles();
			if (files == null)
				continue;
			// Sorted here; the library returns the files in the order the folder lists them.
			Arrays.sort(files);
			for (File file : files)
			{
				String path = file.getAbsolutePath();
				if (path.startsWith(prefix) && !file.isDirectory())
					paths.add(path);
			}
		}
		return paths.toArray(new String[paths.size()]);
	}
}
