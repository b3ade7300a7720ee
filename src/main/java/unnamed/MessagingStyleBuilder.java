/*
 * Keeps a conversation participant's fields in mutable form. This lets them be read from a posted
 * Person and later rebuilt into a new Person.
 */
package unnamed;

import android.app.Person;
import android.graphics.drawable.Icon;

/** A person of a conversation, as Person.Builder takes it. */
public final class MessagingStyleBuilder {
    public CharSequence name;
    public Icon icon;
    public String uri;
    public String key;
    public boolean bot;
    public boolean important;

    /**
     * Each call makes a new Person from the current field values. Unset fields pass null or false
     * to the builder.
     */
    public Person build() {
        return new Person.Builder().setName(name).setIcon(icon).setUri(uri).setKey(key)
                .setBot(bot).setImportant(important).build();
    }

    /**
     * Copies every field of a Person. A null person gives a null builder, so a message without a
     * sender stays without one.
     */
    static MessagingStyleBuilder from(Person person) {
        if (person == null) {
            return null;
        }
        MessagingStyleBuilder builder = new MessagingStyleBuilder();
        builder.name = person.getName();
        builder.icon = person.getIcon();
        builder.uri = person.getUri();
        builder.key = person.getKey();
        builder.bot = person.isBot();
        builder.important = person.isImportant();
        return builder;
    }
}
