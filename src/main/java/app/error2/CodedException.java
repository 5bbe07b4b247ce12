/*
 * Checked exception that carries an integer code with its message; the no-argument constructor
 * leaves code at 0.
 */
package app.error2;

public class CodedException extends Exception {

    public static final long serialVersionUID = 1L;

    public int code;

    public CodedException() {
    }

    public int getCode() {
        return this.code;
    }

    public CodedException(int code, String msg) {
        super(msg);
        this.code = code;
    }
}
