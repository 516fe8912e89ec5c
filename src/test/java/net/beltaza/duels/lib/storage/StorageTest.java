/*
 * Checks that records written, replaced and deleted through one YAML storage are read back by a
 * new instance after flush and close: whole records, string values, stored order.
 */
package net.beltaza.duels.lib.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.beltaza.duels.lib.TestPlugin;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageTest {

    @Test
    void recordsSurviveANewInstance(@TempDir Path folder) {
        TestPlugin plugin = TestPlugin.in(folder.toFile());
        Storage first = StorageFactory.build(plugin, null);
        first.write("escrow", "b@1", Map.of("money", "007", "name", "Bea"));
        first.write("escrow", "a-2", Map.of("old", "x"));
        first.write("escrow", "c", Map.of("money", "1.5"));
        // A write replaces the record whole.
        first.write("escrow", "a-2", Map.of("state", "held"));
        first.delete("escrow", "c");
        first.flush();
        first.close();

        assertTrue(Files.isRegularFile(folder.resolve("data/escrow.yml")));
        Storage second = StorageFactory.build(plugin, null);
        Map<String, Map<String, String>> all = second.readAll("escrow");
        assertEquals(List.of("b@1", "a-2"), List.copyOf(all.keySet()));
        assertEquals(Map.of("money", "007", "name", "Bea"), second.read("escrow", "b@1"));
        assertEquals(Map.of("state", "held"), second.read("escrow", "a-2"));
        assertTrue(second.read("escrow", "c").isEmpty());
        assertTrue(second.readAll("vault").isEmpty());
    }
}
