/*
 * Base class for the plugin tests. Before each test it clears the SCAP singleton, then creates and
 * initialises a SCAPModule the way a uni-app host does. It keeps one CertificateAuthority for
 * later tests. Every error callback is collected into errors, so tests check success by the list's
 * size and failures by the code of its last entry.
 */
package com.lorvatix.mobile.scap.nativeplugin;

import static org.junit.Assert.assertEquals;

import cfca.mobile.scap.SCAP;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubs.CertificateAuthority;

/**
 * 以uni-app宿主的方式创建并初始化插件；每个测试使用新的files目录
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestSupport {

    /**
     * These integers match CFCAPublicConstant: CERT_TYPE SM2 3, RSA1024 1 and RSA2048 2, and
     * CERT_SYS DUAL_CERT 2.
     */
    static final String PIN = "123456";
    static final int SM2 = 3;
    static final int RSA1024 = 1;
    static final int RSA2048 = 2;
    static final int DUAL_CERT = 2;

    /**
     * The field is static and created on first use, so later tests reuse the same CA instead of
     * making a new one.
     */
    private static CertificateAuthority ca;

    SCAPModule module;
    final List<JSONObject> errors = new ArrayList<>();
    final UniJSCallback callback = data -> errors.add((JSONObject) data);

    @Before
    public void startPlugin() throws Exception {
        ReflectionHelpers.setStaticField(SCAP.class, "instance", null);
        module = new SCAPModule();
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        module.init();
        if (ca == null) {
            ca = new CertificateAuthority();
        }
    }

    static CertificateAuthority ca() {
        return ca;
    }

    /**
     * 生成请求、由CA签发并导入单证书
     *
     * @return 导入的证书，与getCertificates()中的JSON相同
     */
    JSONObject enroll(int certType) throws Exception {
        String cert = ca.issue(module.generateCertReq(certType, PIN, callback));
        module.importCertificate(cert, callback);
        // The error list serves as the assertion message, so an unexpected callback shows its
        // contents.
        assertEquals(errors.toString(), 0, errors.size());
        return module.parseCertificateBase64(cert, callback);
    }

    /**
     * 最后一次回调的错误代码
     */
    void assertError(long code) {
        // Only the last entry is checked, so earlier errors do not affect the result. An empty
        // list throws IndexOutOfBoundsException.
        assertEquals(code, errors.get(errors.size() - 1).getLongValue("errorCode"));
    }
}
