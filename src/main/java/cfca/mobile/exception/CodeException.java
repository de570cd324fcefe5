/*
 * Checked exception that carries a numeric error code alongside the usual message and cause; each
 * constructor records the code, and getCode returns it unchanged.
 */
package cfca.mobile.exception;

/**
 * 统一错误之基类
 */
public class CodeException extends Exception {

    private static final long serialVersionUID = -4250114006581270822L;
    /**
     * 错误代码
     */
    private long code;

    /**
     * The message stays null here, so the code is the only error detail.
     */
    public CodeException(long code) {
        this.code = code;
    }

    public CodeException(long code, String message) {
        super(message);
        this.code = code;
    }

    public CodeException(long code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    public CodeException(long code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /**
     * 获得错误代码
     *
     * @return 错误代码
     */
    public long getCode() {
        return code;
    }
}
