/* Stand-in of the platform's data-set calculation context; the module only opens and closes it. */
package kd.bos.algo;

public interface AlgoContext extends AutoCloseable {

    @Override
    void close();
}
