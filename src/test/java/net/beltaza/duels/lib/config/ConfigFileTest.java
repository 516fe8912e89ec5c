/*
 * Checks that loading with merge adds the keys a user's file lacks from the shipped default, keeps
 * every value the user has, leaves the named user sections alone, and writes the result back.
 */
package net.beltaza.duels.lib.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.beltaza.duels.lib.TestPlugin;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFileTest {

    @Test
    void mergeAddsMissingKeysAndKeepsUserValuesAndSections(@TempDir Path folder) throws Exception {
        Files.writeString(folder.resolve("merge-default.yml"), """
                prefix: "mine"
                duel:
                  mode: kit
                kits:
                  own:
                    icon: BOW
                """);

        ConfigFile file = ConfigFile.shared(TestPlugin.in(folder.toFile()), "merge-default.yml").load(true, "kits");

        YamlConfiguration yaml = file.yaml();
        assertEquals("mine", yaml.getString("prefix"));
        assertEquals("kit", yaml.getString("duel.mode"));
        assertEquals(5, yaml.getInt("duel.countdown-seconds"));
        assertEquals("Hello %player%", yaml.getString("messages.hello"));
        assertEquals(Set.of("own"), yaml.getConfigurationSection("kits").getKeys(false));
        assertFalse(yaml.contains("kits.basic"));
        // The added keys are on disk too.
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(new File(folder.toFile(), "merge-default.yml"));
        assertEquals(5, saved.getInt("duel.countdown-seconds"));
        assertEquals("kit", saved.getString("duel.mode"));
    }
}
