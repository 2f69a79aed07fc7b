/*
 * Represents one chat entry. The date and time strings are derived once, in the constructor, from
 * the id or the current clock. Static helpers copy message vectors, wrap roster contacts as
 * placeholder entries, and build a copy ordered newest first by comparing those parsed date and
 * time parts.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public class Message {

    public int type = 0;

    public String body = "";

    public String from = "";

    public String id = "";

    public String date = "";

    public String time = "";

    public String subject = "";

    public String extra = "";

    public long timestamp;

    public boolean incoming = false;

    public int status = 1;

    public int priority = 4;

    public int viewType = -1;

    public boolean read = false;

    /**
     * A null from or body keeps the "" default. A 24-character id goes through toLocalDateTime;
     * any other non-empty id is read by convertCompactDate and shortTime; a null or empty id
     * stamps the current date and time.
     */
    public Message(int type, String from, String body, String id,
                   boolean incomming) {
        this.type = type;

        if (from != null) {
            this.from = from;
        }
        if (body != null) {
            this.body = body;
        }
        if (id != null && id.length() > 0) {
            this.id = id;

            if (id.length() == 24) {
                String[] dateTime = TextUtils.toLocalDateTime(id);
                date = dateTime[0];
                time = dateTime[1];
            } else {
                date = TextUtils.convertCompactDate(id);
                time = TextUtils.shortTime(id);
            }
        } else {
            date = TextUtils.formatDate(System.currentTimeMillis());
            time = TextUtils.formatTime(System.currentTimeMillis());
        }

        this.incoming = incomming;
    }

    public Message(int type, String from, String body, String id,
                   String subject, boolean incomming) {
        this(type, from, body, id, incomming);
        this.subject = subject;
    }

    public Message(int type, String from, String body, String id,
                   boolean incomming, int status) {
        this(type, from, body, id, incomming);
        this.status = status;
    }

    public Message(int type, String from, String body, String id,
                   String subject, boolean incomming, int status) {
        this(type, from, body, id, subject, incomming);
        this.status = status;
    }

    /**
     * A null source adds nothing; target must not be null, and every element must be a Message or
     * the cast throws.
     */
    public static void appendAll(Vector source, Vector target) {
        if (source != null) {
            for (int i = 0; i < source.size(); i++) {
                target.addElement((Message) source.elementAt(i));
            }
        }
    }

    /**
     * Each contact becomes a type-0 entry with from set to its jid and body to its display name;
     * the null id stamps it with the current time. A null input gives an empty vector.
     */
    public static Vector fromContacts(Vector contacts) {
        Vector result = new Vector();

        if (contacts != null) {
            for (int i = 0; i < contacts.size(); i++) {
                RosterContact c = (RosterContact) contacts.elementAt(i);
                Message m = new Message(0, c.jid, c.displayName,
                                        null, false);
                // view type 5 marks entries built from contacts
                m.viewType = 5;
                result.addElement(m);
            }
        }

        return result;
    }

    /**
     * Insertion sort: each message goes in front of the first element it compares greater than or
     * equal to. Times 10:00, 12:00, 11:00 give [10:00], then [12:00, 10:00], then [12:00, 11:00,
     * 10:00]. Among equal times, later source elements come first. Returns null, not an empty
     * vector, for a null or empty source.
     */
    public static Vector sortedCopy(Vector source) {
        Vector result = null;
        int n = 0;
        Message m;

        if (source != null) {
            n = source.size();
        }

        if (source != null && n > 0) {
            result = new Vector(n);

            for (Enumeration e = source.elements(); e.hasMoreElements(); ) {
                m = (Message) e.nextElement();
                if (result.size() != 0) {
                    boolean added = false;
                    for (int i = 0, s1 = result.size(); i < s1; i++) {
                        if (m.compareByTime((Message) result.elementAt(i)) >= 0) {
                            result.insertElementAt(m, i);
                            added = true;
                            break;
                        }
                    }
                    if (!added) {
                        result.addElement(m);
                    }
                } else {
                    result.addElement(m);
                }
            }
        }

        return result;
    }

    /**
     * Compares the parsed parts in the order 2, 1, 0, 3, 4 and stops at the first difference. If
     * either date fails to parse, the result is 0, so that message keeps its place during sorting.
     */
    public int compareByTime(Message another) {
        int[] dt1 = TextUtils.parseDateTimeParts(date, time);
        int[] dt2 = TextUtils.parseDateTimeParts(another.date, another.time);
        if (dt1 != null && dt2 != null) {
            if (dt1[2] < dt2[2]) {
                return -1;
            } else if (dt1[2] > dt2[2]) {
                return 1;
            } else {
                if (dt1[1] < dt2[1]) {
                    return -1;
                } else if (dt1[1] > dt2[1]) {
                    return 1;
                } else {
                    if (dt1[0] < dt2[0]) {
                        return -1;
                    } else if (dt1[0] > dt2[0]) {
                        return 1;
                    } else {
                        if (dt1[3] < dt2[3]) {
                            return -1;
                        } else if (dt1[3] > dt2[3]) {
                            return 1;
                        } else {
                            if (dt1[4] < dt2[4]) {
                                return -1;
                            } else if (dt1[4] > dt2[4]) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }
                    }
                }
            }
        } else {
            return 0;
        }
    }

    /**
     * True for every viewType except 5, including the default -1.
     */
    public boolean isNotSystem() {
        if (viewType != 5) {
            return true;
        } else {
            return false;
        }
    }
}
