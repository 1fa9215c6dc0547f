package org.valnovan.crypto.bouncycastle;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Arrays;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Encoder;
import org.bouncycastle.util.encoders.HexEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.valnovan.crypto.Cipher;
import org.valnovan.crypto.CryptoException;

/**
 * This class encrypts and decrypts byte arrays, it uses lookup keys to store
 * AES-256 keys in a store specified in the constructor.
 *
 * You will never touch the AES stored key directly with this class, you will
 * talk to it in terms of logical names.
 */
public class BouncyCastleAESCypher implements Cipher {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(BouncyCastleAESCypher.class);

    private static final Charset CHARSET = Charset.forName("utf16");

    private static final Encoder ENCODER = new HexEncoder();

    private PaddedBufferedBlockCipher pbbc =
            new PaddedBufferedBlockCipher(new AESEngine(), new PKCS7Padding());

    private final Path keyStoreDir;

    private BouncyCastleAESKeyStore keyStore = null;

    /**
     * Build an instance based on a key store directory.
     *
     * @param keyStoreDir
     */
    public BouncyCastleAESCypher(Path keyStoreDir) {
        this.keyStoreDir = keyStoreDir;
        keyStore = new BouncyCastleAESKeyStore(keyStoreDir);
    }

    /**
     * Retrieve a BouncyCastle key parameter
     *
     * @param name
     * @param makeIfMissing
     * @return a KeyParameter
     */
    private KeyParameter fromName(String name, boolean makeIfMissing) {

        byte[] keyBytes = keyStore.retreiveKey(name);

        if (keyBytes == null) {
            if (!makeIfMissing) {
                throw new CryptoException(
                        "Can't decrypt SortedProperties, you would need the"
                                + " right key stored at this location: " + name
                                + " in " + keyStoreDir.toString());
            }
            keyStore.createKey(name);
            keyBytes = keyStore.retreiveKey(name);
        }
        return new KeyParameter(keyBytes.clone());
    }

    /**
     * Encrypt a byte array
     *
     * @param input
     * @param keyName
     * @return a byte array result
     * @throws InvalidCipherTextException whenever the cypher is broken
     */
    private byte[] encrypt(byte[] input, String keyName)
            throws InvalidCipherTextException {
        return processing(input, keyName, true);
    }

    /**
     * Decrypt a byte array
     *
     * @param input
     * @param keyName
     * @return a byte array result
     * @throws InvalidCipherTextException whenever the cypher is broken
     */
    private byte[] decrypt(byte[] input, String keyName)
            throws InvalidCipherTextException {
        return processing(input, keyName, false);
    }

    /**
     * Encrypt a String, convenience method to operate on strings
     *
     * @param unencrypted
     * @param keyName
     * @return an encrypted String
     */
    @Override
    public final String encrypt(String unencrypted, String keyName) {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        try {
            byte[] encrypted = encrypt(unencrypted.getBytes(CHARSET), keyName);
            ENCODER.encode(encrypted, 0, encrypted.length, stream);
            return new String(stream.toByteArray(), Charset.defaultCharset());
        } catch (IOException | InvalidCipherTextException e) {
            throw new CryptoException("Could not encrypt string", e);
        } finally {
            closeQuitely(stream);
        }
    }

    /**
     * Decrypt a String, convenience method to operate on strings
     *
     * @param encrypted
     * @param keyName
     * @return a decrypted String
     */
    @Override
    public final String decrypt(String encrypted, String keyName) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            ENCODER.decode(encrypted, stream);
            return new String(decrypt(stream.toByteArray(), keyName), CHARSET);
        } catch (DataLengthException dle) {
            throw new CryptoException(
                    "`" + encrypted + "` could not be decrypted,"
                            + " are you sure this is an encrypted string?",
                    dle);
        } catch (StringIndexOutOfBoundsException sioobe) {
            throw new CryptoException(
                    "The string `" + encrypted
                            + "` is likely not base64 encoded,"
                            + " which means it has never been encrypted, "
                            + " are you sure this is an encrypted string?",
                    sioobe);
        } catch (IOException | InvalidCipherTextException e) {
            throw new CryptoException(
                    "Could not decrypt string, " + encrypted, e);
        } finally {
            closeQuitely(stream);
        }
    }

    /**
     * (Re)Initialize the cypher and run a byte array through it for
     * encryption or decryption
     *
     * @param input
     * @param keyName
     * @param encrypt {@code true} if encrypting, {@code false} if decrypting
     */
    private byte[] processing(byte[] input, String keyName, boolean encrypt)
            throws InvalidCipherTextException {
        pbbc.init(encrypt, fromName(keyName, encrypt));
        byte[] output = new byte[pbbc.getOutputSize(input.length)];
        int bytesWrittenOut = pbbc.processBytes(input, 0, input.length, output,
                0);
        bytesWrittenOut += pbbc.doFinal(output, bytesWrittenOut);
        return Arrays.copyOf(output, bytesWrittenOut);
    }

    /**
     * Close a resource, quietly logging out any errors
     *
     * @param toClose
     */
    private void closeQuitely(Closeable toClose) {
        try {
            toClose.close();
        } catch (IOException e) {
            LOGGER.warn("Error closing stream", e);
        }
    }
}
