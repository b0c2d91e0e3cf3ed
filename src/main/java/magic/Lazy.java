/*
 * Holds a value produced on first use by create(), with double-checked locking so that concurrent
 * first calls share one value.
 */
package magic;

// 延迟存取类
public abstract class Lazy<T> {
    public abstract T create();

    private volatile T instance;

    public T get() {
        if(instance == null) {
            synchronized (this) {
                if(instance == null) {
                    // If create() returns null, nothing is cached and the next get() calls
                    // create() again.
                    instance = create();
                }
            }
        }
        return instance;
    }
}
