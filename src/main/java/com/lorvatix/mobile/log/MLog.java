package com.lorvatix.mobile.log;

/**
 * 基础库日志，实现在cfcaMLog库中，由NativeCrypto首先加载
 */
public final class MLog {

    /**
     * Static access only; init throws UnsatisfiedLinkError if called before its native library is
     * loaded.
     */
    private MLog() {
    }

    /**
     * 设置日志文件
     *
     * @param logFile 日志文件路径
     * @param maxSize 日志文件的最大字节数
     */
    public static native void init(String logFile, int maxSize);
}
