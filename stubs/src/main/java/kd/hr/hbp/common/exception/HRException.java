// Stand-in for the platform class kd.hr.hbp.common.exception.HRException, written from this project's calls.
package kd.hr.hbp.common.exception;

public class HRException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public HRException(String message) {
        super(message);
    }
}
