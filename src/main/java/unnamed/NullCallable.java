/*
 * Callable whose call always returns null and does nothing else.
 */
package unnamed;

import java.util.concurrent.Callable;

final class NullCallable implements Callable {
    public Object call() {
        return null;
    }
}
