/*
 * A command-line tool that encrypts or decrypts the prefixed values of a property file and writes
 * the result to a second file. main builds a CryptoEnvironment around an AES cipher that is given
 * ~/.slingshot as its directory. parseArgsAndExecute maps the arguments to an input file, an
 * output file and a direction. processPropertyFile checks both files and then hands reading and
 * transforming to PropertyUtils before writing the store out. A false result from bad arguments or
 * unusable files makes main exit with status 1.
 */
package org.valnovan.crypto.property;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.valnovan.crypto.CryptoException;
import org.valnovan.crypto.bouncycastle.BouncyCastleAESCypher;
import org.valnovan.property.PropertyStore;

public final class CommandLineCryptoProperties {

  private static final int INPUT_FILE_POSITION = 0;
  private static final int OUTPUT_FILE_POSITION = 1;
  private static final int DECRYPT_POSITION = 2;

  private CommandLineCryptoProperties() {
  }

  private static final Logger LOGGER = LoggerFactory
      .getLogger(CommandLineCryptoProperties.class);

  /**
   * Both checks always run, so each problem is logged, and nothing is read or written unless both
   * pass. Read and write failures surface as CryptoException rather than as a false return.
   */
  public static boolean processPropertyFile(final File propertyPath, final File output,
                                            final CryptoEnvironment cryptoEnvironment,
                                            final boolean encrypt) {
    boolean success = true;
    if (propertyPath == null || !propertyPath.exists() || !propertyPath.canRead()) {
      LOGGER.warn("input file does not exist or can not be read.");
      success = false;
    }
    if (output == null || !canWrite(output)) {
      LOGGER.warn("output file can not be written.");
      success = false;
    }
    if (success) {
      final PropertyStore inputProperties = PropertyUtils
          .readPropertyStoreFromPath(propertyPath.toPath(), cryptoEnvironment);
      final PropertyStore processedProperties = PropertyUtils
          .processPropertyStore(cryptoEnvironment, inputProperties, encrypt);
      writePropertiesToPath(processedProperties, output.toPath());
    }
    return success;
  }

  private static void writePropertiesToPath(final PropertyStore processedProperties,
                                            final Path output) {
    // An existing output file is truncated; missing parent directories are created.
    output.toFile().getAbsoluteFile().getParentFile().mkdirs();
    try (OutputStream stream = new FileOutputStream(output.toFile())) {
      processedProperties.write(stream);
      stream.flush();
    } catch (final IOException e) {
      throw new CryptoException(e);
    }
  }


  public static String getUsage() {
    return "java -jar <fullJar> unencryptedPropertyFile encryptedPropertyFile [decrypt]\n"
        + "by default will generate and store a key at ~/.slingshot/personal.key\n"
        + "the key will be referenced in the ouput file for completeness\n"
        + "Optionally if a third argument is passed, and is \"decrypt\", the first file will be decrypted\n";
  }

  private static void printUsage() {
    LOGGER.error(getUsage());
  }

  /**
   * The target file and its directories may not exist yet, so this walks up to the nearest
   * existing ancestor and tests whether that ancestor is writable. For /tmp/a/b/out.properties
   * with only /tmp present, /tmp is tested. An existing target is tested directly.
   */
  private static boolean canWrite(final File desiredLocation) {
    File parent = desiredLocation.getAbsoluteFile();
    while (parent != null && !parent.exists()) {
      parent = parent.getParentFile();
    }
    return parent != null && parent.canWrite();
  }

  /**
   * Delegates to processPropertyFile unchanged, for callers that already hold File objects and a
   * chosen direction.
   */
  public static boolean execute(final File inputFile, final File outputFile,
                                final CryptoEnvironment cryptoEnvironment, final boolean encrypt) {
    return processPropertyFile(inputFile, outputFile, cryptoEnvironment, encrypt);
  }

  /**
   * Fewer than two arguments, or a third argument other than exactly "decrypt", prints usage and
   * returns false without touching any file. For example, ["in", "out", "Decrypt"] fails because
   * the match is case-sensitive. Arguments after the third are ignored.
   */
  public static boolean parseArgsAndExecute(final String[] args,
                                            final CryptoEnvironment cryptoEnvironment) {
    File inputFile = null;
    File outputFile = null;
    boolean error = false;
    boolean encrypt = true;

    // input file is args[0]
    if (args.length >= 1) {
      inputFile = new File(args[INPUT_FILE_POSITION]);
    }

    // output file is args[1]
    if (args.length >= 2) {
      outputFile = new File(args[OUTPUT_FILE_POSITION]);
    }

    // optional decrypt is args[2]
    if (args.length >= 3) {
      if ("decrypt".equals(args[DECRYPT_POSITION])) {
        encrypt = false;
      } else {
        error = true;
      }
    }

    boolean output = false;
    if (args.length >= 2 && !error) {
      try {
        output = processPropertyFile(inputFile, outputFile, cryptoEnvironment, encrypt);
        if (!output) {
          printUsage();
        }
      } catch (CryptoException e) {
        if (e.getMessage().contains("are you sure this is an encrypted string?")) {
          LOGGER.error(e.getMessage());
        }
      }
    } else {
      printUsage();
    }
    return output;
  }

  /**
   * Keys live in ~/.slingshot; exits with status 1 when the arguments or the files are wrong.
   */
  public static void main(final String[] args) {
    // With these settings, keys prefixed plain. become enc. keys when encrypting, and the reverse
    // when decrypting. personal.key is the key name used when the file has no crypto.key property.
    final CryptoEnvironment environment = new CryptoEnvironment();
    environment.setCipher(
        new BouncyCastleAESCypher(Paths.get(System.getProperty("user.home"), ".slingshot")));
    environment.setDefaultKeyFile("personal.key");
    environment.setCryptoKeyPropertyName("crypto.key");
    environment.setUnencryptedId("plain.");
    environment.setEncryptedId("enc.");
    if (!parseArgsAndExecute(args, environment)) {
      System.exit(1);
    }
  }
}
