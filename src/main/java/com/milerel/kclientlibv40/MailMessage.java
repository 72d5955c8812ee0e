/*
 * Collects sender, recipients, subject, body and attachment paths through the setters, then
 * serializes them into a MIME mail message in one writeTo call. Headers go out first; when there
 * is at least one attachment, the message becomes multipart/mixed with a per-call boundary. The
 * base64 body part follows, then one base64 part per attachment file. writeTo returns an empty
 * string on success or an error text, and an error can leave a partly written message behind.
 */
package com.milerel.kclientlibv40;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MailMessage
{
	String fromHeader = "";
	String toHeader = "";
	String ccHeader = "";
	String subjectHeader = "";
	String body = "";
	int attachmentCount = 0;
	/**
	 * Attachment paths joined by '\r'; writeTo splits them again by index, so attachmentCount must
	 * match the number of joined entries.
	 */
	String attachmentPaths = "";
	
	public void addAttachment( String value )
	{
		// Empty paths are ignored and not counted.
		if (value.equals(""))
			return;
		
		if (attachmentCount == 0)
			attachmentPaths = value;
		else
			attachmentPaths += "\r" + value;
		
		attachmentCount += 1;
	}
	
	public void addCc( String name, String email )
	{
		// Later recipients are appended after a comma plus CRLF and tab, which folds the header
		// onto a continuation line.
		if (!ccHeader.equals(""))
			ccHeader += ",\r\n\t";
		
		if (!name.equals(""))
			ccHeader += "\"" + name + "\" ";
		
		ccHeader += "<" + email + ">";
	}
	
	public void addTo( String name, String email )
	{
		if (!toHeader.equals(""))
			toHeader += ",\r\n\t";
		
		if (!name.equals(""))
			toHeader += "\"" + name + "\" ";
		
		toHeader += "<" + email + ">";
	}
	
	public void setBody( String value )
	{
		body = value;
	}
	
	public void setFrom( String name, String email )
	{
		// Unlike the To and Cc headers, From is replaced rather than appended.
		fromHeader = "";
		if (!name.equals(""))
			fromHeader += "\"" + name + "\" ";
		
		fromHeader += "<" + email + ">";
	}

	public void setSubject( String value )
	{
		subjectHeader = value;
	}
	
	public String writeTo( Writer writer )
	{
		final String endOfLine = "\r\n";
		
		try
		{			
			// Each header is UTF-8 encoded, then read back as ISO-8859-1, so every UTF-8 byte
			// becomes one char with the same value.
			writer.write( "From: " +  new String( CUtil.toUtf8Bytes(fromHeader), Charset.forName("ISO-8859-1") ) + endOfLine );
			writer.write( "To: " + new String ( CUtil.toUtf8Bytes( toHeader ), Charset.forName("ISO-8859-1") ) + endOfLine );
			writer.write( "Cc: " + new String ( CUtil.toUtf8Bytes( ccHeader ), Charset.forName("ISO-8859-1") ) + endOfLine );
			writer.write( "Subject: " +  new String( CUtil.toUtf8Bytes( subjectHeader ), Charset.forName("ISO-8859-1") ) + endOfLine );
			
			// Locale.US keeps day and month names in English whatever the device locale is.
			writer.write( "Date: " + new SimpleDateFormat ("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US ).format( new Date() ) + endOfLine );
			writer.write( "Importance: Normal" + endOfLine );
			writer.write( "X-Mailer: Kalipso E-Mail" + endOfLine );
			writer.write( "X-MSMail-Priority: Normal" + endOfLine );
			writer.write( "X-Priority: 3 (Normal)" + endOfLine ); // 1: high, 3: normal, 5: low
			writer.write( "MIME-Version: 1.0" + endOfLine );
		    
			String boundary = "";
			if (attachmentCount > 0) // attachments make the message multipart/mixed
			{
			    // The hex uptime suffix makes the boundary differ between calls; an empty boundary
			    // means the message is single-part.
			    boundary = "CSmtpMsgPart123X456_000_" + Long.toHexString(CUtil.uptimeMillis());
			    writer.write( "Content-Type: multipart/mixed;" + endOfLine + "\tboundary=\"" + boundary + "\"" + endOfLine );
			    writer.write( endOfLine + "This is a multipart message in MIME format" + endOfLine );
			}
			
			//	Add the body part.			    
		    if (boundary.length() > 0)
		    {
		    	writer.write ( endOfLine + "--" );
				writer.write( boundary );
				writer.write( endOfLine );
		    }		    		    
		    
		    // A body starting with "<html>" in any case is sent as text/html; anything else is
		    // text/plain.
		    boolean isHtml = CUtil.startsWithIgnoreCase( this.body, "<html>");
			String contentType = isHtml ? "text/html" : "text/plain";
			writer.write( "Content-Type: " );
			writer.write( contentType );
			writer.write( ";" + endOfLine + "\tcharset=\"" + "UTF-8"  + "\"" );
			writer.write( endOfLine );
			
			// Base64 encode the body
			String encodedBody = Base64.encodeToString( CUtil.toUtf8Bytes( this.body ), android.util.Base64.DEFAULT | android.util.Base64.CRLF );
			// A dot at the start of a line is doubled, following the SMTP dot-stuffing rule for
			// message data.
			encodedBody = encodedBody.replace( "\r\n.", "\r\n..");
		    writer.write( "Content-Transfer-Encoding: base64" );
		    writer.write ( endOfLine + endOfLine );
		    writer.write ( encodedBody );
					    
	
			//	Send attachments, each preceded with the boundary separator line
			for ( int i = 0; i < attachmentCount; i++ )
			{
				// The i-th '\r'-separated path; backslashes are turned into '/' before the File is
				// built.
				String fileName = CUtil.splitCharField( attachmentPaths, i, '\r' );
				final File file = new File( fileName.replace('\\', '/'));
				if (!file.exists())
					return "File \"" + fileName + "\" not found!";
				
				// The whole file is read into one buffer sized from its length, and the single
				// read below must fill it completely.
				byte [] bytes = new byte[ (int) file.length() ];
				try
				{
					FileInputStream fs;
					
					try
					{
						fs = new FileInputStream( file );
					}
					catch (Exception e) {
						return "Error opening file \"" + fileName +"\"";
					}
					
					try
					{
						if ( fs.read( bytes, 0, bytes.length ) != bytes.length)
							return "Error reading data from file \"" + fileName + "\"" + endOfLine + "Didn't read entire file contents";

						fs.close();
					}
					catch (Exception e)
					{
						return "Error reading data from file \"" + fileName + "\"" + endOfLine + e.getMessage();
					}
					
				    // Boundary line before each attachment part
				    if (boundary.length() > 0)
				    {
				    	writer.write( endOfLine + "--" );
						writer.write( boundary );
						writer.write( endOfLine );
				    }
					
					writer.write( "Content-Type: application/octet-stream" );
					writer.write( ";" + endOfLine + "\tname=\"" + file.getName() + "\"" + endOfLine );
					
					writer.write( "Content-Transfer-Encoding: base64" + endOfLine );
					writer.write( "Content-Disposition: attachment;" + endOfLine + "\tfilename=\"" + file.getName() + "\"" + endOfLine + endOfLine );
					
					String attachment = Base64.encodeToString( bytes, android.util.Base64.DEFAULT | android.util.Base64.CRLF );
					attachment = attachment.replace( "\r\n.", "\r\n..");
					writer.write( attachment );
				}
				catch ( IOException e )
				{
					return "Writer Error: " + e.getMessage();
				}
			}
			
			// Closing boundary
			if (boundary.length() > 0)
				writer.write(endOfLine + "--" + boundary + "--" + endOfLine);

		}
		catch ( IOException e )
		{
			return "Writer Error: " + e.getMessage();
		}
		
		// An empty string signals that the whole message was written.
		return "";
	}
}
