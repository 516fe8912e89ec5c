/*
 * Part of the stand-in server, not of the plug-in: a World (org.bukkit.World) that keeps the
 * blocks set in it in a sparse map (data, and an inventory for containers) and biomes per
 * 4x4x4 cell. Blocks never set read as what the server generates for the world's generator
 * (see ChunkGenerator: flat bedrock/stone/dirt/grass layers as its flags ask), or as air when
 * the world has no generator. Heights run from -64 to 319. save() writes the blocks set,
 * container contents, biomes changed, spawn and the generator's terrain flags to world.yml in the
 * world's folder; load() reads them back when the world is created again.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.Chunk;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/** A world of the stand-in server. */
public final class StandInWorld implements World {

    /** The lowest block y. */
    public static final int MIN_HEIGHT = -64;
    /** One above the highest block y. */
    public static final int MAX_HEIGHT = 320;
    /** The y of the generated surface (grass). */
    public static final int SURFACE = 64;

    /** A block that was set: its data and, for containers, its inventory. */
    private record Cell(BlockData data, StandInInventory inventory) {
    }

    /** The terrain flags of a saved world, for loading it again without a generator. */
    private static final class Terrain extends ChunkGenerator {
        private final List<?> flags;

        Terrain(List<?> flags) {
            this.flags = flags;
        }

        @Override
        public boolean shouldGenerateNoise() {
            return Boolean.TRUE.equals(flags.get(0));
        }

        @Override
        public boolean shouldGenerateSurface() {
            return Boolean.TRUE.equals(flags.get(1));
        }

        @Override
        public boolean shouldGenerateBedrock() {
            return Boolean.TRUE.equals(flags.get(2));
        }
    }

    private final StandInServer server;
    private final String name;
    private ChunkGenerator generator;
    private final Environment environment;
    private final Map<Long, Cell> blocks = new ConcurrentHashMap<>();
    private final Map<Long, Biome> biomes = new ConcurrentHashMap<>();
    private final Set<Long> loaded = ConcurrentHashMap.newKeySet();
    private final Map<Long, Set<Plugin>> tickets = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<StandInEntity> entities = new CopyOnWriteArrayList<>();
    private final Map<GameRule<?>, Object> rules = new ConcurrentHashMap<>();
    private volatile Location spawn;
    private boolean monsters = true;
    private boolean animals = true;

    /** A world with a generator (null: empty); the spawn comes from the generator or the surface. */
    public StandInWorld(StandInServer server, String name, ChunkGenerator generator, Environment environment) {
        this.server = server;
        this.name = name;
        this.generator = generator;
        this.environment = environment;
        Location fixed = generator == null ? null : generator.getFixedSpawnLocation(this, new Random(name.hashCode()));
        spawn = fixed != null ? fixed
                : new Location(this, 0.5, generator != null && generator.shouldGenerateNoise() ? SURFACE + 1 : SURFACE, 0.5);
        loaded.add(chunkKey(spawn.getBlockX() >> 4, spawn.getBlockZ() >> 4));
    }

    @Override
    public String getName() {
        return name;
    }

    /** The dimension type it was created with. */
    public Environment environment() {
        return environment;
    }

    @Override
    public int getMinHeight() {
        return MIN_HEIGHT;
    }

    @Override
    public int getMaxHeight() {
        return MAX_HEIGHT;
    }

    // ------------------------------------------------------------------ blocks

    /** The key of a block position. */
    private static long blockKey(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    /** The key of a chunk: x in the high 32 bits, z in the low 32. */
    private static long chunkKey(int x, int z) {
        return (long) x << 32 | (z & 0xFFFFFFFFL);
    }

    /** The x, y and z of a block key, "x y z". */
    private static String position(long key) {
        return (key >> 38) + " " + (key << 52 >> 52) + " " + (key << 26 >> 38);
    }

    /** The x, y and z of an "x y z" position. */
    private static int[] xyz(String position) {
        return Arrays.stream(position.split(" ")).mapToInt(Integer::parseInt).toArray();
    }

    /** What the generator gives at a height. */
    private BlockData generated(int y) {
        Material type = Material.AIR;
        if (generator != null && y >= MIN_HEIGHT && y < MAX_HEIGHT) {
            if (y == MIN_HEIGHT && generator.shouldGenerateBedrock()) {
                type = Material.BEDROCK;
            } else if (y <= SURFACE && generator.shouldGenerateNoise()) {
                type = !generator.shouldGenerateSurface() || y < SURFACE - 3 ? Material.STONE
                        : y == SURFACE ? Material.GRASS_BLOCK : Material.DIRT;
            }
        }
        return StandInBlockData.of(type, Map.of());
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    @Override
    public BlockData getBlockData(int x, int y, int z) {
        loaded.add(chunkKey(x >> 4, z >> 4));
        Cell cell = blocks.get(blockKey(x, y, z));
        return cell != null ? cell.data() : generated(y);
    }

    @Override
    public Material getType(int x, int y, int z) {
        return getBlockData(x, y, z).getMaterial();
    }

    /**
     * Sets a block's data (ignored outside the height range). A container keeps its inventory
     * while its material stays the same; otherwise the inventory is dropped.
     */
    public void setBlockData(int x, int y, int z, BlockData data) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) {
            return;
        }
        loaded.add(chunkKey(x >> 4, z >> 4));
        long key = blockKey(x, y, z);
        Cell old = blocks.get(key);
        StandInInventory inventory = old != null && old.data().getMaterial() == data.getMaterial() ? old.inventory() : null;
        if (inventory == null && data.equals(generated(y))) {
            blocks.remove(key);
        } else {
            blocks.put(key, new Cell(data, inventory));
        }
    }

    /** The kind of inventory a block material has, or null when it has none. */
    public static InventoryType containerType(Material material) {
        String type = material.name();
        if (type.endsWith("SHULKER_BOX")) {
            return InventoryType.SHULKER_BOX;
        }
        return switch (type) {
            case "CHEST", "TRAPPED_CHEST" -> InventoryType.CHEST;
            case "BARREL" -> InventoryType.BARREL;
            case "DISPENSER" -> InventoryType.DISPENSER;
            case "DROPPER" -> InventoryType.DROPPER;
            case "HOPPER" -> InventoryType.HOPPER;
            case "BREWING_STAND" -> InventoryType.BREWING;
            case "FURNACE" -> InventoryType.FURNACE;
            case "BLAST_FURNACE" -> InventoryType.BLAST_FURNACE;
            case "SMOKER" -> InventoryType.SMOKER;
            default -> null;
        };
    }

    /** The live inventory of the block at a position, made on first use; null when it has none. */
    public synchronized StandInInventory inventory(int x, int y, int z) {
        BlockData data = getBlockData(x, y, z);
        InventoryType type = containerType(data.getMaterial());
        if (type == null) {
            return null;
        }
        long key = blockKey(x, y, z);
        Cell cell = blocks.get(key);
        if (cell == null || cell.inventory() == null) {
            StandInBlock block = new StandInBlock(this, x, y, z);
            cell = new Cell(data, new StandInInventory(StandInBlockState.of(block) instanceof Container c ? c : null, type));
            blocks.put(key, cell);
        }
        return cell.inventory();
    }

    // ------------------------------------------------------------------ biomes

    private static long biomeKey(int x, int y, int z) {
        return blockKey(x >> 2, y >> 2, z >> 2);
    }

    @Override
    public Biome getBiome(int x, int y, int z) {
        return biomes.getOrDefault(biomeKey(x, y, z), Biome.PLAINS);
    }

    @Override
    public void setBiome(int x, int y, int z, Biome biome) {
        biomes.put(biomeKey(x, y, z), biome);
    }

    // ------------------------------------------------------------------ chunks

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return loaded.contains(chunkKey(x, z));
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        loaded.add(chunkKey(x, z));
        return new StandInChunk(this, x, z);
    }

    @Override
    public boolean loadChunk(int x, int z, boolean generate) {
        loaded.add(chunkKey(x, z));
        return true;
    }

    /** Not in the real API as called: unloads a chunk unless a plug-in ticket or a player holds it. */
    public boolean unloadChunk(int x, int z) {
        long key = chunkKey(x, z);
        for (Entity entity : entities()) {
            Location at = entity.getLocation();
            if (entity instanceof StandInPlayer && chunkKey(at.getBlockX() >> 4, at.getBlockZ() >> 4) == key) {
                return false;
            }
        }
        if (tickets.containsKey(key)) {
            return false;
        }
        return loaded.remove(key);
    }

    @Override
    public boolean addPluginChunkTicket(int x, int z, Plugin plugin) {
        long key = chunkKey(x, z);
        loaded.add(key);
        return tickets.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet()).add(plugin);
    }

    @Override
    public boolean removePluginChunkTicket(int x, int z, Plugin plugin) {
        long key = chunkKey(x, z);
        Set<Plugin> holders = tickets.get(key);
        boolean removed = holders != null && holders.remove(plugin);
        if (holders != null && holders.isEmpty()) {
            tickets.remove(key);
        }
        return removed;
    }

    /** Not in the real API as called: the plug-ins holding a ticket on a chunk. */
    public Set<Plugin> tickets(int x, int z) {
        return Set.copyOf(tickets.getOrDefault(chunkKey(x, z), Set.of()));
    }

    /** Drops every ticket of a plug-in (when it is disabled). */
    void removeTickets(Plugin plugin) {
        tickets.values().forEach(holders -> holders.remove(plugin));
        tickets.values().removeIf(Set::isEmpty);
    }

    // ------------------------------------------------------------------ entities

    /** Every entity in the world, the online players in it included. */
    public List<Entity> entities() {
        List<Entity> all = new ArrayList<>(entities);
        for (StandInPlayer player : server.players()) {
            if (player.getWorld() == this) {
                all.add(player);
            }
        }
        return all;
    }

    /**
     * Not in the real API: adds a new entity (not a player) to the world without firing an event
     * (the caller fires the spawn or launch event it needs). Returns the entity.
     */
    public <T extends StandInEntity> T add(T entity) {
        entities.addIfAbsent(entity);
        return entity;
    }

    /** Moves an entity into or out of this world's list. */
    void track(StandInEntity entity, boolean inside) {
        if (inside) {
            entities.addIfAbsent(entity);
        } else {
            entities.remove(entity);
        }
    }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        if (item == null || item.getType().isAir()) {
            throw new IllegalArgumentException("Cannot drop air");
        }
        Location at = location.clone();
        StandInItem dropped = new StandInItem(new Location(this, at.getX(), at.getY(), at.getZ()), item.clone());
        dropped.setPickupDelay(10);
        if (server.events().call(new EntitySpawnEvent(dropped)).isCancelled()) {
            dropped.remove();
            return dropped;
        }
        return add(dropped);
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        return dropItem(location, item);
    }

    /** One server tick for the world's entities. */
    void tick() {
        for (StandInEntity entity : entities) {
            entity.tick();
        }
    }

    // ------------------------------------------------------------------ spawn and rules

    @Override
    public Location getSpawnLocation() {
        return spawn.clone();
    }

    @Override
    public boolean setSpawnLocation(int x, int y, int z) {
        spawn = new Location(this, x, y, z);
        return true;
    }

    @Override
    public void setSpawnFlags(boolean allowMonsters, boolean allowAnimals) {
        monsters = allowMonsters;
        animals = allowAnimals;
    }

    /** Not in the real API as called: whether monsters may spawn. */
    public boolean getAllowMonsters() {
        return monsters;
    }

    /** Not in the real API as called: whether animals may spawn. */
    public boolean getAllowAnimals() {
        return animals;
    }

    @Override
    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        rules.put(rule, value);
        return true;
    }

    /** Not in the real API as called: a game rule's value, or null when never set. */
    public <T> T gameRule(GameRule<T> rule) {
        return rule.getType().cast(rules.get(rule));
    }

    // ------------------------------------------------------------------ saving

    /** The file the world is saved in: world.yml in its folder in the server folder. */
    private File file() {
        return new File(server.folder(), name + File.separator + "world.yml");
    }

    /**
     * Not in the real API as called (World.save): writes the generator's terrain flags, the spawn,
     * every block set (data string, container contents by slot) and every biome cell changed
     * (keyed "x y z" of the cell) to world.yml. Dropped items are not saved.
     */
    public void save() {
        YamlConfiguration file = new YamlConfiguration();
        boolean terrain = generator != null;
        file.set("terrain", List.of(terrain && generator.shouldGenerateNoise(), terrain && generator.shouldGenerateSurface(),
                terrain && generator.shouldGenerateBedrock()));
        file.set("spawn", List.of(spawn.getX(), spawn.getY(), spawn.getZ()));
        blocks.forEach((key, cell) -> {
            file.set("blocks." + position(key), cell.data().getAsString());
            if (cell.inventory() != null) {
                List<Object> items = new ArrayList<>();
                for (ItemStack item : cell.inventory().getContents()) {
                    items.add(item == null ? null : item.serialize());
                }
                file.set("containers." + position(key), items);
            }
        });
        biomes.forEach((key, biome) -> file.set("biomes." + position(key), biome.name()));
        try {
            file.save(file());
        } catch (IOException e) {
            server.getLogger().log(Level.SEVERE, "Cannot save world " + name, e);
        }
    }

    /**
     * Reads back what save wrote, if anything: the blocks, containers, biomes and spawn, and the
     * terrain flags when the world was created again without a generator.
     */
    @SuppressWarnings("unchecked")
    void load() {
        File saved = file();
        if (!saved.isFile()) {
            return;
        }
        YamlConfiguration file = YamlConfiguration.loadConfiguration(saved);
        if (generator == null) {
            generator = new Terrain(file.getList("terrain"));
        }
        List<?> at = file.getList("spawn");
        spawn = new Location(this, ((Number) at.get(0)).doubleValue(), ((Number) at.get(1)).doubleValue(),
                ((Number) at.get(2)).doubleValue());
        ConfigurationSection set = file.getConfigurationSection("blocks");
        for (String position : set == null ? List.<String>of() : set.getKeys(false)) {
            int[] p = xyz(position);
            blocks.put(blockKey(p[0], p[1], p[2]), new Cell(StandInBlockData.parse(set.getString(position)), null));
        }
        ConfigurationSection containers = file.getConfigurationSection("containers");
        for (String position : containers == null ? List.<String>of() : containers.getKeys(false)) {
            int[] p = xyz(position);
            StandInInventory inventory = inventory(p[0], p[1], p[2]);
            List<?> items = containers.getList(position);
            for (int slot = 0; slot < items.size(); slot++) {
                if (items.get(slot) instanceof Map<?, ?> item) {
                    inventory.setItem(slot, ItemStack.deserialize((Map<String, Object>) item));
                }
            }
        }
        ConfigurationSection changed = file.getConfigurationSection("biomes");
        for (String position : changed == null ? List.<String>of() : changed.getKeys(false)) {
            int[] p = xyz(position);
            biomes.put(blockKey(p[0], p[1], p[2]), Biome.valueOf(changed.getString(position)));
        }
    }

    @Override
    public String toString() {
        return "StandInWorld{" + name + "}";
    }
}
