/*
 * Loads a property file from a URL, stream, path string or File and decrypts its encrypted entries
 * with the CryptoEnvironment a subclass supplies through getConfiguredCryptoEnvironment. The URL,
 * stream and path overloads turn the resulting PropertyStore into java.util.Properties, while the
 * File overload returns the store itself. When the environment's auto-encrypt flag is set, the URL
 * overload may first rewrite the source file.
 */
package org.valnovan.crypto.property;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.valnovan.property.PropertyStore;

public abstract class AbstractCryptoPropertyProvider {

  public abstract CryptoEnvironment getConfiguredCryptoEnvironment();

  public Properties decrypt(final URL propertyUrl) throws IOException {
    return PropertyUtils.from(PropertyUtils.decrypt(propertyUrl, getConfiguredCryptoEnvironment()));
  }

  public Properties decrypt(final InputStream inputStream) throws IOException {
    return PropertyUtils.from(PropertyUtils.decrypt(inputStream, getConfiguredCryptoEnvironment()));
  }

  public Properties decrypt(final String path) throws IOException {
    return PropertyUtils.from(decrypt(new File(path)));
  }

  public PropertyStore decrypt(final File path) throws IOException {
    try (final InputStream stream = new FileInputStream(path)) {
      return PropertyUtils.decrypt(stream, getConfiguredCryptoEnvironment());
    }
  }
}
