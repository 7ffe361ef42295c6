/*
 * SM2 encryption against a fixed embedded public key, returning hex text. encrypt is overridden to
 * return the cipher's plain encrypt output instead of the parent's ASN.1 form, and encryptString
 * relies on that.
 */
package net.lanvevan.link.secure.crypto.sm2;

import net.lanvevan.link.secure.crypto.sm2.impl.SM2Cipher;
import net.lanvevan.link.secure.crypto.sm2.impl.util.CommonUtils;

public class LinkSM2 extends JavaSM2 {

    private static final String PUBLICKEY = "041d26e62df992c9c746304638f5f563f9ce863c0e159d9e91b94249bbb2054776170ff53b6de669ffa0142e6b03355d31c37137e8906a711b318bd8466417629b";

    /**
     * content.getBytes() uses the platform default charset, and a null content throws
     * NullPointerException.
     */
    public static String encryptString(String content){
        byte[] cbs = new LinkSM2().encrypt(
                CommonUtils.hexToByte(PUBLICKEY),
                content.getBytes());
        String result = CommonUtils.byteToHex(cbs);
        return result;
    }

    @Override
    public byte[] encrypt(byte[] publicKey, byte[] data) {
        SM2Cipher cipher = new SM2Cipher(SM2Cipher.Type.C1C3C2);
        return cipher.encrypt(publicKey, data);
    }
}
