/*
 * Holds the shared state of one running duel: two fixed rosters, who is still alive, the phase,
 * timers, spawn arrival, the outcome, dropped loot, touched chunk columns and a draw offer. The
 * rosters are copied once at construction and never change, while liveness only shrinks through
 * knockOut. Phase moves out of STARTING, COUNTDOWN or FIGHT through decide, which only one caller
 * can win. The outcome accessors read winningSide, which stays -1 until result is called, so
 * before then they give empty lists or null. Concurrent sets, atomics and volatile fields let
 * different threads read and update the same duel.
 */
package net.beltaza.duels;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.beltaza.duels.lib.platform.Scheduler;

import org.bukkit.boss.BossBar;
import org.bukkit.entity.Item;

/** One running duel or team duel. A side holds one or more fighters. Arena slot, stake, block journal and loot
 *  are per duel. */
public final class Duel {

    /**
     * STARTING, COUNTDOWN and FIGHT are the undecided phases; undecided and decide treat every
     * other phase as already settled.
     */
    public enum Phase { STARTING, COUNTDOWN, FIGHT, LOOT, CLOSING, CLOSED }

    private final UUID id = UUID.randomUUID();
    private final List<UUID> sideA;
    private final List<UUID> sideB;
    private final Map<UUID, String> names;
    /**
     * Starts as every fighter on both sides; only knockOut removes anyone, and nothing adds them
     * back.
     */
    private final Set<UUID> alive = ConcurrentHashMap.newKeySet();
    private final Set<UUID> spectators = ConcurrentHashMap.newKeySet();
    private final Slot slot;
    private final DuelMode mode;
    private final Kit kit;
    private final Rules rules;
    private final int timeLimit;
    private final BlockJournal journal;
    private final Stake stake;

    /**
     * Atomic so that competing calls to move or decide cannot both succeed from the same phase.
     */
    private final AtomicReference<Phase> phase = new AtomicReference<>(Phase.STARTING);
    private volatile int countdown;
    private final AtomicInteger elapsed = new AtomicInteger();
    // Who has stepped into the arena, and how many beats have been waited so far.
    private final Set<UUID> arrived = ConcurrentHashMap.newKeySet();
    private final AtomicInteger waited = new AtomicInteger();

    /**
     * -1 means no winning side, 0 means side A and 1 means side B.
     */
    private volatile int winningSide = -1;
    private volatile String reason = "";
    private volatile int lootLeft;
    private volatile boolean giveLeftover;
    /**
     * Copy-on-write, so lootCollected can iterate while other code adds items without a concurrent
     * modification failure.
     */
    private final List<Item> loot = new CopyOnWriteArrayList<>();
    /**
     * Keyed by the dropped item entity's UUID; the value is the player it came from.
     */
    private final Map<UUID, UUID> lootOrigin = new ConcurrentHashMap<>();
    // Players with an ender pearl tracked for this duel.
    private final Set<UUID> pearls = ConcurrentHashMap.newKeySet();
    // Chunk column keys this duel has touched.
    private final Set<Long> dirty = ConcurrentHashMap.newKeySet();
    // One boss bar per player.
    private final Map<UUID, BossBar> bars = new ConcurrentHashMap<>();
    // A draw-by-agreement offer, valid only from the opposite side and only within a time window. -1 = none.
    private volatile int drawOfferSide = -1;
    /**
     * Wall-clock milliseconds from System.currentTimeMillis, compared against the window in
     * offerDraw.
     */
    private volatile long drawOfferAt;

    private volatile Scheduler.Task task;

    Duel(List<UUID> sideA, List<UUID> sideB, Map<UUID, String> names, Slot slot, DuelMode mode, Kit kit,
         Rules rules, int timeLimit, int countdown, int journalLimit, Stake stake) {
        // List.copyOf gives unmodifiable lists and rejects null entries; an empty side would make
        // first or second throw.
        this.sideA = List.copyOf(sideA);
        this.sideB = List.copyOf(sideB);
        this.names = Map.copyOf(names);
        this.alive.addAll(sideA);
        this.alive.addAll(sideB);
        this.slot = slot;
        this.mode = mode;
        this.kit = kit;
        this.rules = rules;
        this.timeLimit = timeLimit;
        this.countdown = countdown;
        // The journal is bounded by this slot's box and caps its entries at journalLimit.
        this.journal = new BlockJournal(slot.box(), journalLimit);
        // A null stake becomes Stake.NONE, so stake() never returns null.
        this.stake = stake == null ? Stake.NONE : stake;
    }

    // ---- roster ----
    public UUID id() { return id; }
    // The head of side A.
    public UUID first() { return sideA.get(0); }
    public String firstName() { return nameOf(first()); }
    public UUID second() { return sideB.get(0); }
    public String secondName() { return nameOf(second()); }
    /**
     * True if either side has more than one fighter, so a 2v1 counts as a team duel.
     */
    public boolean team() { return sideA.size() > 1 || sideB.size() > 1; }
    // Size of the larger side.
    public int size() { return Math.max(sideA.size(), sideB.size()); }
    /**
     * Any value other than 0 selects side B.
     */
    public List<UUID> side(int s) { return s == 0 ? sideA : sideB; }
    // 0 or 1 for a fighter, -1 for a spectator or a stranger.
    public int sideOf(UUID u) { return sideA.contains(u) ? 0 : (sideB.contains(u) ? 1 : -1); }
    /**
     * Builds a new list on each call, with side A first and then side B.
     */
    public List<UUID> everyone() { List<UUID> l = new ArrayList<>(sideA); l.addAll(sideB); return l; }
    /** True for any named fighter, alive or dead. */
    boolean involves(UUID u) { return names.containsKey(u); }
    /** Everyone on the opposing side. */
    List<UUID> enemiesOf(UUID u) { int s = sideOf(u); return s < 0 ? List.of() : side(1 - s); }
    /** Everyone on the same side but not the player. */
    List<UUID> matesOf(UUID u) {
        int s = sideOf(u);
        if (s < 0) return List.of();
        // Copies the side because the roster lists are unmodifiable; the copy can then drop the
        // player.
        List<UUID> mates = new ArrayList<>(side(s));
        mates.remove(u);
        return mates;
    }
    /** Position within a side, or -1 for a non-fighter. */
    int indexOf(UUID u) { int s = sideOf(u); return s < 0 ? -1 : side(s).indexOf(u); }
    /**
     * Unknown players show as "?" rather than null.
     */
    String nameOf(UUID u) { return names.getOrDefault(u, "?"); }
    String namesOf(List<UUID> party, String separator) {
        StringBuilder b = new StringBuilder();
        // The separator goes only between names: [a, b, c] with ", " gives "a, b, c", and an empty
        // party gives "".
        for (UUID u : party) { if (b.length() > 0) b.append(separator); b.append(nameOf(u)); }
        return b.toString();
    }
    public Stake stake() { return stake; }

    // ---- liveness (a team eliminates its members one at a time) ----
    public boolean alive(UUID u) { return alive.contains(u); }
    /** Returns true if this actually removed them. */
    boolean knockOut(UUID u) { return alive.remove(u); }
    /**
     * A result of 0 means every fighter on that side has been knocked out.
     */
    int aliveOn(int s) { int n = 0; for (UUID u : side(s)) if (alive.contains(u)) n++; return n; }
    /**
     * Keeps roster order, side A before side B, and leaves out anyone knocked out.
     */
    List<UUID> aliveAll() { List<UUID> l = new ArrayList<>(); for (UUID u : everyone()) if (alive.contains(u)) l.add(u); return l; }
    Set<UUID> spectators() { return spectators; }

    // ---- world ----
    public Slot slot() { return slot; }
    public DuelMode mode() { return mode; }
    Kit kit() { return kit; }
    public Rules rules() { return rules; }
    public int timeLimit() { return timeLimit; }
    public BlockJournal journal() { return journal; }

    // ---- phase ----
    public Phase phase() { return phase.get(); }
    public boolean undecided() { Phase p = phase.get(); return p == Phase.STARTING || p == Phase.COUNTDOWN || p == Phase.FIGHT; }
    /**
     * Succeeds only if the current phase is exactly from, so a stale caller cannot overwrite a
     * newer phase.
     */
    boolean move(Phase from, Phase to) { return phase.compareAndSet(from, to); }
    /**
     * Retries the compare-and-set until it either moves an undecided phase to the target or sees a
     * decided phase; once one caller wins, every later call returns false.
     */
    boolean decide(Phase to) { for (;;) { Phase p = phase.get(); if (p != Phase.STARTING && p != Phase.COUNTDOWN && p != Phase.FIGHT) return false; if (phase.compareAndSet(p, to)) return true; } }
    /**
     * Sets CLOSED unconditionally, whatever phase came before.
     */
    void closed() { phase.set(Phase.CLOSED); }

    // ---- timers ----
    int countdown() { return countdown; }
    void countdown(int v) { countdown = v; }
    public int elapsed() { return elapsed.get(); }
    /**
     * Each call adds one and returns the new count.
     */
    int tick() { return elapsed.incrementAndGet(); }
    /**
     * A timeLimit of 0 or less means no limit and gives -1. Otherwise the result clamps at 0, so a
     * limit of 300 with 310 elapsed gives 0.
     */
    int remaining() { return timeLimit <= 0 ? -1 : Math.max(0, timeLimit - elapsed.get()); }

    // ---- spawn sync ----
    /** Mark someone as having reached the arena. */
    void arrived(UUID u) { arrived.add(u); }
    boolean hasArrived(UUID u) { return arrived.contains(u); }
    /** True when everyone still in the duel has reached the arena. */
    boolean allArrived() { for (UUID u : aliveAll()) if (!arrived.contains(u)) return false; return true; }
    /** Count one beat of waiting and return how many beats have now been waited. */
    int waitedAnotherBeat() { return waited.incrementAndGet(); }

    // ---- outcome ----
    // The winner and loser are kept as sides, not single players, so a team win resolves as cleanly as a 1v1.
    void result(int winningSide, String reason) { this.winningSide = winningSide; this.reason = reason; }
    public int winningSide() { return winningSide; }
    /** The winning side's fighters, or empty if there is no winning side. */
    public List<UUID> winners() { int w = winningSide; return w < 0 ? List.of() : side(w); }
    /**
     * The losing side is always the one that did not win, because there are only two sides.
     */
    public List<UUID> losers() { int w = winningSide; return w < 0 ? List.of() : side(1 - w); }
    public boolean isWinner(UUID u) { int w = winningSide; return w >= 0 && side(w).contains(u); }
    // The head fighter of the winning or losing side.
    public UUID winner() { int w = winningSide; return w < 0 ? null : side(w).get(0); }
    /**
     * The head of the losing side, or null while no winning side is recorded.
     */
    public UUID loser() { int w = winningSide; return w < 0 ? null : side(1 - w).get(0); }
    /** The fighter at the same position on the other side, or the other side's head if there is none. */
    UUID counterpart(UUID u) {
        int s = sideOf(u);
        if (s < 0) return null;
        List<UUID> other = side(1 - s);
        int index = side(s).indexOf(u);
        // Pairs by index. With 3 fighters against 2, the fighter at index 2 has no match at the
        // same position and gets the other side's head, other.get(0).
        return index >= 0 && index < other.size() ? other.get(index) : other.get(0);
    }
    // "" unless a reason was recorded with the result.
    public String reason() { return reason; }
    public int lootLeft() { return lootLeft; }
    /**
     * Stored as given, with no bounds or counting of its own.
     */
    void lootLeft(int v) { lootLeft = v; }
    void giveLeftover() { giveLeftover = true; }
    boolean givesLeftover() { return giveLeftover; }
    /** Items dropped in this duel. */
    public List<Item> loot() { return loot; }
    /** Record that a dropped item came off this player. */
    void lootFrom(Item item, UUID u) { lootOrigin.put(item.getUniqueId(), u); }
    /** Whose items these originally were. Null if it was not recorded in this duel. */
    UUID originOf(Item item) { return lootOrigin.get(item.getUniqueId()); }
    // Items already collected.
    private final Set<UUID> collected = ConcurrentHashMap.newKeySet();
    /**
     * Takes an item entity UUID, the same key lootCollected checks against loot.
     */
    void collected(UUID item) { collected.add(item); }
    /** True once every dropped item has been collected. */
    boolean lootCollected() {
        // With nothing dropped, the loot counts as collected at once.
        if (loot.isEmpty()) return true;
        for (Item item : loot) if (!collected.contains(item.getUniqueId())) return false;
        return true;
    }
    Set<UUID> pearls() { return pearls; }
    Map<UUID, BossBar> bars() { return bars; }

    /** Note that this block column changed. A block on a chunk edge also marks the neighbouring chunk. */
    void touch(int x, int z) {
        // The arithmetic shift floors negative coordinates: x = -1 gives chunk -1 and local 15.
        int cx = x >> 4, cz = z >> 4;
        dirty.add(Cuboid.key(cx, cz));
        int lx = x & 15, lz = z & 15;
        // x = 32 gives cx 2 and lx 0, so chunk 1 is marked too, and x = 47 gives lx 15, which also
        // marks chunk 3. A corner block marks its own chunk plus one x and one z neighbour, but
        // not the diagonal one.
        if (lx == 0) dirty.add(Cuboid.key(cx - 1, cz));
        else if (lx == 15) dirty.add(Cuboid.key(cx + 1, cz));
        if (lz == 0) dirty.add(Cuboid.key(cx, cz - 1));
        else if (lz == 15) dirty.add(Cuboid.key(cx, cz + 1));
    }

    /**
     * Returns the live set, not a copy.
     */
    public Set<Long> dirtyColumns() { return dirty; }

    /** Record a draw offer from a side. Returns true when this completes a mutual agreement: an offer from the
     *  opposing side arriving inside the window. Anything else is recorded as a new offer. */
    synchronized boolean offerDraw(UUID u, long windowMillis) {
        // Synchronized so that two offers cannot interleave their reads and writes of the offer
        // side and time.
        long now = System.currentTimeMillis();
        int side = sideOf(u);
        // If side 0 offered at 1000 ms and side 1 offers at 5000 ms with a 10000 ms window, then
        // 4000 ≤ 10000 and agreement is reached. The old offer is not cleared when this returns
        // true.
        if (drawOfferSide >= 0 && drawOfferSide != side && now - drawOfferAt <= windowMillis) return true;
        // A repeat offer from the same side only refreshes the time, restarting the window.
        drawOfferSide = side;
        drawOfferAt = now;
        return false;
    }

    void task(Scheduler.Task task) { this.task = task; }
    /**
     * Reads the task and clears the field before cancelling, so a repeat call finds null and does
     * nothing.
     */
    void cancelTask() { Scheduler.Task t = task; task = null; if (t != null) t.cancel(); }
}
