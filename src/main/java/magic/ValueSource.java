/*
 * An abstract int supplier; subclasses define getValue.
 */
package magic;

public abstract class ValueSource {
    public abstract int getValue();
}
