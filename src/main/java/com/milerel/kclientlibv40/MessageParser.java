package com.milerel.kclientlibv40;

import android.util.Base64;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.net.URLDecoder;

/**
 * Object to convert a simple text document into various component parts and
 * attachments.
 *
 */
public class MessageParser {

    /**
     * The raw text of the message.
     */
    String content = "";

    /**
     * Save a part of the message to a disk file.
     *
     * @param path Path to the file where the message is to be written.
     *
     * @param pos Index in the text where the part starts.
     *
     * @param count Number of characters to be extracted.
     *
     * @return Empty string if successful or a descriptive error message on failure.
     */
    String saveTextToFile(String path, int pos, int count) {

        FileWriter writer;

        try {
	    	
            // Replaces any existing file, writing with the platform default charset.
            writer = new FileWriter(path, false);
        }
        catch (Exception ex) {
            return "Error saving attachment to file \"" + path + "\"!\r\n" + ex.getMessage();
        }

        try {
            // pos and count index into content. A range outside it makes write throw, and the
            // error text is returned.
            writer.write(content, pos, count);
            writer.close();
        }
        catch (Exception ex) {
            // The second close is only an attempt, and its error is ignored so that the write
            // error is the one reported.
            try {
                writer.close();
            }
            catch (Exception ex2) {
            }

            return "Error saving attachment to file \"" + path + "\"!\r\n" + ex.getMessage();
        }

        return "";
    }

    /**
     * Save a part of the message to a disk file.
     *
     * @param path Path to the file where the message is to be written.
     *
     * @param bytes Bytes to be written.
     *
     * @return Empty string if successful or a descriptive error message on failure.
     */
    String saveBytesToFile(String path, byte[] bytes) {

        FileOutputStream stream;

        try {
            // Replaces any existing file. The bytes are written unchanged, so binary attachments
            // keep their exact content.
            stream = new FileOutputStream(path, false);
        }
        catch (Exception ex) {
            return "Error saving attachment to file \"" + path + "\"!\r\n" + ex.getMessage();
        }

        try {
            stream.write(bytes);
            stream.close();

        }
        catch (Exception ex) {
            try {
                stream.close();

            }
            catch (Exception ex2) {
            }

            return "Error saving attachment to file \"" + path + "\"!\r\n" + ex.getMessage();
        }

        return "";
    }

    /**
     * Extract all of the encoded words in a text string.  Encoded words
     * are denoted by surrounding =? ?=.
     *
     * @param text A header or other small piece of text.
     *
     * @return Text with all encoded words decoded.
     */
    String decodeEncodedWords(String text) {

        String result = "";

        // Example: "a =?UTF-8?Q?x?= b" gives "a " plus the decoded "x", then the remaining " b".
        int p1 = text.indexOf("=?");

        while (p1 >= 0) {

            // Searching from p1 + 2 keeps the '?' of the opening "=?" from being taken as part of
            // the closing marker.
            int p2 = text.indexOf("?=", p1 + 2);

            // An opening marker with no closing marker stops decoding, and the rest is appended
            // unchanged.
            if (p2 < 0) {
                break;
            }

            // Add any plain text preceeding this word.
            result += CUtil.leftText(text, p1);

            // Extract the encoded word, minus the =? ?= markers.
            String encodedWord = CUtil.middleText(text, p1 + 2, p2 - (p1 + 2));

            // Re-assemble any remaining text.
            text = CUtil.rightFrom(text, p2 + 2);

            // The fields between '?' are charset, encoding and text.
            String charvalue = CUtil.splitCharField(encodedWord, 0, '?');
            String encodingID = CUtil.splitCharField(encodedWord, 1, '?');
            String encodedText = CUtil.splitCharField(encodedWord, 2, '?');

            if (encodedText.equals("")) {
                // Unrecognized or bogus encoded word.
                // Add the entire string, unchanged.
                result += "=?" + encodedWord + "?=";
            } else {
                // Convert and add the text.

            	int encodedLength;
            	byte[] encoded;

            	// Only "Q", in any case, is quoted-printable. Any other encoding letter is decoded
            	// as Base64.
            	if(encodingID.equalsIgnoreCase("Q")){

	                encoded = CUtil.stringToBytes(encodedText);
	                // Only the first encodedLength bytes of encoded are turned into text below.
	                encodedLength = QuotedPrintableCodec.decodeLength(encoded, true);

            	}else{

            		encoded = Base64.decode(encodedText, Base64.DEFAULT);
            		encodedLength = encoded.length;

            	}

                try {

                	// An unsupported charset name throws here, and the encoded text is kept as is.
                	result += new String(encoded, 0, encodedLength, charvalue);
                } catch (Exception ex) {
                    // Conversion failed!
                    // Just add the undecoded text.
                    result += encodedText;
                }
            }

            // The search restarts on the remaining text only, so decoded output is never scanned
            // again.
            p1 = text.indexOf("=?");
        }   // while found unprocessed encoded word

        // Text after the last encoded word is appended as is.
        return result + text;
    }   // decodedEncodedWords

    /**
     * Decode an RFC2231-encoded parameter value of the form
     * "charset'language'encoded".  If the value is not in this form, it is
     * returned unchanged.
     *
     * @param value The value in the header line.
     *
     * @return The decoded form of the value.
     */
    String decodeRfc2231Value(String value) {
    	
        // If the value didn't have the form "charset'language'encoded", it
        // was unencoded and we will just return it unchanged.
        String charset, encodedText;

        // Exactly two apostrophes are required. "UTF-8'en'a'b" has three and is returned
        // unchanged.
        if (CUtil.countChar(value, '\'') != 2)
            return value;

        // Parse out the charset and the encoded text; the language is not used.
        charset = CUtil.splitCharField(value, 0, '\'');
        CUtil.splitCharField(value, 1, '\'');
        encodedText = CUtil.splitCharField(value, 2, '\'');

        // Keep any literal '+' from being decoded as a space.
        String escapedText = encodedText.replace("+", "%2B");

        // Decode the text value.
        try {
            // Example: "UTF-8'en'caf%C3%A9" decodes to "café". If the charset is not supported,
            // UTF-8 is tried. If that also fails, the undecoded text is kept.
            value = URLDecoder.decode(escapedText, charset);
        } catch (Exception ex) {
            value = encodedText;
            try {
                value = URLDecoder.decode(escapedText, "UTF-8");
            } catch (Exception ex2) {
            }
        }

        return value;
    }

    /**
     * Extract the message body from the content of a message.  The result
     * returned here will be the decoded message body.
     *
     * @param pFileNames	   Holder that receives the ';'-separated names of
     * the attached files, or null.
     *
     * @param save_dir  Directory in which attachments are saved, or an empty
     * string to not save them.
     *
     * @return Message body or an empty string on failure.
     */
    String extractBody(StringHolder pFileNames, String save_dir) {

        // Fetch the content type and capitialize it.
        String contentType = getHeader("Content-Type:", 0).toUpperCase();

        // If the message is of format multipart, then there are attachments.
        if (contentType.indexOf("MULTIPART") >= 0) {

            // This is a multi-part message.
            return extractMultipart(pFileNames, save_dir, 0);

        } else {

            // Non-multipart message.
            return getPlainBody();
        }
    }   // extractBody

    /**
     * Returns the sender for a message.
     * @return Sender of the current message.
     */
    String getFrom() {
        return getHeader("From:", 0).trim();
    }

    /**
     * Returns the subject for a message.
     * @return Subject of the current message.
     */
    String getSubject() {
    	return getHeader("Subject:", 0).trim();
    }
    
    /**
     * Returns the date for a message.
     * @return Date of the current message.
     */
    String getDate() {
    	return getHeader("Date:", 0).trim();
    }
    
    /**
     * Load a message from a disk file.
     *
     * @param path	Path to the file from which the message is to be read.
     *
     * @return Empty string if successful or a descriptive error message on failure.
     */
    String loadFromFile(String path) {

        FileReader reader;

        try {
            // Backslashes become '/' before opening. FileReader decodes with the platform default
            // charset.
            reader = new FileReader(path.replace('\\', '/').replace('/', '/'));
        } catch (Exception ex) {
            return "Error loading message from file \"" + path + "\"!\r\n" + ex.getMessage();
        }

        try {
            // Cleared first, so after a read error content holds only what was read before the
            // failure.
            content = "";

            char[] buffer = new char[1024];

            
            int bytesRead = reader.read(buffer, 0, 1024);

	    	while (bytesRead >= 0) {
	    		
                content += new String(buffer, 0, bytesRead);
               
                bytesRead = reader.read(buffer, 0, 1024);
	    	}

            reader.close();

        } catch (Exception ex) {
            try {
                reader.close();

            } catch (Exception ex2) {
            }

            return "Error loading message from file \"" + path + "\"!\r\n" + ex.getMessage();
        }

        return "";
    } // loadFromFile

    /**
     * Get the characters from the reader and storing in the content property.
     * @param reader Reader to get the characters from.
     * @return Empty string if successful or a descriptive error message on failure.
     */
    public String loadFromReader(Reader reader){

    	// The reader is not closed here and stays owned by the caller. After an error, content
    	// holds what was read so far.
    	content = "";
    	int c;
    	char[] buffer = new char[1024];
    	try {
			while ((c = reader.read(buffer, 0, 1024)) >= 0) {

				content += String.valueOf(buffer, 0, c);
			}
		} catch (Exception e) {

			return "Error reading data from server!\r\n" + e.getMessage();
		}

    	return "";
    }

    /**
     * Save the message to a disk file.
     *
     * @param path Path to the file where the message is to be written.
     *
     * @return Empty string if successful or a descriptive error message on failure.
     */
    String saveToFile(String path) {

        FileWriter writer;

        try {
	    	
            // Replaces any existing file, written with the platform default charset.
            writer = new FileWriter(path.replace('\\', '/').replace('/', '/'), false);
        }
        catch (Exception ex) {
            return "Error saving message to file \"" + path + "\"!\r\n" + ex.getMessage();
        }

        try {

        	writer.write(content);
            writer.close();
        }
        catch (Exception ex2) {
            try {
                writer.close();
            }
            catch (Exception ex3) {
            }

            return "Error saving message to file \"" + path + "\"!\r\n" + ex2.getMessage();
        }
        return "";
    }   // saveToFile

    /**
     * Extract a header line from the current message.
     *
     * @param header Name of the header to be extracted.
     *
     * @param pos   Position in the message to be scanned (set to 0 on first access).
     *
     * @return Value for the specific header parameter or an empty string if not found.
     */
    String getHeader(String header, int pos) {

        String result = "";
        // Only a match at pos, or one right after CRLF, counts. With pos 0 and "X-From: a\r\nFrom:
        // b", "X-From:" is passed over and "From: b" is used.
        int p1 = content.indexOf(header, pos);

        // Error - message doesn't have required header.
        if (p1 < 0) {
            // Try with a special encoded parameter.
            return getEncodedHeaderParameter(header, pos);
        }

        // If this occurrance wasn't at the current position, look for a valid
        // position (must be at the beginning of a line).
        if (p1 > pos) {
            p1 = content.indexOf("\r\n" + header, pos);

            // If not found, try with a special encoded parameter.
            if (p1 < 0) {
                // A header that is not found falls back to the RFC 2231 forms, which apply only to
                // names ending in '='.
                return getEncodedHeaderParameter(header, pos);
            }

            // Advance to the first character of the header.
            p1 += 2;
        }

        // The value ends at the first CR, or at the first LF if no CR follows. Folded continuation
        // lines are not included.
        int p2 = content.indexOf((char)13, p1);
        if (p2 < 0) {
            p2 = content.indexOf((char)10, p1);
        }

        if (p2 < 0) {
            return "";
        }

        // The value keeps the space after the colon. Callers such as getFrom() trim it.
        result = CUtil.middleText(content, p1 + header.length(), p2 - (p1 + header.length()));
        result = CUtil.utf8TextOf(result);
        result = decodeEncodedWords(result);

        return result;
    }

    /**
     * Extract a parameter from a header line in the current message.
     *
     * @param header Header to be parsed for parameter, e.g. "Content-Type:".
     *
     * @param parm Parameter to be extracted, e.g. "boundary".
     *
     * @param pos Position in the message to be scanned (set to 0 on first access).
     *
     * @return Value for the specific header parameter or an empty string if not found.
     */
    String getHeaderParameter(String header, String parm, int pos) {

        int p1 = content.indexOf(header, pos);

        // Error - message doesn't have required header.
        if (p1 < 0) {
            return "";
        }

        // If this occurrence wasn't at the current position, look for a valid
        // position (must be at the beginning of a line).
        if (p1 > pos) {
            p1 = content.indexOf("\r\n" + header, pos);

            // If not found, return failure.
            if (p1 < 0) {
                return "";
            }

            // Advance to the first character of the header.
            p1 += 2;
        }

        // Advance to the search position.
        int pSearch = p1;

        // Find the end of the header, skipping lines that end with ';'.
        int p2;
        // The header continues onto the next line while a line ends in ';' or "; ", checked on the
        // two characters before the line end.
        while (true) {

            p2 = content.indexOf((char)13, pSearch);
            if (p2 < 0) {
                p2 = content.indexOf((char)10, pSearch);
            }

            if (p2 < 0) {
                return "";
            }

            if (content.charAt(p2 - 1) != ';' && content.charAt(p2 - 2) != ';') {
                break;
            }

            // Assumes a two-character CRLF line end.
            pSearch = p2 + 2;
        }

        // String representing the line must be decoded back into intelligible text.
        String sLine = CUtil.middleText(content, p1 + header.length(), p2 - (p1 + header.length()));
        sLine = decodeEncodedWords(sLine);

        // Check if the parameter is in the remaining string.
        pSearch = sLine.indexOf(parm + "=");     // search all of sLine
        // Example: "multipart/mixed; boundary=\"xyz\"; x=1" yields "\"xyz\"". The quotes are kept
        // for the caller to strip.
        if (pSearch < 0) {
            return "";
        }

        // Extract the parameter value.
        sLine = CUtil.rightFrom(sLine, pSearch + parm.length() + 1);       // remove # chars in parm up to '='

        // Remove any trailing parameters
        p1 = sLine.indexOf((char)59);
        // Character 59 is ';', so the value ends where the next parameter starts.
        if (p1 >= 0) {
            sLine = CUtil.leftText(sLine, p1);
        }

        return sLine;
    }

    /**
     * Called by getHeader() when the specified header isn't found.
     * This looks for the parameter with the asterisk marker indicating encoding.
     *
     * <p><p>The RFC2231 values for parameters is parsed by this function into a normal
     * string.
     *
     * @param header Name of parameter, as specified in the initial function call for
     * getHeader().
     *
     * @param pos  Position in the content of the current message to be parsed.
     *
     * @return Desired value or an empty string if not found.
     */
    String getEncodedHeaderParameter(String header, int pos) {

        // Create the encoded name.
        if (!header.endsWith("=")) {
            // Invalid parameter.
            return "";
        }

        // For "filename=" this looks for "filename*=" and decodes its charset'language'text value.
        // Otherwise "filename*0*=" segments are tried.
        String encodedHeader = CUtil.leftText(header, header.length() - 1) + "*=";

        // Look for the encoded value.
        int p1 = content.indexOf(encodedHeader, pos);

        // If not found, fail.
        if (p1 < 0) {
            // Try multi-parameter.
            return getContinuedHeaderParameter(header, pos);
        }

        // If this occurrence wasn't at the current position, look for a valid
        // position (must be at the beginning of a line).
        if (p1 > pos) {
            p1 = content.indexOf("\r\n" + encodedHeader, pos);

            // If not found, return failure.
            if (p1 < 0) {
                // Try multi-parameter.
                return getContinuedHeaderParameter(header, pos);
            }

            // Advance to the first character of the header.
            p1 += 2;
        }

        // Find end of header line - this will be the end of the parameter.
        int p2 = content.indexOf((char)13, p1);
        if (p2 < 0) {
            p2 = content.indexOf((char)10, p1);
        }

        if (p2 < 0) {
            return "";
        }

        // Extract the value.
        String value = CUtil.middleText(content, p1 + encodedHeader.length(),
            p2 - (p1 + encodedHeader.length()));

        // Interpret the encoded value.
        value = decodeRfc2231Value(value);

        return value;
    }

    /**
     * This is called as a last resort when the normal and single RFC2231 encoded forms
     * aren't found.
     *
     * <p><p>The multiple RFC2231 form for parameters is parsed by this function into a normal
     * string.
     *
     * @param header Name of parameter, as specified in the call for
     * getEncodedHeaderParameter().
     *
     * @param pos  Position in the content of the current message to be parsed.
     *
     * @return Desired value or an empty string if not found.
     */
    String getContinuedHeaderParameter(String header, int pos) {

        // Create the base name.
        if (!header.endsWith("=")) {
            // Invalid parameter.
            return "";
        }

        String value = "";
        int n = 0;

        int p1, p2;

        String baseHeader = CUtil.leftText(header, header.length() - 1);
        // Example: "name*0*=UTF-8''a%20; name*1*=b" joins "UTF-8''a%20" and "b", which then
        // decodes to "a b".
        String requested = "*" + CUtil.intToText(n) + "*=";

        while (true) {

        	// Look for the required parameter as named by the loop variable.
            p1 = content.indexOf(baseHeader + requested, pos);
            
        	if(p1 >= 0){
                // If the first segment wasn't at the current position, look for a valid
                // position (must follow CRLF).
                if (p1 > pos && n == 0) {
	                p1 = content.indexOf("\r\n" + baseHeader + requested, pos);
	
	                // If not found, stop.
	                if (p1 < 0) {
	                    return decodeRfc2231Value(value);
	                }
	
	                // Advance to the first character of the header.
	                p1 += 2;
	            }
	            
	            // A segment ends at the next ';' or at the line end, whichever comes first.
	            p2 = content.indexOf(';', p1);
	            int pEol = content.indexOf((char)13, p1);
	            if (pEol < 0) {
	                pEol = content.indexOf((char)10, p1);
	            }
	            if (pEol >= 0 && (p2 < 0 || pEol < p2)) {
	                p2 = pEol;
	            }
	
	            if (p2 < 0) {
	                // No terminating ';' - stop.
	            	return decodeRfc2231Value(value);
	            }else{
		        	// Extract the value segment.
		        	String segment = CUtil.middleText(content, p1 + baseHeader.length() + requested.length(),
		        				p2 - (p1 + baseHeader.length() + requested.length()));
		
		        	// An empty segment ends the list.
		        	if(segment.length() == 0){
		        		return decodeRfc2231Value(value);
		        	}
		
		            // Concatenate into value.
		            value += segment;
		    		
		    		// Increment next segment counter.
		    		n += 1;
		    		
		    		// Build header for next loop.
		            requested = "*" + CUtil.intToText(n) + "*=";
	            }
            }
        	else{// requested parameter not found.
        		// Segments found so far are decoded as one value. With none found, the empty value
        		// comes back unchanged.
        		return decodeRfc2231Value(value);
        	}
        }
    }

    /**
     * Extract a multi-part message.
     *
     * @param pFileNames Holder that receives the ';'-separated names of the
     * attached files, or null.
     *
     * @param save_dir   Directory in which to store any attachments, or an
     * empty string to not save them.
     *
     * @param pos Position in the message where the header of this part of a multipart is
     * to be found.
     *
     * @return Text for the specified multi-part section.
     */
    String extractMultipart(StringHolder pFileNames, String save_dir, int pos) {

        int p1, p2;

        // Extract the message separator text for this level.
        String mlmtBoundary = getHeaderParameter("Content-Type:", "boundary", pos);
        mlmtBoundary = mlmtBoundary.trim();

        // Remove any surrounding quotes.
        if (mlmtBoundary.startsWith("\"")) {
            mlmtBoundary = CUtil.rightFrom(mlmtBoundary, 1);
        }

        if (mlmtBoundary.endsWith("\"")) {
            mlmtBoundary = CUtil.leftText(mlmtBoundary, mlmtBoundary.length() - 1);
        }

        // Without a boundary, the whole message is read as a single part.
        if (mlmtBoundary.equals("")) {
            // Failed to find boundary text!
            return getPlainBody();
        }

        // The list is reset only at the top level, so nested parts append to it.
        if (pFileNames != null && pos == 0) {
            pFileNames.value = "";
        }

        // Add a path separator to the directory name.
        String savePath = CUtil.normalizePath(CUtil.withTrailingSeparator(save_dir, false));

        // Boundary lines begin a line and start with "--".
        String boundaryLine = "\r\n--" + mlmtBoundary;

        // Find the boundary text, starting at the header of this part.
        p1 = content.indexOf(mlmtBoundary, pos);
        // The first match is normally the boundary parameter in the header itself. The next search
        // finds the first line starting with "--" and the boundary.
        if (p1 < 0) {
            return "";
        }

        // Find the first boundary line after it.
        p1 = content.indexOf(boundaryLine, p1 + mlmtBoundary.length());
        if (p1 < 0) {
            return "";
        }

        // Search for the boundary that ends the first sub-part.
        p2 = content.indexOf(boundaryLine, boundaryLine.length() + p1);
        String result = "";

        // Each pass handles the part between boundary lines p1 and p2. The closing "--boundary--"
        // line serves as p2 for the last part.
        while (p2 >= 0) {

            // Fetch the Content-Type for the current sub-part.
            String _contentType = getHeader("Content-Type:", boundaryLine.length() + p1);
            _contentType = _contentType.toUpperCase();

            // See if the current section is another multipart.
            if (_contentType.indexOf("MULTIPART") >= 0) {

                if (!result.equals("")) {
                    result += "\r\n\r\n";
                }

                // The nested part reads its own boundary starting from this part's header.
                result += extractMultipart(pFileNames, save_dir, p1 + mlmtBoundary.length());
            } else {

                // Get the character set in which the plaintext is encoded.
                String _charValue = getHeaderParameter("Content-Type:", "charset", mlmtBoundary.length() + p1);
                if (_charValue.indexOf('"') >= 0) {
                    // Remove double quotes.
                    _charValue = CUtil.splitCharField(_charValue, 1, '"');
                }

                // Get the transfer encoding for this section.
                String _encoding = getHeader("Content-Transfer-Encoding:", p1 + mlmtBoundary.length());
                _encoding = _encoding.toUpperCase();

                // Search forward for the beginning of data for this block.
                int pData = content.indexOf("\r\n\r\n", p1 + mlmtBoundary.length());
                // pData skips the CRLF CRLF blank line. If that blank line lies past the next
                // boundary, the whole extraction ends with the text gathered so far.
                if (pData >= 0) {
                    pData += 4;        // advance to beginning of actual data
                }

                if (pData < 0 || pData > p2) {
                    // No data before the next boundary marker.
                    return result;
                }

                // Search for this section's filename.
                int pFileName = content.indexOf("filename=", p1 + mlmtBoundary.length());

                // The plain filename form is tried first, then the RFC 2231 forms. Each must lie
                // before the next boundary.
                if (pFileName < 0 || pFileName > p2) {
                    pFileName = content.indexOf("filename*=", mlmtBoundary.length() + p1);
                }

                if (pFileName < 0 || pFileName > p2) {
                    pFileName = content.indexOf("filename*0*=", mlmtBoundary.length() + p1);
                }

                if (pFileName >= 0 && pFileName <= p2) {  // if inside limits of search
                    // This sub-part is an attached file.
                    String fileName = CUtil.textBefore(getHeader("filename=", pFileName), ";");

                    if (fileName.indexOf('"') >= 0) {
                        // Remove double quotes.
                        fileName = CUtil.splitCharField(fileName, 1, '"');
                    }

                    _encoding = getHeader("Content-Transfer-Encoding:", p1).trim();
                    _encoding = _encoding.toUpperCase();

                    if (!save_dir.equals("")) {
                        String _result;
                        // Directory parts of the name are dropped, so the file is written directly
                        // in save_dir.
                        String filePath = savePath + attachmentBaseName(fileName);
                        // Anything not marked BASE64 is written as stored text, with no
                        // quoted-printable decoding.
                        if (_encoding.indexOf("BASE64") < 0) {
                            _result = saveTextToFile(filePath, pData, p2 - pData);
                        } else {
                            byte[] bytes = Base64.decode(CUtil.middleText(content, pData, p2 - pData), Base64.DEFAULT);

                            _result = saveBytesToFile(filePath, bytes);
                        }

                        // A write error stops the whole extraction and is returned in place of the
                        // body.
                        if (!_result.equals("")) {
                            // Write error!
                            return _result;
                        }
                    }

                    // Names are listed even when save_dir is empty and nothing is saved.
                    if (pFileNames != null) {
                        if (pFileNames.value.equals("")) {
                            pFileNames.value = fileName;
                        } else {
                            // Add a data separator to the list of attachments.
                            pFileNames.value += ";" + fileName;
                        }
                    }
                } else {
                    // The current section has no filename - add it to the text.
                    if (!result.equals("")) {
                        result += "\r\n\r\n";
                    }

                    if (_encoding.indexOf("BASE64") >= 0) {
                        String fileData = CUtil.middleText(content, pData, p2 - pData);
                        result += CUtil.decodeBytes(Base64.decode(fileData, Base64.DEFAULT), _charValue);
                    } else {
                        if (_encoding.indexOf("QUOTED-PRINTABLE") >= 0) {
                            byte[] encoded = CUtil.stringToBytes(CUtil.middleText(content, pData, p2 - pData));
                            result += QuotedPrintableCodec.decodeToText(encoded, _charValue, false);
                        } else {
                            result += CUtil.decodeBytes(CUtil.stringToBytes(
                                CUtil.middleText(content, pData, p2 - pData)), _charValue);
                        }
                    }
                }
            }

            // Advance to the next sub-part.
            int pNext = content.indexOf(boundaryLine, boundaryLine.length() + p2);
            // The boundary that ended this part starts the next one.
            p1 = p2;
            p2 = pNext;
        }

        return result;
    }

    /**
     * Return the last component of an attachment file name, without any
     * directory part.
     *
     * @param fileName File name as given in the message.
     *
     * @return File name without directory components.
     */
    private static String attachmentBaseName(String fileName) {
        // Example: "..\\dir/a.txt" gives "a.txt", and a bare ".." gives "_". A name ending in a
        // separator gives an empty string.
        int p = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        String name = fileName.substring(p + 1);
        if (name.equals(".") || name.equals("..")) {
            return "_";
        }
        return name;
    }

    /**
     * Fetch the body from a single-part message.
     *
     * @return Body of the message, stripped of its encoding.
     */
    String getPlainBody() {

        // Search for end of header block.
        int pBody = content.indexOf("\r\n\r\n");
        // Without a blank line ending the headers, there is no body.
        if (pBody < 0) {
            return "";
        }

        // Get the transfer encoding used for this message, if any.
        String _encoding = getHeader("Content-Transfer-Encoding:", 0);
        _encoding = _encoding.toUpperCase();

        // Get the character encoding, if any.
        String _charValue = getHeaderParameter("Content-Type:", "charset", 0);
        if (_charValue.indexOf('"') >= 0) {
            // Remove double quotes.
            _charValue = CUtil.splitCharField(_charValue, 1, '"');
        }

        // Extract the section of content following the header.
        if (_encoding.indexOf("BASE64") >= 0) {
            // pBody + 4 skips the CRLF CRLF that ends the headers.
            return CUtil.decodeBytes(Base64.decode(CUtil.rightFrom(content, pBody + 4), Base64.DEFAULT), _charValue);
        }else {
            if (_encoding.indexOf("QUOTED-PRINTABLE") >= 0) {
                byte[] encoded = CUtil.stringToBytes(CUtil.rightFrom(content, pBody + 4));
                return QuotedPrintableCodec.decodeToText(encoded, _charValue, false);
            }else {
                // Any other encoding is returned as stored, with no charset conversion.
                return CUtil.rightFrom(content, pBody + 4);
            }
        }
    }
}
