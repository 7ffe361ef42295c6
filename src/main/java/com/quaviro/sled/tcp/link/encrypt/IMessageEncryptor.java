package com.quaviro.sled.tcp.link.encrypt;

/**
 * End-to-end encryption of message text and media for one conversation (talkWithType, talkWithId).
 */
public interface IMessageEncryptor {
    /** Prepares keys; called before each connect of the link. */
    void init() throws Exception;

    String encryptText(int talkWithType, String talkWithId, String text) throws Exception;

    String decryptText(int talkWithType, String talkWithId, String cipherText) throws Exception;

    /** Encrypts the file at srcPath into destPath and returns the key needed to decrypt it. */
    String encryptMedia(int talkWithType, String talkWithId, String srcPath, String destPath) throws Exception;

    void decryptMedia(int talkWithType, String talkWithId, String srcPath, String destPath, String cipherKey) throws Exception;
}
