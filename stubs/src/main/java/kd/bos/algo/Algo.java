/* Stand-in of the platform's data-set calculation entry point. */
package kd.bos.algo;

public class Algo {

    public static AlgoContext newContext() {
        return () -> { };
    }
}
