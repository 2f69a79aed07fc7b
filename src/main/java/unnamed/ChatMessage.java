/*
 * A plain holder for one message, with public fields set by the constructors or, in fromRaw,
 * copied from a stored Message record. getSenderText builds the "De :" label by resolving the
 * sender to a roster display name through MainController, and adds a duration line for voice
 * messages. getKindLabel maps a kind string to a French category label.
 */
package unnamed;

/*
 * A chat message.
 */
public class ChatMessage
{
    public String subject;
    public String body;
    public String from;
    public boolean read;
    public long timestamp;
    public String sender;
    public String receiver;
    public int type;
    public int duration;
    /**
     * Empty rather than null, so the voice-message line never shows the word null when no duration
     * text was set.
     */
    public String durationText = "";
    public String kind;
    
    public ChatMessage() { }
    
    public ChatMessage(String from_, boolean read_, String subject_, 
            long timestamp_, String body_)
    {
        from      = from_;
        read      = read_;
        subject   = subject_;
        timestamp = timestamp_;
        body      = body_;
    }
    
    public ChatMessage(String from_, boolean read_, String subject_, 
            String timestamp_, String body_)
    {
        // A null or unparsable timestamp string leaves the timestamp at 0; for example "abc" gives
        // 0 and "1700" gives 1700.
        this(from_, read_, subject_, 0, body_);
        if (timestamp_ != null) 
        {
            try {
                timestamp = Long.parseLong(timestamp_);
            } catch (NumberFormatException nfe) 
            { timestamp = 0; }
        }
    }    
    
    public static ChatMessage fromRaw(Message msg_)
    {
        ChatMessage message = new ChatMessage();
        // The body text comes from RecordStorage, keyed by view type (7 if the record's view type
        // is 7, otherwise 6) and the message type.
        message.body = RecordStorage.getMessageText(
                msg_.viewType == 7 ? 7 : 6, msg_.type);
        message.subject = null;
        message.read = false;
        message.receiver = null;
        // from takes the record's extra field, while sender takes the record's from field.
        message.from = msg_.extra;
        message.sender = msg_.from;
        message.type = msg_.type;
        message.timestamp = msg_.timestamp;

        if (msg_.viewType == 7) {
            // For view type 7 the record's timestamp also serves as the duration, so both fields
            // hold the same number.
            message.duration = (int) msg_.timestamp;
            message.durationText = msg_.date+" "+msg_.time;
        }
        return message;
    }
    
    public String getSenderText()
    {
        String text = "";
        String uri  = "";
        // The "De :" prefix is built only for a non-empty sender; kind is checked on its own, so a
        // voice message with no sender gives just the duration line, which starts with a newline.
        if (sender != null && !sender.equals(""))
        {
            text = getSenderName();
            if (!TextUtils.isBlank(text))
                text = "De : "+text;
        }
        if (kind != null && kind.equals("voicemessage"))
            text += ("\n"+duration+" s - "+durationText);
        return text;        
    }
    
    public String getSenderName()
    {
        String sender_ = sender;
        // Expects a non-null sender. A bare name gets the current domain added before the lookup;
        // when no contact matches, the raw sender is returned, not the qualified form.
        if (sender_.indexOf("@") == -1)
            sender_ += ("@"+MainController.getDomain());
        RosterContact contact = MainController.getInstance().findContact(sender_);
        return (contact != null ? contact.displayName : sender);
    }
   
    public static String getKindLabel(String kind)
    {
        // Unknown kinds fall through to the generic files label; a null kind throws
        // NullPointerException.
        if (kind.equals("voicemessage")) 
            return "Messages vocaux ";
        else
            if (kind.equals("audio")) 
                return "Sons";
        else
            if (kind.equals("image")) 
                return "Images";
        else
            if (kind.equals("video")) 
                return "Vidéos";
        else
            return "Fichiers";
    }
}
