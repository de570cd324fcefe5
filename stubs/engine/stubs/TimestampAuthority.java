/*
 * Stand-in for the time-stamping authority that a real deployment reaches over the network: it
 * grants RFC 3161 requests with its own RSA timestamping certificate. Tests and the example call it
 * directly.
 */
package stubs;

import cfca.mobile.scap.ShadowNativeCrypto;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.CollectionStore;

import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Collections;
import java.util.Date;

public class TimestampAuthority {

    private final TimeStampResponseGenerator responses;
    private long serial;

    public TimestampAuthority() throws Exception {
        KeyPair key = ShadowNativeCrypto.newKeyPair(2);
        X500Name name = new X500Name("C=CN,O=Stand-in,CN=Stand-in TSA");
        long now = System.currentTimeMillis();
        // The certificate is self-signed, with one name as both issuer and subject, and not issued
        // by a separate CA.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(now - 86400000L), new Date(now + 365 * 86400000L), name, key.getPublic());
        builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        X509CertificateHolder cert = builder.build(new JcaContentSignerBuilder("SHA256withRSA")
                .setProvider(ShadowNativeCrypto.BC).build(key.getPrivate()));
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
                .setProvider(ShadowNativeCrypto.BC).build("SHA256withRSA", key.getPrivate(), cert),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                new ASN1ObjectIdentifier("1.2.156.1"));
        tokens.addCertificates(new CollectionStore<>(Collections.singletonList(cert)));
        responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
    }

    /**
     * @return 批准的TimeStampResp(DER)
     */
    public byte[] respond(byte[] timeStampReq) throws Exception {
        // Serial numbers restart at 1 in each new instance, so two instances can issue tokens with
        // the same serial, whereas RFC 3161 requires a TSA's serials to be unique across all its
        // tokens.
        return responses.generateGrantedResponse(new TimeStampRequest(timeStampReq), BigInteger.valueOf(++serial),
                new Date()).getEncoded();
    }
}
