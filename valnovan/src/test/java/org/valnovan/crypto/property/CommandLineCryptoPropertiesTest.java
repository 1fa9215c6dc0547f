/*
 * Runs the command-line tool end to end and through its argument parser. With two paths it
 * encrypts the "plain." entries of the first file into the second file. A third argument "decrypt"
 * reverses that. The key file lives under the user home directory. Each rejected call must return
 * false and create no output file.
 */
package org.valnovan.crypto.property;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.valnovan.crypto.bouncycastle.BouncyCastleAESCypher;

class CommandLineCryptoPropertiesTest {

  @TempDir
  Path dir;

  private static Properties load(final Path file) throws IOException {
    final Properties properties = new Properties();
    try (InputStream stream = Files.newInputStream(file)) {
      properties.load(stream);
    }
    return properties;
  }

  @Test
  void mainEncryptsThenDecryptsAFile() throws Exception {
    // main finds its key directory from user.home, so the test points it at the temp directory and
    // restores the old value in finally, whatever happens.
    final String home = System.getProperty("user.home");
    System.setProperty("user.home", dir.toString());
    try {
      final Path input = dir.resolve("in.properties");
      // "a,b" checks that a comma-separated value is encrypted and restored as one string, not
      // split into a list.
      Files.write(input, "plain.db=hunter2\nplain.hosts=a,b\nother=kept\n".getBytes("ISO-8859-1"));

      CommandLineCryptoProperties.main(new String[] {input.toString(), dir + "/enc.properties"});

      final Properties encrypted = load(dir.resolve("enc.properties"));
      assertNotEquals("hunter2", encrypted.getProperty("enc.db"));
      assertNotEquals("a,b", encrypted.getProperty("enc.hosts"));
      assertEquals("kept", encrypted.getProperty("other"));
      // Without a key named in the input, the tool uses "personal.key", created under ".slingshot"
      // in the home directory.
      assertEquals("personal.key", encrypted.getProperty("crypto.key"));
      assertTrue(Files.exists(dir.resolve(".slingshot/personal.key")));

      CommandLineCryptoProperties.main(
          new String[] {dir + "/enc.properties", dir + "/dec.properties", "decrypt"});

      final Properties decrypted = load(dir.resolve("dec.properties"));
      assertEquals("hunter2", decrypted.getProperty("plain.db"));
      assertEquals("a,b", decrypted.getProperty("plain.hosts"));
    } finally {
      System.setProperty("user.home", home);
    }
  }

  @Test
  void wrongCallsReturnFalseAndWriteNothing() throws Exception {
    final CryptoEnvironment environment = new CryptoEnvironment();
    environment.setCipher(new BouncyCastleAESCypher(dir.resolve(".slingshot")));
    environment.setDefaultKeyFile("personal.key");
    environment.setCryptoKeyPropertyName("crypto.key");
    environment.setUnencryptedId("plain.");
    environment.setEncryptedId("enc.");
    // Encrypting a throwaway value creates the key file first, so the last argument set fails on
    // the value "abc", not on a missing key.
    environment.getCipher().encrypt("creates the key", "personal.key");
    final Path input = dir.resolve("in.properties");
    Files.write(input, "enc.db=abc\n".getBytes("ISO-8859-1"));
    final String output = dir + "/out.properties";

    // The calls cover one argument only, a misspelled mode, an input file that does not exist, and
    // a decrypt of a value that is not ciphertext.
    for (final String[] args : new String[][] {
        {input.toString()},
        {input.toString(), output, "decypt"},
        {dir + "/missing.properties", output},
        {input.toString(), output, "decrypt"}}) {
      assertFalse(CommandLineCryptoProperties.parseArgsAndExecute(args, environment));
      assertFalse(Files.exists(dir.resolve("out.properties")));
    }
  }
}
