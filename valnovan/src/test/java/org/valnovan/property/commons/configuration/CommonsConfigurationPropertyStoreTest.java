/*
 * Checks CommonsConfigurationPropertyStore reading: a key given twice makes read throw, and a
 * comma-separated value stays one string.
 */
package org.valnovan.property.commons.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class CommonsConfigurationPropertyStoreTest {

    @Test
    void readRefusesRepeatedKeysAndKeepsCommasInOneValue() {
        CommonsConfigurationPropertyStore store = new CommonsConfigurationPropertyStore();

        // The exception message must name the repeated key.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> store.read(new ByteArrayInputStream("twice=1\ntwice=2\n".getBytes())));
        assertTrue(e.getMessage().contains("twice"));

        // "a,b,c" would come back as only one element if the store split it on commas.
        store.read(new ByteArrayInputStream("list=a,b,c\n".getBytes()));
        assertEquals("a,b,c", store.getProperty("list"));
    }
}
