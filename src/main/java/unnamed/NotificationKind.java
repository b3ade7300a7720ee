/*
 * Lists the notification kinds. Each carries a key, a channel-id prefix, and an Arabic label and
 * description.
 */
package unnamed;

/** The kinds of notification the user sets apart: key is the Dart side's JSON key. */
public enum NotificationKind {
    MESSAGES("messages", "whatsavy_messages", "الرسائل", "إشعارات الرسائل الجديدة في المحادثات"),
    REMINDERS("reminders", "whatsavy_reminders", "التذكيرات", "تذكيرات المحادثات"),
    INTERNAL("internal", "whatsavy_internal", "المحادثات الداخلية", "رسائل المحادثات الداخلية بين الفريق"),
    OTHER("other", "whatsavy_other", "إشعارات أخرى", "باقي إشعارات التطبيق");

    public final String key;
    public final String channelPrefix;
    public final String label;
    public final String description;

    /**
     * Each constant passes its four strings in this order: key, channel prefix, label,
     * description.
     */
    NotificationKind(String key, String channelPrefix, String label, String description) {
        this.key = key;
        this.channelPrefix = channelPrefix;
        this.label = label;
        this.description = description;
    }
}
