/*
 * Exposes certificate storage, signing, digital-envelope encryption, timestamp handling and SM2
 * key agreement through one lazily created instance backed by a NativeCrypto object. Each public
 * method first validates its arguments with the CFCAUtil checks and turns enums into numeric codes
 * and Base64 input into bytes. It then makes a single NativeCrypto call and runs the returned
 * error code through checkResultCode before using any result. Byte results are mostly returned
 * Base64-encoded without line breaks. Keys held by the backend are identified by certificate
 * serial number, while envelope encryption sends the recipient certificate's DER bytes instead.
 */
package cfca.mobile.scap;

import android.content.Context;
import android.util.Base64;

import cfca.mobile.constant.CFCAPublicConstant;
import cfca.mobile.exception.CodeException;

import java.util.ArrayList;
import java.util.List;

import static cfca.mobile.scap.util.CFCAUtil.ERROR_PARAMETER;
import static cfca.mobile.scap.util.CFCAUtil.SerialNumberEquals;
import static cfca.mobile.scap.util.CFCAUtil.checkAndParseBase64;
import static cfca.mobile.scap.util.CFCAUtil.checkArgument;
import static cfca.mobile.scap.util.CFCAUtil.checkNotEmpty;
import static cfca.mobile.scap.util.CFCAUtil.checkNotNull;
import static cfca.mobile.scap.util.CFCAUtil.checkResultCode;

/**
 * Has no mutable state besides the singleton reference, so concurrent callers all go through the
 * same backend object.
 */
public class SCAP {

    /**
     * Created once in getInstance and used by every operation; all native work goes through it.
     */
    private final NativeCrypto crypto;

    /**
     * Set only inside the synchronized getInstance, so two threads cannot create two backends.
     */
    private static SCAP instance;

    private SCAP(NativeCrypto crypto) {
        this.crypto = crypto;
    }

    /**
     * @return 当前版本号
     */
    public static String getVersion() {
        return "5.2.0.1";
    }

    /**
     * 获取类库单例实例
     *
     * @param context 上下文
     * @return 类库实例
     */
    public synchronized static SCAP getInstance(Context context) {
        // Only the first call needs a Context; later calls return the existing instance and ignore
        // the argument, so a null context is accepted once the instance exists.
        if (instance == null) {
            if (context == null) {
                throw new NullPointerException("Context is null");
            }
            instance = new SCAP(new NativeCrypto(context));
        }
        return instance;
    }

    /**
     * 获取所有证书
     *
     * @return 返回所有证书的列表，如果没有证书或者返回失败时返回的list长度为0
     */
    public List<CFCACertificate> getCertificates() {
        try {
            JniResult result = crypto.getAllCert();
            // A non-zero native code makes this check throw CodeException, which the catch below
            // turns into an empty list instead of propagating.
            checkResultCode(result.getErrorCode(), "getAllCert failed: " + Long.toHexString(result.getErrorCode()));
            // The native result is an untyped object here, cast to the certificate list for
            // getAllCert.
            return (List<CFCACertificate>) result.getResult();
        } catch (CodeException e) {
            // Failure and "no certificates" both yield an empty list, so callers cannot tell them
            // apart.
            return new ArrayList<>();
        }
    }

    /**
     * 通过序列号获取证书
     *
     * @param serialNumber 证书序列号
     * @return 对应的证书，无对应序列号证书时返回null
     */
    public CFCACertificate getCertificateWithSn(String serialNumber) {

        // Loads the full certificate list on every lookup; if loading fails the list is empty and
        // the method returns null.
        List<CFCACertificate> certificates = getCertificates();
        for (int i = 0; i < certificates.size(); i++) {
            CFCACertificate certificate = certificates.get(i);
            // Linear scan returning the first certificate whose serial number matches; comparison
            // is delegated to SerialNumberEquals rather than String.equals.
            if (SerialNumberEquals(serialNumber, certificate.getSerialNumber())) {
                return certificate;
            }
        }
        return null;
    }

    /**
     * 生成证书请求，可用于正式环境申请证书并下载
     * 单证书，如需生成其他证书体系则请使用其他重载接口
     *
     * @param certType 证书类型
     * @param pinCode  私钥保护口令
     * @return 成功返回证书请求P10（Base64编码），失败抛出异常
     */

    public String generateCertReq(CFCAPublicConstant.CERT_TYPE certType, String pinCode) throws CodeException {
        // Defaults the certificate system to SINGLE_CERT, so this overload is the three-argument
        // form with that value.
        return generateCertReq(certType, pinCode, CFCAPublicConstant.CERT_SYS.SINGLE_CERT);
    }

    /**
     * 生成证书请求，可用于正式环境申请证书并下载
     *
     * @param certType 证书类型
     * @param pinCode  私钥保护口令
     * @param certSys  证书体系类型，For example: CFCAPublicConstant.CERT_SYS.SINGLE_CERT
     * @return 成功返回证书请求P10（Base64编码），失败抛出异常
     */

    public String generateCertReq(CFCAPublicConstant.CERT_TYPE certType, String pinCode,
                                  CFCAPublicConstant.CERT_SYS certSys) throws CodeException {

        // PIN is checked for emptiness, while enum arguments are only checked for null.
        checkNotEmpty(pinCode, "Parameter pinCode must not be empty");
        checkNotNull(certType, "Parameter certType must not be null");
        checkNotNull(certSys, "Parameter certSys must not be null");

        // Every request carries this same fixed subject name, whatever the certificate type or
        // system.
        String subjectDN = "CN=CFCA@Mobile@Android@1.0,OU=Customers,O=CFCA,C=CN";

        // Enums are passed as their numeric codes; the native side creates the key pair protected
        // by pinCode and returns the P10 request as bytes.
        JniResult result = crypto.createP10Request(subjectDN, pinCode, certType.code(), certSys.code());
        checkResultCode(result.getErrorCode(), "createP10Request failed: " + Long.toHexString(result.getErrorCode()));
        // NO_WRAP keeps the Base64 request on one line with no newline characters.
        return Base64.encodeToString((byte[]) result.getResult(), Base64.NO_WRAP);
    }

    /**
     * 导入单证书
     *
     * @param strCert Base64编码的DER格式单证书
     * @throws CodeException
     */
    public void importCertificate(String strCert) throws CodeException {

        checkNotEmpty(strCert, "Parameter strCert must not be empty");
        // The string is decoded here, so malformed Base64 fails before the native import is
        // attempted.
        byte[] certBytes = checkAndParseBase64(strCert);
        int code = crypto.importCert(certBytes);
        checkResultCode(code, "importCert failed: " + Long.toHexString(code));
    }

    /**
     * 导入双证书
     *
     * @param strSignCert    Base64编码的DER格式签名证书
     * @param strEncryptCert Base64编码的DER格式加密证书
     * @param strPri         私钥数据
     * @throws CodeException
     */
    public void importDoubleCertificate(String strSignCert, String strEncryptCert, String strPri) throws CodeException {

        checkNotEmpty(strSignCert, "Parameter strSignCert must not be empty");
        checkNotEmpty(strEncryptCert, "Parameter strEncryptCert must not be empty");
        checkNotEmpty(strPri, "Parameter strPri must not be empty");

        // Commas are removed from both certificate strings before decoding, so comma-separated
        // Base64 input is accepted; the private key string is not changed.
        strSignCert = strSignCert.replace(",","");
        strEncryptCert = strEncryptCert.replace(",","");

        byte[] signCert = checkAndParseBase64(strSignCert);
        byte[] encryptCert = checkAndParseBase64(strEncryptCert);

        // The private key data is passed as the original string without Base64 decoding, unlike
        // the two certificates.
        int code = crypto.importDoubleCert(signCert, encryptCert,strPri);
        checkResultCode(code,  "importDoubleCert failed: " + Long.toHexString(code));
    }

    /**
     * 删除一对证书以及其密钥对（单证书、双证书）
     *
     * @param cert 合法的证书对象
     * @throws CodeException
     */
    public void deleteCertificate(CFCACertificate cert) throws CodeException {

        checkNotNull(cert, "Parameter cert must not be null");
        // Only the serial number is sent, so any certificate object carrying the right serial
        // number identifies the pair to delete.
        int code = crypto.deleteCert(cert.getSerialNumber());
        checkResultCode(code, "deleteCertificate failed: " + Long.toHexString(code));
    }

    /**
     * 删除所有证书以及密钥对
     *
     * @throws CodeException
     */
    public void deleteAllCertificate() throws CodeException {

        // Takes no arguments and removes every stored certificate and key pair in one native call.
        int code = crypto.deleteAllCert();
        checkResultCode(code,  "deleteAllCertificate failed: " + Integer.toHexString(code));
    }

    /**
     * 修改指定证书密钥的PIN码
     *
     * @param oldPinCode 原PIN码
     * @param newPinCode 新PIN码
     * @param cert       须合法且需要被修改PIN的证书
     */
    public void changePin(String oldPinCode, String newPinCode, CFCACertificate cert) throws CodeException {

        checkNotNull(cert, "Parameter cert must not be null");
        checkNotEmpty(oldPinCode, "Parameter oldPinCode must not be empty");
        checkNotEmpty(newPinCode, "Parameter newPinCode must not be empty");
        // The key to re-protect is located by the certificate's serial number; a wrong old PIN
        // surfaces as a non-zero code and a CodeException.
        int code = crypto.changePwd(oldPinCode, newPinCode, cert.getSerialNumber());
        checkResultCode(code, "changePin failed: " + Long.toHexString(code));
    }

    /**
     * 使用指定证书对数据进行签名
     *
     * @param pinCode  私钥保护口令
     * @param srcData  需要签名的原文
     * @param hashType 签名过程中使用的哈希算法
     * @param signType 签名格式
     * @param cert     用于签名的证书，证书的keyUsage需支持签名
     * @return 签名结果 (Base64编码)
     */
    public String signMessage(
            String pinCode,
            byte[] srcData,
            CFCAPublicConstant.HASH_TYPE hashType,
            CFCAPublicConstant.SIGN_FORMAT signType,
            CFCACertificate cert
    ) throws CodeException {

        checkNotEmpty(pinCode, "Parameter pinCode must not be empty");
        checkNotNull(srcData, "Parameter srcData must not be null");
        checkNotNull(hashType, "Parameter hashType must not be null");
        checkNotNull(signType, "Parameter signType must not be null");
        checkNotNull(cert, "Parameter cert must not be null");

        // Only sign-only or sign-and-encrypt certificates pass; an encrypt-only certificate is
        // rejected here before the PIN reaches the native side.
        checkArgument(cert.getKeyUsage() == CFCAPublicConstant.KEY_USAGE.USAGE_SIGN_AND_ENCRYPT ||
                cert.getKeyUsage() == CFCAPublicConstant.KEY_USAGE.USAGE_SIGN,
                "Certificate key usage can not support sign");

        // The signature is made by the stored private key matching the certificate serial number,
        // using the chosen hash and signature format codes.
        JniResult result = crypto.signMsg(pinCode, srcData, hashType.code(), signType.code(), cert.getSerialNumber());
        checkResultCode(result.getErrorCode(), "signMessage failed: " + Integer.toHexString(result.getErrorCode()));
        return Base64.encodeToString((byte[]) result.getResult(), Base64.NO_WRAP);
    }

    /**
     * 使用指定证书对HASH数据进行签名
     *
     * @param pinCode  私钥保护口令
     * @param srcData  HASH值
     * @param hashType 签名过程中使用的哈希算法
     * @param signType 签名格式，不支持包含原文的PKCS7签名
     * @param cert     用于签名的证书，证书的keyUsage需支持签名
     * @return 签名结果 (Base64编码)
     */
    public String signHashData(
            String pinCode,
            byte[] srcData,
            CFCAPublicConstant.HASH_TYPE hashType,
            CFCAPublicConstant.SIGN_FORMAT signType,
            CFCACertificate cert
    ) throws CodeException {

        checkNotEmpty(pinCode, "Parameter pinCode must not be empty");
        checkNotNull(srcData, "Parameter srcData must not be null");
        checkNotNull(hashType, "Parameter hashType must not be null");
        checkNotNull(signType, "Parameter signType must not be null");
        checkNotNull(cert, "Parameter cert must not be null");

        // Only a hash is supplied, so there is no original data to embed; the format that attaches
        // the original is refused.
        checkArgument(signType != CFCAPublicConstant.SIGN_FORMAT.SIGN_PKCS7_A,
                "signHashData doesn't support PKCS7_ATTACH");

        checkArgument(cert.getKeyUsage() == CFCAPublicConstant.KEY_USAGE.USAGE_SIGN_AND_ENCRYPT ||
                        cert.getKeyUsage() == CFCAPublicConstant.KEY_USAGE.USAGE_SIGN,
                "Certificate key usage can not support sign");
        JniResult result = crypto.signHashData(pinCode, srcData, hashType.code(), signType.code(), cert.getSerialNumber());
        checkResultCode(result.getErrorCode(), "signHashData failed: " + Integer.toHexString(result.getErrorCode()));
        return Base64.encodeToString((byte[]) result.getResult(), Base64.NO_WRAP);
    }

    /**
     * 使用数字信封加密数据
     *
     * @param plaintext   需要被加密的数据
     * @param certificate 接收方证书，SM2证书须使用SM4算法，其他证书不可使用SM4算法
     * @param algorithm   用于加密数据的对称算法
     * @return 加密结果 (Base64编码)
     */
    public String envelopeEncryptMessage(
            byte[] plaintext,
            CFCACertificate certificate,
            CFCAPublicConstant.SYMMETRIC_ALGORITHM algorithm
    ) throws CodeException {

        checkNotNull(plaintext, "Parameter plaintext must not be null");
        checkNotNull(certificate, "Parameter certificate must not be null");
        checkNotNull(algorithm, "Parameter alg must not be null");

        // Pairs the symmetric algorithm with the key type: for example an SM2 certificate with a
        // DES3 algorithm throws ERROR_PARAMETER here.
        if (certificate.getCertType() == CFCAPublicConstant.CERT_TYPE.CERT_SM2 &&
                algorithm != CFCAPublicConstant.SYMMETRIC_ALGORITHM.ALG_SM4) {
            throw new CodeException(ERROR_PARAMETER, "SM2 certificate should use SM4 algorithem");
        }

        // The reverse rule: any non-SM2 certificate with SM4 is also refused before the native
        // call.
        if (certificate.getCertType() != CFCAPublicConstant.CERT_TYPE.CERT_SM2 &&
                algorithm == CFCAPublicConstant.SYMMETRIC_ALGORITHM.ALG_SM4) {
            throw new CodeException(ERROR_PARAMETER, "RSA certificate should use DES3_CBC or RC4 algorithem");
        }

        // Uses the certificate's DER bytes rather than its serial number, so the recipient
        // certificate does not need to be stored locally.
        JniResult result = crypto.envelopeEncryption(plaintext, algorithm.code(), certificate.getDercode());
        checkResultCode(result.getErrorCode(), "envelopeEncryptMessage failed: " +
                Long.toHexString(result.getErrorCode()));

        return Base64.encodeToString((byte[]) result.getResult(), Base64.NO_WRAP);
    }


    /**
     * 使用指定证书的私钥解密数字信封
     *
     * @param pin           私钥保护口令
     * @param ciphertext    需要被解密的数据（Base64编码）
     * @param certificate   须合法
     * @return 解密结果
     */
    public byte[] envelopeDecryptMessage(String pin, String ciphertext, CFCACertificate certificate) throws CodeException {

        checkNotEmpty(pin, "Parameter pin must not be null");
        checkNotNull(certificate, "Parameter certificate must not be null");
        checkNotEmpty(ciphertext, "Parameter ciphertext must not be empty");

        // The ciphertext is Base64-decoded first, and the matching private key is located by
        // serial number and unlocked with the PIN.
        JniResult result = crypto.envelopeDecryption(pin, checkAndParseBase64(ciphertext), certificate.getSerialNumber());
        checkResultCode(result.getErrorCode(), "envelopeDecryptMessage failed: " +
                Long.toHexString(result.getErrorCode()));

        return (byte[]) result.getResult();
    }


    /**
     * 用于签名后自行从时间戳服务器获取时间戳
     *
     * @param hash    TSA中使用的哈希算法，支持SHA1、SHA256、SHA384和SHA512
     * @param srcData 需要申请时间戳的数据
     * @return 时间戳申请请求 (Base64编码)
     */
    public String generateTimestampReq(CFCAPublicConstant.HASH_TYPE hash, byte[] srcData) throws CodeException {

        checkNotNull(hash, "Parameter hash must not be null");
        checkNotNull(srcData, "Parameter data must not be null");
        // Four hash types are accepted even though the message mentions two; any other hash throws
        // before the request is built.
        checkArgument(hash == CFCAPublicConstant.HASH_TYPE.HASH_SHA1 ||
                hash == CFCAPublicConstant.HASH_TYPE.HASH_SHA256||
                hash == CFCAPublicConstant.HASH_TYPE.HASH_SHA384||
                hash == CFCAPublicConstant.HASH_TYPE.HASH_SHA512, "Hash type must be sha1 or sha256");

        // The native side builds the timestamp request over srcData; sending it to a timestamp
        // server is left to the caller.
        JniResult result = crypto.generateTimestampReq(hash.code(), srcData);
        checkResultCode(result.getErrorCode(), "generateTimestampReq failed: " +
                Long.toHexString(result.getErrorCode()));

        return Base64.encodeToString((byte[]) result.getResult(), Base64.NO_WRAP);
    }
    /**
     * 把时间戳数据更新到PKCS7签名中
     *
     * @param pkcs7Signature  PKCS7签名数据
     * @param timestampResp   时间戳应答数据
     * @return 更新好时间戳的PKCS7签名
     */
    public String updateTimestampInPKCS7Signature(byte[] pkcs7Signature, byte[] timestampResp) throws CodeException {

        checkNotNull(pkcs7Signature, "Parameter pkcs7Signature must not be null");
        checkNotNull(timestampResp, "Parameter timestampResp must not be null");

        // Combines an existing PKCS7 signature with a timestamp server response; both arrays are
        // only null-checked, and their format is checked natively.
        JniResult result = crypto.updateTimestamp(pkcs7Signature, timestampResp);
        checkResultCode(result.getErrorCode(), "updateTimestampInPKCS7Signature failed: " +
                Long.toHexString(result.getErrorCode()));

        return Base64.encodeToString((byte[]) result.getResult(), Base64.NO_WRAP);
    }

    /**
     * 用签名数据、证书和时间戳编码生成带时间戳的PKCS7签名
     *
     * @param pkcs1Signature        签名数据
     * @param certificate           签名证书
     * @param timestamp             时间戳数据
     * @param src                   原文，withSrc为true时不能为空
     * @param withSrc               是否在签名中包括原文
     * @param hash                  使用的哈希算法
     * @return PKCS7签名
     */
    public String encodePKCS7SignatureWithTimestamp(
            byte[] pkcs1Signature,
            byte[] certificate,
            byte[] timestamp,
            byte[] src,
            boolean withSrc,
            CFCAPublicConstant.HASH_TYPE hash
    ) throws CodeException {

        checkNotNull(pkcs1Signature, "Parameter pkcs1Signature must not be null");
        checkNotNull(certificate, "Parameter certificate must not be null");
        checkNotNull(timestamp, "Parameter data must not be null");
        checkNotNull(hash, "Parameter hash must not be null");

        // src may be null only when withSrc is false; for example withSrc=true with src=null
        // throws here.
        checkArgument(!withSrc || src != null, "Parameter src must not be null while withSrc is true");
        // An empty signature array is rejected, while certificate and timestamp are only checked
        // for null.
        checkArgument(pkcs1Signature.length != 0, "Parameter pkcs1Signature must not be empty");

        // Builds the PKCS7 structure from the raw signature, signer certificate and timestamp,
        // embedding src only when withSrc is true.
        JniResult result = crypto.encodeP7WithTimestamp(pkcs1Signature, certificate, timestamp, src, withSrc, hash.code());
        checkResultCode(result.getErrorCode(), "encodePKCS7SignatureWithTimestamp failed: " +
                Long.toHexString(result.getErrorCode()));

        return Base64.encodeToString((byte[]) result.getResult(), Base64.NO_WRAP);
    }

    /**
     * 解析证书内容。
     * @param dercode DER编码的二进制证书。
     * @return 解析后的证书数据
     * */
    public CFCACertificate parseCertificateDercode(byte[] dercode) throws CodeException {

        checkNotNull(dercode, "Parameter certificate must not be null");

        // Parses in memory without storing the certificate; the result object is cast to
        // CFCACertificate.
        JniResult result = crypto.parseCertificate(dercode);
        checkResultCode(result.getErrorCode(), "parseCertificate failed: " +
                Long.toHexString(result.getErrorCode()));

        return (CFCACertificate) result.getResult();
    }


    /**
     * 解析证书内容
     * @param certificateBase64 Base64编码的DER证书
     * @return 解析后的证书数据
     * */
    public CFCACertificate parseCertificateBase64(String certificateBase64) throws CodeException {

        checkNotEmpty(certificateBase64, "Parameter certificateBase64 must not be null");
        // Decodes the Base64 text and reuses the DER path, so both parse methods share the same
        // native parsing and error handling.
        return parseCertificateDercode(checkAndParseBase64(certificateBase64));
    }

    /**
     * 使用SDK内的证书进行SM2的密钥协商。
     * @param cert 用于密钥协商的证书。该证书必须是SM2密钥类型，且key usage不能仅为签名
     * @param pinCode 私钥保护口令
     * @param ra 发起方A的Ra
     * @param pb 响应方B的Pb
     * @param rb 响应方B的Rb
     * @param keyBitLen 协商出的密钥长度
     * @return 密钥协商结果
     * @throws CodeException
     */
    public byte[] sm2dh(
            CFCACertificate cert,
            String pinCode,
            byte[] ra,
            byte[] pb,
            byte[] rb,
            int keyBitLen
    ) throws CodeException {

        checkNotNull(cert, "Parameter cert must not be null");
        checkNotEmpty(pinCode, "Parameter pinCode must not be empty");
        checkNotNull(ra, "Parameter ra must not be null");
        checkNotNull(pb, "Parameter Pb must not be null");
        checkNotNull(rb, "Parameter Rb must not be null");

        // Key agreement runs only on SM2 keys; a certificate of any other type is rejected.
        checkArgument(cert.getCertType() == CFCAPublicConstant.CERT_TYPE.CERT_SM2, "Certificate key type must be SM2");
        // Any usage except sign-only passes, so sign-and-encrypt certificates are allowed.
        checkArgument(cert.getKeyUsage() != CFCAPublicConstant.KEY_USAGE.USAGE_SIGN,
                "Certificate key usage can not support encrypt");

        // The stored private key is found by serial number and unlocked with the PIN; keyBitLen is
        // passed through unchecked and the raw agreed key bytes are returned without Base64.
        JniResult result = crypto.sm2dh(pinCode, cert.getSerialNumber(), ra, pb, rb, keyBitLen);
        checkResultCode(result.getErrorCode(), "sm2dh failed: " + Integer.toHexString(result.getErrorCode()));

        return (byte[]) result.getResult();
    }
}
