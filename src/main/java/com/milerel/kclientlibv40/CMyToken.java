package com.milerel.kclientlibv40;

/**
 * Splits a text on a separator. Every separator ends a token, so "a;;b;" gives "a", "", "b" and
 * "", and an empty text gives no token. Past the last token, GetNextToken returns "".
 */
public class CMyToken
{
    private final String text;
    private final String separator;
    private int position;

    public CMyToken(String text, String separator) {
        this.text = (text == null) ? "" : text;
        this.separator = separator;
        // -1 means no tokens are left; an empty text starts there.
        this.position = this.text.isEmpty() ? -1 : 0;
    }

    public boolean HasTokens() {
        return position >= 0;
    }

    public String GetNextToken() {
        if (position < 0) {
            return "";
        }
        // An empty separator makes the rest of the text a single token.
        int end = separator.isEmpty() ? -1 : text.indexOf(separator, position);
        String token;
        if (end < 0) {
            token = text.substring(position);
            position = -1;
        } else {
            token = text.substring(position, end);
            // After a trailing separator, position equals the length, so "a;" gives "a" and then
            // "".
            position = end + separator.length();
        }
        return token;
    }
}
