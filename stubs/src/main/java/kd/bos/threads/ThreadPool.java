/* Stand-in of the platform's thread pool type: named as a parameter type by the module, whose FPYUtils submits
   tasks to it (every caller passes null). */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface ThreadPool {

    <T> Future<T> submit(Callable<T> task);
}
