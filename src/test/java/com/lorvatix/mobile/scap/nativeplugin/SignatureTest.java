/*
 * Checks the plugin's signing operations with independent BouncyCastle verification. It covers
 * PKCS#1 and PKCS#7 signatures over data or over a caller's hash, and the hash, format and
 * key-usage combinations that are refused. It also covers timestamp tokens added to PKCS#7
 * signatures, and SM2 key agreement compared with BouncyCastle computing the responder side. Data,
 * signatures and keys cross the module boundary as Base64, so b64 and decode wrap every call.
 * Helper methods rebuild detached signed data, verify the first signer and extract its timestamp
 * attribute.
 */
package com.lorvatix.mobile.scap.nativeplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cfca.mobile.scap.ShadowNativeCrypto;

import com.alibaba.fastjson.JSONObject;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.SM2KeyExchange;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.SM2KeyExchangePrivateParameters;
import org.bouncycastle.crypto.params.SM2KeyExchangePublicParameters;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.util.BigIntegers;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;

import stubs.TimestampAuthority;

public class SignatureTest extends PluginTestSupport {

    /**
     * These integers match HASH_TYPE (SHA256 2, SM3 3) and SIGN_FORMAT (PKCS1 1, PKCS7_A 2,
     * PKCS7_D 3).
     */
    private static final int SHA256 = 2;
    private static final int SM3 = 3;
    private static final int PKCS1 = 1;
    private static final int PKCS7_A = 2;
    private static final int PKCS7_D = 3;
    private static final byte[] DATA = "data to sign".getBytes(StandardCharsets.UTF_8);
    private static final String DATA_B64 = b64(DATA);

    @Test
    public void pkcs1SignaturesVerifyOverTheData() throws Exception {
        // SM2 keys are paired with SM3 and RSA keys with SHA256, and the verifier's algorithm name
        // follows the same choice.
        int[][] cases = {{SM2, SM3}, {RSA2048, SHA256}};
        for (int[] c : cases) {
            JSONObject cert = enroll(c[0]);
            Signature verifier = Signature.getInstance(c[0] == SM2 ? "SM3withSM2" : "SHA256withRSA", ShadowNativeCrypto.BC);
            verifier.initVerify(new JcaX509CertificateConverter().getCertificate(holder(cert)));
            verifier.update(DATA);
            // A PKCS#1 result is a bare signature value, so it is checked directly with Signature
            // over the original bytes.
            assertTrue(verifier.verify(decode(module.signMessage(PIN, DATA_B64, c[1], PKCS1, cert, callback))));
        }
    }

    @Test
    public void pkcs7SignaturesVerifyAttachedAndDetached() throws Exception {
        JSONObject sm2 = enroll(SM2);
        CMSSignedData attached = new CMSSignedData(decode(module.signMessage(PIN, DATA_B64, SM3, PKCS7_A, sm2, callback)));
        // The attached form carries the data, so its signed content must equal DATA byte for byte.
        assertArrayEquals(DATA, (byte[]) attached.getSignedContent().getContent());
        assertVerifies(attached);
        JSONObject rsa = enroll(RSA1024);
        // The detached form carries no content, so detached() supplies DATA before verification.
        assertVerifies(detached(module.signMessage(PIN, DATA_B64, SHA256, PKCS7_D, rsa, callback)));
    }

    @Test
    public void hashSignaturesVerifyOverTheData() throws Exception {
        JSONObject cert = enroll(RSA2048);
        // signHashData receives only the SHA-256 digest, yet its PKCS#1 result must verify over
        // DATA with SHA256withRSA, exactly as a signature of the data itself would.
        String hash = b64(MessageDigest.getInstance("SHA-256").digest(DATA));
        Signature verifier = Signature.getInstance("SHA256withRSA", ShadowNativeCrypto.BC);
        verifier.initVerify(new JcaX509CertificateConverter().getCertificate(holder(cert)));
        verifier.update(DATA);
        assertTrue(verifier.verify(decode(module.signHashData(PIN, hash, SHA256, PKCS1, cert, callback))));
        assertVerifies(detached(module.signHashData(PIN, hash, SHA256, PKCS7_D, cert, callback)));
        assertEquals(0, errors.size());

        // PKCS7_A is refused for hash input with the parameter code, while the detached form above
        // succeeds.
        assertNull(module.signHashData(PIN, hash, SHA256, PKCS7_A, cert, callback));
        assertError(0x20021001L);
        // A wrong PIN fails with 0x20022002.
        assertNull(module.signMessage("000000", DATA_B64, SHA256, PKCS1, cert, callback));
        assertError(0x20022002L);
    }

    @Test
    public void keyUsageDecidesWhatACertificateMayDo() throws Exception {
        String[] issued = ca().issueDouble(module.generateCertReq(SM2, PIN, DUAL_CERT, callback));
        module.importDoubleCertificate(issued[0], issued[1], issued[2], callback);
        JSONObject sign = module.parseCertificateBase64(issued[0], callback);
        JSONObject enc = module.parseCertificateBase64(issued[1], callback);
        assertEquals(0, errors.size());
        // The encryption half of a dual pair, with keyUsage 2, may not sign, and the attempt gets
        // the parameter code.
        assertNull(module.signMessage(PIN, DATA_B64, SM3, PKCS1, enc, callback));
        assertError(0x20021001L);
        String point = b64(sign.getBytes("publicKey"));
        // The signing half is refused for key agreement with the parameter code. The 32 zero bytes
        // and the certificate's own point only fill the argument slots.
        assertNull(module.sm2dh(sign, PIN, b64(new byte[32]), point, point, 128, callback));
        assertError(0x20021001L);
    }

    @Test
    public void timestampsJoinPkcs7Signatures() throws Exception {
        JSONObject cert = enroll(RSA1024);
        // The request must imprint the SHA-256 digest of DATA, the bytes passed in.
        TimeStampRequest request = new TimeStampRequest(decode(module.generateTimestampReq(SHA256, DATA_B64, callback)));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA), request.getMessageImprintDigest());
        byte[] response = new TimestampAuthority().respond(request.getEncoded());
        // This is the DER of the token inside the response, compared later with the attribute the
        // module adds.
        byte[] token = new TimeStampResponse(response).getTimeStampToken().toCMSSignedData().toASN1Structure()
                .getEncoded(ASN1Encoding.DER);

        String p7 = module.signMessage(PIN, DATA_B64, SHA256, PKCS7_D, cert, callback);
        // After the update the signature must still verify, and the first signer's timestamp
        // attribute must hold exactly this token.
        SignerInformation updated = assertVerifies(detached(module.updateTimestampInPKCS7Signature(p7, b64(response), callback)));
        assertArrayEquals(token, timestampOf(updated));

        String pkcs1 = module.signMessage(PIN, DATA_B64, SHA256, PKCS1, cert, callback);
        // Builds a detached PKCS#7 from a bare PKCS#1 value, the signer certificate and the
        // response. false leaves the data out, which is why detached() is used to check it.
        String encoded = module.encodePKCS7SignatureWithTimestamp(pkcs1, cert.getString("certEncode"), b64(response),
                DATA_B64, false, SHA256, callback);
        assertArrayEquals(token, timestampOf(assertVerifies(detached(encoded))));
        assertEquals(0, errors.size());
    }

    @Test
    public void sm2KeyAgreementGivesTheResponderKey() throws Exception {
        JSONObject cert = enroll(SM2);
        // The test plays the responder with its own permanent and temporary key pairs on
        // sm2p256v1, while the module is the initiator using its enrolled key.
        X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
        ECDomainParameters domain = new ECDomainParameters(curve);
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(domain, new SecureRandom()));
        AsymmetricCipherKeyPair initiatorTemp = generator.generateKeyPair();
        AsymmetricCipherKeyPair responder = generator.generateKeyPair();
        AsymmetricCipherKeyPair responderTemp = generator.generateKeyPair();

        // The arguments are: the certificate, the PIN, the initiator's temporary private scalar as
        // 32 unsigned bytes, the responder's permanent and temporary public points uncompressed,
        // and a key length of 128 bits.
        byte[] key = decode(module.sm2dh(cert, PIN,
                b64(BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) initiatorTemp.getPrivate()).getD())),
                b64(((ECPublicKeyParameters) responder.getPublic()).getQ().getEncoded(false)),
                b64(((ECPublicKeyParameters) responderTemp.getPublic()).getQ().getEncoded(false)), 128, callback));

        // Both sides must use the same 16-byte ASCII user ID, because the ID enters the key
        // derivation.
        byte[] id = "1234567812345678".getBytes(StandardCharsets.US_ASCII);
        SM2KeyExchange exchange = new SM2KeyExchange();
        // false marks the responder side, the opposite of the module's role.
        exchange.init(new ParametersWithID(new SM2KeyExchangePrivateParameters(false,
                (ECPrivateKeyParameters) responder.getPrivate(), (ECPrivateKeyParameters) responderTemp.getPrivate()), id));
        byte[] expected = exchange.calculateKey(128, new ParametersWithID(new SM2KeyExchangePublicParameters(
                new ECPublicKeyParameters(curve.getCurve().decodePoint(cert.getBytes("publicKey")), domain),
                (ECPublicKeyParameters) initiatorTemp.getPublic()), id));
        // 128 bits gives 16 bytes, and the key the responder computes independently must match it.
        assertEquals(16, key.length);
        assertArrayEquals(expected, key);
    }

    /**
     * Pairs a Base64 detached signature with DATA as external content, so that verification covers
     * the data.
     */
    private static CMSSignedData detached(String p7) throws Exception {
        return new CMSSignedData(new CMSProcessableByteArray(DATA), decode(p7));
    }

    /**
     * 用签名中的证书验证第一个签名者
     */
    private static SignerInformation assertVerifies(CMSSignedData signed) throws Exception {
        // Only the first signer is checked. Its certificate is looked up by signer ID among those
        // embedded in the signature, so a signature without the certificate fails here with
        // NoSuchElementException.
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder cert = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID())
                .iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(ShadowNativeCrypto.BC).build(cert)));
        return signer;
    }

    private static byte[] timestampOf(SignerInformation signer) throws Exception {
        // Returns the DER of the first value of the signature-timestamp attribute. A signer
        // lacking unsigned attributes or this attribute makes the call fail with an exception.
        Attribute attribute = signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        return attribute.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded(ASN1Encoding.DER);
    }

    private static X509CertificateHolder holder(JSONObject cert) throws Exception {
        // Rebuilds the certificate from the certEncode field of the plugin's JSON.
        return new X509CertificateHolder(decode(cert.getString("certEncode")));
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private static byte[] decode(String b64) {
        // This is the basic java.util.Base64 decoder, so input containing line breaks would be
        // rejected.
        return Base64.getDecoder().decode(b64);
    }
}
