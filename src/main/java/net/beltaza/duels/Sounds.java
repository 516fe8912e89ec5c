/*
 * Parses the sounds config section once into a map of named cues, and then plays those cues to
 * single players by name. read() walks each direct key and hands its trimmed line to parse, which
 * splits it on whitespace and fills in defaults. Lines that are blank or that fail to parse never
 * enter the map, so play() simply finds nothing for them.
 */
package net.beltaza.duels;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.SoundCategory;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The plugin's sounds: what can be heard and when.
 *
 * <h2>Config format</h2>
 * Each key is a line of {@code sound volume pitch [category]}. The sound is a
 * sound key such as {@code entity.experience_orb.pickup}, volume and pitch are
 * plain numbers, the category is a {@link SoundCategory} name. Only the sound is
 * required, the rest falls back to 1, 1 and master. A line that does not parse
 * is logged and stays silent.
 */
public final class Sounds {

    /**
     * Config key to parsed cue; keys whose line was blank or invalid are absent.
     */
    private final Map<String, Cue> cues;

    private Sounds(Map<String, Cue> cues) {
        this.cues = cues;
    }

    /** One sound event: which sound, how loud, at what pitch and on which volume channel. */
    private record Cue(String key, float volume, float pitch, SoundCategory category) {
    }

    /**
     * Parses the {@code sounds:} section; lines that do not parse are logged and then
     * stay silent, so they cannot break the rest of the config.
     */
    public static Sounds read(ConfigurationSection section, Logger log) {
        Map<String, Cue> cues = new HashMap<>();
        // A missing section yields an instance that plays nothing.
        if (section == null) {
            return new Sounds(cues);
        }
        for (String key : section.getKeys(false)) {
            String line = section.getString(key, "");
            // Blank lines are skipped silently, unlike malformed ones, which are logged.
            if (line == null || line.isBlank()) {
                continue;
            }
            Cue cue = parse(line.trim(), key, log);
            if (cue != null) {
                cues.put(key, cue);
            }
        }
        return new Sounds(cues);
    }

    /** One config line into a cue; {@code null} if it does not parse. */
    private static Cue parse(String line, String key, Logger log) {
        // Example: "block.note_block.pling 0.5 2 players" gives volume 0.5, pitch 2 and PLAYERS;
        // "ui.button.click" alone gives 1, 1 and MASTER. Parts after the fourth are ignored.
        String[] parts = line.split("\\s+");
        try {
            String sound = parts[0];
            float volume = parts.length > 1 ? Float.parseFloat(parts[1]) : 1f;
            float pitch = parts.length > 2 ? Float.parseFloat(parts[2]) : 1f;
            SoundCategory category = parts.length > 3
                    ? SoundCategory.valueOf(parts[3].toUpperCase(Locale.ROOT))
                    : SoundCategory.MASTER;
            return new Cue(sound, volume, pitch, category);
        } catch (Exception e) {
            log.warning("sounds." + key + ": '" + line + "' is not a valid sound line ("
                    + e.getMessage() + ") - this sound stays silent.");
            return null;
        }
    }

    /**
     * Plays the named sound to one player. Unknown keys and a null player are
     * ignored.
     */
    public void play(Player player, String name) {
        if (player == null) {
            return;
        }
        Cue cue = cues.get(name);
        if (cue != null) {
            // Uses the Player.playSound overload that takes the player as the source entity, so
            // the sound is played for this player only.
            player.playSound(player, cue.key(), cue.category(), cue.volume(), cue.pitch());
        }
    }
}
