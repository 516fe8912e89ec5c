/*
 * Holds one duel arena: its two main spawns, optional extra spawns per team, an optional fixed
 * area, a region label and a list of copy numbers that marks it as a template. read builds an
 * arena from a configuration section and write stores it back in the same key layout, so a saved
 * arena reads back with the same values. Spots are kept as a world name plus coordinates and
 * become a Location only when the world is loaded. When no area is set, box derives one from the
 * spawns and caches it until a spawn or the area changes.
 */
package net.beltaza.duels;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

public final class Arena {

    public record Spot(String world, double x, double y, double z, float yaw, float pitch) {

        /**
         * Returns null when the named world is not loaded, so callers must check before
         * teleporting.
         */
        public Location toLocation() {
            World world = Bukkit.getWorld(this.world);
            return world == null ? null : new Location(world, x, y, z, yaw, pitch);
        }

        /**
         * Dereferences the location's world, so the location must have one.
         */
        public static Spot of(Location location) {
            return new Spot(location.getWorld().getName(), location.getX(), location.getY(), location.getZ(),
                    location.getYaw(), location.getPitch());
        }

        /**
         * Takes a new world name and shifts only x and z by whole blocks; y, yaw and pitch carry
         * over.
         */
        Spot moved(String world, int dx, int dz) {
            return new Spot(world, x + dx, y, z + dz, yaw, pitch);
        }

        /**
         * Floor rather than a cast, so x = -0.5 gives block -1, not 0.
         */
        int blockX() {
            return (int) Math.floor(x);
        }

        int blockY() {
            return (int) Math.floor(y);
        }

        int blockZ() {
            return (int) Math.floor(z);
        }
    }

    private final String name;
    private Spot spawn1;
    private Spot spawn2;
    private Cuboid area;
    private String region = "";
    /** Extra spawns per team (1 or 2). */
    private final List<Spot> extra1 = new CopyOnWriteArrayList<>();
    private final List<Spot> extra2 = new CopyOnWriteArrayList<>();
    private final List<Integer> copies = new ArrayList<>();
    /**
     * Cache for box; guessedWith records the margin the cached box was made with.
     */
    private volatile Cuboid guessed;
    private volatile int guessedWith = -1;

    public Arena(String name) {
        this.name = name;
    }

    public static Arena read(String name, ConfigurationSection section) {
        Arena arena = new Arena(name);
        // A spawn section without a world key reads as no spawn.
        arena.spawn1 = spot(section.getConfigurationSection("spawn1"));
        arena.spawn2 = spot(section.getConfigurationSection("spawn2"));
        arena.region = label(section.getString("region", ""));
        ConfigurationSection areaSection = section.getConfigurationSection("area");
        if (areaSection != null && areaSection.getString("world") != null) {
            int[] from = triple(areaSection.getString("from", ""));
            int[] to = triple(areaSection.getString("to", ""));
            if (from != null && to != null) {
                arena.area = new Cuboid(areaSection.getString("world"), from[0], from[1], from[2], to[0], to[1], to[2]);
            }
        }
        // Entries go through String.valueOf, so both 3 and "3" are accepted; negatives and repeats
        // are dropped.
        for (Object value : section.getList("copies", List.of())) {
            try {
                int copy = Integer.parseInt(String.valueOf(value).trim());
                if (copy >= 0 && !arena.copies.contains(copy)) {
                    arena.copies.add(copy);
                }
            } catch (NumberFormatException ignored) {
                // Entries that are not numbers are skipped.
            }
        }
        for (int i = 1; i <= 2; i++) {
            List<Spot> team = i == 1 ? arena.extra1 : arena.extra2;
            for (String line : section.getStringList("team-spawns-" + i)) {
                Spot spot = spotLine(line);
                if (spot != null) {
                    team.add(spot);
                }
            }
        }
        return arena;
    }

    /** "world x y z [yaw pitch]". */
    static Spot spotLine(String line) {
        if (line == null) {
            return null;
        }
        // Needs at least four tokens; yaw and pitch default to 0 and tokens past the sixth are
        // ignored.
        String[] parts = line.trim().split("\\s+");
        if (parts.length < 4) {
            return null;
        }
        try {
            return new Spot(parts[0], Double.parseDouble(parts[1]), Double.parseDouble(parts[2]),
                    Double.parseDouble(parts[3]),
                    parts.length > 4 ? Float.parseFloat(parts[4]) : 0,
                    parts.length > 5 ? Float.parseFloat(parts[5]) : 0);
        } catch (NumberFormatException malformed) {
            return null;
        }
    }

    /**
     * Always writes all six tokens, so the string parses back through the reader above.
     */
    static String spotLine(Spot spot) {
        return spot.world() + " " + spot.x() + " " + spot.y() + " " + spot.z() + " "
                + spot.yaw() + " " + spot.pitch();
    }

    private static Spot spot(ConfigurationSection section) {
        if (section == null || section.getString("world") == null) {
            return null;
        }
        return new Spot(section.getString("world"), section.getDouble("x"), section.getDouble("y"), section.getDouble("z"),
                (float) section.getDouble("yaw"), (float) section.getDouble("pitch"));
    }

    static int[] triple(String text) {
        // Splits on spaces or commas and needs exactly three parts; "1.7, -0.5 3" gives [1, -1,
        // 3], while an empty string yields one part and so null.
        String[] parts = text.trim().split("[\\s,]+");
        if (parts.length != 3) {
            return null;
        }
        try {
            return new int[] {
                    (int) Math.floor(Double.parseDouble(parts[0])),
                    (int) Math.floor(Double.parseDouble(parts[1])),
                    (int) Math.floor(Double.parseDouble(parts[2])) };
        } catch (NumberFormatException malformed) {
            return null;
        }
    }

    public void write(ConfigurationSection section) {
        // Setting null removes the key, so an unset region leaves nothing in the file.
        section.set("region", region.isEmpty() ? null : region);
        if (area != null) {
            section.set("area.world", area.world());
            // Corners are written as whole-block min and max, which triple reads back unchanged.
            section.set("area.from", area.minX() + " " + area.minY() + " " + area.minZ());
            section.set("area.to", area.maxX() + " " + area.maxY() + " " + area.maxZ());
        }
        write(section, "spawn1", spawn1);
        write(section, "spawn2", spawn2);
        // Absent means "not a template" — never write an empty list for ordinary arenas.
        section.set("copies", copies.isEmpty() ? null : new ArrayList<>(copies));
        for (int i = 1; i <= 2; i++) {
            List<String> lines = new ArrayList<>();
            for (Spot spot : extraSpawns(i)) {
                lines.add(spotLine(spot));
            }
            // Empty team lists remove the key instead of writing an empty list.
            section.set("team-spawns-" + i, lines.isEmpty() ? null : lines);
        }
    }

    private static void write(ConfigurationSection section, String key, Spot spot) {
        if (spot == null) {
            section.set(key, null);
            return;
        }
        section.set(key + ".world", spot.world());
        section.set(key + ".x", spot.x());
        section.set(key + ".y", spot.y());
        section.set(key + ".z", spot.z());
        section.set(key + ".yaw", spot.yaw());
        section.set(key + ".pitch", spot.pitch());
    }

    /** "" when unset or unusable. */
    static String label(String text) {
        if (text == null) {
            return "";
        }
        // Trimmed and lowercased first; " Nether_1 " becomes "nether_1", while "my region" fails
        // the pattern because of the space and becomes "".
        String lower = text.trim().toLowerCase(Locale.ROOT);
        return lower.matches("[a-z0-9_-]{1,32}") ? lower : "";
    }

    public String name() {
        return name;
    }

    public Spot spawn1() {
        return spawn1;
    }

    public Spot spawn2() {
        return spawn2;
    }

    public Cuboid area() {
        return area;
    }

    public boolean hasArea() {
        return area != null;
    }

    /** The region label; "" when unset. */
    public String region() {
        return region;
    }

    public List<Integer> copies() {
        // Returns a copy taken under the lock so callers never change or iterate the live list.
        synchronized (copies) {
            return new ArrayList<>(copies);
        }
    }

    public boolean isTemplate() {
        synchronized (copies) {
            return !copies.isEmpty();
        }
    }

    /**
     * The set area, or, without one, a box guessed from the two spawn points grown by the given
     * margin. The guess is cached for the margin it was made with.
     */
    public Cuboid box(int margin) {
        if (area != null) {
            return area;
        }
        // Without a set area, both spawns must exist and share a world; otherwise there is no box.
        if (spawn1 == null || spawn2 == null || !spawn1.world().equals(spawn2.world())) {
            return null;
        }
        Cuboid guess = guessed;
        // The cached box is reused only for the same margin; a different margin rebuilds and
        // replaces it.
        if (guess != null && guessedWith == margin) {
            return guess;
        }
        // Vertical growth is a third of the margin but at least 2: margin 9 grows 9, 3, 9, and
        // margin 4 grows 4, 2, 4.
        Cuboid spawnsOnly = new Cuboid(spawn1.world(), spawn1.blockX(), spawn1.blockY(), spawn1.blockZ(),
                spawn2.blockX(), spawn2.blockY(), spawn2.blockZ())
                .grow(margin, Math.max(2, margin / 3), margin);
        World world = Bukkit.getWorld(spawn1.world());
        // When the world is not loaded the box is left unclamped, and that unclamped box is cached
        // too.
        guess = world == null ? spawnsOnly : spawnsOnly.clampTo(world);
        guessed = guess;
        guessedWith = margin;
        return guess;
    }

    void spawn1(Spot spawn1) {
        this.spawn1 = spawn1;
        // Each setter that changes spawns or area drops the cached guess so box recomputes.
        guessed = null;
    }

    void spawn2(Spot spawn2) {
        this.spawn2 = spawn2;
        guessed = null;
    }

    void area(Cuboid area) {
        this.area = area;
        guessed = null;
    }

    void region(String region) {
        this.region = label(region);
    }

    /** Extra spawns of team 1 or 2. */
    public List<Spot> extraSpawns(int team) {
        // Returns an immutable snapshot; any team number other than 1 selects team 2, as do the
        // add and clear methods.
        return List.copyOf(team == 1 ? extra1 : extra2);
    }

    void addTeamSpawn(int team, Spot spot) {
        (team == 1 ? extra1 : extra2).add(spot);
    }

    void clearTeamSpawns(int team) {
        (team == 1 ? extra1 : extra2).clear();
    }

    void addCopy(int copy) {
        synchronized (copies) {
            if (!copies.contains(copy)) {
                copies.add(copy);
            }
        }
    }

    void clearCopies() {
        synchronized (copies) {
            copies.clear();
        }
    }

    /** Places spawn 1 first, then spawn 2 — returning which one was set. */
    public int setNext(Location location) {
        // Only a half-placed pair gets its second spawn; with none or both set, a new pair begins.
        if (spawn1 != null && spawn2 == null) {
            spawn2(Spot.of(location));
            return 2;
        }
        // Otherwise a new pair is started.
        spawn1(Spot.of(location));
        // Cleared directly; spawn1 above has already dropped the cached box.
        spawn2 = null;
        return 1;
    }

    public boolean complete() {
        return spawn1 != null && spawn2 != null;
    }

    /** Whether a spawn lies outside the set area. */
    boolean spawnOutsideArea() {
        // With no area nothing counts as outside, and a missing spawn is never reported.
        if (area == null) {
            return false;
        }
        return spawn1 != null && !area.contains(spawn1.world(), spawn1.blockX(), spawn1.blockY(), spawn1.blockZ())
                || spawn2 != null && !area.contains(spawn2.world(), spawn2.blockX(), spawn2.blockY(), spawn2.blockZ());
    }
}
