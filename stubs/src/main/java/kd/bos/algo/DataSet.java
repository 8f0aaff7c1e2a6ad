/* Stand-in of the platform's data set: query rows read by column (alias or full path). Each iterator() starts
   again at the first row. The store's implementation is standin.QueryDataSet. */
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    @Override
    void close();

    DataSet copy();

    /** One data set per distinct combination of the given columns' values, in order of first appearance. */
    DataSet[] splitByGroup(String[] fields);
}
