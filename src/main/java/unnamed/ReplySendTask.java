package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.elvidex.whatsavy.ChatReplyReceiver;

/**
 * Sends a notification reply, then adds it to the chat's notification as the user's message, or
 * adds the reason it was not sent, and finishes the broadcast.
 */
public final class ReplySendTask implements Runnable {
    public final ChatReplyReceiver receiver;
    public final Context context;
    public final NotificationKey key;
    public final String text;
    public final BroadcastReceiver.PendingResult pending;

    public ReplySendTask(ChatReplyReceiver receiver, Context context, NotificationKey key, String text,
                         BroadcastReceiver.PendingResult pending) {
        this.receiver = receiver;
        this.context = context;
        this.key = key;
        this.text = text;
        this.pending = pending;
    }

    @Override
    public void run() {
        try {
            String error = ChatReplyReceiver.sendReply(context, key, text);
            ChatNotificationHelper.appendMessage(context, key, error == null ? text : error);
        } finally {
            pending.finish();
        }
    }
}
