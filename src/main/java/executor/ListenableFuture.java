/*
 * A Future that also accepts a Runnable and an Executor to run it.
 */
package executor;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public interface ListenableFuture<V> extends Future<V> {
   void execute(Runnable runnable, Executor executor);
}
