package unnamed;

public final class SessionCleaner {
    /** Forgets the open chat, so its pushes are drawn while the app is away. */
    public static void clean() {
        ChatNotificationHelper.activeChat = null;
    }
}
