package cfca.mobile.scap;

import android.content.Context;
import android.os.Build;

import com.lorvatix.mobile.log.MLog;

import java.io.File;
import java.util.List;

final class NativeCrypto {

    static {
        // The libraries load once, when the class is first used, and in this order; a missing
        // library throws UnsatisfiedLinkError before any method can run.
        System.loadLibrary("cfcaMLog");
        System.loadLibrary("smkernel_111f");
        System.loadLibrary("SCAP");
    }

    /**
     * The leading separator joins this name onto the files directory path.
     */
    private final static String logFileName = File.separator + "cfcascap.log";

    /**
     * The native logger is given a limit of 100 * 1024 = 102,400 bytes.
     */
    private final static int maxLogFile = 100 * 1024; // 100K max

    NativeCrypto(Context context) {
        // Logging is set up before init, so output from native initialisation has a log file to go
        // to.
        String filename = context.getFilesDir().getAbsolutePath() + logFileName;
        MLog.init(filename, maxLogFile);
        // init receives the Android API level and must run before the other native methods, which
        // is why the constructor calls it.
        init(context, Build.VERSION.SDK_INT);
    }

    /**
     * 导入证书
     */
    native int importCert(byte[] certs);

    /**
     * 导入双证书
     *
     * @param signCert 签名证书
     * @param encCert  加密证书
     * @param encPrivateKey 加密证书的私钥数据
     * @return 见<strong>错误代码</strong>
     */
    native int importDoubleCert(byte[] signCert, byte[] encCert, String encPrivateKey);

    /**
     * 删除指定的证书
     *
     * @param certSN 证书序列号
     * @return 见<strong>错误代码</strong>
     */
    native int deleteCert(String certSN);

    /**
     * 移除所有的证书
     *
     * @return 见<strong>错误代码</strong>
     */
    native int deleteAllCert();

    /**
     * 证书改密
     *
     * @param oldPin   旧密码
     * @param newPin   新密码
     * @param certSN   证书序列号
     * @return 见<strong>错误代码</strong>
     */
    native int changePwd(String oldPin, String newPin, String certSN);

    /**
     * 获取本地证书列表
     *
     * @return 证书列表, 可能为null或空
     */
    native JniResult<List<CFCACertificate>> getAllCert();

    /**
     * The certificate, if any, is in JniResult.getResult when success() is true.
     */
    native JniResult<CFCACertificate> parseCertificate(byte[] certData);

    /**
     * 信封加密
     *
     * @param plain 明文
     * @param alg   算法
     * @param certs 证书
     */
    native JniResult<byte[]> envelopeEncryption(byte[] plain, int alg, byte[] certs);

    /**
     * 信封解密
     *
     * @param password   密码
     * @param envelopeBs 信封数据
     * @param certSN     证书SN
     * @return 解密后的数据
     */
    native JniResult<byte[]> envelopeDecryption(String password, byte[] envelopeBs, String certSN);

    /**
     * 生成p10
     *
     * @param dn       dn
     * @param pin      密钥密码
     * @param certType 证书算法类型代码
     * @param certSys  证书体系代码
     * @return 执行结果
     */
    native JniResult<byte[]> createP10Request(String dn, String pin, int certType, int certSys);

    /**
     * 签名
     *
     * @param pwd    证书密码
     * @param eSrc   要签名的原文
     * @param hash   摘要算法
     * @param signFormat 签名格式
     * @param certSN 证书SN
     * @return 签名值
     */
    native JniResult<byte[]> signMsg(String pwd, byte[] eSrc, int hash, int signFormat, String certSN);

    /**
     * 签名摘要
     *
     * @param pwd    证书密码
     * @param eSrc   要签名的摘要
     * @param hash   摘要算法
     * @param signFormat 签名格式
     * @param certSN 证书SN
     * @return 签名值
     */
    native JniResult<byte[]> signHashData(String pwd, byte[] eSrc, int hash, int signFormat, String certSN);

    /**
     * 生成时间戳请求
     *
     * @param hash      摘要算法
     * @param signature 签名值
     * @return 时间戳请求
     */
    native JniResult<byte[]> generateTimestampReq(int hash, byte[] signature);

    /**
     * 更新时间戳
     *
     * @param signature 签名值
     * @param timestamp 来自时间戳服务的数据
     */
    native JniResult<byte[]> updateTimestamp(byte[] signature, byte[] timestamp);

    /**
     * 编码P7数据
     *
     * @param signature 签名值
     * @param signCert  签名证书
     * @param timestamp 时间戳
     * @param src       原文
     * @param withSrc   是否包含原文
     * @param hash      摘要算法
     * @return P7签名数据
     */
    native JniResult<byte[]> encodeP7WithTimestamp(byte[] signature, byte[] signCert, byte[] timestamp, byte[] src, boolean withSrc, int hash);


    /**
     * 协商算法
     *
     * @param pwd           证书密码
     * @param certSN        证书SN
     * @param ra            发起方A的Ra
     * @param pb            响应方B的Pb(公钥坐标X||Y),使用65字节的不压缩格式。
     * @param rb            响应方B的Rb
     * @param keyBitLen     协商出来的密钥长度
     * @return 协商出的密钥
     */
    native JniResult<byte[]> sm2dh(String pwd, String certSN, byte[] ra, byte[] pb, byte[] rb, int keyBitLen);

    /**
     * 初始化环境
     */
    native void init(Context context, int version);

}
