/*
 * Exposes the SCAP certificate and signing SDK to uni-app JavaScript as module methods. init must
 * run first, because it is the only place that sets the scap field, and every other method except
 * getVersion uses that field. Each method turns JS arguments into SDK types: integer codes become
 * enums through Utils, Base64 strings are decoded to bytes, and JSON objects are rebuilt as
 * certificates. The SDK result is then sent back as Base64 text or JSON. A CodeException is passed
 * to the callback as an errorCode and message object, and the method then returns null or nothing.
 */
package com.lorvatix.mobile.scap.nativeplugin;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import cfca.mobile.constant.CFCAPublicConstant;
import cfca.mobile.exception.CodeException;
import cfca.mobile.scap.CFCACertificate;
import cfca.mobile.scap.SCAP;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.List;

/**
 * Uni-APP Native插件
 */
public class SCAPModule extends UniModule {

    /**
     * Log tag for the failure messages in init.
     */
    private static final String TAG = "SCAPModule";

    /**
     * Null until init succeeds, so init must come before any method that uses it.
     */
    private SCAP scap;


    /**
     * 初始化
     */
    @UniJSMethod(uiThread = false)
    public void init() {
        // mUniSDKInstance comes from UniModule; if it or its context is missing, init only logs
        // and returns, which leaves scap unset.
        if (mUniSDKInstance == null) {
            Log.e(TAG, "init failed and mUniSDKInstance is null!");
            return;
        }
        Context context = mUniSDKInstance.getContext();
        if (context == null) {
            Log.e(TAG, "init failed and the context is null!");
            return;
        }
        // The context from the uni-app instance is handed to the SDK's shared-instance getter.
        this.scap = SCAP.getInstance(context);
    }


    /**
     * 获取SDK版本号
     */
    @UniJSMethod(uiThread = false)
    public String getVersion() {
        // Static call, so it works even before init.
        return SCAP.getVersion();
    }

    /**
     * 获取所有证书信息
     */
    @UniJSMethod(uiThread = false)
    public JSONArray getCertificates() {
        // Each certificate becomes one JSON object from Utils.certificateToJson, in the order the
        // SDK lists them.
        List<CFCACertificate> list = scap.getCertificates();
        JSONArray array = new JSONArray();
        for (CFCACertificate certificate : list) {
            array.add(Utils.certificateToJson(certificate));
        }
        return array;
    }

    /**
     * 获取指定证书信息
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getCertificateWithSn(String sn) {
        // A null result from the SDK reaches JS as an empty object, because certificateToJson
        // returns an empty object for null.
        return Utils.certificateToJson(scap.getCertificateWithSn(sn));
    }

    /**
     * 生成指定类型的P10请求
     */
    @UniJSMethod(uiThread = false)
    public String generateCertReq(int nCertType, String pinCode, UniJSCallback callback) {
        // nCertType codes other than the two RSA codes map to CERT_SM2 through Utils.getCertType.
        try {
            return scap.generateCertReq(Utils.getCertType(nCertType), pinCode);
        } catch (CodeException e) {
            Utils.handleException(e, callback);
        }
        return null;
    }

    /**
     * 生成指定类型的P10请求
     */
    @UniJSMethod(uiThread = false)
    public String generateCertReq(int nCertType, String pinCode, int certSystem, UniJSCallback callback) {
        // Overload that adds certSystem; any value other than the DUAL_CERT code selects
        // SINGLE_CERT.
        try {
            return scap.generateCertReq(Utils.getCertType(nCertType), pinCode, Utils.getCertSys(certSystem));
        } catch (CodeException e) {
            Utils.handleException(e, callback);
        }
        return null;
    }


    /**
     * 导入单证书到安全设备
     */
    @UniJSMethod(uiThread = false)
    public void importCertificate(String cert, UniJSCallback callback) {
        try {
            // Returns nothing, so JS learns of a failure only through the callback.
            scap.importCertificate(cert);
        } catch (CodeException e) {
            Utils.handleException(e, callback);
        }
    }


    /**
     * 导入双证书到安全设备
     */
    @UniJSMethod(uiThread = false)
    public void importDoubleCertificate(String signCert, String encryptCert, String encryptPrivateKey, UniJSCallback callback) {
        try {
            // All three strings go to the SDK unchanged; only a failure reaches the callback.
            scap.importDoubleCertificate(signCert, encryptCert, encryptPrivateKey);
        } catch (CodeException e) {
            Utils.handleException(e, callback);
        }
    }

    /**
     * 删除安全设备中的证书
     */
    @UniJSMethod(uiThread = false)
    public void deleteCertificate(JSONObject valObj, UniJSCallback callback) {
        // Conversion happens outside the try; a null valObj gives a null certificate, which is
        // passed on to the SDK.
        CFCACertificate certificate = Utils.jsonObjectToCertificate(valObj);
        try {
            scap.deleteCertificate(certificate);
        } catch (CodeException e) {
            Utils.handleException(e, callback);
        }
    }


    /**
     * 删除所有安全设备中得证书
     */
    @UniJSMethod(uiThread = false)
    public void deleteAllCertificate(UniJSCallback callback) {
        try {
            // Failure is reported only through the callback; success gives no result.
            scap.deleteAllCertificate();
        } catch (CodeException e) {
            Utils.handleException(e, callback);
        }
    }


    /**
     * 修改PIN码
     */
    @UniJSMethod(uiThread = false)
    public void changePin(String oldPinCode, String newPinCode, JSONObject valObj, UniJSCallback callback) {
        try {
            // The certificate rebuilt from valObj is passed to the SDK together with both PIN
            // strings, unchanged.
            CFCACertificate certificate = Utils.jsonObjectToCertificate(valObj);
            scap.changePin(oldPinCode, newPinCode, certificate);
        } catch (CodeException e) {
            Utils.handleException(e, callback);
        }
    }

    /**
     * 源文签名
     */
    @UniJSMethod(uiThread = false)
    public String signMessage(String pinCode, String base64SrcData, int hashType, int signType, JSONObject valObj, UniJSCallback callback) {
        // base64SrcData carries the message itself, decoded from NO_WRAP Base64 before signing.
        byte[] srcData = Base64.decode(base64SrcData, Base64.NO_WRAP);
        // An unmatched hashType falls back to HASH_SHA512 and an unmatched signType falls back to
        // SIGN_PKCS7_D.
        CFCAPublicConstant.HASH_TYPE hashAlg = Utils.getHashType(hashType);
        CFCAPublicConstant.SIGN_FORMAT signFormat = Utils.getSignType(signType);
        CFCACertificate certificate = Utils.jsonObjectToCertificate(valObj);
        try {
            return scap.signMessage(pinCode, srcData, hashAlg, signFormat, certificate);
        } catch (CodeException e) {
            Utils.handleException(e, callback);
        }
        return null;
    }

    /**
     * hash签名
     */
    @UniJSMethod(uiThread = false)
    public String signHashData(String pinCode, String base64HashData, int hashType, int signType, JSONObject valObj, UniJSCallback callback) {
        // Unlike signMessage, the decoded bytes are passed to the SDK as a hash value rather than
        // as the source message.
        byte[] hashValue = Base64.decode(base64HashData, Base64.NO_WRAP);
        CFCAPublicConstant.HASH_TYPE hashAlg = Utils.getHashType(hashType);
        CFCAPublicConstant.SIGN_FORMAT signFormat = Utils.getSignType(signType);
        CFCACertificate certificate = Utils.jsonObjectToCertificate(valObj);
        try {
            return scap.signHashData(pinCode, hashValue, hashAlg, signFormat, certificate);
        } catch (CodeException e) {
            Utils.handleException(e, callback);
        }
        return null;
    }

    /**
     * 信封加密
     */
    @UniJSMethod(uiThread = false)
    public String envelopeEncryptMessage(String base64Plaintext, JSONObject valObj, int cfcaSymmetricAlg, UniJSCallback callback) {
        // The plaintext arrives Base64-encoded, and the envelope string from the SDK is returned
        // as it is.
        byte[] plaintext = Base64.decode(base64Plaintext, Base64.NO_WRAP);
        CFCACertificate certificate = Utils.jsonObjectToCertificate(valObj);
        // Unmatched cfcaSymmetricAlg codes select ALG_SM4 through Utils.getAlgType.
        CFCAPublicConstant.SYMMETRIC_ALGORITHM symmetricAlg = Utils.getAlgType(cfcaSymmetricAlg);
        try {
            return scap.envelopeEncryptMessage(plaintext, certificate, symmetricAlg);
        } catch (CodeException e) {
            Utils.handleException(e, callback);
        }
        return null;
    }

    /**
     * 信封解密
     */
    @UniJSMethod(uiThread = false)
    public String envelopeDecryptMessage(String pinCode, String envelope, JSONObject valObj, UniJSCallback callback) {
        CFCACertificate certificate = Utils.jsonObjectToCertificate(valObj);
        try {
            // The envelope string goes to the SDK undecoded; only the recovered plaintext is
            // Base64-encoded for JS.
            byte[] plaintext = scap.envelopeDecryptMessage(pinCode, envelope, certificate);
            return Base64.encodeToString(plaintext, Base64.NO_WRAP);
        } catch (CodeException e) {
            Utils.handleException(e, callback);
        }
        return null;
    }

    /**
     * 生成时间戳请求
     */
    @UniJSMethod(uiThread = false)
    public String generateTimestampReq(int cfcaHashType, String base64data, UniJSCallback callback) {
        // Unmatched hash codes select HASH_SHA512.
        CFCAPublicConstant.HASH_TYPE hashAlg = Utils.getHashType(cfcaHashType);
        byte[] data = Base64.decode(base64data, Base64.NO_WRAP);
        try {
            return scap.generateTimestampReq(hashAlg, data);
        } catch (CodeException e) {
            Utils.handleException(e, callback);
        }
        return null;
    }

    /**
     * 更新PKCS7签名的时间戳
     */
    @UniJSMethod(uiThread = false)
    public String updateTimestampInPKCS7Signature(String base64SignedPkcs7Signature, String base64TimeStampResp, UniJSCallback callback) {
        // Both inputs arrive as Base64, and the SDK's string result is returned as it is.
        byte[] signature = Base64.decode(base64SignedPkcs7Signature, Base64.NO_WRAP);
        byte[] timeStampResp = Base64.decode(base64TimeStampResp, Base64.NO_WRAP);
        try {
            return scap.updateTimestampInPKCS7Signature(signature, timeStampResp);
        } catch (CodeException e) {
            Utils.handleException(e, callback);
        }
        return null;
    }

    /**
     * 将PKCS1的签名编码成PKCS7的格式,并添加时间戳
     */
    @UniJSMethod(uiThread = false)
    public String encodePKCS7SignatureWithTimestamp(String base64Pkcs1Signature, String base64Cert, String base64TimeStampResp, String base64SrcData, boolean isAttach, int cfcaHashType, UniJSCallback callback) {
        // All four binary inputs arrive as NO_WRAP Base64; isAttach is passed straight through.
        byte[] pkcs1Signature = Base64.decode(base64Pkcs1Signature, Base64.NO_WRAP);
        byte[] cert = Base64.decode(base64Cert, Base64.NO_WRAP);
        byte[] timeStampResp = Base64.decode(base64TimeStampResp, Base64.NO_WRAP);
        byte[] srcData = Base64.decode(base64SrcData, Base64.NO_WRAP);
        CFCAPublicConstant.HASH_TYPE hashAlg = Utils.getHashType(cfcaHashType);
        try {
            return scap.encodePKCS7SignatureWithTimestamp(pkcs1Signature, cert, timeStampResp, srcData, isAttach, hashAlg);
        } catch (CodeException e) {
            Utils.handleException(e, callback);
        }
        return null;
    }

    /**
     * 解析证书
     */
    @UniJSMethod(uiThread = false)
    public JSONObject parseCertificateBase64(String certificateBase64, UniJSCallback callback) {
        try {
            // The parsed certificate goes out in the same JSON shape that getCertificates uses.
            return Utils.certificateToJson(scap.parseCertificateBase64(certificateBase64));
        } catch (CodeException e) {
            Utils.handleException(e, callback);
        }
        return null;
    }

    /**
     * SM2DH
     */
    @UniJSMethod(uiThread = false)
    public String sm2dh(JSONObject valObj, String pinCode, String b64RA, String b64PB, String b64RB, int keylen, UniJSCallback callback) {
        // The three byte inputs are decoded from Base64 and keylen is passed unchanged; the
        // resulting bytes go back Base64-encoded.
        CFCACertificate certificate = Utils.jsonObjectToCertificate(valObj);
        byte[] RA = Base64.decode(b64RA, Base64.NO_WRAP);
        byte[] PB = Base64.decode(b64PB, Base64.NO_WRAP);
        byte[] RB = Base64.decode(b64RB, Base64.NO_WRAP);
        try {
            byte[] sm2dh = scap.sm2dh(certificate, pinCode, RA, PB, RB, keylen);
            return Base64.encodeToString(sm2dh, Base64.NO_WRAP);
        } catch (CodeException e) {
            Utils.handleException(e, callback);
        }
        return null;
    }


}
