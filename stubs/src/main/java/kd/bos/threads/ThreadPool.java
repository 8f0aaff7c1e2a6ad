/* Stand-in of the platform's thread pool type: named as a parameter type by the module, which never uses it (every
   caller passes null). */
package kd.bos.threads;

public interface ThreadPool {
}
