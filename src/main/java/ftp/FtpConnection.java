package ftp;

/**
 * A connection to an FTP server.
 */
public class FtpConnection
{
}
