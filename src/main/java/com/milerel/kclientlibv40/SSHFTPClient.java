package com.milerel.kclientlibv40;

/**
 * The SFTP client.
 */
public class SSHFTPClient
{
	/** Frees the SFTP session when the runtime shuts down. */
	public static void Free()
	{
	}
}
