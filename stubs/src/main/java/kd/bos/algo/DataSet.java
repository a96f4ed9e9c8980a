// Stand-in for the platform class kd.bos.algo.DataSet, written from this project's calls.
package kd.bos.algo;

public interface DataSet extends AutoCloseable {

    boolean hasNext();

    Row next();

    DataSet copy();

    DataSet filter(String expression);

    @Override
    void close();
}
