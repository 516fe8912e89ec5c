/*
 * Stand-in for the server API (org.bukkit.GameRule), not part of the plug-in: the game rules
 * the plug-in sets on its arena world.
 */
package org.bukkit;

/** A typed world game rule. */
public final class GameRule<T> {

    /** Whether mobs spawn naturally. */
    public static final GameRule<Boolean> DO_MOB_SPAWNING = new GameRule<>("doMobSpawning", Boolean.class);
    /** Whether the weather changes. */
    public static final GameRule<Boolean> DO_WEATHER_CYCLE = new GameRule<>("doWeatherCycle", Boolean.class);

    private final String name;
    private final Class<T> type;

    private GameRule(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    /** The rule's name as the game writes it. */
    public String getName() {
        return name;
    }

    /** The type of the rule's value. */
    public Class<T> getType() {
        return type;
    }

    @Override
    public String toString() {
        return name;
    }
}
