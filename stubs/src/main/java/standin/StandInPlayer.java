/*
 * Part of the stand-in server, not of the plug-in: an online player (org.bukkit.entity.Player)
 * with inventory (armour and off-hand), open view, cursor, health, hunger, experience, game
 * mode, potion effects, permissions and visibility. Everything the player is shown goes through
 * Output, and nothing once the player is offline. Damage, death and respawn are plain state
 * changes: the console fires their events.
 */
package standin;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** A player of the stand-in server; one object per session. */
public final class StandInPlayer extends StandInEntity implements Player {

    private final StandInServer server;
    private final String name;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final StandInInventory crafting;
    private volatile boolean online = true;
    private volatile StandInInventoryView view;
    private boolean closing;
    private ItemStack cursor;
    private GameMode gameMode = GameMode.SURVIVAL;
    private double health = 20;
    private double maxHealth = 20;
    private boolean dead;
    private Entity lastDamager;
    private int food = 20;
    private float saturation = 5;
    private int level;
    private float exp;
    private boolean gliding;
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();

    /** A new session of a player at a location; use StandInServer.join to bring one online. */
    public StandInPlayer(StandInServer server, String name, UUID id, Location location) {
        super(id, location);
        this.server = server;
        this.name = name;
        this.crafting = new StandInInventory(this, InventoryType.CRAFTING);
    }

    /** Takes over what a previous session of the same player had (as the server keeps player data). */
    void restore(StandInPlayer previous) {
        inventory.setContents(previous.inventory.getContents());
        inventory.setHeldItemSlot(previous.inventory.getHeldItemSlot());
        gameMode = previous.gameMode;
        health = previous.health;
        maxHealth = previous.maxHealth;
        dead = previous.dead;
        food = previous.food;
        saturation = previous.saturation;
        level = previous.level;
        exp = previous.exp;
        effects.putAll(previous.effects);
        permissions.putAll(previous.permissions);
        setFireTicks(previous.getFireTicks());
    }

    /** Marks the session as ended (after the console's quit event). */
    void quit() {
        online = false;
    }

    /** Shows the player a line of a kind through Output, unless the player is offline. */
    private void show(String kind, String text) {
        if (online) {
            Output.player(name, kind, text);
        }
    }

    // ------------------------------------------------------------------ sender

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        for (String line : message.split("\n", -1)) {
            show("chat", line);
        }
    }

    @Override
    public boolean isOp() {
        return server.isOp(getUniqueId());
    }

    @Override
    public void setOp(boolean op) {
        server.setOp(getUniqueId(), op);
    }

    /**
     * Whether the player has a permission: an explicit setting first, then the default declared by
     * a plug-in ("true", "false", "op", "not op"); undeclared permissions are for operators.
     */
    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        if (set != null) {
            return set;
        }
        String def = server.permissionDefault(permission);
        if (def == null) {
            return isOp();
        }
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op", "non-op" -> !isOp();
            default -> isOp();
        };
    }

    /** Not in the real API: grants (true) or denies (false) a permission; null unsets it. */
    public void setPermission(String permission, Boolean value) {
        if (value == null) {
            permissions.remove(permission);
        } else {
            permissions.put(permission, value);
        }
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    // ------------------------------------------------------------------ entity

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public boolean isValid() {
        return online && !dead;
    }

    /** Players are not removed; this does nothing. */
    @Override
    public void remove() {
    }

    /**
     * Fires a PlayerTeleportEvent; unless cancelled, closes an open inventory, moves the player
     * to the event's destination and shows it. False when cancelled or dead.
     */
    @Override
    public boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause) {
        if (dead || !online) {
            return false;
        }
        PlayerTeleportEvent event = server.events().call(
                new PlayerTeleportEvent(this, getLocation(), location.clone(), cause));
        if (event.isCancelled() || event.getTo() == null) {
            return false;
        }
        if (view != null) {
            closeInventory();
        }
        Location to = event.getTo();
        moveTo(to);
        show("teleport", String.format(Locale.ROOT, "%s %.2f %.2f %.2f",
                to.getWorld().getName(), to.getX(), to.getY(), to.getZ()));
        return true;
    }

    // ------------------------------------------------------------------ health

    @Override
    public void damage(double amount) {
        damage(amount, null);
    }

    /**
     * Takes damage unless dead, invulnerable or in creative or spectator mode; at 0 health the
     * player dies (see setHealth).
     */
    @Override
    public void damage(double amount, Entity source) {
        if (dead || isInvulnerable() || gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR) {
            return;
        }
        lastDamager = source;
        setHealth(Math.max(0, health - amount));
    }

    /** Not in the real API: who dealt the last damage, or null. */
    public Entity lastDamager() {
        return lastDamager;
    }

    @Override
    public double getHealth() {
        return health;
    }

    /** Sets the health; reaching 0 kills the player: the server fires the death event. */
    @Override
    public void setHealth(double health) {
        if (health < 0 || health > maxHealth) {
            throw new IllegalArgumentException("Health must be between 0 and " + maxHealth + "(" + health + ")");
        }
        this.health = health;
        if (health == 0 && !dead) {
            dead = true;
            server.die(this, lastDamager);
        }
    }

    @Override
    @Deprecated
    public double getMaxHealth() {
        return maxHealth;
    }

    /** Not in the real API as called: sets the maximum health (health is capped to it). */
    public void setMaxHealth(double maxHealth) {
        this.maxHealth = maxHealth;
        health = Math.min(health, maxHealth);
    }

    /**
     * Not in the real API: brings a dead player back at a location with full health and food, no
     * fire and no effects (the console fires the respawn event first and passes its location).
     */
    public void respawn(Location location) {
        dead = false;
        health = maxHealth;
        food = 20;
        saturation = 5;
        setFireTicks(0);
        setFallDistance(0);
        effects.clear();
        lastDamager = null;
        moveTo(location);
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        return List.copyOf(effects.values());
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    @Override
    public boolean isGliding() {
        return gliding;
    }

    @Override
    public void setGliding(boolean gliding) {
        this.gliding = gliding;
    }

    @Override
    public int getFoodLevel() {
        return food;
    }

    @Override
    public void setFoodLevel(int level) {
        food = level;
    }

    @Override
    public float getSaturation() {
        return saturation;
    }

    @Override
    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public float getExp() {
        return exp;
    }

    @Override
    public void setExp(float exp) {
        if (exp < 0 || exp > 1) {
            throw new IllegalArgumentException("Experience progress must be between 0.0 and 1.0 (" + exp + ")");
        }
        this.exp = exp;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    // ------------------------------------------------------------------ inventory

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /**
     * Closes what is open, fires an InventoryOpenEvent and, unless it is cancelled (then null),
     * opens the inventory above the player's own and shows its title and rows.
     */
    @Override
    public InventoryView openInventory(Inventory top) {
        if (view != null) {
            closeInventory();
        }
        String title = top instanceof StandInInventory s ? s.getTitle() : "";
        StandInInventoryView opened = new StandInInventoryView(top, inventory, this, title);
        if (server.events().call(new InventoryOpenEvent(opened)).isCancelled()) {
            return null;
        }
        view = opened;
        int size = top.getSize();
        show("open", title + (size % 9 == 0 ? " (" + size / 9 + " rows)" : " (" + size + " slots)"));
        return opened;
    }

    @Override
    public InventoryView getOpenInventory() {
        StandInInventoryView open = view;
        return open != null ? open : new StandInInventoryView(crafting, inventory, this, "Crafting");
    }

    /**
     * Fires an InventoryCloseEvent for the open inventory, closes it and shows that; nothing when
     * none is open or it is being closed already (a close handler that opens another inventory
     * leaves that one open).
     */
    @Override
    public void closeInventory() {
        StandInInventoryView open = view;
        if (open == null || closing) {
            return;
        }
        closing = true;
        try {
            server.events().call(new InventoryCloseEvent(open));
        } finally {
            closing = false;
        }
        if (view == open) {
            view = null;
        }
        show("close", open.getTitle());
    }

    @Override
    public ItemStack getItemOnCursor() {
        return cursor;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        cursor = item;
    }

    @Override
    public void updateInventory() {
    }

    /** Player data stays in memory while the server runs; nothing to write. */
    @Override
    public void saveData() {
    }

    // ------------------------------------------------------------------ shown to the player

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        if (title != null && !title.isEmpty()) {
            show("title", title);
        }
        if (subtitle != null && !subtitle.isEmpty()) {
            show("subtitle", subtitle);
        }
    }

    @Override
    public void playSound(Entity entity, String sound, SoundCategory category, float volume, float pitch) {
        show("sound", sound + " " + category.name().toLowerCase(Locale.ROOT) + " " + volume + " " + pitch);
    }

    @Override
    public boolean canSee(Player player) {
        return !hidden.contains(player.getUniqueId());
    }

    /** Not in the real API as called: hides another player from this one, or shows them again. */
    public void setVisible(Player other, boolean visible) {
        if (visible) {
            hidden.remove(other.getUniqueId());
        } else {
            hidden.add(other.getUniqueId());
        }
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                sendMessage(ChatMessageType.CHAT, components);
            }

            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components) {
                show(position == ChatMessageType.ACTION_BAR ? "actionbar" : "chat", render(components));
            }
        };
    }

    /** The components' legacy text; each run of components that runs a command is followed by " [click: command]". */
    static String render(BaseComponent... components) {
        StringBuilder text = new StringBuilder();
        String pending = null;
        for (BaseComponent component : components) {
            ClickEvent click = component.getClickEvent();
            String command = click != null && click.getAction() == ClickEvent.Action.RUN_COMMAND ? click.getValue() : null;
            if (pending != null && !pending.equals(command)) {
                text.append(" [click: ").append(pending).append(']');
            }
            text.append(component.toLegacyText());
            pending = command;
        }
        if (pending != null) {
            text.append(" [click: ").append(pending).append(']');
        }
        return text.toString();
    }

    @Override
    public String toString() {
        return "StandInPlayer{" + name + "}";
    }
}
