/*
 * Stand-in for the native engine (libsmkernel_111f and libSCAP), which cannot be had here: a
 * Robolectric shadow of NativeCrypto that does the engine's work with BouncyCastle. It keeps its
 * state in <files dir>/scap/store.properties; private keys are only stored sealed under their PIN
 * (PBKDF2-HMAC-SHA256 and AES-GCM). Every failed call appends a line to the MLog file.
 */
package cfca.mobile.scap;

import android.content.Context;

import cfca.mobile.constant.CFCAPublicConstant;

import com.lorvatix.mobile.log.ShadowMLog;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.agreement.SM2KeyExchange;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMModeCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.SM2KeyExchangePrivateParameters;
import org.bouncycastle.crypto.params.SM2KeyExchangePublicParameters;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import javax.security.auth.x500.X500Principal;

@Implements(value = NativeCrypto.class, isInAndroidSdk = false)
public class ShadowNativeCrypto {

    /** 无此证书，或没有与证书匹配的密钥 */
    static final int NO_CERT = 0x20022001;
    /** PIN码错误 */
    static final int WRONG_PIN = 0x20022002;
    /** 数据无法解析或校验失败 */
    static final int BAD_DATA = 0x20022003;
    /** 不支持的哈希、格式或密钥组合 */
    static final int UNSUPPORTED = 0x20022004;

    public static final Provider BC = new BouncyCastleProvider();

    private static final int SM2 = CFCAPublicConstant.CERT_TYPE.CERT_SM2.code();
    private static final int SM3 = CFCAPublicConstant.HASH_TYPE.HASH_SM3.code();
    private static final int MD5_SHA1 = CFCAPublicConstant.HASH_TYPE.HASH_MD5_SHA1.code();
    private static final int PKCS1 = CFCAPublicConstant.SIGN_FORMAT.SIGN_PKCS1.code();
    private static final int DES3 = CFCAPublicConstant.SYMMETRIC_ALGORITHM.ALG_DES3CBC.code();
    private static final int RC4 = CFCAPublicConstant.SYMMETRIC_ALGORITHM.ALG_RC4.code();
    private static final int SM4 = CFCAPublicConstant.SYMMETRIC_ALGORITHM.ALG_SM4.code();

    /** 下标为HASH_TYPE代码 */
    private static final ASN1ObjectIdentifier[] DIGESTS = {null, OIWObjectIdentifiers.idSHA1,
            NISTObjectIdentifiers.id_sha256, GMObjectIdentifiers.sm3, null, NISTObjectIdentifiers.id_sha384,
            NISTObjectIdentifiers.id_sha512};
    private static final String[] HASH_NAMES = {null, "SHA1", "SHA256", "SM3", null, "SHA384", "SHA512"};

    /** SM2默认用户ID */
    private static final byte[] SM2_ID = "1234567812345678".getBytes(StandardCharsets.US_ASCII);

    private static final SecureRandom RANDOM = new SecureRandom();

    /** 存储中各证书字段的前缀，后接证书序列号 */
    private static final String[] CERT_FIELDS = {"cert.", "owner.", "pair.", "env."};

    private File store;

    /** 失败的代码 */
    static final class Failure extends Exception {
        final int code;

        Failure(int code) {
            this.code = code;
        }
    }

    /**
     * 不加载任何库，只设置静态块中的日志文件名
     */
    @Implementation
    protected static void __staticInitializer__() {
        ReflectionHelpers.setStaticField(NativeCrypto.class, "logFileName", File.separator + "cfcascap.log");
    }

    @Implementation
    protected void init(Context context, int version) {
        File dir = new File(context.getFilesDir(), "scap");
        dir.mkdirs();
        store = new File(dir, "store.properties");
    }

    @Implementation
    protected JniResult<byte[]> createP10Request(String dn, String pin, int certType, int certSys) {
        return call("createP10Request", () -> {
            KeyPair pair = newKeyPair(certType);
            Properties p = load();
            String id = Long.toHexString(RANDOM.nextLong());
            p.setProperty("key." + id, b64(seal(pin, pair.getPrivate().getEncoded())));
            p.setProperty("pub." + id, b64(pair.getPublic().getEncoded()));
            save(p);
            return new JcaPKCS10CertificationRequestBuilder(X500Name.getInstance(new X500Principal(dn).getEncoded()), pair.getPublic())
                    .build(new JcaContentSignerBuilder(certType == SM2 ? "SM3withSM2" : "SHA256withRSA")
                            .setProvider(BC).build(pair.getPrivate())).getEncoded();
        });
    }

    @Implementation
    protected int importCert(byte[] certs) {
        return call("importCert", () -> {
            Properties p = load();
            bind(p, new X509CertificateHolder(certs));
            save(p);
            return null;
        }).getErrorCode();
    }

    @Implementation
    protected int importDoubleCert(byte[] signCert, byte[] encCert, String encPrivateKey) {
        return call("importDoubleCert", () -> {
            X509CertificateHolder enc = new X509CertificateHolder(encCert);
            EnvelopedData.getInstance(ContentInfo.getInstance(unb64(encPrivateKey)).getContent());
            Properties p = load();
            String signSn = bind(p, new X509CertificateHolder(signCert));
            String encSn = enc.getSerialNumber().toString(16);
            p.setProperty("cert." + encSn, b64(encCert));
            p.setProperty("owner." + encSn, p.getProperty("owner." + signSn));
            p.setProperty("env." + encSn, encPrivateKey);
            p.setProperty("pair." + encSn, signSn);
            p.setProperty("pair." + signSn, encSn);
            save(p);
            return null;
        }).getErrorCode();
    }

    @Implementation
    protected int deleteCert(String certSN) {
        return call("deleteCert", () -> {
            Properties p = load();
            owner(p, certSN);
            for (String sn : new String[]{certSN, p.getProperty("pair." + certSN)}) {
                if (sn == null) {
                    continue;
                }
                String id = p.getProperty("owner." + sn);
                p.remove("key." + id);
                p.remove("pub." + id);
                for (String field : CERT_FIELDS) {
                    p.remove(field + sn);
                }
            }
            save(p);
            return null;
        }).getErrorCode();
    }

    @Implementation
    protected int deleteAllCert() {
        return call("deleteAllCert", () -> {
            save(new Properties());
            return null;
        }).getErrorCode();
    }

    @Implementation
    protected int changePwd(String oldPin, String newPin, String certSN) {
        return call("changePwd", () -> {
            Properties p = load();
            String key = "key." + owner(p, certSN);
            p.setProperty(key, b64(seal(newPin, unseal(oldPin, unb64(p.getProperty(key))))));
            save(p);
            return null;
        }).getErrorCode();
    }

    @Implementation
    protected JniResult<List<CFCACertificate>> getAllCert() {
        return call("getAllCert", () -> {
            Properties p = load();
            List<CFCACertificate> list = new ArrayList<>();
            for (String name : new TreeSet<>(p.stringPropertyNames())) {
                if (name.startsWith("cert.")) {
                    list.add(certificate(unb64(p.getProperty(name))));
                }
            }
            return list;
        });
    }

    @Implementation
    protected JniResult<CFCACertificate> parseCertificate(byte[] certData) {
        return call("parseCertificate", () -> certificate(certData));
    }

    @Implementation
    protected JniResult<byte[]> envelopeEncryption(byte[] plain, int alg, byte[] certs) {
        return call("envelopeEncryption", () -> envelope(plain, alg, certs));
    }

    @Implementation
    protected JniResult<byte[]> envelopeDecryption(String password, byte[] envelopeBs, String certSN) {
        return call("envelopeDecryption", () -> open(envelopeBs, privateKey(load(), password, certSN)));
    }

    @Implementation
    protected JniResult<byte[]> signMsg(String pwd, byte[] eSrc, int hash, int signFormat, String certSN) {
        return call("signMsg", () -> sign(pwd, digest(hash, eSrc), eSrc, hash, signFormat, certSN));
    }

    @Implementation
    protected JniResult<byte[]> signHashData(String pwd, byte[] eSrc, int hash, int signFormat, String certSN) {
        return call("signHashData", () -> sign(pwd, eSrc, null, hash, signFormat, certSN));
    }

    @Implementation
    protected JniResult<byte[]> generateTimestampReq(int hash, byte[] signature) {
        return call("generateTimestampReq", () -> {
            TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
            generator.setCertReq(true);
            return generator.generate(digestAlgorithm(hash), digest(hash, signature)).getEncoded();
        });
    }

    @Implementation
    protected JniResult<byte[]> updateTimestamp(byte[] signature, byte[] timestamp) {
        return call("updateTimestamp", () -> withTimestamp(new CMSSignedData(signature), timestamp));
    }

    /**
     * 参数按SCAP传入的顺序：PKCS1签名值、签名证书、时间戳应答、原文、是否包含原文、哈希代码
     */
    @Implementation
    protected JniResult<byte[]> encodeP7WithTimestamp(byte[] pkcs1Signature, byte[] certificate, byte[] timestampResp,
                                                      byte[] src, boolean withSrc, int hashCode) {
        return call("encodeP7WithTimestamp", () -> {
            X509CertificateHolder cert = new X509CertificateHolder(certificate);
            boolean sm2 = certType(cert.getSubjectPublicKeyInfo()) == SM2;
            checkCombination(sm2, hashCode, CFCAPublicConstant.SIGN_FORMAT.SIGN_PKCS7_D.code());
            AlgorithmIdentifier algorithm = new DefaultSignatureAlgorithmIdentifierFinder()
                    .find(HASH_NAMES[hashCode] + (sm2 ? "withSM2" : "withRSA"));
            ContentSigner given = new ContentSigner() {
                @Override
                public AlgorithmIdentifier getAlgorithmIdentifier() {
                    return algorithm;
                }

                @Override
                public OutputStream getOutputStream() {
                    return OutputStream.nullOutputStream();
                }

                @Override
                public byte[] getSignature() {
                    return pkcs1Signature;
                }
            };
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider(BC).build())
                    .setDirectSignature(true).build(given, cert));
            generator.addCertificate(cert);
            CMSSignedData p7 = generator.generate(new CMSProcessableByteArray(src == null ? new byte[0] : src), withSrc);
            return withTimestamp(p7, timestampResp);
        });
    }

    @Implementation
    protected JniResult<byte[]> sm2dh(String pwd, String certSN, byte[] ra, byte[] pb, byte[] rb,
                                      int keyBitLen) {
        return call("sm2dh", () -> {
            ECPrivateKeyParameters own = (ECPrivateKeyParameters) PrivateKeyFactory.createKey(
                    privateKey(load(), pwd, certSN));
            ECDomainParameters domain = own.getParameters();
            SM2KeyExchange exchange = new SM2KeyExchange();
            exchange.init(new ParametersWithID(new SM2KeyExchangePrivateParameters(true, own,
                    new ECPrivateKeyParameters(new BigInteger(1, ra), domain)), SM2_ID));
            return exchange.calculateKey(keyBitLen, new ParametersWithID(new SM2KeyExchangePublicParameters(
                    new ECPublicKeyParameters(domain.getCurve().decodePoint(pb), domain),
                    new ECPublicKeyParameters(domain.getCurve().decodePoint(rb), domain)), SM2_ID));
        });
    }

    /**
     * 新的密钥对
     *
     * @param certType CERT_TYPE代码
     */
    public static KeyPair newKeyPair(int certType) throws Exception {
        KeyPairGenerator generator;
        if (certType == SM2) {
            generator = KeyPairGenerator.getInstance("EC", BC);
            generator.initialize(new ECGenParameterSpec("sm2p256v1"), RANDOM);
        } else if (certType == CFCAPublicConstant.CERT_TYPE.CERT_RSA1024.code()
                || certType == CFCAPublicConstant.CERT_TYPE.CERT_RSA2048.code()) {
            generator = KeyPairGenerator.getInstance("RSA", BC);
            generator.initialize(certType == CFCAPublicConstant.CERT_TYPE.CERT_RSA1024.code() ? 1024 : 2048, RANDOM);
        } else {
            throw new Failure(UNSUPPORTED);
        }
        return generator.generateKeyPair();
    }

    /**
     * @return 公钥的CERT_TYPE代码
     */
    public static int certType(SubjectPublicKeyInfo key) throws IOException {
        if (X9ObjectIdentifiers.id_ecPublicKey.equals(key.getAlgorithm().getAlgorithm())) {
            return SM2;
        }
        return RSAPublicKey.getInstance(key.parsePublicKey()).getModulus().bitLength() > 1024
                ? CFCAPublicConstant.CERT_TYPE.CERT_RSA2048.code() : CFCAPublicConstant.CERT_TYPE.CERT_RSA1024.code();
    }

    /**
     * 数字信封：CMS EnvelopedData，RSA证书以PKCS#1 v1.5、SM2证书以SM2加密内容密钥
     *
     * @param alg SYMMETRIC_ALGORITHM代码，SM2证书只用SM4，RSA证书只用DES3-CBC或RC4
     */
    public static byte[] envelope(byte[] plain, int alg, byte[] certDer) throws Exception {
        X509CertificateHolder cert = new X509CertificateHolder(certDer);
        boolean sm2 = certType(cert.getSubjectPublicKeyInfo()) == SM2;
        if (sm2 != (alg == SM4) || (alg != DES3 && alg != RC4 && alg != SM4)) {
            throw new Failure(UNSUPPORTED);
        }
        byte[] key = random(alg == DES3 ? 24 : 16);
        AlgorithmIdentifier contentAlgorithm = alg == RC4 ? new AlgorithmIdentifier(PKCSObjectIdentifiers.rc4)
                : new AlgorithmIdentifier(alg == DES3 ? PKCSObjectIdentifiers.des_EDE3_CBC : GMObjectIdentifiers.sms4_cbc,
                new DEROctetString(random(alg == DES3 ? 8 : 16)));
        KeyTransRecipientInfo recipient = new KeyTransRecipientInfo(
                new RecipientIdentifier(new IssuerAndSerialNumber(cert.toASN1Structure())),
                new AlgorithmIdentifier(sm2 ? GMObjectIdentifiers.sm2encrypt : PKCSObjectIdentifiers.rsaEncryption),
                new DEROctetString(asymmetric(true, PublicKeyFactory.createKey(cert.getSubjectPublicKeyInfo()), key)));
        EncryptedContentInfo content = new EncryptedContentInfo(CMSObjectIdentifiers.data, contentAlgorithm,
                new DEROctetString(symmetric(true, contentAlgorithm, key, plain)));
        return new ContentInfo(CMSObjectIdentifiers.envelopedData, new EnvelopedData(null,
                new DERSet(new RecipientInfo(recipient)), content, (ASN1Set) null)).getEncoded(ASN1Encoding.DER);
    }

    /**
     * 用PKCS#8私钥打开数字信封
     */
    private static byte[] open(byte[] envelope, byte[] privateKey) throws Exception {
        EnvelopedData data = EnvelopedData.getInstance(ContentInfo.getInstance(envelope).getContent());
        KeyTransRecipientInfo recipient = KeyTransRecipientInfo.getInstance(
                RecipientInfo.getInstance(data.getRecipientInfos().getObjectAt(0)).getInfo());
        byte[] key = asymmetric(false, PrivateKeyFactory.createKey(privateKey), recipient.getEncryptedKey().getOctets());
        EncryptedContentInfo content = data.getEncryptedContentInfo();
        return symmetric(false, content.getContentEncryptionAlgorithm(), key, content.getEncryptedContent().getOctets());
    }

    private static byte[] asymmetric(boolean encrypt, AsymmetricKeyParameter key, byte[] in)
            throws InvalidCipherTextException {
        if (key instanceof ECKeyParameters) {
            SM2Engine engine = new SM2Engine();
            engine.init(encrypt, encrypt ? new ParametersWithRandom(key, RANDOM) : key);
            return engine.processBlock(in, 0, in.length);
        }
        PKCS1Encoding engine = new PKCS1Encoding(new RSAEngine());
        engine.init(encrypt, key);
        return engine.processBlock(in, 0, in.length);
    }

    private static byte[] symmetric(boolean encrypt, AlgorithmIdentifier algorithm, byte[] key, byte[] in)
            throws InvalidCipherTextException {
        if (PKCSObjectIdentifiers.rc4.equals(algorithm.getAlgorithm())) {
            RC4Engine rc4 = new RC4Engine();
            rc4.init(encrypt, new KeyParameter(key));
            byte[] out = new byte[in.length];
            rc4.processBytes(in, 0, in.length, out, 0);
            return out;
        }
        BlockCipher engine = PKCSObjectIdentifiers.des_EDE3_CBC.equals(algorithm.getAlgorithm())
                ? new DESedeEngine() : new SM4Engine();
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(engine));
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key),
                ASN1OctetString.getInstance(algorithm.getParameters()).getOctets()));
        byte[] out = new byte[cipher.getOutputSize(in.length)];
        int length = cipher.processBytes(in, 0, in.length, out, 0);
        return Arrays.copyOf(out, length + cipher.doFinal(out, length));
    }

    /**
     * 签名
     *
     * @param hash 原文或调用者给出的摘要
     * @param data 原文，签名摘要时为null
     */
    private byte[] sign(String pin, byte[] hash, byte[] data, int hashCode, int format, String sn) throws Exception {
        Properties p = load();
        byte[] privateKey = privateKey(p, pin, sn);
        X509CertificateHolder cert = new X509CertificateHolder(unb64(p.getProperty("cert." + sn)));
        boolean sm2 = certType(cert.getSubjectPublicKeyInfo()) == SM2;
        checkCombination(sm2, hashCode, format);
        if (format == PKCS1) {
            if (!sm2) {
                return asymmetric(true, PrivateKeyFactory.createKey(privateKey), hashCode == MD5_SHA1 ? hash
                        : new DigestInfo(digestAlgorithm(hashCode), hash).getEncoded(ASN1Encoding.DER));
            } else if (data == null) {
                return sm2Sign((ECPrivateKeyParameters) PrivateKeyFactory.createKey(privateKey), hash);
            }
        }
        PrivateKey key = KeyFactory.getInstance(sm2 ? "EC" : "RSA", BC).generatePrivate(new PKCS8EncodedKeySpec(privateKey));
        String algorithm = HASH_NAMES[hashCode] + (sm2 ? "withSM2" : "withRSA");
        if (format == PKCS1) {
            Signature signature = Signature.getInstance(algorithm, BC);
            signature.initSign(key, RANDOM);
            signature.update(data);
            return signature.sign();
        }
        // PKCS7: the messageDigest attribute carries the given hash
        DigestCalculatorProvider given = digestAlgorithm -> new DigestCalculator() {
            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return digestAlgorithm;
            }

            @Override
            public OutputStream getOutputStream() {
                return OutputStream.nullOutputStream();
            }

            @Override
            public byte[] getDigest() {
                return hash;
            }
        };
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(given)
                .build(new JcaContentSignerBuilder(algorithm).setProvider(BC).build(key), cert));
        generator.addCertificate(cert);
        return generator.generate(new CMSProcessableByteArray(data == null ? new byte[0] : data),
                format == CFCAPublicConstant.SIGN_FORMAT.SIGN_PKCS7_A.code()).getEncoded(ASN1Encoding.DER);
    }

    /**
     * SM2只用SM3，RSA不用SM3；MD5_SHA1只用于RSA的PKCS1签名
     */
    private static void checkCombination(boolean sm2, int hashCode, int format) throws Failure {
        if (sm2 != (hashCode == SM3) || (hashCode == MD5_SHA1 && format != PKCS1)) {
            throw new Failure(UNSUPPORTED);
        }
    }

    /**
     * SM2签名，hash即e = SM3(Z||M)
     */
    private static byte[] sm2Sign(ECPrivateKeyParameters key, byte[] hash) throws IOException {
        ECDomainParameters domain = key.getParameters();
        BigInteger n = domain.getN();
        BigInteger e = new BigInteger(1, hash);
        while (true) {
            BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RANDOM);
            BigInteger r = e.add(domain.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
            BigInteger s = key.getD().add(BigInteger.ONE).modInverse(n)
                    .multiply(k.subtract(r.multiply(key.getD()))).mod(n);
            if (r.signum() != 0 && !r.add(k).equals(n) && s.signum() != 0) {
                return StandardDSAEncoding.INSTANCE.encode(n, r, s);
            }
        }
    }

    /**
     * 把时间戳应答中的令牌加到第一个签名者的非签名属性中
     */
    private static byte[] withTimestamp(CMSSignedData p7, byte[] timestampResp) throws Exception {
        TimeStampToken token = new TimeStampResponse(timestampResp).getTimeStampToken();
        if (token == null) {
            throw new Failure(BAD_DATA);
        }
        List<SignerInformation> signers = new ArrayList<>(p7.getSignerInfos().getSigners());
        SignerInformation first = signers.get(0);
        AttributeTable unsigned = first.getUnsignedAttributes();
        unsigned = (unsigned == null ? new AttributeTable(new Hashtable<>()) : unsigned).add(
                PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, token.toCMSSignedData().toASN1Structure());
        signers.set(0, SignerInformation.replaceUnsignedAttributes(first, unsigned));
        return CMSSignedData.replaceSigners(p7, new SignerInformationStore(signers)).getEncoded(ASN1Encoding.DER);
    }

    private static AlgorithmIdentifier digestAlgorithm(int hashCode) {
        return new DefaultDigestAlgorithmIdentifierFinder().find(DIGESTS[hashCode]);
    }

    private static byte[] digest(int hashCode, byte[] data) throws Exception {
        if (hashCode == MD5_SHA1) {
            return Arrays.concatenate(MessageDigest.getInstance("MD5", BC).digest(data),
                    MessageDigest.getInstance("SHA1", BC).digest(data));
        }
        return MessageDigest.getInstance(DIGESTS[hashCode].getId(), BC).digest(data);
    }

    /**
     * 证书对象，与基础库相同
     */
    private static CFCACertificate certificate(byte[] der) throws IOException {
        X509CertificateHolder holder = new X509CertificateHolder(der);
        KeyUsage usage = KeyUsage.fromExtensions(holder.getExtensions());
        int usageCode = usage == null ? CFCAPublicConstant.KEY_USAGE.USAGE_SIGN_AND_ENCRYPT.code()
                : (usage.hasUsages(KeyUsage.digitalSignature) || usage.hasUsages(KeyUsage.nonRepudiation)
                ? CFCAPublicConstant.KEY_USAGE.USAGE_SIGN.code() : 0)
                | (usage.hasUsages(KeyUsage.keyEncipherment) || usage.hasUsages(KeyUsage.dataEncipherment)
                || usage.hasUsages(KeyUsage.keyAgreement) ? CFCAPublicConstant.KEY_USAGE.USAGE_ENCRYPT.code() : 0);
        RDN[] cn = holder.getSubject().getRDNs(BCStyle.CN);
        return new CFCACertificateImpl.Builder()
                .serialNumber(holder.getSerialNumber().toString(16))
                .issuerDN(new X500Principal(holder.getIssuer().getEncoded()).toString())
                .subjectDN(new X500Principal(holder.getSubject().getEncoded()).toString())
                .subjectCN(cn.length == 0 ? null : IETFUtils.valueToString(cn[0].getFirst().getValue()))
                .notBefore(holder.getNotBefore().getTime() / 1000)
                .notAfter(holder.getNotAfter().getTime() / 1000)
                .content(der)
                .publicKey(holder.getSubjectPublicKeyInfo().getPublicKeyData().getBytes())
                .certType(certType(holder.getSubjectPublicKeyInfo()))
                .usage(usageCode)
                .build();
    }

    /**
     * 把证书存到公钥与之相同的密钥下
     *
     * @return 证书序列号
     */
    private static String bind(Properties p, X509CertificateHolder cert) throws Exception {
        byte[] publicKey = cert.getSubjectPublicKeyInfo().getEncoded();
        for (String name : p.stringPropertyNames()) {
            if (name.startsWith("pub.") && java.util.Arrays.equals(publicKey, unb64(p.getProperty(name)))) {
                String sn = cert.getSerialNumber().toString(16);
                p.setProperty("cert." + sn, b64(cert.getEncoded()));
                p.setProperty("owner." + sn, name.substring("pub.".length()));
                return sn;
            }
        }
        throw new Failure(NO_CERT);
    }

    /**
     * @return 证书所用密钥的标识
     */
    private static String owner(Properties p, String sn) throws Failure {
        String id = p.getProperty("owner." + sn);
        if (id == null) {
            throw new Failure(NO_CERT);
        }
        return id;
    }

    /**
     * 证书的PKCS#8私钥；双证书的加密私钥在信封中，由签名私钥打开
     */
    private static byte[] privateKey(Properties p, String pin, String sn) throws Exception {
        byte[] key = unseal(pin, unb64(p.getProperty("key." + owner(p, sn))));
        String envelope = p.getProperty("env." + sn);
        return envelope == null ? key : open(unb64(envelope), key);
    }

    private static byte[] seal(String pin, byte[] plain) throws InvalidCipherTextException {
        byte[] salt = random(16);
        byte[] iv = random(12);
        return Arrays.concatenate(salt, iv, gcm(true, pin, salt, iv, plain));
    }

    private static byte[] unseal(String pin, byte[] sealed) throws Failure {
        try {
            return gcm(false, pin, Arrays.copyOfRange(sealed, 0, 16), Arrays.copyOfRange(sealed, 16, 28),
                    Arrays.copyOfRange(sealed, 28, sealed.length));
        } catch (InvalidCipherTextException e) {
            throw new Failure(WRONG_PIN);
        }
    }

    private static byte[] gcm(boolean seal, String pin, byte[] salt, byte[] iv, byte[] in)
            throws InvalidCipherTextException {
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
        generator.init(pin.getBytes(StandardCharsets.UTF_8), salt, 10000);
        GCMModeCipher cipher = GCMBlockCipher.newInstance(AESEngine.newInstance());
        cipher.init(seal, new AEADParameters((KeyParameter) generator.generateDerivedParameters(256), 128, iv));
        byte[] out = new byte[cipher.getOutputSize(in.length)];
        cipher.doFinal(out, cipher.processBytes(in, 0, in.length, out, 0));
        return out;
    }

    private Properties load() throws IOException {
        Properties p = new Properties();
        if (store.exists()) {
            try (InputStream in = new FileInputStream(store)) {
                p.load(in);
            }
        }
        return p;
    }

    private void save(Properties p) throws IOException {
        try (OutputStream out = new FileOutputStream(store)) {
            p.store(out, null);
        }
    }

    /**
     * 执行并转换为JniResult；失败时写日志
     */
    private static <T> JniResult<T> call(String method, Callable<T> job) {
        int code;
        try {
            return new JniResult<>(JniResult.CODE_SUCCESS, job.call());
        } catch (Failure f) {
            code = f.code;
        } catch (Exception e) {
            code = BAD_DATA;
        }
        ShadowMLog.append(method + " failed: 0x" + Integer.toHexString(code));
        return new JniResult<>(code, null);
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private static byte[] unb64(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
