/*
 * A mutable bag of settings shared by the property-crypto code. It holds the property that names
 * the key, the key prefixes that mark plain and encrypted entries, the fallback key name, the
 * auto-encrypt flag and the Cipher. Every field starts null or false, so callers set them before
 * use, as the command-line main does.
 */
package org.valnovan.crypto.property;

import org.valnovan.crypto.Cipher;
import org.valnovan.property.PropertyStore;
import org.valnovan.property.commons.configuration.CommonsConfigurationPropertyStore;

public class CryptoEnvironment {
  private String cryptoKeyPropertyName;
  private String unencryptedId;
  private String encryptedId;
  private String defaultKeyFile;
  /**
   * Read by PropertyUtils.decrypt(URL) to decide whether to rewrite a plaintext source file in
   * encrypted form before decrypting it.
   */
  private boolean autoEncryptIfPossible;
  private Cipher cipher;

  public boolean isAutoEncryptIfPossible() {
    return autoEncryptIfPossible;
  }

  public void setAutoEncryptIfPossible(boolean autoEncryptIfPossible) {
    this.autoEncryptIfPossible = autoEncryptIfPossible;
  }

  public String getCryptoKeyPropertyName() {
    return cryptoKeyPropertyName;
  }

  public void setCryptoKeyPropertyName(String cryptoKeyPropertyName) {
    this.cryptoKeyPropertyName = cryptoKeyPropertyName;
  }

  public String getUnencryptedId() {
    return unencryptedId;
  }

  public void setUnencryptedId(String unencryptedId) {
    this.unencryptedId = unencryptedId;
  }

  public String getEncryptedId() {
    return encryptedId;
  }

  public void setEncryptedId(String encryptedId) {
    this.encryptedId = encryptedId;
  }

  public String getDefaultKeyFile() {
    return defaultKeyFile;
  }

  public void setDefaultKeyFile(String defaultKeyFile) {
    this.defaultKeyFile = defaultKeyFile;
  }

  public Cipher getCipher() {
    return cipher;
  }

  public void setCipher(Cipher cipher) {
    this.cipher = cipher;
  }

  /**
   * Returns a new empty store on each call, so the raw copy read for auto-encryption and the copy
   * later decrypted stay separate instances.
   */
  public PropertyStore getNewPropertyStore() {
    return new CommonsConfigurationPropertyStore();
  }
}
