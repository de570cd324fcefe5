/*
 * Converts between CFCACertificate objects and fastjson JSONObjects using ten fixed keys. It also
 * maps the integer codes JS sends to CFCAPublicConstant enums and reports CodeException to JS
 * callbacks. certificateToJson and jsonObjectToCertificate reverse each other, except that
 * validity times lose their sub-second part on the way back. Each code mapper compares the input
 * against the enum's code() and returns its last constant for any unmatched input.
 */
package com.lorvatix.mobile.scap.nativeplugin;

import android.util.Base64;

import cfca.mobile.constant.CFCAPublicConstant;
import cfca.mobile.exception.CodeException;
import cfca.mobile.scap.CFCACertificate;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

class Utils {

    /**
     * These keys are shared by both conversion directions, so JS must use the same names when it
     * sends a certificate back.
     */
    private static final String CERT_ENCODE = "certEncode";
    private static final String SERIAL_NUMBER = "serialNumber";
    private static final String ISSUER_DN = "issuerDN";
    private static final String NOT_BEFORE = "notBefore";
    private static final String NOT_AFTER = "notAfter";
    private static final String SUBJECT_DN = "subjectDN";
    private static final String SUBJECT_CN = "subjectCN";
    private static final String PUBLIC_KEY = "publicKey";
    private static final String CERT_TYPE = "certType";
    private static final String KEY_USAGE = "keyUsage";

    /**
     * 证书对象转JSON对象字段分别是"certEncode"，"serialNumber", "issuerDN", "notBefore",
     * "notAfter", "subjectDN", "subjectCN", "publicKey", "certType", "keyUsage"
     */
    public static JSONObject certificateToJson(CFCACertificate certificate) {
        JSONObject valObj = new JSONObject();
        // A null certificate gives an empty object, not null.
        if (certificate == null) {
            return valObj;
        }
        valObj.put(CERT_ENCODE, certificate.getCertEncode());
        valObj.put(SERIAL_NUMBER, certificate.getSerialNumber());
        valObj.put(ISSUER_DN, certificate.getIssuerDN());
        // Validity Dates go out as epoch milliseconds.
        valObj.put(NOT_BEFORE, certificate.getNotBefore().getTime());
        valObj.put(NOT_AFTER, certificate.getNotAfter().getTime());
        valObj.put(SUBJECT_DN, certificate.getSubjectDN());
        valObj.put(SUBJECT_CN, certificate.getSubjectCN());
        // Public key bytes go out as single-line Base64, the same form getCertEncode already gives
        // certEncode.
        valObj.put(PUBLIC_KEY, Base64.encodeToString(certificate.getPublicKey(), Base64.NO_WRAP));
        // Enums are sent as their code() values, which the Builder's certType and usage map back.
        valObj.put(CERT_TYPE, certificate.getCertType().code());
        valObj.put(KEY_USAGE, certificate.getKeyUsage().code());
        return valObj;
    }

    /**
     * JSON对象转证书对象
     */
    public static CFCACertificate jsonObjectToCertificate(JSONObject valObj) {
        // Null input yields a null certificate, and SCAPModule passes that on to the SDK as it is.
        if (valObj == null) {
            return null;
        }
        String serialNumber = valObj.getString(SERIAL_NUMBER);
        String issuerDN = valObj.getString(ISSUER_DN);
        // Read as epoch milliseconds; the divide by 1000 below and the Builder's multiply by 1000
        // turn 1500 into 1000, dropping the sub-second part.
        long notBefore = valObj.getLong(NOT_BEFORE);
        long notAfter = valObj.getLong(NOT_AFTER);
        String subjectDN = valObj.getString(SUBJECT_DN);
        String subjectCN = valObj.getString(SUBJECT_CN);
        // Both byte fields are expected as NO_WRAP Base64, matching what certificateToJson writes.
        byte[] publicKey = Base64.decode(valObj.getString(PUBLIC_KEY), Base64.NO_WRAP);
        byte[] certEncode = Base64.decode(valObj.getString(CERT_ENCODE), Base64.NO_WRAP);
        // The codes go to the Builder, where unmatched values fall back to CERT_SM2 and
        // USAGE_SIGN_AND_ENCRYPT.
        int certType = valObj.getInteger(CERT_TYPE);
        int keyUsage = valObj.getInteger(KEY_USAGE);
        // the JSON carries milliseconds, the builder takes seconds
        return new CFCACertificateInner.Builder()
                .serialNumber(serialNumber)
                .issuerDN(issuerDN)
                .notBefore(notBefore / 1000)
                .notAfter(notAfter / 1000)
                .subjectDN(subjectDN)
                .subjectCN(subjectCN)
                .publicKey(publicKey)
                .content(certEncode)
                .certType(certType)
                .usage(keyUsage)
                .build();
    }

    /**
     * Any code other than the two RSA codes gives CERT_SM2.
     */
    public static CFCAPublicConstant.CERT_TYPE getCertType(int nCertType) {
        if (nCertType == CFCAPublicConstant.CERT_TYPE.CERT_RSA1024.code()) {
            return CFCAPublicConstant.CERT_TYPE.CERT_RSA1024;
        } else if (nCertType == CFCAPublicConstant.CERT_TYPE.CERT_RSA2048.code()) {
            return CFCAPublicConstant.CERT_TYPE.CERT_RSA2048;
        } else {
            return CFCAPublicConstant.CERT_TYPE.CERT_SM2;
        }
    }

    /**
     * Only the DUAL_CERT code selects dual certificates; any other value gives SINGLE_CERT.
     */
    public static CFCAPublicConstant.CERT_SYS getCertSys(int certSystem) {
        if (certSystem == CFCAPublicConstant.CERT_SYS.DUAL_CERT.code()) {
            return CFCAPublicConstant.CERT_SYS.DUAL_CERT;
        } else {
            return CFCAPublicConstant.CERT_SYS.SINGLE_CERT;
        }
    }

    /**
     * Checked in the order SHA1, SHA256, SM3, MD5_SHA1, SHA384; anything else gives HASH_SHA512.
     */
    public static CFCAPublicConstant.HASH_TYPE getHashType(int hashType) {
        if (hashType == CFCAPublicConstant.HASH_TYPE.HASH_SHA1.code()) {
            return CFCAPublicConstant.HASH_TYPE.HASH_SHA1;
        } else if (hashType == CFCAPublicConstant.HASH_TYPE.HASH_SHA256.code()) {
            return CFCAPublicConstant.HASH_TYPE.HASH_SHA256;
        } else if (hashType == CFCAPublicConstant.HASH_TYPE.HASH_SM3.code()) {
            return CFCAPublicConstant.HASH_TYPE.HASH_SM3;
        } else if (hashType == CFCAPublicConstant.HASH_TYPE.HASH_MD5_SHA1.code()) {
            return CFCAPublicConstant.HASH_TYPE.HASH_MD5_SHA1;
        } else if (hashType == CFCAPublicConstant.HASH_TYPE.HASH_SHA384.code()) {
            return CFCAPublicConstant.HASH_TYPE.HASH_SHA384;
        } else {
            return CFCAPublicConstant.HASH_TYPE.HASH_SHA512;
        }
    }

    /**
     * PKCS1 and PKCS7_A match by code; any other value gives SIGN_PKCS7_D.
     */
    public static CFCAPublicConstant.SIGN_FORMAT getSignType(int signType) {
        if (signType == CFCAPublicConstant.SIGN_FORMAT.SIGN_PKCS1.code()) {
            return CFCAPublicConstant.SIGN_FORMAT.SIGN_PKCS1;
        } else if (signType == CFCAPublicConstant.SIGN_FORMAT.SIGN_PKCS7_A.code()) {
            return CFCAPublicConstant.SIGN_FORMAT.SIGN_PKCS7_A;
        } else {
            return CFCAPublicConstant.SIGN_FORMAT.SIGN_PKCS7_D;
        }
    }

    /**
     * DES3CBC and RC4 match by code; any other value gives ALG_SM4.
     */
    public static CFCAPublicConstant.SYMMETRIC_ALGORITHM getAlgType(int symmetricAlg) {
        if (symmetricAlg == CFCAPublicConstant.SYMMETRIC_ALGORITHM.ALG_DES3CBC.code()) {
            return CFCAPublicConstant.SYMMETRIC_ALGORITHM.ALG_DES3CBC;
        } else if (symmetricAlg == CFCAPublicConstant.SYMMETRIC_ALGORITHM.ALG_RC4.code()) {
            return CFCAPublicConstant.SYMMETRIC_ALGORITHM.ALG_RC4;
        } else {
            return CFCAPublicConstant.SYMMETRIC_ALGORITHM.ALG_SM4;
        }
    }


    /**
     * 回调错误信息给js
     */
    public static void handleException(CodeException e, UniJSCallback callback) {
        // Does nothing when either argument is null, so JS then gets no error report.
        if (e == null || callback == null) {
            return;
        }
        JSONObject error = new JSONObject();
        // JS receives an object holding errorCode from getCode() and message from getMessage().
        error.put("errorCode", e.getCode());
        error.put("message", e.getMessage());
        if (callback != null) {
            callback.invoke(error);
        }
    }
}
