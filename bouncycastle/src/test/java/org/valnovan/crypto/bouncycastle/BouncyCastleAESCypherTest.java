/*
 * Round-trips strings through BouncyCastleAESCypher using key files it creates in a JUnit
 * temporary directory, and checks how decryption fails. Each call names a key file that is
 * resolved against the directory given to the constructor.
 */
package org.valnovan.crypto.bouncycastle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.valnovan.crypto.CryptoException;

class BouncyCastleAESCypherTest {

    @TempDir
    Path keyDir;

    @Test
    void encryptedStringDecryptsBackUnderItsKey() throws Exception {
        BouncyCastleAESCypher cypher = new BouncyCastleAESCypher(keyDir);

        String encrypted = cypher.encrypt("s3cret, value", "roundTrip.key");

        assertEquals("s3cret, value", cypher.decrypt(encrypted, "roundTrip.key"));
        // Leading and trailing spaces must survive the round trip, so neither direction trims the
        // value.
        assertEquals(" padded ", cypher.decrypt(cypher.encrypt(" padded ", "roundTrip.key"),
                "roundTrip.key"));
        // A cypher over a different directory encrypts with a separate key file of the same name,
        // so its ciphertext for the same input must differ.
        BouncyCastleAESCypher other = new BouncyCastleAESCypher(keyDir.resolve("other"));
        assertNotEquals(encrypted, other.encrypt("s3cret, value", "roundTrip.key"));
        // The key file must be readable and writable by its owner only;
        // Files.getPosixFilePermissions works only on a POSIX file system.
        assertEquals("rw-------", PosixFilePermissions
                .toString(Files.getPosixFilePermissions(keyDir.resolve("roundTrip.key"))));
    }

    @Test
    void decryptRefusesMissingKeyAndValuesThatAreNotCiphertext() {
        BouncyCastleAESCypher cypher = new BouncyCastleAESCypher(keyDir);
        String encrypted = cypher.encrypt("value", "errors.key");

        // The key file is looked up when decrypting, so a name that was never used for encryption
        // fails rather than producing output.
        assertThrows(CryptoException.class, () -> cypher.decrypt(encrypted, "missing.key"));
        // Neither short string is taken as ciphertext, and each failure carries the hint text
        // checked below.
        for (String notCiphertext : new String[] {"abc", "abcd"}) {
            CryptoException e = assertThrows(CryptoException.class,
                    () -> cypher.decrypt(notCiphertext, "errors.key"));
            assertTrue(e.getMessage().contains("are you sure this is an encrypted string?"));
        }
    }
}
