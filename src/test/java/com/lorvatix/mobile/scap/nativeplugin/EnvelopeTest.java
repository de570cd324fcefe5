/*
 * Plugin-level tests of digital envelopes through SCAPModule. Each case enrolls a certificate,
 * seals a fixed Base64 plaintext with a chosen symmetric code and opens it again. The tests check
 * that only the right PIN opens an envelope, that the symmetric code must suit the key type, and
 * that a dual certificate pair shares one PIN and is deleted as a unit. Failures reach the
 * inherited callback, which collects them in errors for assertError to check.
 */
package com.lorvatix.mobile.scap.nativeplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class EnvelopeTest extends PluginTestSupport {

    /**
     * These integers match the SYMMETRIC_ALGORITHM codes: DES3CBC 1, RC4 2, SM4 3.
     */
    private static final int DES3 = 1;
    private static final int RC4 = 2;
    private static final int SM4 = 3;
    private static final String PLAIN = Base64.getEncoder().encodeToString(
            "envelope plaintext".getBytes(StandardCharsets.UTF_8));

    @Test
    public void envelopesOpenWithTheRightPinOnly() throws Exception {
        // Each row pairs a certificate type with a cipher expected to work for it: SM2 with SM4,
        // and RSA with DES3 or RC4.
        int[][] cases = {{SM2, SM4}, {RSA2048, DES3}, {RSA1024, RC4}};
        for (int[] c : cases) {
            JSONObject cert = enroll(c[0]);
            String envelope = module.envelopeEncryptMessage(PLAIN, cert, c[1], callback);
            assertEquals(PLAIN, module.envelopeDecryptMessage(PIN, envelope, cert, callback));
            assertEquals(0, errors.size());
            // A wrong PIN gives null and an error with code 0x20022002. errors is then cleared so
            // the next row's zero-error check starts clean.
            assertNull(module.envelopeDecryptMessage("000000", envelope, cert, callback));
            assertError(0x20022002L);
            errors.clear();
        }
    }

    @Test
    public void algorithmMustSuitTheCertificate() throws Exception {
        JSONObject sm2 = enroll(SM2);
        JSONObject rsa = enroll(RSA1024);
        // SM2 with DES3 and RSA with SM4 are both refused with the parameter error code
        // 0x20021001.
        assertNull(module.envelopeEncryptMessage(PLAIN, sm2, DES3, callback));
        assertError(0x20021001L);
        assertNull(module.envelopeEncryptMessage(PLAIN, rsa, SM4, callback));
        assertError(0x20021001L);
    }

    @Test
    public void dualPairIsUsedUnderOnePinAndDeletedTogether() throws Exception {
        // The third column picks which half of the pair to delete: 0 the signing certificate, 1
        // the encryption one. Either choice must leave the list empty.
        int[][] cases = {{SM2, SM4, 0}, {RSA1024, DES3, 1}};
        for (int[] c : cases) {
            String[] issued = ca().issueDouble(module.generateCertReq(c[0], PIN, DUAL_CERT, callback));
            module.importDoubleCertificate(issued[0], issued[1], issued[2], callback);
            JSONObject sign = module.parseCertificateBase64(issued[0], callback);
            JSONObject enc = module.parseCertificateBase64(issued[1], callback);
            // keyUsage 1 and 2 match USAGE_SIGN and USAGE_ENCRYPT, which shows that issueDouble
            // returns the signing certificate first and the encryption certificate second.
            assertEquals(1, sign.getIntValue("keyUsage"));
            assertEquals(2, enc.getIntValue("keyUsage"));
            JSONArray list = module.getCertificates();
            assertEquals(2, list.size());
            assertTrue(list.contains(sign) && list.contains(enc));

            String envelope = module.envelopeEncryptMessage(PLAIN, enc, c[1], callback);
            assertEquals(PLAIN, module.envelopeDecryptMessage(PIN, envelope, enc, callback));
            // The PIN is changed through the signing certificate, yet the envelope made for the
            // encryption certificate then opens with the new PIN, so one PIN covers both.
            module.changePin(PIN, "888888", sign, callback);
            assertEquals(PLAIN, module.envelopeDecryptMessage("888888", envelope, enc, callback));
            assertEquals(0, errors.size());

            module.deleteCertificate(c[2] == 0 ? sign : enc, callback);
            assertEquals(0, module.getCertificates().size());
        }
        assertEquals(0, errors.size());
    }
}
