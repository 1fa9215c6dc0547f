/*
 * Checks that SortedProperties writes its entries in ascending key order, whatever order they were
 * set in.
 */
package org.valnovan.property.sorted;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SortedPropertiesTest {

    @Test
    void writePutsKeysOutSorted() throws Exception {
        SortedProperties properties = new SortedProperties();
        // The keys are inserted out of order. Plain string order puts "a2" before "alpha" because
        // '2' sorts before 'l', and "k1" before "k10".
        for (String key : new String[] {"zeta", "alpha", "mid", "beta", "k1", "k10", "a2"}) {
            properties.setProperty(key, "v");
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        properties.write(stream);

        // Splitting on \R handles any line separator the writer uses.
        List<String> lines = Arrays.asList(stream.toString("ISO-8859-1").split("\\R"));
        // The first output line is skipped, so only the key lines are compared.
        assertEquals(Arrays.asList("a2=v", "alpha=v", "beta=v", "k1=v", "k10=v", "mid=v", "zeta=v"),
                lines.subList(1, lines.size()));
    }
}
