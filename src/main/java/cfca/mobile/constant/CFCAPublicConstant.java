/*
 * Six enums give the options for certificate key type, key usage, single or dual certificate,
 * hash, signature format and envelope cipher. Each constant carries a fixed integer that code()
 * returns. That integer is not the ordinal: CERT_RSA1024 has ordinal 0 but code 1.
 */
package cfca.mobile.constant;

/**
 * SDK公开的常量，每个枚举的code()为基础库约定的代码。
 * 枚举以序号写入Parcel，声明顺序不可改变。
 */
public final class CFCAPublicConstant {

    /**
     * The constructor is private, so the holder class cannot be instantiated from outside and only
     * its nested enums are used.
     */
    private CFCAPublicConstant() {
    }

    /**
     * 证书算法类型
     */
    public enum CERT_TYPE {
        CERT_RSA1024(1), CERT_RSA2048(2), CERT_SM2(3);

        private final int code;

        CERT_TYPE(int code) {
            this.code = code;
        }

        /**
         * @return 基础库代码
         */
        public int code() {
            return code;
        }
    }

    /**
     * 证书用途
     */
    public enum KEY_USAGE {
        /**
         * USAGE_SIGN_AND_ENCRYPT is 3, the bitwise OR of USAGE_SIGN 1 and USAGE_ENCRYPT 2, and
         * USAGE_NONE 0 sets neither bit.
         */
        USAGE_NONE(0), USAGE_SIGN(1), USAGE_ENCRYPT(2), USAGE_SIGN_AND_ENCRYPT(3);

        private final int code;

        KEY_USAGE(int code) {
            this.code = code;
        }

        /**
         * @return 基础库代码
         */
        public int code() {
            return code;
        }
    }

    /**
     * 证书体系：单证书或双证书
     */
    public enum CERT_SYS {
        SINGLE_CERT(1), DUAL_CERT(2);

        private final int code;

        CERT_SYS(int code) {
            this.code = code;
        }

        /**
         * @return 基础库代码
         */
        public int code() {
            return code;
        }
    }

    /**
     * 哈希算法
     */
    public enum HASH_TYPE {
        /**
         * Codes run from 1 to 6 with no 0. HASH_MD5_SHA1 is 4, between SM3 and SHA384, so code
         * order does not follow digest size.
         */
        HASH_SHA1(1), HASH_SHA256(2), HASH_SM3(3), HASH_MD5_SHA1(4), HASH_SHA384(5), HASH_SHA512(6);

        private final int code;

        HASH_TYPE(int code) {
            this.code = code;
        }

        /**
         * @return 基础库代码
         */
        public int code() {
            return code;
        }
    }

    /**
     * 签名格式
     */
    public enum SIGN_FORMAT {
        SIGN_PKCS1(1), SIGN_PKCS7_A(2), SIGN_PKCS7_D(3);

        private final int code;

        SIGN_FORMAT(int code) {
            this.code = code;
        }

        /**
         * @return 基础库代码
         */
        public int code() {
            return code;
        }
    }

    /**
     * 数字信封使用的对称算法
     */
    public enum SYMMETRIC_ALGORITHM {
        ALG_DES3CBC(1), ALG_RC4(2), ALG_SM4(3);

        private final int code;

        SYMMETRIC_ALGORITHM(int code) {
            this.code = code;
        }

        /**
         * @return 基础库代码
         */
        public int code() {
            return code;
        }
    }
}
