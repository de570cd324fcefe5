/*
 * Certificate value that the nested Builder fills from native-library fields and that can cross
 * process boundaries as a Parcelable. Builder converts second-based validity times to milliseconds
 * and integer type and usage codes to enums before build passes everything to the private
 * constructor. Getters derive views on demand: dates from the stored milliseconds, Base64 and
 * copied forms of the DER bytes, and a comma-joined subject DN. writeToParcel and the Parcel
 * constructor must keep the same field order, and enums travel as ordinals.
 */
package cfca.mobile.scap;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import cfca.mobile.constant.CFCAPublicConstant;

import java.util.Arrays;
import java.util.Date;

class CFCACertificateImpl implements CFCACertificate {

    /**
     * Raw DER bytes of the certificate; getDercode and getCertEncode both derive from it, so it
     * must be set before either is called.
     */
    private final byte[] content;

    private final String serialNumber;
    private final String issuerDN;
    /**
     * Validity bounds in epoch milliseconds, already scaled from seconds by Builder.
     */
    private final long notBeforeMSec;
    private final long notAfterMSec;
    private final String subjectDN;
    private final String subjectCN;
    private final CFCAPublicConstant.CERT_TYPE cert;
    private final CFCAPublicConstant.KEY_USAGE usage;
    private final byte[] publicKey;

    private CFCACertificateImpl(Builder builder) {
        serialNumber = builder.serialNumber;
        issuerDN = builder.issuerDN;
        notBeforeMSec = builder.notBeforeMSec;
        notAfterMSec = builder.notAfterMSec;
        subjectDN = builder.subjectDN;
        subjectCN = builder.subjectCN;
        cert = builder.cert;
        usage = builder.usage;
        content = builder.content;
        publicKey = builder.publicKey;
    }

    @Override
    public byte[] getDercode() {
        // Returns a fresh copy so callers cannot alter the stored DER bytes; a null content makes
        // this throw.
        return Arrays.copyOf(content, content.length);
    }

    @Override
    public byte[] getPublicKey() {
        return publicKey;
    }

    @Override
    public String getCertEncode() {
        // NO_WRAP yields one unbroken Base64 line, with no line breaks inserted every 76
        // characters.
        return Base64.encodeToString(content, Base64.NO_WRAP);
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String getIssuerDN() {
        return issuerDN;
    }

    @Override
    public Date getNotBefore() {
        return new Date(notBeforeMSec);
    }

    @Override
    public Date getNotAfter() {
        return new Date(notAfterMSec);
    }

    @Override
    public String getSubjectDN() {
        return subjectDN;
    }

    @Override
    public String getSubjectDNForRA() {
        // An empty or null subject DN gives null; otherwise each comma-space becomes a plain
        // comma, e.g. "CN=a, O=b" becomes "CN=a,O=b".
        return TextUtils.isEmpty(subjectDN) ? null : subjectDN.replace(", ", ",");
    }

    @Override
    public String getSubjectCN() {
        return subjectCN;
    }

    @Override
    @Deprecated
    public CFCAPublicConstant.CERT_TYPE getCert() {
        return cert;
    }

    @Override
    public CFCAPublicConstant.CERT_TYPE getCertType() {
        return cert;
    }

    @Override
    public CFCAPublicConstant.KEY_USAGE getKeyUsage() {
        return usage;
    }

    /**
     * 将基础库的代码转换为SDK约定的枚举
     *
     * @param code 证书类型代码
     */
    private static CFCAPublicConstant.CERT_TYPE convertToCert(int code) {
        // Any code that matches neither RSA value falls through to SM2, so an unknown code is
        // reported as SM2 rather than rejected.
        if (code == CFCAPublicConstant.CERT_TYPE.CERT_RSA1024.code()) {
            return CFCAPublicConstant.CERT_TYPE.CERT_RSA1024;
        } else if (code == CFCAPublicConstant.CERT_TYPE.CERT_RSA2048.code()) {
            return CFCAPublicConstant.CERT_TYPE.CERT_RSA2048;
        } else {
            return CFCAPublicConstant.CERT_TYPE.CERT_SM2;
        }
    }

    /**
     * 将基础代码的代码转换为SDK约定的枚举
     *
     * @param code 证书用途代码
     */
    private static CFCAPublicConstant.KEY_USAGE convertToUage(int code) {
        // Codes matching none of the three explicit usages, unknown values included, map to
        // USAGE_SIGN_AND_ENCRYPT.
        if (code == CFCAPublicConstant.KEY_USAGE.USAGE_NONE.code()) {
            return CFCAPublicConstant.KEY_USAGE.USAGE_NONE;
        } else if (code == CFCAPublicConstant.KEY_USAGE.USAGE_SIGN.code()) {
            return CFCAPublicConstant.KEY_USAGE.USAGE_SIGN;
        } else if (code == CFCAPublicConstant.KEY_USAGE.USAGE_ENCRYPT.code()) {
            return CFCAPublicConstant.KEY_USAGE.USAGE_ENCRYPT;
        } else {
            return CFCAPublicConstant.KEY_USAGE.USAGE_SIGN_AND_ENCRYPT;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.serialNumber);
        dest.writeString(this.issuerDN);
        dest.writeLong(this.notBeforeMSec);
        dest.writeLong(this.notAfterMSec);
        dest.writeString(this.subjectDN);
        dest.writeString(this.subjectCN);
        // Enums are written as ordinals with -1 standing for null, so reordering either enum's
        // constants changes what a parcel written earlier decodes to.
        dest.writeInt(this.cert == null ? -1 : this.cert.ordinal());
        dest.writeInt(this.usage == null ? -1 : this.usage.ordinal());
        dest.writeByteArray(this.content);
        dest.writeByteArray(this.publicKey);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other misreads every later field.
     */
    protected CFCACertificateImpl(Parcel in) {
        this.serialNumber = in.readString();
        this.issuerDN = in.readString();
        this.notBeforeMSec = in.readLong();
        this.notAfterMSec = in.readLong();
        this.subjectDN = in.readString();
        this.subjectCN = in.readString();
        int tmpCert = in.readInt();
        // Turns the ordinal back into the constant by indexing values(); -1 restores null.
        this.cert = tmpCert == -1 ? null : CFCAPublicConstant.CERT_TYPE.values()[tmpCert];
        int tmpUsage = in.readInt();
        this.usage = tmpUsage == -1 ? null : CFCAPublicConstant.KEY_USAGE.values()[tmpUsage];
        this.content = in.createByteArray();
        this.publicKey = in.createByteArray();
    }

    /**
     * Creator required by the Parcelable contract; the framework calls createFromParcel to rebuild
     * instances and newArray to size typed arrays.
     */
    public static final Parcelable.Creator<CFCACertificateImpl> CREATOR = new Parcelable.Creator<CFCACertificateImpl>() {
        @Override
        public CFCACertificateImpl createFromParcel(Parcel source) {
            return new CFCACertificateImpl(source);
        }

        @Override
        public CFCACertificateImpl[] newArray(int size) {
            return new CFCACertificateImpl[size];
        }
    };

    /**
     * <p>证书构建类，这是一个内部类。只在证书初始化时使用！</p>
     */
    static class Builder {

        private byte[] content;

        private String serialNumber;

        private String issuerDN;

        private long notBeforeMSec;
        private long notAfterMSec;

        private String subjectDN;
        private String subjectCN;

        private CFCAPublicConstant.CERT_TYPE cert;
        private CFCAPublicConstant.KEY_USAGE usage;

        private byte[] publicKey;

        public Builder serialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
            return this;
        }

        public Builder issuerDN(String issuerDN) {
            this.issuerDN = issuerDN;
            return this;
        }

        public Builder notBefore(long notBefore) {
            // Input is in seconds; multiplying by 1000 gives milliseconds, e.g. 60 becomes 60000.
            this.notBeforeMSec = notBefore * 1000L;
            return this;
        }

        public Builder notAfter(long notAfter) {
            this.notAfterMSec = notAfter * 1000L;
            return this;
        }

        public Builder subjectDN(String subjectDN) {
            this.subjectDN = subjectDN;
            return this;
        }

        public Builder subjectCN(String subjectCN) {
            this.subjectCN = subjectCN;
            return this;
        }

        public Builder certType(int cert) {
            // Converts immediately, so a builder-set type is always a CERT_TYPE constant, never an
            // unknown code.
            this.cert = convertToCert(cert);
            return this;
        }

        public Builder usage(int usage) {
            this.usage = convertToUage(usage);
            return this;
        }

        public Builder content(byte[] content) {
            this.content = content;
            return this;
        }

        public Builder publicKey(byte[] publicKey) {
            this.publicKey = publicKey;
            return this;
        }

        /**
         * Unset fields keep their defaults: null references and zero times, which become the epoch
         * in getNotBefore and getNotAfter.
         */
        public CFCACertificate build() {
            return new CFCACertificateImpl(this);
        }
    }
}
