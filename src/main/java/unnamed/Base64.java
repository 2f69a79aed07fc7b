/*
 * Converts bytes to standard Base64 text and back. encodeTo packs each three input bytes into a
 * 24-bit value and emits four alphabet characters, adding CRLF after every fifteen groups, then
 * pads a one- or two-byte tail with '='. decodeTo skips whitespace and control characters before
 * each group, maps four characters back to 24 bits and writes up to three bytes, stopping at the
 * first padded group. decode wraps decodeTo with an in-memory stream.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Provides Base64 encoding and decoding.
 * 
 */
public class Base64 {
    
    // Mapping table from 6-bit nibbles to Base64 characters.
    static final char[]    ALPHABET    = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    
    
    public static String encode(byte[] binaryData) {
        return encodeTo(binaryData,0,binaryData.length,null).toString();
    }
    public static StringBuffer encodeTo(byte[] binaryData,int offset, int length, StringBuffer result) {
        
        if (result == null)
            result = new StringBuffer((binaryData.length*3)/2);
        
        // Last index at which a full three-byte group can start; for example offset 0 and length 5
        // give 2, so one full group is read and two bytes are left for the padded tail.
        int maxLength = offset + length - 3;
        int i;
        int lineCount = 0;
        
        for (i = offset; i <= maxLength; ) {
            int buf = (binaryData[i++]&0xff) << 16 |
                    (binaryData[i++]&0xff) << 8 |
                    (binaryData[i++]&0xff);
            
            result.append(ALPHABET[(buf >> 18)&0x3f]);
            result.append(ALPHABET[(buf >> 12)&0x3f]);
            result.append(ALPHABET[(buf >> 6)&0x3f]);
            result.append(ALPHABET[buf&0x3f]);
            
            //Write a new line after every 60 characters
            if (lineCount++ >= 14) {
                // The post-increment compares the old count, so groups 1 to 14 add nothing and the
                // 15th adds the break, giving 60 characters per line; the counter then restarts at
                // 0.
                lineCount = 0;
                result.append("\r\n");
            }
        }
        
        // Two leftover bytes give three characters and one pad, one leftover byte gives two
        // characters and two pads; for example 0x4D 0x61 is 0x4D6100, split as 19, 22, 4 into
        // "TWE=".
        if (i == offset+length-2) {
            int buf = (binaryData[i++]&0xff) << 16 |
                    (binaryData[i++]&0xff) << 8;
            
            result.append(ALPHABET[(buf >> 18)&0x3f]);
            result.append(ALPHABET[(buf >> 12)&0x3f]);
            result.append(ALPHABET[(buf >> 6)&0x3f]);
            result.append("=");
        } else if (i == offset+length-1) {
            int buf = (binaryData[i++]&0xff) << 16 ;
            result.append(ALPHABET[(buf >> 18)&0x3f]);
            result.append(ALPHABET[(buf >> 12)&0x3f]);
            result.append("==");
        }
        
        return result;
    }
    
    /**
     * '=' counts as zero so a padded group still decodes through the same arithmetic; any
     * character outside the alphabet throws a RuntimeException.
     */
    static int decodeChar(char c) {
        if (c >= 'A' && c <= 'Z')
            return c - 'A';        
        if (c >= 'a' && c <= 'z')
            return c - 'a' + 26;        
        if (c >= '0' && c <= '9')
            return c - '0' + 26 + 26;                
        switch(c) {
            case '+': return 62;
            case '/': return 63;
            case '=': return 0;
            default:
                throw new RuntimeException("unexpected code: " + c);
        }
    }
    
    /**
     * Decodes the given Base64 encoded string
     * to a binary array.
     * 
     * @param s     the Base64 encoded string.
     * 
     * @return  the decoded binary array.
     */
    public static byte[] decode(String s) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            decodeTo(s, bos);
        } catch (IOException e) {
            // The IOException is rethrown as an unchecked exception with no message.
            throw new RuntimeException();
        }
        return bos.toByteArray();
    }
    public static void decodeTo( String s, OutputStream bos ) throws IOException 
    {
        int i = 0;
        int len = s.length();
        
        for(;;) {
            while (i < len && s.charAt(i) <= ' ') i++;
            // Whitespace is skipped only between groups; each group must then be four consecutive
            // characters, and a shorter trailing group makes charAt throw.
            if (i == len) break;
            int tri = (decodeChar(s.charAt(i  )) << 18) +
                    (decodeChar(s.charAt(i+1)) << 12) +
                    (decodeChar(s.charAt(i+2)) << 6) +
                    (decodeChar(s.charAt(i+3)));
            
            bos.write((tri >> 16)&255);
            // '=' in third place means one encoded byte, in fourth place two; the loop ends there,
            // so any text after the first padded group is ignored.
            if (s.charAt(i+2) == '=') break;
            bos.write((tri >> 8)&255);
            if (s.charAt(i+3) == '=') break;
            bos.write(tri&255);
            
            i += 4;
        }
    }
    

}
