package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextUtils {

    /**
     * Truncate text with an ellipsis, if needed
     *
     * @param font
     * @param width
     * @param text
     */
    public static String truncateText(Font font,
            int width,
            String text) {
        if (font.stringWidth(text) <= width) {
            return text;
        } else {
            String ellipsisString = "...";
            int ellipsisLenght = font.stringWidth(ellipsisString);

            String[] lines = TextUtils.wrapText(text,
                    font,
                    width - ellipsisLenght,
                    width - ellipsisLenght,
                    false);
            // The wrap runs at width minus the ellipsis width, so the first wrapped line plus
            // "..." still fits in width.
            return lines[0] + ellipsisString;
        }
    }

    /**
     * Wrap text so it can fit into an initial available width on the input line
     * and then possibly if it will span multiple lines, wrap it to a
     * different width available on the other lines.
     *
     * @param text
     * @param font
     * @param initialWrappedWidth
     * @param otherWrappedWidth
     * @param wrapOnWhitespace
     */
    public static String[] wrapText(String text,
            Font font,
            int initialWrappedWidth,
            int otherWrappedWidth,
            boolean wrapOnWhitespace) {
        int width = initialWrappedWidth;

        // A zero or negative width could never hold a character, so the text is returned unsplit
        // rather than wrapped.
        if (width <= 0
                || otherWrappedWidth <= 0) {
            return new String[]{text};
        }

        ObjectArrayList retVal = new ObjectArrayList();
        // Determine where lines break

        // First check if there are any new lines
        // This is important since we want to split the input when new lines are present and generate
        // bundles of wrapped lines for each line
        boolean hasNewLines = (text.indexOf('\n') != -1);

        int wholeTextWidth = font.stringWidth(text);
        // Text of one character or less is returned as is, because a line needs at least one
        // character before it can be split.
        if (wholeTextWidth <= width
                && !hasNewLines
                || text.length() <= 1) {
            // Need to minimum 1 to wrap
            return new String[]{text};
        } else {
            // Wrap text
            if (!hasNewLines) {
                // With no newline the measured width of the whole text is passed on, saving
                // wrapLine a second measurement.
                TextUtils.wrapLine(text,
                        font,
                        wholeTextWidth,
                        width,
                        otherWrappedWidth,
                        retVal,
                        wrapOnWhitespace);
            } else {
                int startLineIndex = 0;
                // First convert to a char[] for speedup
                char[] textChars = text.toCharArray();
                for (int i = 0; i < textChars.length; i++) {

                    // A segment ends at each newline and at the last character
                    if (textChars[i] == '\n'
                            || i == textChars.length - 1) {

                        String curText = null;
                        // At the last character the segment includes that character, because there
                        // is no newline after it to leave out.
                        if (i == textChars.length - 1) {
                            curText = new String(textChars,
                                    startLineIndex,
                                    i + 1 - startLineIndex);

                        } else {
                            curText = new String(textChars,
                                    startLineIndex,
                                    i - startLineIndex);
                        }

                        // width now holds the width of this segment only; initialWrappedWidth is
                        // the limit it is measured against.
                        width = font.stringWidth(curText);
                        if (width <= initialWrappedWidth) {
                            retVal.add(curText);
                        } else {
                            TextUtils.wrapLine(curText,
                                    font,
                                    width,
                                    initialWrappedWidth,
                                    otherWrappedWidth,
                                    retVal,
                                    wrapOnWhitespace);
                        }

                        // Reset startlineIndex
                        startLineIndex = i + 1;

                        // Only the first segment gets the initial width; every later segment, and
                        // every wrapped line within it, uses the other width.
                        initialWrappedWidth = otherWrappedWidth;
                    }
                }

            }
        }

        // An empty list yields a zero-length array, so callers indexing [0] depend on wrapLine
        // always adding at least one line.
        String[] aRetVal = new String[retVal.size()];
        aRetVal = (String[]) retVal.toArray(aRetVal);
        return aRetVal;
    }

    /**
     * Wraps a single line of text
     *
     * @param text
     * @param font
     * @param wholeTextWdith
     * @param initialWrappedWidth
     * @param otherWrappedWidth
     * @param retVal
     * @param wrapOnWhitespace
     */
    public static void wrapLine(String text,
            Font font,
            final int wholeTextWdith,
            final int initialWrappedWidth,
            final int otherWrappedWidth,
            ObjectArrayList retVal,
            final boolean wrapOnWhitespace) {
        // The first output line is limited to initialWrappedWidth and every line after it to
        // otherWrappedWidth.
        int width = initialWrappedWidth;
        int startLineIndex = 0;
        // First convert to a char[] for speedup
        char[] textChars = text.toCharArray();
        // This will hold the last position of the previous whitespace in the text when
        // calculating the width, we usually want to wrap at the whitespace not in the middle of a word
        // in case that word is a few pixels wider than the remaining width
        int whitespaceStart = -1;
        // This is the corresponding text width to the end of the last whitespace
        int whitespaceStartCharWidth = 0;
        // This is the current Text width
        int curCharWidth = 0;

        for (int i = 0; i < textChars.length; i++) {
            char cur = textChars[i];
            curCharWidth += font.charWidth(cur);
            // A newline ends the current line even when it fits, and the newline itself is not
            // copied into any line.
            if (cur == '\n') {
                String curText = new String(textChars, startLineIndex, i - startLineIndex);
                retVal.add(curText);
                // Reset whitespace start
                whitespaceStart = -1;

                // After the reset i is set to startLineIndex, and the loop's i++ then skips the
                // first character after the newline, which is neither measured nor checked for a
                // break.
                startLineIndex = i + 1;

                // Reset current text width
                curCharWidth = 0;

                // Reset the width if needed
                width = otherWrappedWidth;
                // Force the loop to begin at the next line
                i = startLineIndex;
                continue;
            }

            // The character that pushes the width to or past the limit begins the next line rather
            // than ending this one.
            if (curCharWidth >= width) {
                // Wrap at the last whitespace before this point
                if (whitespaceStart == -1) {
                    String curText = new String(textChars, startLineIndex, i - startLineIndex);
                    retVal.add(curText);
                    // Now adjust the wrapped width to the next line
                    width = otherWrappedWidth;
                    // With no whitespace to break at, the word is cut mid-word and the overflowing
                    // character starts the new line, but its width is not counted in the reset
                    // total.
                    startLineIndex = i;
                    curCharWidth = 0;
                } else {
                    // Wrap at the last known whitespace
                    // keeping in mind this should be shorter so subtract that
                    width = otherWrappedWidth;

                    // Breaking at the saved whitespace drops the whitespace character; the
                    // characters after it stay counted in curCharWidth.
                    int endLineIndex = whitespaceStart;
                    // The width up to and including the whitespace moves to the finished line, so
                    // the new line keeps only the width after it, e.g. 50 - 30 leaves 20.
                    curCharWidth -= whitespaceStartCharWidth;
                    String curText = new String(textChars, startLineIndex, endLineIndex - startLineIndex);
                    retVal.add(curText);
                    // Reset startLine to one after the whitespace
                    startLineIndex = whitespaceStart + 1;
                    // Reset whitespace start
                    whitespaceStart = -1;
                }

            } else {
                // Whitespace is recorded only when it does not overflow, and only when
                // wrapOnWhitespace is set; otherwise every break is mid-word.
                if (wrapOnWhitespace
                        && (cur == ' ' || cur == '\t')) {
                    // If whitespace save this width and location
                    whitespaceStart = i;
                    whitespaceStartCharWidth = curCharWidth;
                }
            }
        }

        // The rest of the text after the last break is always added, so each call adds at least
        // one line, possibly an empty one.
        String curText = new String(textChars, startLineIndex, textChars.length - startLineIndex);
        retVal.add(curText);
    }

    public static void fillTriangle(Graphics g,
            int x1,
            int y1,
            int x2,
            int y2,
            int x3,
            int y3) {

        // The call is passed straight through to the Graphics triangle fill.
        g.fillTriangle(x1, y1, x2, y2, x3, y3);

    }

    /**
     * Formats a value in thousandths as a decimal with one fractional digit
     *
     * @param i
     */
    public static String formatDecimal(int i) {
        String retVal = null;
        String sInput = String.valueOf(i);

        int inputLen = sInput.length();
        // A one-character value, including 0 and any single digit, formats as "0.0".
        if (inputLen < 2) {
            return "0.0";
        } else if (inputLen < 4) {
            // Two or three digits are padded to four so there is a digit before the point, e.g. 56
            // becomes "0056" and then "0.0".
            for (int loop = 0; loop < 4 - inputLen; loop++) {
                sInput = "0" + sInput;
            }
        }

        // The last three digits are thousandths and only the first is kept, with no rounding:
        // 12345 gives "12.3". A negative input keeps its sign in the padding position, so -5 gives
        // "0-.0".
        int startLen = sInput.length() - 3;
        retVal = sInput.substring(0, startLen) + "." + sInput.substring(startLen, startLen + 1);

        return retVal;
    }

    public static String stripFraction(String i) {
        String retVal = i;
        if (i != null) {
            int indexOfDecimal = i.indexOf(".");
            if (indexOfDecimal != -1) {
                // Everything from the first dot on is dropped with no rounding; null is returned
                // unchanged.
                retVal = i.substring(0, indexOfDecimal);
            }
        }
        return retVal;
    }

    /**
     * Formats a date as DD-MM-YYYY.
     */
    public static String formatDate(long longVal) {
        String retVal = null;

        // The fields come from the default time zone of the device.
        Calendar c = Calendar.getInstance();
        Date d = new Date(longVal);
        c.setTime(d);
        String sDay = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
        if (sDay.length() == 1) {
            sDay = "0" + sDay;
        }

        // Calendar months count from 0, so 1 is added before the two-digit padding.
        String sMonth = String.valueOf(c.get(Calendar.MONTH) + 1);
        if (sMonth.length() == 1) {
            sMonth = "0" + sMonth;
        }

        String sYear = String.valueOf(c.get(Calendar.YEAR));

        retVal = sDay + "-" + sMonth + "-" + sYear;

        return retVal;
    }

    /**
     * Convert a 8 length date of YYYYMMDD to DD-MM-YYYY
     *
     * @param yyyyMMdd
     */
    public static String convertCompactDate(String yyyyMMdd) {
        // The input must hold at least eight characters or substring throws; no digits are
        // checked.
        String sYear = yyyyMMdd.substring(0, 4);
        String sMonth = yyyyMMdd.substring(4, 6);
        String sDay = yyyyMMdd.substring(6, 8);
        String retDate = sDay + "-" + sMonth + "-" + sYear;
        return retDate;
    }

    /**
     * Format time as HH:MM
     */
    public static String formatTime(long longVal) {
        String retVal = null;

        Calendar c = Calendar.getInstance();
        Date d = new Date(longVal);
        c.setTime(d);
        String sHour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
        if (sHour.length() == 1) {
            sHour = "0" + sHour;
        }

        String sMinute = String.valueOf(c.get(Calendar.MINUTE));
        if (sMinute.length() == 1) {
            sMinute = "0" + sMinute;
        }

        retVal = sHour + ":" + sMinute;

        return retVal;
    }

    /**
     * Fixed positions assume a nine-character prefix before HH, then one separator before MM.
     */
    public static String shortTime(String iCSDateTimeString) {
        // Chop off the seconds
        // 00:00:00Z
        String sHour = iCSDateTimeString.substring(9, 11);

        String sMinute = iCSDateTimeString.substring(12, 14);

        String retVal = sHour + ":" + sMinute;
        return retVal;
    }

    /**
     * Takes HH:MM from a date-time of YYYY-MM-DD?HH:MM
     *
     * @param isoDateTime
     */
    public static String shortIsoTime(String isoDateTime) {
        // Positions 11-12 and 14-15 hold HH and MM in YYYY-MM-DD?HH:MM; shorter input throws.
        String sHour = isoDateTime.substring(11, 13);

        String sMinute = isoDateTime.substring(14, 16);

        String retVal = sHour + ":" + sMinute;
        return retVal;
    }

    /**
     * Convert a date of YYYY-MM-DD to DD-MM-YYYY
     *
     * @param isoDate
     */
    public static String convertIsoDate(String isoDate) {
        // Separators are skipped by position and never checked.
        String sYear = isoDate.substring(0, 4);
        String sMonth = isoDate.substring(5, 7);
        String sDay = isoDate.substring(8, 10);
        String retDate = sDay + "-" + sMonth + "-" + sYear;
        return retDate;
    }

    /**
     * Splits a date-time of YYYY-MM-DD?HH:MM into [day, month, year, hour, minute]
     *
     * @param isoDateTime
     */
    public static String[] splitIsoDateTime(String isoDateTime) {
        String sYear = isoDateTime.substring(0, 4);
        String sMonth = isoDateTime.substring(5, 7);
        String sDay = isoDateTime.substring(8, 10);
        String sHour = isoDateTime.substring(11, 13);
        String sMinute = isoDateTime.substring(14, 16);
        // The order is day, month, year, hour and minute, which toLocalDateTime relies on.
        String[] parts = new String[5];
        parts[0] = sDay;
        parts[1] = sMonth;
        parts[2] = sYear;
        parts[3] = sHour;
        parts[4] = sMinute;
        return parts;
    }

    /**
     * Shifts a date-time of YYYY-MM-DD?HH:MM by the default time zone offset
     * and returns [DD-MM-YYYY, HH:MM]. If parsing fails the input is only
     * reformatted.
     *
     * @param isoDateTime
     */
    public static String[] toLocalDateTime(String isoDateTime) {
        String[] retVal = new String[2];
        try {
            String[] parts = splitIsoDateTime(isoDateTime);
            int day = Integer.parseInt(parts[0]);
            int month = Integer.parseInt(parts[1]);
            int year = Integer.parseInt(parts[2]);
            int hour = Integer.parseInt(parts[3]);
            int minute = Integer.parseInt(parts[4]);

            // Seconds and milliseconds keep their values from the current time, because only the
            // given fields are set.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.DAY_OF_MONTH, day);
            c.set(Calendar.MONTH, month - 1);
            c.set(Calendar.YEAR, year);
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);

            // The raw offset is added to the time read in the default zone, and the daylight
            // saving offset in force on that date is added when the zone uses daylight time.
            long localTime = c.getTime().getTime() + TimeZone.getDefault().getRawOffset();
            if (TimeZone.getDefault().useDaylightTime()) {
                localTime += TimeZone.getDefault().getOffset(1, year, month - 1, day,
                        c.get(Calendar.DAY_OF_WEEK), (hour * 60 + minute) * 60000)
                        - TimeZone.getDefault().getRawOffset();
            }
            c.setTime(new Date(localTime));

            int localDay = c.get(Calendar.DAY_OF_MONTH);
            int localMonth = c.get(Calendar.MONTH) + 1;
            int localHour = c.get(Calendar.HOUR_OF_DAY);
            int localMinute = c.get(Calendar.MINUTE);

            String sDay = "" + localDay;
            if (localDay < 10) {
                sDay = "0" + sDay;
            }
            String sMonth = "" + localMonth;
            if (localMonth < 10) {
                sMonth = "0" + sMonth;
            }
            String sHour = "" + localHour;
            if (localHour < 10) {
                sHour = "0" + sHour;
            }
            String sMinute = "" + localMinute;
            if (localMinute < 10) {
                sMinute = "0" + sMinute;
            }

            retVal[0] = sDay + "-" + sMonth + "-" + c.get(Calendar.YEAR);
            retVal[1] = sHour + ":" + sMinute;
        } catch (Exception e) {
            retVal[0] = convertIsoDate(isoDateTime);
            retVal[1] = shortIsoTime(isoDateTime);
        }
        return retVal;
    }

    /**
     * Formats date and time as YYYYMMDD followed by T and HH:MM. eg.
     * "20070610T16:30"
     *
     * @param timeInLong
     */
    public static String formatIcsDateTime(long timeInLong) {
        String retVal = null;

        Calendar c = Calendar.getInstance();
        Date d = new Date(timeInLong);
        c.setTime(d);

        // Date
        String sDay = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
        if (sDay.length() == 1) {
            sDay = "0" + sDay;
        }
        String sMonth = String.valueOf(c.get(Calendar.MONTH) + 1);
        if (sMonth.length() == 1) {
            sMonth = "0" + sMonth;
        }
        String sYear = String.valueOf(c.get(Calendar.YEAR));

        // Time
        String sHour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
        if (sHour.length() == 1) {
            sHour = "0" + sHour;
        }
        String sMinute = String.valueOf(c.get(Calendar.MINUTE));
        if (sMinute.length() == 1) {
            sMinute = "0" + sMinute;
        }

        // Zero padding keeps the length fixed, e.g. "20070610T16:30".
        retVal = sYear + sMonth + sDay + "T" + sHour + ":" + sMinute;

        return retVal;
    }

    /**
     * Checks if string contains only letters, digits and dots
     *
     * @param input
     */
    public static boolean isAlphanumericDot(String input) {
        boolean retVal = true;
        char c;
        // An empty string passes; null throws here, unlike isAlphanumericDotAt.
        for (int i = 0; i < input.length(); i++) {
            c = input.charAt(i);
            if ((c < '0' || c > '9')
                    && (c < 'A' || c > 'Z')
                    && (c < 'a' || c > 'z')
                    && (c != '.')) {
                retVal = false;
                break;
            }
        }
        return retVal;
    }

    /**
     * Like isAlphanumericDot except that this allows the "@" symbol
     *
     * @param input
     */
    public static boolean isAlphanumericDotAt(String input) {
        boolean retVal = true;
        // Null is accepted and returns true, like an empty string.
        if (input != null) {
            char c;
            for (int i = 0; i < input.length(); i++) {
                c = input.charAt(i);
                if ((c < '0' || c > '9')
                        && (c < 'A' || c > 'Z')
                        && (c < 'a' || c > 'z')
                        && (c != '.')
                        && (c != '@')) {
                    retVal = false;
                    break;
                }
            }
        }
        return retVal;
    }

    /**
     * Checks if string does NOT contain the special chars: ' ', '"', '&', ''',
     * '/', ':', '<', '>', '@'
     *
     * @param input
     */
    public static boolean hasNoSpecialChars(String input) {
        boolean retVal = true;
        char c;
        for (int i = 0; i < input.length(); i++) {
            c = input.charAt(i);
            if ((c == ' ')
                    || (c == '\"')
                    || (c == '&')
                    || (c == 39) //apostrophe 
                    || (c == '/')
                    || (c == ':')
                    || (c == '<')
                    || (c == '>')
                    || (c == '@')) {
                retVal = false;
                break;
            }
        }
        return retVal;
    }

    /**
     * Filter contacts on whether they are services and, if taxonomies is not
     * null, on having at least one of the given features.
     *
     * @param sourceContacts
     * @param showServices
     * @param taxonomies
     * @param exceptSelf
     */
    public static Vector filterItems(Vector sourceContacts,
            boolean showServices,
            String[] taxonomies,
            boolean exceptSelf) {

        Vector contacts = new Vector();

        int count = 0;
        RosterContact currentContact = null;

        // The own JID is reduced to its bare form once, before the loop, and compared without
        // regard to case.
        String selfBareJid = RosterContact.getBareJid(MainController.getInstance().getLocalJid());

        count = sourceContacts.size();
        for (int i = 0; i < count; i++) {
            currentContact = (RosterContact) sourceContacts.elementAt(i);

            //-- do not display self
            if (exceptSelf) {
                if (currentContact.jid.toLowerCase().equals(selfBareJid.toLowerCase())) {
                    continue;
                }
            }

            // availability 2 marks a service
            if ((showServices && currentContact.availability == 2)
                    || (!showServices && currentContact.availability != 2)) {
                // With taxonomies given a contact is added once, at its first matching feature; an
                // empty array keeps none.
                if (taxonomies != null) {
                    for (int j = 0; j < taxonomies.length; j++) {
                        if (currentContact.hasFeature(taxonomies[j])) {
                            contacts.addElement(currentContact);
                            break;
                        }
                    }
                } else {
                    contacts.addElement(currentContact);
                }
            }
        }

        return contacts;
    }

    public static String appendIfAbsent(String separator, String source, String item) {
        // Check if item NOT present in source
        if ((separator + source + separator).indexOf(separator + item + separator) == -1) {
            // Check if first item
            if (source.length() == 0) {
                // Just add item
                source = item;
            } else {
                // Add item with separator
                source = source + separator + item;
            }
        }
        return source;
    }

    /**
     * Remove item from separator list of items.
     *
     * @param separator
     * @param source
     * @param item
     */
    public static String removeToken(String separator, String source, String item) {
        // Search
        int indexOfItem = (separator + source + separator).indexOf(separator + item + separator);
        if (indexOfItem == -1) {
            // return unchanged
        } else {
            // Check if sourceCSV contains only one item (and separator++)
            if (source.length() == item.length()) {
                source = "";
            } else {
                // Check position of item
                if (indexOfItem == 0) {
                    // item at start of list
                    source = source.substring(item.length() + separator.length());
                } else if (indexOfItem == source.length() - item.length()) {
                    // item at end of list
                    source = source.substring(0, source.length() - item.length() - separator.length());
                } else {
                    // item somewhere in middle of list

                    source = source.substring(0, indexOfItem) + source.substring(indexOfItem + item.length() + separator.length());
                }
            }
        }
        return source;
    }

    public static String unescapeXml(String input) {
        String retVal = input;
        int nextIndex = -1;
        if (retVal != null
                && retVal.length() > 0) {
            // &amp; is decoded after &lt; and &gt;, so "&amp;lt;" ends up as "<" and not as
            // "&lt;".
            while ((nextIndex = retVal.indexOf("&lt;")) != -1) {
                retVal = retVal.substring(0, nextIndex) + "<" + retVal.substring(nextIndex + 4);
            }
            while ((nextIndex = retVal.indexOf("&gt;")) != -1) {
                retVal = retVal.substring(0, nextIndex) + ">" + retVal.substring(nextIndex + 4);
            }
            while ((nextIndex = retVal.indexOf("&amp;")) != -1) {
                retVal = retVal.substring(0, nextIndex) + "&" + retVal.substring(nextIndex + 5);
            }
            while ((nextIndex = retVal.indexOf("&apos;")) != -1) {
                retVal = retVal.substring(0, nextIndex) + "\'" + retVal.substring(nextIndex + 6);
            }
            while ((nextIndex = retVal.indexOf("&quot;")) != -1) {
                retVal = retVal.substring(0, nextIndex) + "\"" + retVal.substring(nextIndex + 6);
            }
        }
        return retVal;
    }

    public static String escapeXml(String input) {
        String retVal = input;
        int nextIndex = 0;
        int searchFrom = 0;
        char currentChar;
        String currentMatch = null;
        if (retVal != null
                && retVal.length() > 0) {
            // Searching resumes after each inserted entity so that the & of the entity is not
            // escaped again.
            while (nextIndex < retVal.length()
                    && (nextIndex = indexOfXmlSpecialChar(retVal, searchFrom)) != -1) {
                currentChar = retVal.charAt(nextIndex);
                currentMatch = null;
                switch (currentChar) {
                    case '<':
                        currentMatch = "&lt;";
                        break;
                    case '>':
                        currentMatch = "&gt;";
                        break;
                    case '&':
                        currentMatch = "&amp;";
                        break;
                    case '\'':
                        currentMatch = "&apos;";
                        break;
                    case '\"':
                        currentMatch = "&quot;";
                        break;
                }
                String endPart = retVal;
                retVal = retVal.substring(0, nextIndex) + currentMatch;
                // When the special character is last, there is nothing after it to append.
                if (nextIndex < endPart.length() - 1) {
                    retVal += endPart.substring(nextIndex + 1);
                }
                searchFrom = nextIndex + currentMatch.length();
            }
        }
        return retVal;
    }

    // Index of the first of < > & ' " at or after from, or -1
    private static int indexOfXmlSpecialChar(String text, int from) {
        for (int i = from; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '<' || c == '>' || c == '&' || c == '\'' || c == '\"') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Alternative to nextInt(int max)
     *
     * @param max
     * @param seed
     */
    public static int randomInt(int max, long seed) {
        Random randomGenerator = null;
        // A max of zero or below always gives 0; otherwise the result lies in 0..max inclusive.
        if (max <= 0) {
            return 0;
        } else if (max == Integer.MAX_VALUE) {
            // Lowered so that max + 1 does not overflow to a negative modulus.
            max--;
        }

        // A seed of -1 means an unseeded generator.
        if (seed == -1) {
            randomGenerator = new Random();
        } else {
            randomGenerator = new Random(seed);
        }

        // Math.abs of Integer.MIN_VALUE stays negative, so in that one case the result can be
        // negative.
        return Math.abs(randomGenerator.nextInt()) % (max + 1);
    }

    public static String toLowerSafe(String input) {
        String retVal = input;
        if (input != null) {
            retVal = input.toLowerCase();
        }
        return retVal;
    }

    public static boolean isValidEmail(final String email) {
        if (email == null || email.trim().equals("")) {
            return false;
        } else if (email.trim().indexOf(" ") != -1) {
            return false;
        } else if (email.indexOf("@") == -1) {
            return false;
        } else {
            // The substring is never null, so the first branch never runs; the part after @ must
            // contain a dot and no second @.
            String portion2 = email.substring(email.indexOf("@") + 1);
            if (portion2 == null) {
                return true;
            } else if (portion2.indexOf("@") != -1) {
                return false;
            } else if (portion2.indexOf(".") == -1) {
                return false;
            }
        }
        return true;
    }

    public static boolean isVersionNewer(final String test, final String compareTo) {
        try {
            // Each version needs three numeric parts unless major or minor already differ; any
            // parse or index failure counts as not newer.
            String[] testSet = StringSplitter.split(test, '.');
            String[] compareSet = StringSplitter.split(compareTo, '.');

            final int testMajor = Integer.parseInt(testSet[0]);
            final int compareMajor = Integer.parseInt(compareSet[0]);

            // Newer
            if (testMajor > compareMajor) {
                return true;
            } else if (testMajor < compareMajor) {
                testSet = null;
                compareSet = null;
                return false;
            } else {
                final int testMinor = Integer.parseInt(testSet[1]);
                final int compareMinor = Integer.parseInt(compareSet[1]);
                // Newer
                if (testMinor > compareMinor) {
                    testSet = null;
                    compareSet = null;
                    return true;
                } else if (testMinor < compareMinor) {
                    testSet = null;
                    compareSet = null;
                    return false;
                } else {
                    final int testPatch = Integer.parseInt(testSet[2]);
                    final int comparePatch = Integer.parseInt(compareSet[2]);
                    testSet = null;
                    compareSet = null;
                    // Equal versions are not newer.
                    if (testPatch > comparePatch) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isValidDate(String day,
            String month,
            String year) {
        try {
            int idayOfMonth = Integer.parseInt(day);
            int iMonthV = Integer.parseInt(month); // Calendar month is 0 based
            int iYearV = Integer.parseInt(year);

            Calendar c = Calendar.getInstance();
            // Fields are set in lenient mode, so an out-of-range day such as 31-02 rolls over and
            // is rejected when the day read back differs.
            c.set(Calendar.DAY_OF_MONTH, idayOfMonth);
            c.set(Calendar.MONTH, iMonthV - 1);
            c.set(Calendar.YEAR, iYearV);
            if (c.get(Calendar.DAY_OF_MONTH) != idayOfMonth) {
                return false;
            }

            // Check date is before now
            if (c.after(Calendar.getInstance())) {
                return false;
            }

            // Check date is after 1900
            if (iYearV >= 1900) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isBlank(String value) {
        if (value == null
                || value.trim().equals("")) {
            return true;
        }
        return false;
    }

    public static boolean isLongEnough(String value) {
        if (value == null
                || value.length() <= 8) {
            return false;
        }
        return true;
    }

    public static String encodePlusSign(String jid) {
        if (jid.startsWith("+")) {
            jid = "%2B" + jid.substring(1);
        }
        return jid;
    }

    public static int getPhoneNumberConstraint() {
        return 3;
    }

        public static Image toGrayscale(Image input)
        {
            int w = input.getWidth();
            int h = input.getHeight();
			
            int data[] = new int[w*h];
            input.getRGB(data,0,w,0,0,w,h);

			// average the color channels of each pixel, keeping alpha
			for (int i = 0; i < data.length; i++)
			{
				// Alpha is kept and each pixel's three colour channels are replaced by their plain
				// average.
				int alpha = 0xFF000000 & data[i];
				int rgbVals = 0x00FFFFFF & data[i];
				int red = 0xFF & (rgbVals >> 16);
				int grn = 0xFF & (rgbVals >> 8);
				int blu = 0xFF & rgbVals;
                int l = (red + grn + blu) / 3;
                rgbVals = alpha + (l<<16) + (l<<8) + l;
				
				data[i] = rgbVals;
			}
			
			// True keeps the alpha channel in the new image.
			return Image.createRGBImage(data,w,h,true);
        }

        /**
         * Parse the date and time fields as D-M-Y and H:M and return the values.
         * @param date
         * @param time
         * @return int array of the three date parts in input order, then hour and minute
         */
        public static int[] parseDateTimeParts(String date, String time) {
            try {
            // Null is returned on blank fields, a missing separator or a number that does not
            // parse.
            if (isBlank(date)
                    || isBlank(time)) {
                return null;
            }
            int[] retVal = new int[5];
            int ddmmStartIndex = date.indexOf("-");
            if (ddmmStartIndex == -1) {
                return null;
            }
            int yyyymmStartIndex = date.indexOf("-", ddmmStartIndex+1);
            if (yyyymmStartIndex == -1) {
                return null;
            }

            int hhorStartIndex = time.indexOf(":");
            if (hhorStartIndex == -1) {
                return null;
            }

            retVal[0] = Integer.parseInt(date.substring(0, ddmmStartIndex));
            retVal[1] = Integer.parseInt(date.substring(ddmmStartIndex+ 1,yyyymmStartIndex));
            retVal[2] = Integer.parseInt(date.substring(yyyymmStartIndex+ 1));

            retVal[3] = Integer.parseInt(time.substring(0, hhorStartIndex));
            retVal[4] = Integer.parseInt(time.substring(hhorStartIndex + 1));

            return retVal;
            }catch (Exception e){
                return null;
                }
        }

        public static Image scaleImage(Image image, int width, int height, boolean bilinear) {

        int currentWidth = image.getWidth();
        int currentHeight = image.getHeight();

        int scaledWidth = width;

        // the height is always derived from the width, keeping the aspect ratio
        int scaledHeight = -1;
        if (scaledHeight == -1) {
            // The requested height is ignored; e.g. 100 wide from 200x50 gives 100x25.
            scaledHeight = (scaledWidth * currentHeight) / currentWidth;
        }

        // creates output image
        Image scaledImage = Image.createImage(scaledWidth, scaledHeight);
        Graphics g = scaledImage.getGraphics();

        // Use Blit
        for (int y = 0; y < scaledHeight; y++) {
            for (int x = 0; x < scaledWidth; x++) {
                // Each target pixel is clipped to 1x1 and the source is drawn shifted so that the
                // nearest source pixel falls on it; the bilinear flag is ignored.
                g.setClip(x, y, 1, 1);
                int dx = x - (x * currentWidth / scaledWidth);
                int dy = y - (y * currentHeight / scaledHeight);
                g.drawImage(image, dx, dy, Graphics.LEFT | Graphics.TOP);
            }
        }

        g = null;

        // An immutable copy of the drawn image is returned.
        return Image.createImage(scaledImage);
    }

    /**
     * Format milliseconds to whole seconds
     * @param longTime
     */
    public static String formatSeconds(long longTime) {
        // Division truncates, so 1999 ms gives "1".
        int totalsecs = (int)(longTime / 1000);
        return "" + totalsecs;
    }

    /**
     *
     * @param array entries of the form "id name"
     * @param find
     * @return id of the first entry whose name starts with find, or -1
     */
    public static int findIdByName(String[] array, String find) {
        if(array == null || find == null) {
            return -1;
        }
        int iSpace = -1;
        int retId = -1;
        for (int i=0; i<array.length; i++) {
            iSpace = array[i].indexOf(" ");
            if(iSpace != -1) {
                // The id is parsed before the name is checked, so any entry with a space but a
                // non-numeric prefix throws.
                retId = Integer.parseInt(array[i].substring(0,iSpace));
                if(array[i].substring(iSpace+1).toLowerCase().startsWith(find.toLowerCase())) {
                    return retId;
                }
            }
        }
        return -1;
    }

    public static String joinStrings(String[] pieces) {
        if (pieces != null) {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < pieces.length; i++) {
                buf.append(pieces[i]);
            }
            return buf.toString();
        }
        // Null is returned for a null array, while an empty array gives an empty string.
        return null;
    }
}
