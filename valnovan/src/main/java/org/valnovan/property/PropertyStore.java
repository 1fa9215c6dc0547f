/*
 * Defines how string properties are loaded from a stream, read, set, removed, listed and written
 * back.
 */
package org.valnovan.property;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface PropertyStore {

    void read(InputStream is);

    void removeProperty(String name);

    String getProperty(String name);

    String setProperty(String key, String value);

    List<String> getKeys();

    void write(OutputStream stream);

}
