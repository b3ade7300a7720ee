package unnamed;

/** Which chat a notification belongs to, and the names it shows. */
public final class NotificationKey {
    public String instance;
    public String chat;
    public String chatName;
    public String instanceName;
}
