/*
 * Abstract Observable subtype that adds no members of its own.
 */
package unnamed;

public abstract class ObservableBase extends Observable {}
