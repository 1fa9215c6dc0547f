/*
 * Reads property stores and converts entries between plain and encrypted form, choosing entries by
 * key prefix. Encrypting renames a key from the unencrypted prefix to the encrypted one and
 * replaces its value with ciphertext, and decrypting does the reverse. The key name is taken from
 * the store, or else from the environment default, and is written back into the store. The URL
 * route can first encrypt the source file on disk and then return a decrypted copy.
 */
package org.valnovan.crypto.property;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.valnovan.crypto.Cipher;
import org.valnovan.crypto.CryptoException;
import org.valnovan.property.PropertyStore;

public final class PropertyUtils {

  private PropertyUtils() {
    // This is a util
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(PropertyUtils.class);

  /**
   * Removes and sets entries on input while looping over getKeys(), so it relies on that list not
   * being disturbed by those calls.
   */
  private static void processPropertyStore(final PropertyStore input,
                                           final String unencryptedId,
                                           final String encryptedId,
                                           final Cipher cipher, final String keyName, final boolean encrypt) {
    // For example, when encrypting with prefixes plain. and enc., plain.db.pw gets an encrypted
    // value and is stored as enc.db.pw. Keys with any other prefix are left untouched.
    final String keyToReplacePart = encrypt ? unencryptedId : encryptedId;
    final String keyReplacePart = encrypt ? encryptedId : unencryptedId;

    for (final String key : input.getKeys()) {
      if (key.startsWith(keyToReplacePart)) {

        final String processedValue = encrypt
            ? cipher.encrypt(input.getProperty(key), keyName)
            : cipher.decrypt(input.getProperty(key), keyName);
        input.removeProperty(key);
        // put it back in, using the new name
        input.setProperty(key.replaceFirst(keyToReplacePart, keyReplacePart), processedValue);
      }
    }
  }


  static PropertyStore readPropertyStoreFromPath(Path propertyPath, CryptoEnvironment cryptoEnvironment) {
    final PropertyStore propertyStore = cryptoEnvironment.getNewPropertyStore();

    try (final InputStream reader = new FileInputStream(propertyPath.toFile())) {
      propertyStore.read(reader);
    } catch (final IOException e) {
      throw new CryptoException(e);
    }
    return propertyStore;
  }

  public static PropertyStore processPropertyStore(
      final CryptoEnvironment cryptoEnvironment,
      final PropertyStore propertyStore, final boolean encrypt) {
    // The store's own key-name property wins over the environment default. Writing the chosen name
    // back afterwards means an encrypted file records which key it needs.
    String keyName = propertyStore.getProperty(cryptoEnvironment.getCryptoKeyPropertyName());
    if (keyName == null) {
      keyName = cryptoEnvironment.getDefaultKeyFile();
    }
    final Cipher cipher = cryptoEnvironment.getCipher();
    processPropertyStore(propertyStore,
        cryptoEnvironment.getUnencryptedId(),
        cryptoEnvironment.getEncryptedId(),
        cipher, keyName, encrypt);

    propertyStore.setProperty(cryptoEnvironment.getCryptoKeyPropertyName(), keyName);
    return propertyStore;
  }

  public static Properties from(final PropertyStore store) {
    final Properties properties = new Properties();
    for (final String key : store.getKeys()) {
      properties.setProperty(key, store.getProperty(key));
    }
    return properties;
  }

  /**
   * The caller's stream is read here but not closed.
   */
  public static PropertyStore decrypt(final InputStream propertyStream, final CryptoEnvironment environment) throws IOException {
    final PropertyStore propertyStore = environment.getNewPropertyStore();
    propertyStore.read(propertyStream);
    return processPropertyStore(environment, propertyStore, false);
  }

  /**
   * With auto-encryption on, the URL is opened twice: once to rewrite the file encrypted, then
   * again so the result reflects what is now on disk.
   */
  public static PropertyStore decrypt(final URL propertyUrl, final CryptoEnvironment environment) throws IOException {

    if (environment.isAutoEncryptIfPossible()) {
      autoEncryptIfPossible(environment, propertyUrl);
    }

    try (InputStream propertyStream = propertyUrl.openStream()) {
      return decrypt(propertyStream, environment);
    }
  }

  /**
   * Encrypts all values in the PropertyStore whose keys match the
   * unencrypted id and, if anything changed, writes the file back to disk.
   */
  private static void autoEncryptIfPossible(final CryptoEnvironment environment, final URL propertyUrl) throws IOException {
    final PropertyStore rawPropertyStore = environment.getNewPropertyStore();
    try (final InputStream stream = propertyUrl.openStream();) {
      rawPropertyStore.read(stream);
    }

    final List<String> orginalKeys = rawPropertyStore.getKeys();
    final PropertyStore encPropertyStore = processPropertyStore(environment, rawPropertyStore, true);

    // processPropertyStore also adds the key-name property, so a file lacking it is rewritten even
    // when no entry needed encrypting.
    if (!encPropertyStore.getKeys().equals(orginalKeys)) {
      LOGGER.info("Attempting to encrypt your property file for you as you have unencrypted PropertyStore file: "
          + propertyUrl);
      try {
        // new File(URI) throws IllegalArgumentException for non-file URLs, such as resources
        // inside a jar. Such sources are only logged and left as they are, and decryption still
        // goes ahead.
        final File propFile = new File(propertyUrl.toURI());
        try (final OutputStream outputStream = new FileOutputStream(propFile, false);) {

          encPropertyStore.write(outputStream);
          outputStream.flush();
        } catch (final IOException ioException) {
          LOGGER.info("Could not encrypt your file for you, you need to do this before checkin, please use the proptool.jar");
        }
      } catch (final URISyntaxException | IllegalArgumentException uriException) {
        LOGGER.info("Could not encrypt your file for you, you need to do this before checkin, please use the proptool.jar");
      }
    }
  }
}
