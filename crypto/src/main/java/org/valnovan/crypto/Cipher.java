package org.valnovan.crypto;

/**
 * Encrypts and decrypts strings with a given key.
 */
public interface Cipher {

    String encrypt(String plaintext, String sharedKey);

    /**
     * Decrypting needs the same sharedKey that encrypt used for this ciphertext.
     */
    String decrypt(String ciphertext, String sharedKey);
}
