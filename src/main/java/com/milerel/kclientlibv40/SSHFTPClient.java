package com.milerel.kclientlibv40;

/**
 * The SFTP client.
 */
public class SSHFTPClient
{
}
