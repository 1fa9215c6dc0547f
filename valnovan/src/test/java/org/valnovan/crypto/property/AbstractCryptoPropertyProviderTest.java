/*
 * Drives AbstractCryptoPropertyProvider over a properties file on disk and over an entry inside a
 * jar. With auto-encryption on, reading the file also rewrites it so that prefixed plain values
 * are stored encrypted. Reading the file again must still give back the plain values.
 */
package org.valnovan.crypto.property;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.valnovan.crypto.bouncycastle.BouncyCastleAESCypher;

class AbstractCryptoPropertyProviderTest {

  @TempDir
  Path dir;

  @Test
  void decryptEncryptsPlainValuesOnDiskAndReturnsThemDecrypted() throws Exception {
    final CryptoEnvironment environment = new CryptoEnvironment();
    environment.setCipher(new BouncyCastleAESCypher(dir.resolve("keys")));
    environment.setDefaultKeyFile("provider.key");
    environment.setCryptoKeyPropertyName("crypto.key");
    environment.setUnencryptedId("plain.");
    environment.setEncryptedId("enc.");
    environment.setAutoEncryptIfPossible(true);
    // The subclass only has to supply the environment; all reading, rewriting and decrypting comes
    // from the abstract provider.
    final AbstractCryptoPropertyProvider provider = new AbstractCryptoPropertyProvider() {
      @Override
      public CryptoEnvironment getConfiguredCryptoEnvironment() {
        return environment;
      }
    };
    final Path file = dir.resolve("app.properties");
    // Only "plain.db" carries the unencrypted prefix, so only it gets encrypted, and "other" must
    // come through unchanged.
    Files.write(file, "plain.db=hunter2\nother=kept\n".getBytes("ISO-8859-1"));

    // The result holds plain values under their "plain." names, even though the file is rewritten
    // during this call.
    final Properties decrypted = provider.decrypt(file.toUri().toURL());

    assertEquals("hunter2", decrypted.getProperty("plain.db"));
    assertEquals("kept", decrypted.getProperty("other"));
    final Properties onDisk = new Properties();
    try (InputStream stream = Files.newInputStream(file)) {
      onDisk.load(stream);
    }
    // After the rewrite "plain.db" is gone, "enc.db" holds ciphertext, and "crypto.key" records
    // which key file was used.
    assertNull(onDisk.getProperty("plain.db"));
    assertNotEquals("hunter2", onDisk.getProperty("enc.db"));
    assertEquals("provider.key", onDisk.getProperty("crypto.key"));
    // The second read, by path string this time, meets the already encrypted file and must decrypt
    // "enc.db" back to the same properties.
    assertEquals(decrypted, provider.decrypt(file.toString()));

    // A file inside a jar can't be rewritten; it is read as it is.
    final Path jar = dir.resolve("app.jar");
    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
      zip.putNextEntry(new ZipEntry("app.properties"));
      zip.write("plain.db=hunter2\n".getBytes("ISO-8859-1"));
    }
    // The jar URL points at the entry inside the archive, and the plain value is still returned.
    assertEquals("hunter2", provider.decrypt(new URL("jar:" + jar.toUri() + "!/app.properties"))
        .getProperty("plain.db"));
  }
}
