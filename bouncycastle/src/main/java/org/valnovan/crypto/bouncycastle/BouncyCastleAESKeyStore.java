package org.valnovan.crypto.bouncycastle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.bouncycastle.util.encoders.Encoder;
import org.bouncycastle.util.encoders.HexEncoder;
import org.valnovan.crypto.CryptoException;

/**
 * A key store implementation to store and retrieve encryption keys.
 */
public class BouncyCastleAESKeyStore {

    private static final Charset CHARSET = Charset.forName("UTF8");

    private static final Encoder ENCODER = new HexEncoder();

    private final Path keyDir;

    private static final Integer AES_KEY_SIZE = 256;

    // Concurrent hash map to permit multiple readers but maintain record
    // consistency under update, keyed by key file path so that stores on
    // different directories keep their own keys
    private static final ConcurrentHashMap<String, byte[]> KNOWN_KEYS =
            new ConcurrentHashMap<>();

    /**
     * Creating a key store directory
     *
     * @param keyDir location to store keys in the keystore
     */
    public BouncyCastleAESKeyStore(Path keyDir) {
        if (keyDir == null) {
            throw new CryptoException("Key path must be non-null");
        }

        this.keyDir = keyDir;

        if (!keyDir.toFile().exists() && !keyDir.toFile().mkdirs() && !keyDir
                .toFile().mkdir()) {
            throw new CryptoException(
                    "Could not create path: " + keyDir.toString());
        }
    }

    /**
     * Generate an encryption key
     *
     * @return an encryption key
     */
    private byte[] generateKey() {

        KeyGenerator kg = null;
        try {
            kg = KeyGenerator.getInstance("AES");
            kg.init(AES_KEY_SIZE);
            SecretKey sk = kg.generateKey();

            return sk.getEncoded();

        } catch (NoSuchAlgorithmException nsae) {
            throw new CryptoException("Could not find the AES key gen instance",
                    nsae);
        }
    }

    /**
     * Store an encryption key
     *
     * @param name the name to store the key under
     */
    public void createKey(String name) {

        byte[] key = generateKey();

        try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {

            ENCODER.encode(key, 0, key.length, stream);
            String encodedKey = new String(stream.toByteArray(), CHARSET);
            Path keyPath = keyDir.resolve(name);

            if (!keyDir.toFile().exists() && !keyDir.toFile().mkdirs()) {
                throw new CryptoException(
                        "Could not create key store directory : " + keyDir
                                .toString());
            }

            // Use Java 7 NIO primitives to properly lock down file permissions,
            // keys should not be readable by non-owners.
            Files.write(keyPath, encodedKey.getBytes(CHARSET),
                    StandardOpenOption.CREATE);
            ensureNotReadableByNonOwner(keyPath);

            // Add the key to our small record of known keys.
            KNOWN_KEYS.putIfAbsent(keyPath.toString(), key);

        } catch (IOException ioe) {
            throw new CryptoException(ioe);
        }
    }

    /**
     * Ensure the key is not readable by non-owners, Windows ACLS don't seem to
     * support POSIX locking - make sure this is called prior to the operation
     * completing.
     *
     * @param path
     * @throws IOException when the permissions can't be set.
     */
    private void ensureNotReadableByNonOwner(Path path) throws IOException {

        if (!System.getProperty("os.name").toLowerCase().contains("win")) {
            Files.setPosixFilePermissions(path,
                    PosixFilePermissions.fromString("rw-------"));
        }
    }

    /**
     * Retrieve an encryption key
     *
     * @param name the name the key was stored under
     * @return the encryption key, or null if it does not exist
     */
    public byte[] retreiveKey(String name) {

        Path keyFile = keyDir.resolve(name);

        // Short circuit the key lookup if we've already retreived it, it should
        // save us from the IO overhead.
        if (KNOWN_KEYS.containsKey(keyFile.toString())) {
            return KNOWN_KEYS.get(keyFile.toString());
        }

        if (!keyFile.toFile().exists()) {
            return null;
        }

        try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            ENCODER.decode(new String(Files.readAllBytes(keyFile), CHARSET),
                    stream);

            ensureNotReadableByNonOwner(keyFile);
            KNOWN_KEYS.putIfAbsent(keyFile.toString(), stream.toByteArray());

            return KNOWN_KEYS.get(keyFile.toString());
        } catch (IOException ioe) {
            throw new CryptoException(ioe);
        }
    }
}
