/*
 * Abstract count source; each subclass decides what getCount returns.
 */
package magic;

public abstract class Counter
{

    public abstract int getCount();
}
