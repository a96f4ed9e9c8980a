// Stand-in for the platform class kd.bos.algo.DataSet, written from this project's calls.
package kd.bos.algo;

/** Query rows read one after another (implemented by the stand-in's standin.Rows). */
public interface DataSet extends AutoCloseable {

    boolean hasNext();

    Row next();

    /** The rows not yet read, as a data set of its own. */
    DataSet copy();

    /** The rows not yet read that meet the expression (as QFilter.tryConvertToAlgoExpression writes it). */
    DataSet filter(String expression);

    @Override
    void close();
}
