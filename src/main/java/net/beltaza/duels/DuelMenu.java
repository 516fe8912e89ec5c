/*
 * Builds the duel request screen a challenger fills in before a challenge is sent: region, arena,
 * time limit, rules, team size and stake are held as fields, drawn into the inventory by draw()
 * through config templates filled from values(), and changed by onClick(). Every click that
 * changes a choice calls refresh(), so what is shown is rebuilt from the fields. The options and
 * stake submenus receive this instance and work on it through the package-private accessors, and
 * the second constructor lets a reopened menu start with a size and money already chosen. Confirm
 * closes the menu and hands a DuelManager.Pick to the request manager.
 */
package net.beltaza.duels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.beltaza.duels.lib.gui.ItemSpec;
import net.beltaza.duels.lib.gui.Menu;
import net.beltaza.duels.lib.gui.MenuConfig;
import net.beltaza.duels.lib.platform.Scheduler;
import net.beltaza.duels.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** The duel request menu. Options and stake open on submenus. */
public final class DuelMenu extends Menu {

    /**
     * Also the source of settings, arenas, words and sounds; every read goes through it, so draws
     * and clicks see the settings as they are at that moment.
     */
    private final DuelsPlugin plugin;
    /**
     * Read once in the constructor rather than on each draw.
     */
    private final MenuConfig config;

    /** The challenged player. */
    private final UUID opponent;

    /** Guards against mis-clicks. */
    private final long openedAt = System.currentTimeMillis();

    /**
     * Selected region name; null means any region. Set by the region button or taken from a chosen
     * arena.
     */
    private String region;
    /**
     * Selected arena name; null means any arena, and a region change resets it to null.
     */
    private String arena;
    /**
     * Time limit in seconds, shown through Settings.shortTime; the time button cycles it through
     * the configured list.
     */
    private int time;
    /**
     * Starts from the default rules and is replaced through the rules(Rules) setter; its loot flag
     * decides the loss text.
     */
    private Rules rules;
    /** Team size; only offered when teams are enabled. */
    private int size;
    /** The money staked. 0 = no money on this one. */
    private double money;
    /** Staked items by slot. */
    private final Map<Integer, ItemStack> stakeItems = new LinkedHashMap<>();
    /** Slot in the arena tray -> arena name ('null' for the 'any arena' slot). */
    private final Map<Integer, String> arenaSlots = new LinkedHashMap<>();

    /**
     * @param opponent the player to challenge
     */
    public DuelMenu(Player player, DuelsPlugin plugin, UUID opponent) {
        // New challenges start with a team size of 1 and no money.
        this(player, plugin, opponent, 1, 0);
    }

    /** Carries the team size and the stake chosen on a submenu back into the menu. */
    public DuelMenu(Player player, DuelsPlugin plugin, UUID opponent, int size, double money) {
        super(player);
        this.plugin = plugin;
        this.config = plugin.menuConfig();
        this.opponent = opponent;
        // The default time if it is listed, else the first option.
        this.time = plugin.settings().timeLimits().contains(plugin.settings().maxSeconds())
                || plugin.settings().timeLimits().isEmpty()
                ? plugin.settings().maxSeconds()
                : plugin.settings().timeLimits().get(0);
        this.rules = plugin.settings().defaultRules();
        // Clamped into 1..teamMaxSize: with a maximum of 3, a passed size of 5 becomes 3 and 0
        // becomes 1; if the maximum is below 1 the outer max still gives 1.
        this.size = Math.max(1, Math.min(plugin.settings().teamMaxSize(), size));
        // Negative money from a caller becomes 0, the same rule the money(double) setter applies.
        this.money = Math.max(0, money);
    }

    Rules rules() { return rules; }

    void rules(Rules rules) { this.rules = rules; }

    /** The challenged player. */
    UUID opponent() { return opponent; }

    double money() { return money; }

    void money(double money) { this.money = Math.max(0, money); }

    /**
     * Returns the live map, not a copy, so callers change the staked items in place and stake()
     * reads them when asked.
     */
    Map<Integer, ItemStack> stakeItems() { return stakeItems; }

    /** The stake as it travels with the request. */
    Stake stake() {
        // Each kind of wager is dropped when disabled in settings, even if the menu holds a value:
        // with item wagers off an empty list travels. The items are copied, so later changes to
        // the map do not alter a stake already built.
        return new Stake(plugin.settings().wagerMoney() ? money : 0,
                plugin.settings().wagerItems() ? List.copyOf(stakeItems.values()) : List.of());
    }

    @Override
    protected String title() {
        // Filled from the same placeholder values as the items, so the title reflects the current
        // choices.
        return Text.apply(config.title(), values());
    }

    @Override
    protected int rows() {
        return config.rows();
    }

    /**
     * Builds the placeholder map shared by the title and the plain items; each call reads the
     * current fields and live arena counts, so nothing here is cached.
     */
    private Map<String, String> values() {
        Map<String, String> values = new HashMap<>();
        values.put("player", opponentName());
        values.put("region", region == null ? plugin.word("region-any") : plugin.settings().regionName(region));
        values.put("arena", arena == null ? plugin.word("arena-any") : arena);
        values.put("time", Settings.shortTime(time));
        values.put("rules", plugin.requests().rules(rules));
        // Free slots are counted within the selected region; a null region is passed on as is.
        values.put("free", String.valueOf(plugin.arenas().freeCount(region)));
        values.put("arenas", String.valueOf(plugin.arenas().slotCount()));
        // The kit placeholder is always empty; kit slots get filler in draw().
        values.put("kit", "");
        values.put("size", DuelManager.size(size));
        values.put("stake", plugin.requests().stakeText(stake()));
        // Items are kept after a loss when the mode is KIT or the rules turn loot off; only
        // own-gear duels with loot on show the drop text.
        values.put("loss", plugin.word(plugin.settings().mode() == DuelMode.KIT || !rules.loot()
                ? "loss-keep" : "loss-drop"));
        return values;
    }

    /** Teams are offered only when enabled and permitted. */
    private boolean teamsOffered() {
        // Checked at draw, at the size click and again at confirm, so a permission lost while the
        // menu is open stops the size from being sent.
        return plugin.settings().teamsEnabled()
                && Settings.allowed(viewer, plugin.settings().permTeam());
    }

    /** Stakes are offered only when some wager is enabled and the viewer may use them. */
    private boolean stakesOffered() {
        // Either money or item wagers being on is enough to show the stake section; stake() then
        // drops whichever kind is off.
        return (plugin.settings().wagerMoney() || plugin.settings().wagerItems())
                && Settings.allowed(viewer, plugin.settings().permWager());
    }

    String opponentName() {
        // Looks the player up on every call; once the opponent is offline the name shows as '?'.
        Player target = opponent == null ? null : plugin.online(opponent);
        return target == null ? "?" : target.getName();
    }

    @Override
    protected void draw() {
        // Built once and shared by render and the region button, so both show the same snapshot.
        Map<String, String> values = values();
        Inventory inventory = getInventory();

        // Plain items first.
        config.render(inventory, values, plugin.arenaSymbol(), plugin.kitSymbol());

        // The region button shows the selected region's icon.
        for (int slot : config.slotsOfAction("region"))
            put(inventory, slot, "region", values,
                    plugin.settings().regionIcon(region, Material.GRASS_BLOCK));

        // The arena tray: 'any arena' first, then every arena.
        drawArenas(inventory);

        // Kit slots get filler.
        for (int slot : config.layout().slotsOf(plugin.kitSymbol()))
            put(inventory, slot, "filler", values, null);

        // Sections that are not offered are filled.
        if (!teamsOffered()) config.fill(inventory, "size");
        if (!stakesOffered()) config.fill(inventory, "stake");
    }

    /**
     * Fills the tray from the layout's arena-symbol slots and rebuilds the slot-to-arena map that
     * onClick uses to pick an arena.
     */
    private void drawArenas(Inventory inventory) {
        // Cleared first so slots from an earlier draw, for an arena since removed, no longer
        // answer clicks.
        arenaSlots.clear();
        List<Integer> traySlots = config.layout().slotsOf(plugin.arenaSymbol());
        // A layout without an arena symbol has no tray; the map stays empty and no click matches
        // it.
        if (traySlots.isEmpty()) return;

        int next = 0;

        // The first slot is always 'any arena'.
        put(inventory, traySlots.get(next), arena == null ? "arena-any-selected" : "arena-any",
                Map.of("arena", plugin.word("arena-any"),
                        "state", String.valueOf(plugin.arenas().freeCount())), null);
        // A null value marks 'any arena', so a click here clears the arena choice.
        arenaSlots.put(traySlots.get(next), null);
        next++;

        for (Arena real : plugin.arenas().all()) {
            // Arenas beyond the tray's capacity are not shown: with 5 tray slots, 'any' takes one
            // and only the first 4 arenas appear.
            if (next >= traySlots.size()) break;

            // Slots are matched to the arena by identity, not by name.
            long slots = plugin.arenas().slots().stream().filter(slot -> slot.arena() == real).count();
            long free = plugin.arenas().slots().stream()
                    .filter(slot -> slot.arena() == real && plugin.arenas().free(slot)).count();

            String template;
            String state;
            // Checked in order: an arena with no slots is incomplete, one with every slot taken is
            // busy, and only an arena with a free slot can show as selected, so a chosen arena
            // that fills up shows busy.
            if (slots == 0) {
                template = "arena-incomplete";
                state = plugin.word("arena-incomplete");
            } else if (free == 0) {
                template = "arena-busy";
                state = plugin.word("arena-busy");
            } else {
                template = real.name().equals(arena) ? "arena-selected" : "arena-free";
                // For example 1 free of 3 slots reads '1/3 ' followed by the free word.
                state = free + "/" + slots + " " + plugin.word("arena-free");
            }

            int slot = traySlots.get(next++);
            put(inventory, slot, template, Map.of("arena", real.name(), "state", state), null);
            arenaSlots.put(slot, real.name());
        }

        // Leftover tray slots are cleared.
        for (; next < traySlots.size(); next++) inventory.setItem(traySlots.get(next), null);
    }

    /** Puts a template into its slot, if the template exists and the slot is in range. */
    private void put(Inventory inventory, int slot, String key, Map<String, String> values, Material material) {
        ItemSpec spec = config.item(key);
        // A missing template or a slot outside the inventory is skipped, leaving that slot as it
        // was.
        if (spec == null || slot < 0 || slot >= inventory.getSize()) return;
        ItemStack stack = spec.build(values, null, material);

        // An AIR icon clears the slot.
        inventory.setItem(slot, stack.getType().isAir() ? null : stack);
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        // Only clicks in the menu itself.
        if (!clickedTopInventory(event)) return;

        // The slot within the clicked inventory; since only top-inventory clicks reach here it
        // lines up with the layout's slot numbers.
        int slot = event.getSlot();

        // An arena in the tray: its region comes with it.
        if (arenaSlots.containsKey(slot)) {
            // Tray slots are checked before configured actions, so a tray slot that also carries
            // an action acts as an arena.
            arena = arenaSlots.get(slot);
            // Choosing 'any arena' leaves the region unchanged; choosing a named arena moves the
            // region to that arena's, or to any region if the arena is gone or has no region.
            if (arena != null) {
                Arena real = plugin.arenas().get(arena);
                region = real == null || real.region().isEmpty() ? null : real.region();
            }
            plugin.settings().sounds().play(viewer, "menu-select");
            refresh();
            return;
        }

        String action = config.actionAt(slot);
        if (action == null) return;

        // Right and shift-right step backwards through the cycles; every other click type steps
        // forwards.
        boolean backwards = event.getClick() == ClickType.RIGHT
                || event.getClick() == ClickType.SHIFT_RIGHT;

        switch (action) {
            case "region" -> {
                // 'Any' then every region, in order.
                region = cycle(plugin.arenas().regions(), region, backwards);
                // Reset because the old arena may not belong to the new region.
                arena = null;
                plugin.settings().sounds().play(viewer, "menu-select");
                refresh();
            }
            case "time" -> {
                List<Integer> options = plugin.settings().timeLimits();
                if (!options.isEmpty()) {
                    // indexOf gives -1 when the current time is not listed, so forwards lands on
                    // the first option and backwards on the last. With [60, 120, 300] and 300
                    // selected, forwards wraps to 60 and backwards gives 120.
                    int at = options.indexOf(time);
                    time = options.get(backwards
                            ? (at <= 0 ? options.size() - 1 : at - 1)
                            : (at + 1) % options.size());
                    plugin.settings().sounds().play(viewer, "menu-select");
                    refresh();
                }
            }
            case "options" -> {
                plugin.settings().sounds().play(viewer, "menu-open");
                // Opened after the click has been handled.
                later(() -> new OptionsMenu(viewer, plugin, this).open());
            }
            case "size" -> {
                // Ignored when teams are not offered.
                if (!teamsOffered()) return;
                int max = plugin.settings().teamMaxSize();
                // Wraps within 1..max: with max 3, forwards from 3 gives 1 and backwards from 1
                // gives 3.
                size = backwards ? (size <= 1 ? max : size - 1) : (size >= max ? 1 : size + 1);
                plugin.settings().sounds().play(viewer, "menu-select");
                refresh();
            }
            case "stake" -> {
                if (!stakesOffered()) return;
                plugin.settings().sounds().play(viewer, "menu-open");
                // The submenu gets this menu, so stake changes land in its fields.
                later(() -> new StakeMenu(viewer, plugin, this).open());
            }
            case "cancel" -> {
                // The close is deferred with later, like the submenu openings, while the message
                // and sound go out at once.
                later(viewer::closeInventory);
                plugin.send(viewer, "menu-cancelled", Map.of());
                plugin.settings().sounds().play(viewer, "cancelled");
            }
            case "confirm" -> {
                // Clicks within clickDelayMillis of opening are ignored and leave the menu open.
                if (System.currentTimeMillis() - openedAt < plugin.settings().clickDelayMillis()) return;
                later(viewer::closeInventory);

                // The opponent may have logged off in the meantime.
                Player target = opponent == null ? null : plugin.online(opponent);
                // With respectVanish on, an opponent the viewer cannot see is reported as not
                // found, the same as an offline one.
                if (target == null || (plugin.settings().respectVanish() && !viewer.canSee(target))) {
                    plugin.fail(viewer, "player-not-found", Map.of("player", opponentName()));
                } else {
                    // Team size and stake are sent only if still offered at confirm time,
                    // otherwise size 1 and Stake.NONE go whatever the fields hold; the kit is
                    // always the default kit.
                    plugin.requests().submit(viewer, target, new DuelManager.Pick(arena, region,
                            plugin.settings().defaultKit(), time, rules,
                            teamsOffered() ? size : 1, stakesOffered() ? stake() : Stake.NONE));
                }
            }
            default -> {
            }
        }
    }

    /** Cycles through 'any' + options; backwards goes in reverse. */
    private static String cycle(List<String> options, String current, boolean backwards) {
        // 'Any' is null at index 0, so the list is one longer than the options.
        List<String> all = new ArrayList<>();
        all.add(null);
        all.addAll(options);
        int at = all.indexOf(current);
        // An unknown current value, such as a region that no longer exists, counts as 'any'. With
        // regions [a, b] the order is any, a, b: forwards from b returns null and backwards from
        // any returns b.
        if (at < 0) at = 0;
        return all.get(backwards ? (at <= 0 ? all.size() - 1 : at - 1) : (at + 1) % all.size());
    }

    /** Opens the menu on the player's thread; does nothing if the player went offline. */
    static void open(Player player, DuelsPlugin plugin, UUID opponent) {
        open(player, plugin, opponent, 1, 0);
    }

    static void open(Player player, DuelsPlugin plugin, UUID opponent, int size, double money) {
        // The menu is built inside the scheduled task, so the player may have logged off by the
        // time it runs.
        Scheduler.atEntity(plugin, player, () -> {
            if (!player.isOnline()) return;
            new DuelMenu(player, plugin, opponent, size, money).open();
            plugin.settings().sounds().play(player, "menu-open");
        });
    }
}
