/*
 * Stand-in for the certificate authority that a real deployment reaches over the network: it
 * certifies PKCS#10 requests with its own SM2 and RSA root keys. Tests and the example call it
 * directly.
 */
package stubs;

import cfca.mobile.scap.ShadowNativeCrypto;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;

public class CertificateAuthority {

    private static final int SM2 = 3;
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final X500Name name = new X500Name("C=CN,O=Stand-in,CN=Stand-in CA");
    private final KeyPair sm2Root = ShadowNativeCrypto.newKeyPair(SM2);
    private final KeyPair rsaRoot = ShadowNativeCrypto.newKeyPair(2);
    private final SecureRandom random = new SecureRandom();

    public CertificateAuthority() throws Exception {
    }

    /**
     * 签发签名加密证书
     *
     * @return Base64编码的DER证书
     */
    public String issue(String p10Base64) throws Exception {
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.getDecoder().decode(p10Base64));
        return b64(certify(request.getSubject(), request.getSubjectPublicKeyInfo(),
                KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
    }

    /**
     * 签发双证书
     *
     * @return {签名证书, 加密证书, 以签名证书为接收者的加密私钥(PKCS#8)信封}，均为Base64
     */
    public String[] issueDouble(String p10Base64) throws Exception {
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.getDecoder().decode(p10Base64));
        int type = ShadowNativeCrypto.certType(request.getSubjectPublicKeyInfo());
        KeyPair encryption = ShadowNativeCrypto.newKeyPair(type);
        byte[] signCert = certify(request.getSubject(), request.getSubjectPublicKeyInfo(),
                KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
        byte[] encCert = certify(request.getSubject(), SubjectPublicKeyInfo.getInstance(encryption.getPublic().getEncoded()),
                KeyUsage.keyEncipherment | KeyUsage.dataEncipherment);
        byte[] envelope = ShadowNativeCrypto.envelope(encryption.getPrivate().getEncoded(), type == SM2 ? 3 : 1, signCert);
        return new String[]{b64(signCert), b64(encCert), b64(envelope)};
    }

    private byte[] certify(X500Name subject, SubjectPublicKeyInfo key, int usage) throws Exception {
        boolean sm2 = ShadowNativeCrypto.certType(key) == SM2;
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(name, new BigInteger(64, random),
                new Date(now - DAY), new Date(now + 365 * DAY), subject, key);
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
        return builder.build(new JcaContentSignerBuilder(sm2 ? "SM3withSM2" : "SHA256withRSA")
                .setProvider(ShadowNativeCrypto.BC).build((sm2 ? sm2Root : rsaRoot).getPrivate())).getEncoded();
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
