/*
 * Extends java.util.Properties so that saved output lists keys in alphabetical order. The store
 * methods map onto the inherited load, remove, setProperty and store calls, and getProperty comes
 * from Properties unchanged.
 */
package org.valnovan.property.sorted;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.valnovan.property.PropertyStore;

public class SortedProperties extends Properties implements PropertyStore {

    private static final long serialVersionUID = 1L;

    @Override
    public final synchronized Enumeration<Object> keys() {
        // Keys are turned into strings and sorted, so keys b and a are returned as a and then b.
        List<String> values = new ArrayList<String>();
        for (Object o : this.keySet()) {
            values.add(o.toString());
        }
        Collections.sort(values);
        ArrayList<Object> output = new ArrayList<Object>();
        output.addAll(values);
        return Collections.enumeration(output);
    }

    /**
     * From Java 9 on, store() writes the entries in this order instead of that of keys().
     */
    @Override
    public final synchronized Set<Map.Entry<Object, Object>> entrySet() {
        // Entries are ordered by the string form of their key. The set is a copy, so changing it
        // leaves the map as it was.
        Set<Map.Entry<Object, Object>> output = new TreeSet<Map.Entry<Object, Object>>(
                Comparator.comparing((Map.Entry<Object, Object> e) -> e.getKey().toString()));
        output.addAll(super.entrySet());
        return output;
    }

    @Override
    public void read(InputStream is) {
        try {
            super.load(is);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void removeProperty(String name) {
        this.remove(name);
    }

    @Override
    public String setProperty(String name, String value) {
        return (String) super.setProperty(name, value);
    }

    @Override
    public void write(OutputStream stream) {
        try {
            // A null comment makes store write only its date line before the entries.
            super.store(stream, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public List<String> getKeys() {
        List<String> output = new ArrayList<String>();
        // This list follows the key set's own order, not the sorted order used when writing.
        for (Object o : super.keySet()) {
            output.add((String) o);
        }
        return output;
    }


}
