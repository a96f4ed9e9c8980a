// Stand-in for the platform class kd.bos.exception.KDBizException, written from this project's calls.
package kd.bos.exception;

/** A business error shown to the user. Created from a message alone, its error code is empty. */
public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(new ErrorCode("", message));
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
