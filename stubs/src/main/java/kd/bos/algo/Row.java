// Stand-in for the platform class kd.bos.algo.Row, written from this project's calls.
package kd.bos.algo;

public interface Row {

    Object get(int index);

    Object get(String field);

    Long getLong(int index);

    Long getLong(String field);
}
