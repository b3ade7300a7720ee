package unnamed;

/** One message of a conversation; a null sender is the user. */
public final class ChatMessage {
    public final CharSequence text;
    public final long timestamp;
    public final MessagingStyleBuilder sender;

    public ChatMessage(CharSequence text, long timestamp, MessagingStyleBuilder sender) {
        this.text = text;
        this.timestamp = timestamp;
        this.sender = sender;
    }
}
