/*
 * These guards turn a failed precondition or a non-zero result into a CodeException that carries a
 * numeric code. Every argument check uses ERROR_PARAMETER, while checkResultCode passes the
 * failing code through unchanged. One helper compares serial numbers without regard to case.
 */
package cfca.mobile.scap.util;

import android.text.TextUtils;
import android.util.Base64;

import cfca.mobile.exception.CodeException;

/**
 * 参数检查与结果检查工具
 */
public final class CFCAUtil {

    /**
     * 参数错误
     */
    public static final long ERROR_PARAMETER = 0x20021001L;

    private CFCAUtil() {
    }

    /**
     * 对象为null时抛出参数错误
     */
    public static void checkNotNull(Object value, String message) throws CodeException {
        if (value == null) {
            throw new CodeException(ERROR_PARAMETER, message);
        }
    }

    /**
     * 字符串为null或空时抛出参数错误
     */
    public static void checkNotEmpty(String value, String message) throws CodeException {
        if (TextUtils.isEmpty(value)) {
            throw new CodeException(ERROR_PARAMETER, message);
        }
    }

    /**
     * 条件不成立时抛出参数错误
     */
    public static void checkArgument(boolean expression, String message) throws CodeException {
        if (!expression) {
            throw new CodeException(ERROR_PARAMETER, message);
        }
    }

    /**
     * 解码Base64字符串，格式错误时抛出参数错误
     *
     * @return 解码后的数据
     */
    public static byte[] checkAndParseBase64(String base64) throws CodeException {
        try {
            // Malformed input raises IllegalArgumentException, which is rewrapped so callers get
            // ERROR_PARAMETER with the original exception kept as the cause.
            return Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new CodeException(ERROR_PARAMETER, "Parameter is not valid Base64", e);
        }
    }

    /**
     * 结果代码不为0时抛出该代码的异常
     */
    public static void checkResultCode(long code, String message) throws CodeException {
        // Zero means success. Any other value, for example 0x20022002, becomes the exception's
        // code as it is.
        if (code != 0) {
            throw new CodeException(code, message);
        }
    }

    /**
     * 比较序列号，忽略大小写；任一为null时返回false
     */
    public static boolean SerialNumberEquals(String serialNumber, String other) {
        // The null checks come first, so two nulls give false rather than true. "AB12" and "ab12"
        // match.
        return serialNumber != null && other != null && serialNumber.equalsIgnoreCase(other);
    }
}
