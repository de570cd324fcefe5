/*
 * Runs the plugin the way a host would and prints each step instead of asserting. It attaches a
 * UniSDKInstance and initialises, generates an SM2 request under PIN 123456 and imports the
 * certificate the test CA issues for it. It then lists the certificates and signs Base64 data with
 * the first one. Last, it shows the error callback produced by an empty PIN.
 */
package com.lorvatix.mobile.scap.nativeplugin;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CertificateAuthority;

/**
 * 以uni-app宿主的方式使用插件：mvn -B test -Dtest=PluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    @Test
    public void run() throws Exception {
        UniJSCallback callback = data -> System.out.println("callback: " + data);
        SCAPModule module = new SCAPModule();
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        module.init();
        System.out.println("version: " + module.getVersion());

        // 3 is the SM2 certificate type code.
        String p10 = module.generateCertReq(3, "123456", callback);
        System.out.println("certificate request (SM2): " + p10);
        module.importCertificate(new CertificateAuthority().issue(p10), callback);
        System.out.println("certificates: " + module.getCertificates());

        JSONObject cert = module.getCertificates().getJSONObject(0);
        // Hash code 3 is SM3 and format code 2 is PKCS#7 with the data attached.
        System.out.println("signature (PKCS7 attached, SM3): " + module.signMessage("123456", "aGVsbG8=", 3, 2, cert, callback));

        System.out.println("an empty PIN:");
        module.generateCertReq(3, "", callback);
    }
}
