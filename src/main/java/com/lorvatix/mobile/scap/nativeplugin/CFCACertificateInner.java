/*
 * Holds one certificate's fields as an immutable value implementing CFCACertificate. The value is
 * filled either through the nested Builder or from an Android Parcel. The Builder takes validity
 * times in seconds and type codes as integers. It stores the times as milliseconds and maps the
 * codes to CFCAPublicConstant enums through convertToCert and convertToUage. writeToParcel and the
 * Parcel constructor must handle the fields in exactly the same order, with -1 standing for a null
 * enum, so that CREATOR can rebuild an equal copy on the reading side.
 */
package com.lorvatix.mobile.scap.nativeplugin;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import cfca.mobile.constant.CFCAPublicConstant;
import cfca.mobile.scap.CFCACertificate;

import java.util.Arrays;
import java.util.Date;

class CFCACertificateInner implements CFCACertificate {

    /**
     * Raw certificate bytes; getCertEncode returns them Base64-encoded and getDercode returns a
     * copy of them.
     */
    private final byte[] content;

    private final String serialNumber;
    private final String issuerDN;
    /**
     * Validity bounds in epoch milliseconds, already multiplied up from the seconds the Builder
     * receives.
     */
    private final long notBeforeMSec;
    private final long notAfterMSec;
    private final String subjectDN;
    private final String subjectCN;
    private final byte[] publicKey;
    /**
     * Null when the Builder's certType was never called or the parcel carried -1; getCert and
     * getCertType both return this same field.
     */
    private final CFCAPublicConstant.CERT_TYPE cert;
    private final CFCAPublicConstant.KEY_USAGE usage;


    /**
     * Only the Builder reaches this constructor, and nothing is validated, so any field the
     * Builder never set stays null or zero.
     */
    private CFCACertificateInner(Builder builder) {
        this.serialNumber = builder.serialNumber;
        this.issuerDN = builder.issuerDN;
        this.notBeforeMSec = builder.notBeforeMSec;
        this.notAfterMSec = builder.notAfterMSec;
        this.subjectDN = builder.subjectDN;
        this.subjectCN = builder.subjectCN;
        this.cert = builder.cert;
        this.usage = builder.usage;
        this.content = builder.content;
        this.publicKey = builder.publicKey;
    }

    /**
     * Reads fields in the order writeToParcel writes them; changing one side without the other
     * shifts every later value.
     */
    protected CFCACertificateInner(Parcel in) {
        this.serialNumber = in.readString();
        this.issuerDN = in.readString();
        this.notBeforeMSec = in.readLong();
        this.notAfterMSec = in.readLong();
        this.subjectDN = in.readString();
        this.subjectCN = in.readString();
        // -1 marks a null enum; any other value is an index into values(), so writer and reader
        // need the same enum declaration order.
        final int certOrdinal = in.readInt();
        if (certOrdinal == -1) {
            this.cert = null;
        } else {
            this.cert = CFCAPublicConstant.CERT_TYPE.values()[certOrdinal];
        }
        final int usageOrdinal = in.readInt();
        if (usageOrdinal == -1) {
            this.usage = null;
        } else {
            this.usage = CFCAPublicConstant.KEY_USAGE.values()[usageOrdinal];
        }
        this.content = in.createByteArray();
        this.publicKey = in.createByteArray();
    }


    static class Builder {
        private String serialNumber;
        private String issuerDN;
        private long notBeforeMSec;
        private long notAfterMSec;
        private String subjectDN;
        private String subjectCN;
        private CFCAPublicConstant.CERT_TYPE cert;
        private CFCAPublicConstant.KEY_USAGE usage;
        private byte[] content;
        private byte[] publicKey;

        public Builder serialNumber(String sn) {
            this.serialNumber = sn;
            return this;
        }

        public Builder issuerDN(String issuerDN) {
            this.issuerDN = issuerDN;
            return this;
        }

        /**
         * Takes seconds and stores milliseconds, e.g. 60 becomes 60000.
         */
        public Builder notBefore(long notBeforeSec) {
            this.notBeforeMSec = notBeforeSec * 1000;
            return this;
        }

        public Builder notAfter(long notAfterSec) {
            this.notAfterMSec = notAfterSec * 1000;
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

        /**
         * Any code matching neither RSA type becomes CERT_SM2, see convertToCert.
         */
        public Builder certType(int cert) {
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

        public CFCACertificate build() {
            return new CFCACertificateInner(this);
        }
    }


    /**
     * Compares against each enum's code(), not its ordinal; an unmatched value such as -1 falls
     * through to CERT_SM2.
     */
    private static CFCAPublicConstant.CERT_TYPE convertToCert(int nCertType) {
        if (nCertType == CFCAPublicConstant.CERT_TYPE.CERT_RSA1024.code()) {
            return CFCAPublicConstant.CERT_TYPE.CERT_RSA1024;
        } else if (nCertType == CFCAPublicConstant.CERT_TYPE.CERT_RSA2048.code()) {
            return CFCAPublicConstant.CERT_TYPE.CERT_RSA2048;
        } else {
            return CFCAPublicConstant.CERT_TYPE.CERT_SM2;
        }
    }

    /**
     * Same fallback pattern: a code matching none of the first three usages yields
     * USAGE_SIGN_AND_ENCRYPT.
     */
    private static CFCAPublicConstant.KEY_USAGE convertToUage(int nKeyUsage) {
        if (nKeyUsage == CFCAPublicConstant.KEY_USAGE.USAGE_NONE.code()) {
            return CFCAPublicConstant.KEY_USAGE.USAGE_NONE;
        } else if (nKeyUsage == CFCAPublicConstant.KEY_USAGE.USAGE_SIGN.code()) {
            return CFCAPublicConstant.KEY_USAGE.USAGE_SIGN;
        } else if (nKeyUsage == CFCAPublicConstant.KEY_USAGE.USAGE_ENCRYPT.code()) {
            return CFCAPublicConstant.KEY_USAGE.USAGE_ENCRYPT;
        } else {
            return CFCAPublicConstant.KEY_USAGE.USAGE_SIGN_AND_ENCRYPT;
        }
    }

    @Override
    public String getCertEncode() {
        // NO_WRAP keeps the Base64 text on one line, and Utils sends this string to JS as
        // certEncode.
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
        // A new Date is built on each call from the stored milliseconds, so callers cannot change
        // the field through it.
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
        // Null and empty subject DNs both yield null.
        if (TextUtils.isEmpty(subjectDN)) {
            return null;
        }
        // Drops the space after each comma, e.g. CN=a, O=b becomes CN=a,O=b.
        return this.subjectDN.replace(", ", ",");
    }

    @Override
    public String getSubjectCN() {
        return subjectCN;
    }

    @Override
    public byte[] getDercode() {
        // Returns a copy, so changes made by the caller do not reach the stored bytes.
        return Arrays.copyOf(content, content.length);
    }

    @Override
    public byte[] getPublicKey() {
        // Unlike getDercode, hands back the stored array itself.
        return publicKey;
    }

    /**
     * Returns the same field as getCertType.
     */
    @Deprecated
    @Override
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


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.serialNumber);
        dest.writeString(this.issuerDN);
        dest.writeLong(this.notBeforeMSec);
        dest.writeLong(this.notAfterMSec);
        dest.writeString(this.subjectDN);
        dest.writeString(this.subjectCN);
        // Writes the ordinal, or -1 for null, matching the decoding in the Parcel constructor.
        dest.writeInt(this.cert == null ? -1 : this.cert.ordinal());
        dest.writeInt(this.usage == null ? -1 : this.usage.ordinal());
        dest.writeByteArray(this.content);
        dest.writeByteArray(this.publicKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android's Parcel machinery looks up this static field to rebuild instances through the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<CFCACertificateInner> CREATOR = new Parcelable.Creator<CFCACertificateInner>() {
        @Override
        public CFCACertificateInner createFromParcel(Parcel source) {
            return new CFCACertificateInner(source);
        }

        @Override
        public CFCACertificateInner[] newArray(int size) {
            return new CFCACertificateInner[size];
        }
    };
}
