package com.galvano.platform.common.utils;

/**
 * The AES key the server hands out (key/info): type, hex key and hex IV.
 */
public class CryptoInfo {
    /** Type 1: AES in CBC mode with PKCS5 padding. */
    static final int TYPE_AES_CBC = 1;

    private final int mType;
    private final String mKey;
    private final String mIv;

    public CryptoInfo(int type, String key, String iv) {
        mType = type;
        mKey = key;
        mIv = iv;
    }

    /**
     * A known type, a 128, 192 or 256 bit key and a 128 bit IV.
     */
    public boolean isValidCrypto() {
        int keyLength = mKey == null ? 0 : mKey.length();
        return mType == TYPE_AES_CBC && (keyLength == 32 || keyLength == 48 || keyLength == 64)
                && mIv != null && mIv.length() == 32;
    }

    public String getgKey() {
        return mKey;
    }

    public String getIvkey() {
        return mIv;
    }

    public String getEncryptType() {
        return "AES/CBC/PKCS5Padding";
    }
}
