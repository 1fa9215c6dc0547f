/*
 * Adapts a Commons Configuration PropertiesConfiguration to the store contract. read swaps in a
 * fresh configuration, loads the stream into it and then rejects any key that occurred more than
 * once. Later calls to setProperty and removeProperty change that same instance until write saves
 * it. Delimiter parsing is off, so a value containing commas stays one string.
 */
package org.valnovan.property.commons.configuration;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.valnovan.property.PropertyStore;

public class CommonsConfigurationPropertyStore implements PropertyStore {

    private PropertiesConfiguration config = new PropertiesConfiguration();

    public CommonsConfigurationPropertyStore() {
        config.setAutoSave(false);
        config.setDelimiterParsingDisabled(true);
    }

    /**
     * Ensure that every key has only one value.
     * If there are multiple values the behaviour from
     * setProperty(key, value) and getProperty(key) is
     * not clearly defined.
     * 
     */
    private void check() {
        Set<String> dups = new HashSet<String>();
        for (String key : getKeys()) {
            // With delimiter parsing off, a list longer than one only comes from a key repeated in
            // the input; for example, a=1 and a=2 give a list of size 2.
            if (config.getList(key).size() > 1) {
                dups.add(key);
            }
        }
        if (dups.size() > 0) {
            throw new RuntimeException("You have duplicate property keys: " + dups.toString());
        }
    }
    

    @Override
    public void read(InputStream is) {
        // The new instance drops everything read or set before, so the flags set in the
        // constructor must be applied again here.
        config = new PropertiesConfiguration();
        config.setAutoSave(false);
        config.setDelimiterParsingDisabled(true);
        try {
            config.load(is);
        } catch (ConfigurationException e) {
            throw new IllegalStateException(e);
        }
        check();
    }
    
    @Override
    public void removeProperty(String name) {
        config.clearProperty(name);
    }

    @Override
    public String getProperty(String name) {
        return config.getString(name);
    }

    @Override
    public String setProperty(String name, String value) {
        // An existing key is overwritten, so no duplicate is created, and its previous value is
        // returned. A new key is added and the method returns null.
        if (config.containsKey(name)) {
            String oldvalue = config.getString(name);
            config.setProperty(name, value);
            return oldvalue;
        } else {
            config.addProperty(name, value);
        }
        return null;
    }

    @Override
    public void write(OutputStream stream) {
        try {
            config.save(stream);
        } catch (ConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public List<String> getKeys() {
        List<String> output = new ArrayList<String>();
        Iterator<String> i = config.getKeys();
        while (i.hasNext()) {
            output.add(i.next());
        }
        return output;
    }

}
