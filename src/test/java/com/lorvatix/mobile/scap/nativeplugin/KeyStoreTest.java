/*
 * Plugin-level tests of key and certificate storage through SCAPModule. They check the reported
 * version and the log line left by a failed call, and the subject, key and self-signature of
 * PKCS#10 requests for each key type. They also check listing and case-insensitive lookup after
 * import, and that deleting one or all certificates also removes the matching private keys.
 * Finally they check that a changed PIN replaces the old one, and that malformed arguments get the
 * parameter error code.
 */
package com.lorvatix.mobile.scap.nativeplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.security.auth.x500.X500Principal;

import cfca.mobile.scap.ShadowNativeCrypto;

public class KeyStoreTest extends PluginTestSupport {

    @Test
    public void startsAndGivesVersion() throws Exception {
        assertEquals("5.2.0.1", module.getVersion());
        assertEquals(0, module.getCertificates().size());
        // the start hands the engine its log file, where each failed call leaves a line
        assertNull(module.parseCertificateBase64("AAAA", callback));
        assertError(0x20022003L);
        // The log file is cfcascap.log in the application's files directory.
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cfcascap.log");
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("parseCertificate"));
    }

    @Test
    public void requestsCarryAKeyOfTheirTypeAndVerify() throws Exception {
        // The second column is the expected RSA modulus length in bits. It is 0 for SM2, whose key
        // is checked by algorithm identifier instead.
        int[][] cases = {{SM2, 0}, {RSA1024, 1024}, {RSA2048, 2048}};
        for (int[] c : cases) {
            PKCS10CertificationRequest request = new PKCS10CertificationRequest(
                    Base64.getDecoder().decode(module.generateCertReq(c[0], PIN, callback)));
            // Verifying with the request's own public key confirms that the request was signed by
            // the private half of the new key pair.
            assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder()
                    .setProvider(ShadowNativeCrypto.BC).build(request.getSubjectPublicKeyInfo())));
            // X500Principal.getName() gives the RFC 2253 form, with no spaces after commas.
            assertEquals("CN=CFCA@Mobile@Android@1.0,OU=Customers,O=CFCA,C=CN",
                    new X500Principal(request.getSubject().getEncoded()).getName());
            if (c[0] == SM2) {
                // An SM2 key is carried as a generic EC public key, so the check is on
                // id_ecPublicKey and not on a curve.
                assertEquals(X9ObjectIdentifiers.id_ecPublicKey, request.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm());
            } else {
                assertEquals(c[1], RSAPublicKey.getInstance(request.getSubjectPublicKeyInfo().parsePublicKey())
                        .getModulus().bitLength());
            }
        }
        assertEquals(0, errors.size());
    }

    @Test
    public void importedCertificateIsListedAndFound() throws Exception {
        JSONObject cert = enroll(SM2);
        JSONArray list = module.getCertificates();
        assertEquals(1, list.size());
        assertEquals(cert, list.getJSONObject(0));
        // Upper-casing the serial checks that lookup ignores case.
        assertEquals(cert, module.getCertificateWithSn(cert.getString("serialNumber").toUpperCase()));
        assertEquals("CFCA@Mobile@Android@1.0", cert.getString("subjectCN"));
        assertEquals(SM2, cert.getIntValue("certType"));
        assertEquals(3, cert.getIntValue("keyUsage"));
        byte[] publicKey = Base64.getDecoder().decode(cert.getString("publicKey"));
        // 65 bytes starting with 0x04 is an uncompressed EC point: one prefix byte, then a 32-byte
        // X and a 32-byte Y.
        assertEquals(65, publicKey.length);
        assertEquals(4, publicKey[0]);
    }

    @Test
    public void deletedCertificateAndItsKeyAreGone() throws Exception {
        String issued = ca().issue(module.generateCertReq(RSA2048, PIN, callback));
        module.importCertificate(issued, callback);
        JSONObject other = enroll(SM2);
        // Deleting the RSA certificate through its parsed JSON must leave the SM2 certificate as
        // the only entry.
        module.deleteCertificate(module.parseCertificateBase64(issued, callback), callback);
        assertEquals(0, errors.size());
        assertEquals(other, module.getCertificates().getJSONObject(0));
        assertEquals(1, module.getCertificates().size());
        // the key went with the certificate, so the certificate now matches no kept key
        module.importCertificate(issued, callback);
        // Re-importing the certificate now fails with 0x20022001, and so does deleting the
        // certificate that is no longer stored.
        assertError(0x20022001L);
        module.deleteCertificate(module.parseCertificateBase64(issued, callback), callback);
        assertError(0x20022001L);
        module.deleteAllCertificate(callback);
        assertEquals(0, module.getCertificates().size());
    }

    @Test
    public void deleteAllRemovesPendingKeys() throws Exception {
        String issued = ca().issue(module.generateCertReq(SM2, PIN, callback));
        // deleteAllCertificate runs after the request but before the import, so the import that
        // follows finds no key to match and fails with 0x20022001.
        module.deleteAllCertificate(callback);
        module.importCertificate(issued, callback);
        assertError(0x20022001L);
    }

    @Test
    public void changedPinReplacesTheOldOne() throws Exception {
        JSONObject cert = enroll(RSA1024);
        // A wrong old PIN fails with 0x20022002 and leaves the stored PIN in place, which is why
        // the next call using PIN succeeds.
        module.changePin("654321", "111111", cert, callback);
        assertError(0x20022002L);
        errors.clear();
        module.changePin(PIN, "111111", cert, callback);
        module.changePin("111111", "222222", cert, callback);
        assertEquals(0, errors.size());
        // After two changes the original PIN no longer works.
        module.changePin(PIN, "333333", cert, callback);
        assertError(0x20022002L);
    }

    @Test
    public void badArgumentsAreRefusedBeforeTheEngine() {
        // Text that is not Base64 fails with the parameter code before any certificate is handled.
        module.importCertificate("not*base64!", callback);
        assertError(0x20021001L);
        assertNull(module.generateCertReq(SM2, "", callback));
        assertError(0x20021001L);
        // Index 1 is the second error, the one from the empty PIN, and its message names the
        // parameter.
        assertEquals("Parameter pinCode must not be empty", errors.get(1).getString("message"));
        module.changePin(PIN, "", null, callback);
        assertError(0x20021001L);
    }
}
