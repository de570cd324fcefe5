package cfca.mobile.scap;

import android.os.Parcelable;

import cfca.mobile.constant.CFCAPublicConstant;

import java.util.Date;

/**
 * 证书对象
 *
 */
public interface CFCACertificate extends Parcelable {
    /**
     * @return 证书base64 DER编码
     */
    String getCertEncode();

    /**
     * @return 证书序列号
     */
    String getSerialNumber();

    /**
     * @return 颁发者名称
     */
    String getIssuerDN();

    /**
     * @return 证书生效时间
     */
    Date getNotBefore();

    /**
     * @return 证书过期时间
     */
    Date getNotAfter();

    /**
     * @return 完整DN
     */
    String getSubjectDN();

    /**
     * 返回平台断dn以","号分隔
     *
     * @return DN, 为空时返回null
     */
    String getSubjectDNForRA();

    /**
     * @return CN
     */
    String getSubjectCN();

    /**
     * 获取证书DER编码
     *
     * @return 证书DER编码的副本
     */
    byte[] getDercode();

    /**
     * 获取证书公钥
     */
    byte[] getPublicKey();

    /**
     * 获取证书算法类型
     *
     * @deprecated 请使用getCertType()
     */
    @Deprecated
    CFCAPublicConstant.CERT_TYPE getCert();

    /**
     * 获取证书算法类型
     *
     * @return 证书算法枚举
     */
    CFCAPublicConstant.CERT_TYPE getCertType();

    /**
     * 获取证书用途信息
     *
     * @return 证书用途
     */
    CFCAPublicConstant.KEY_USAGE getKeyUsage();
}
