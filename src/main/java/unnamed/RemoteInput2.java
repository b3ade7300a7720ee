/*
 * Holds a reply field's settings and turns them into a platform RemoteInput. ReplyAction builds
 * one of these for each input when it builds its action.
 */
package unnamed;

import android.app.RemoteInput;
import android.os.Bundle;

import java.util.Set;

/** A text field on a notification action. */
public final class RemoteInput2 {
    public final String resultKey;
    public final CharSequence label;
    public final CharSequence[] choices;
    public final boolean allowFreeForm;
    public final Bundle extras;
    public final Set<String> allowedDataTypes;

    public RemoteInput2(String resultKey, CharSequence label, CharSequence[] choices, boolean allowFreeForm,
                        Bundle extras, Set<String> allowedDataTypes) {
        this.resultKey = resultKey;
        this.label = label;
        this.choices = choices;
        this.allowFreeForm = allowFreeForm;
        this.extras = extras;
        this.allowedDataTypes = allowedDataTypes;
    }

    /**
     * Each call builds a new RemoteInput. allowedDataTypes must not be null, because it is
     * iterated without a check.
     */
    public RemoteInput build() {
        RemoteInput.Builder builder = new RemoteInput.Builder(resultKey).setLabel(label).setChoices(choices)
                .setAllowFreeFormInput(allowFreeForm).addExtras(extras);
        // Each MIME type listed lets the reply carry data of that type instead of text. An empty
        // set adds no data types.
        for (String mimeType : allowedDataTypes) {
            builder.setAllowDataType(mimeType, true);
        }
        return builder.build();
    }
}
