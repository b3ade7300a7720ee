/*
 * Collects an action's icon, title, intent, extras and reply fields. build() turns them into a
 * NotificationAction that can go into NotificationBuilder.actions.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Bundle;

import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;

/** Builds a notification action with its text inputs. */
public final class ReplyAction {
    public final IconCompat icon;
    public final CharSequence title;
    public final PendingIntent intent;
    public final Bundle extras;
    /**
     * Null when the action has no text inputs, and build() then adds none.
     */
    public ArrayList<RemoteInput2> remoteInputs;
    /**
     * Zero unless set, which is the platform's value for no semantic action.
     */
    public int semanticAction;
    public boolean showsUserInterface = true;
    public boolean allowGeneratedReplies = true;

    public ReplyAction(IconCompat icon, CharSequence title, PendingIntent intent, Bundle extras) {
        this.icon = icon;
        this.title = title;
        this.intent = intent;
        this.extras = extras;
    }

    public NotificationAction build() {
        // Writes into the caller's extras bundle, so extras must not be null. A bundle shared by
        // several actions carries the value of whichever was built last.
        extras.putBoolean("android.support.action.showsUserInterface", showsUserInterface);
        // A null icon is passed on as null instead of being converted.
        Notification.Action.Builder builder = new Notification.Action.Builder(
                icon == null ? null : icon.toIcon(), title, intent)
                .addExtras(extras)
                .setSemanticAction(semanticAction)
                .setAllowGeneratedReplies(allowGeneratedReplies);
        // Inputs are added in list order, each one built fresh from its RemoteInput2.
        if (remoteInputs != null) {
            for (RemoteInput2 input : remoteInputs) {
                builder.addRemoteInput(input.build());
            }
        }
        return new NotificationAction(builder.build());
    }
}
