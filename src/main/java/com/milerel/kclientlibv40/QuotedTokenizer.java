/*
 * Splits a string on a delimiter, one token per nextToken call, while keeping quoted sections
 * together. A token opened by a single quote is joined up to its closing quote, skipping doubled
 * quotes, and custom quoteStart/quoteEnd pairs are joined by pulling in further tokens. The
 * finished flag marks that the remaining input is the last token.
 */
package com.milerel.kclientlibv40;

public class QuotedTokenizer 
{
	String input, delimiter;
	boolean finished;
	
	String quoteStart;
	String quoteEnd;
	
    public QuotedTokenizer(String in) {
        input = in;
        delimiter = " ";
        finished = false;
        quoteStart = "";        // by default no quoting will be done
        quoteEnd = "";          // by default no quoting will be done
    }

    String nextToken()
    {
    	// finished means the rest of input contains no delimiter. That rest is returned whole once
    	// and the flag is cleared, so hasMoreTokens turns false afterwards.
    	if (finished) {
    		finished = false;
    		return input;
    	}
    	String tok, inp = input;
    	int pos, inplen = inp.length();
    	// find first delimiter
        pos = inp.indexOf(delimiter, 0);
        if( pos == -1 ) {
        	finished = true;
            return input;
        }
        
        // get text until delimiter
        tok = CUtil.leftText(inp, pos);
        // inplen - (pos+1) counts the characters after the delimiter: for "a b c" with pos 1 it
        // keeps 3, giving "b c". The +1 skips exactly one character, so delimiters are expected to
        // be one character long.
        input = CUtil.rightText(input, inplen - (pos+1));
        pos = input.indexOf(delimiter, 0);
        if (pos == -1) {
        	finished = true;
        }

        String trim = tok.trim();

        // check quote start
        if (CUtil.leftText(trim, 1).equals("'") &&
            (!CUtil.rightText(trim, 1).equals("'") || trim.length() == 1)) {
            // find the closing quote, skipping doubled quotes
            for (pos = input.indexOf('\''); pos >= 0; pos = input.indexOf('\'', pos + 1)) {
                // Moves past the quote just found. If the next character is another quote, the
                // pair is a doubled quote and the search continues after it; in "b' c" the section
                // ends at "b'".
                pos++;
                if (!CUtil.middleText(input, pos, 1).equals("'")) {
                    // end of quoted section found, exclude it from input
                    tok += delimiter + CUtil.leftText(input, pos);
                    input = CUtil.rightFrom(input, pos);
                    finished = input.indexOf(delimiter, 0) == -1 && !input.equals("");
                    break;
                }
            }
        }
        if( !quoteStart.equals("") && !quoteEnd.equals("") && 
            CUtil.leftText(trim, quoteStart.length()).equals(quoteStart) && 
            (!CUtil.rightText(trim, quoteEnd.length()).equals(quoteEnd) || 
            trim.length() == quoteStart.length()) ) {
            do {
                // Recursion appends the following tokens with the delimiter until the joined text
                // ends with quoteEnd or the input runs out.
                tok += delimiter + nextToken();
                trim = tok.trim();

            } while( hasMoreTokens() && !CUtil.rightText(trim, quoteEnd.length()).equals(quoteEnd) );
        }
        
        return tok;
    }

    boolean hasMoreTokens()
    {
        return( (input.indexOf(delimiter, 0) != -1) || 
        		(input.indexOf(delimiter, 0) == -1 && finished) );
    }

    void setDelimiter(String d)
    {
        delimiter = d;
        if( input.indexOf(delimiter, 0) == -1 && !input.equals("") )
        	finished = true;
    }
    
}
