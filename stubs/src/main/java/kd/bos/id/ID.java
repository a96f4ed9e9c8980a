// Stand-in for the platform class kd.bos.id.ID, written from this project's calls.
package kd.bos.id;

public class ID {

    public static long genLongId() {
        throw new UnsupportedOperationException("ID.genLongId");
    }
}
