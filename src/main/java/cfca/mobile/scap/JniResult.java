/*
 * Pairs a native error code with an optional result so one JNI call can return both; callers check
 * success(), true only when the code equals CODE_SUCCESS (0), before trusting getResult.
 */
package cfca.mobile.scap;

/**
 * 包装JNI的结果
 */
class JniResult<T> {

    final static int CODE_SUCCESS = 0;

    /**
     * 错误代码
     */
    private final int errorCode;
    /**
     * 执行结果
     */
    private final T result;

    JniResult(int errorCode, T result) {
        this.errorCode = errorCode;
        this.result = result;
    }

    /**
     * 是否成功
     *
     * @return true 还是 false
     */
    boolean success() {
        return errorCode == CODE_SUCCESS;
    }

    /**
     * 错误代码
     */
    int getErrorCode() {
        return errorCode;
    }

    /**
     * 获取执行结果
     */
    T getResult() {
        return result;
    }
}
