/*
 * Part of the stand-in server, not of the plug-in: the console. It starts a server in a folder
 * (with its plug-ins, see Loader) and runs console lines, one action each, doing the players'
 * part: joining, typing commands, clicking in menus, hitting, dying, moving, breaking blocks,
 * and the server's: ticks, money, teams, placeholders. What players are shown is printed by the
 * server itself (Output); the console's own answers are printed as "[server] <text>", and a bad
 * line (unknown player, bad number ...) as "[server] error: <text>", changing nothing.
 * Tests use it in-process: start, feed a line and read what it printed, stop.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/** The console of the stand-in server. */
public final class Console {

    /** A line that cannot be run; its message is printed as an error. */
    private static final class Bad extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Bad(String message) {
            super(message, null, false, false);
        }
    }

    /** How long a tick waits for running async tasks before it goes on without them. */
    private static final long ASYNC_WAIT_MILLIS = 5000;

    private final StandInServer server;
    private boolean stopped;

    private Console(StandInServer server) {
        this.server = server;
    }

    // ------------------------------------------------------------------ in-process API

    /**
     * Starts a server in a folder (created if missing): the world "world", the stand-in plug-ins,
     * every jar in plugins/, and the plug-ins whose plugin.yml the given class loaders hold (in a
     * test: the test's own class loader), all enabled. What starting printed is dropped from the
     * buffer, so the first feed returns only its own lines. Any server started before in this JVM
     * must have been stopped.
     */
    public static Console start(File folder, ClassLoader... plugins) {
        Output.drain();
        StandInServer server = new StandInServer(folder);
        server.getLogger().info("Starting the stand-in server in " + folder.getAbsolutePath());
        Loader.loadAll(server, plugins);
        Output.drain();
        return new Console(server);
    }

    /** The running server, for what the lines do not reach. */
    public StandInServer server() {
        return server;
    }

    /** Whether stop has run (the line "stop" or a call). */
    public boolean stopped() {
        return stopped;
    }

    /**
     * Runs one console line on the calling thread (which becomes the server's main thread) and
     * returns every line printed since the last feed: its own, and what async tasks printed in
     * between.
     */
    public List<String> feed(String line) {
        if (!stopped) {
            server.claimMainThread();
            try {
                run(line);
            } catch (Bad e) {
                say("error: " + e.getMessage());
            } catch (RuntimeException | LinkageError e) {
                server.getLogger().log(Level.SEVERE, "The line '" + line + "' failed", e);
                say("error: " + e);
            }
        }
        return Output.drain();
    }

    /**
     * Disables the plug-ins and stops the server's async pool; later lines do nothing. Returns
     * every line printed since the last feed, the shutdown's included.
     */
    public List<String> stop() {
        halt();
        return Output.drain();
    }

    private void halt() {
        if (!stopped) {
            stopped = true;
            server.shutdown();
            say("stopped");
        }
    }

    /** Runs lines from a reader until "stop" or its end (then stops as well); each line is echoed as "> line". */
    public void run(BufferedReader in) throws IOException {
        String line;
        while (!stopped && (line = in.readLine()) != null) {
            System.out.println("> " + line);
            feed(line);
        }
        halt();
    }

    // ------------------------------------------------------------------ lines

    /** Prints an answer of the console. */
    private static void say(String text) {
        Output.print("[server] " + text);
    }

    private void run(String raw) {
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
            return;
        }
        String[] words = line.split("\\s+");
        if (words[0].endsWith(":")) {
            typed(player(words[0].substring(0, words[0].length() - 1)), line.substring(words[0].length()).strip());
            return;
        }
        String[] args = new String[words.length - 1];
        System.arraycopy(words, 1, args, 0, args.length);
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "join" -> join(one(args, "join <name>"));
            case "quit" -> quit(player(one(args, "quit <name>")));
            case "tab" -> tab(raw.stripLeading());
            case "op", "deop" -> {
                StandInPlayer player = player(one(args, words[0] + " <name>"));
                player.setOp(words[0].equalsIgnoreCase("op"));
                say(player.getName() + (player.isOp() ? " is an operator" : " is no operator"));
            }
            case "perm" -> perm(args);
            case "click" -> click(args);
            case "close" -> close(player(one(args, "close <name>")));
            case "view" -> view(player(one(args, "view <name>")));
            case "inv" -> inv(player(one(args, "inv <name>")));
            case "give" -> give(args);
            case "hold" -> hold(args);
            case "clear" -> clear(player(one(args, "clear <name>")));
            case "hit" -> hit(args);
            case "kill" -> kill(player(one(args, "kill <name>")));
            case "respawn" -> respawn(player(one(args, "respawn <name>")));
            case "move" -> move(args);
            case "tp" -> tp(args);
            case "break" -> breakBlock(args);
            case "place" -> place(args);
            case "interact" -> interact(args);
            case "pickup" -> pickup(player(one(args, "pickup <name>")));
            case "eat" -> eat(player(one(args, "eat <name>")));
            case "launch" -> launch(player(one(args, "launch <name>")));
            case "block" -> block(args);
            case "setblock" -> setBlock(args);
            case "items" -> items(args);
            case "money" -> money(args);
            case "team" -> team(args);
            case "papi" -> papi(line);
            case "tick" -> tick(args);
            case "wait" -> waitSeconds(args);
            case "stop" -> halt();
            default -> throw new Bad("unknown line '" + line + "'");
        }
    }

    // ------------------------------------------------------------------ players

    private void join(String name) {
        if (!name.matches("\\w{1,16}")) {
            throw new Bad("a name is 1 to 16 letters, digits or _");
        }
        if (server.player(name) != null) {
            throw new Bad(name + " is online already");
        }
        StandInPlayer player = server.join(name);
        PlayerJoinEvent event = server.events().call(new PlayerJoinEvent(player, name + " joined the game"));
        if (event.getJoinMessage() != null) {
            server.broadcastMessage(event.getJoinMessage());
        }
    }

    private void quit(StandInPlayer player) {
        PlayerQuitEvent event = server.events().call(new PlayerQuitEvent(player, player.getName() + " left the game"));
        server.quit(player);
        if (event.getQuitMessage() != null) {
            server.broadcastMessage(event.getQuitMessage());
        }
    }

    /** The player types a command line (starting with a slash). */
    private void typed(StandInPlayer player, String text) {
        if (!text.startsWith("/")) {
            throw new Bad("a player line is '<name>: /<command>'");
        }
        PlayerCommandPreprocessEvent event = server.events().call(new PlayerCommandPreprocessEvent(player, text));
        if (event.isCancelled()) {
            return;
        }
        server.dispatchCommand(player, event.getMessage());
    }

    /** "tab <name> /<partial command>": the completions of the partial line (a trailing blank counts). */
    private void tab(String line) {
        String[] parts = line.split(" ", 3);
        if (parts.length < 3 || !parts[2].startsWith("/")) {
            throw new Bad("tab <name> /<partial command>");
        }
        StandInPlayer player = player(parts[1]);
        say("tab: " + server.tabComplete(player, parts[2].substring(1)));
    }

    private void perm(String[] args) {
        if (args.length < 2 || args.length > 3) {
            throw new Bad("perm <name> <node> [true|false]");
        }
        StandInPlayer player = player(args[0]);
        boolean value = args.length < 3 || bool(args[2]);
        player.setPermission(args[1], value);
        say(player.getName() + " " + args[1] + " = " + player.hasPermission(args[1]));
    }

    // ------------------------------------------------------------------ inventories

    /** "click <name> <slot> [left|right|shift_left|shift_right]": a click on a raw slot of the open window. */
    private void click(String[] args) {
        if (args.length < 2 || args.length > 3) {
            throw new Bad("click <name> <slot> [left|right|shift_left|shift_right]");
        }
        StandInPlayer player = player(args[0]);
        InventoryView view = player.getOpenInventory();
        int slot = integer(args[1]);
        if (slot < 0 || slot >= view.countSlots()) {
            throw new Bad("slot " + slot + " is not in the window (0-" + (view.countSlots() - 1) + ")");
        }
        ClickType click = args.length < 3 ? ClickType.LEFT : switch (args[2].toLowerCase(Locale.ROOT)) {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift_left" -> ClickType.SHIFT_LEFT;
            case "shift_right" -> ClickType.SHIFT_RIGHT;
            default -> throw new Bad("a click is left, right, shift_left or shift_right");
        };
        ItemStack current = view.getItem(slot);
        ItemStack cursor = player.getItemOnCursor();
        InventoryAction action;
        if (click.isShiftClick()) {
            action = empty(current) ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        } else if (empty(cursor)) {
            action = empty(current) ? InventoryAction.NOTHING
                    : click.isRightClick() ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
        } else if (empty(current) || current.isSimilar(cursor)) {
            action = click.isRightClick() ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL;
        } else {
            action = InventoryAction.SWAP_WITH_CURSOR;
        }
        InventoryClickEvent event = server.events().call(
                new InventoryClickEvent(view, view.getSlotType(slot), slot, click, action));
        if (event.isCancelled()) {
            return;
        }
        // A handler may have closed the window or opened another: then the click does nothing more.
        if (player.getOpenInventory().getTopInventory() != view.getTopInventory()) {
            return;
        }
        apply(player, view, slot, action);
    }

    /** Does what an uncancelled click does to the slot and the cursor. */
    private static void apply(StandInPlayer player, InventoryView view, int slot, InventoryAction action) {
        ItemStack current = view.getItem(slot);
        ItemStack cursor = player.getItemOnCursor();
        switch (action) {
            case MOVE_TO_OTHER_INVENTORY -> {
                // A shift-click while only the player's own inventory is open moves nothing here.
                // A real Bukkit server moves the stack between the hotbar and the main storage, or
                // onto a free armour slot.
                if (view.getTopInventory().getType() == InventoryType.CRAFTING) {
                    return;
                }
                Inventory other = slot < view.getTopInventory().getSize() ? view.getBottomInventory() : view.getTopInventory();
                Map<Integer, ItemStack> left = other.addItem(current.clone());
                view.setItem(slot, left.get(0));
            }
            case PICKUP_ALL -> {
                player.setItemOnCursor(current.clone());
                view.setItem(slot, null);
            }
            case PICKUP_HALF -> {
                int half = (current.getAmount() + 1) / 2;
                player.setItemOnCursor(amount(current, half));
                view.setItem(slot, current.getAmount() - half > 0 ? amount(current, current.getAmount() - half) : null);
            }
            case PLACE_ALL, PLACE_ONE -> {
                int room = empty(current) ? cursor.getMaxStackSize() : cursor.getMaxStackSize() - current.getAmount();
                int moved = Math.min(room, action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount());
                if (moved <= 0) {
                    return;
                }
                view.setItem(slot, amount(cursor, (empty(current) ? 0 : current.getAmount()) + moved));
                player.setItemOnCursor(cursor.getAmount() - moved > 0 ? amount(cursor, cursor.getAmount() - moved) : null);
            }
            case SWAP_WITH_CURSOR -> {
                view.setItem(slot, cursor.clone());
                player.setItemOnCursor(current.clone());
            }
            default -> {
            }
        }
    }

    private void close(StandInPlayer player) {
        if (!open(player)) {
            throw new Bad(player.getName() + " has nothing open");
        }
        player.closeInventory();
    }

    /** "view <name>": the open top inventory, each slot that holds something. */
    private void view(StandInPlayer player) {
        if (!open(player)) {
            throw new Bad(player.getName() + " has nothing open");
        }
        InventoryView view = player.getOpenInventory();
        Inventory top = view.getTopInventory();
        say("view " + player.getName() + ": \"" + view.getTitle() + "\", " + top.getSize() + " slots");
        for (int slot = 0; slot < top.getSize(); slot++) {
            if (!empty(top.getItem(slot))) {
                say("  " + slot + ": " + describe(top.getItem(slot)));
            }
        }
    }

    /** "inv <name>": inventory, armour, off-hand, cursor, health, food, level, mode and place. */
    private void inv(StandInPlayer player) {
        Location at = player.getLocation();
        PlayerInventory inventory = player.getInventory();
        say(String.format(Locale.ROOT, "inv %s: health %.1f/%.1f%s, food %d, level %d, %s, %s, held slot %d",
                player.getName(), player.getHealth(), player.getMaxHealth(), player.isDead() ? " (dead)" : "",
                player.getFoodLevel(), player.getLevel(), player.getGameMode(), place(at), inventory.getHeldItemSlot()));
        for (int slot = 0; slot < StandInPlayerInventory.STORAGE; slot++) {
            if (!empty(inventory.getItem(slot))) {
                say("  " + slot + ": " + describe(inventory.getItem(slot)));
            }
        }
        String[] armour = {"boots", "leggings", "chestplate", "helmet", "off-hand"};
        for (int i = 0; i < armour.length; i++) {
            ItemStack item = inventory.getItem(StandInPlayerInventory.BOOTS + i);
            if (!empty(item)) {
                say("  " + armour[i] + ": " + describe(item));
            }
        }
        if (!empty(player.getItemOnCursor())) {
            say("  cursor: " + describe(player.getItemOnCursor()));
        }
    }

    private void give(String[] args) {
        if (args.length < 2 || args.length > 3) {
            throw new Bad("give <name> <material> [amount]");
        }
        StandInPlayer player = player(args[0]);
        Material material = material(args[1]);
        if (!material.isItem() || material.isAir()) {
            throw new Bad(material + " is no item");
        }
        int amount = args.length < 3 ? 1 : integer(args[2]);
        if (amount < 1) {
            throw new Bad("the amount must be at least 1");
        }
        Map<Integer, ItemStack> left = player.getInventory().addItem(new ItemStack(material, amount));
        int kept = left.isEmpty() ? 0 : left.get(0).getAmount();
        say("gave " + player.getName() + " " + material + " x" + (amount - kept) + (kept > 0 ? " (" + kept + " did not fit)" : ""));
    }

    private void hold(String[] args) {
        if (args.length != 2) {
            throw new Bad("hold <name> <slot>");
        }
        StandInPlayer player = player(args[0]);
        int slot = integer(args[1]);
        if (slot < 0 || slot > 8) {
            throw new Bad("a hotbar slot is 0-8");
        }
        player.getInventory().setHeldItemSlot(slot);
        ItemStack held = player.getInventory().getItemInMainHand();
        say(player.getName() + " holds " + (empty(held) ? "nothing" : describe(held)));
    }

    private void clear(StandInPlayer player) {
        player.getInventory().clear();
        player.setItemOnCursor(null);
        say("cleared the inventory of " + player.getName());
    }

    // ------------------------------------------------------------------ combat

    /** "hit <attacker> <victim> [damage]": a melee hit (default 1). */
    private void hit(String[] args) {
        if (args.length < 2 || args.length > 3) {
            throw new Bad("hit <attacker> <victim> [damage]");
        }
        StandInPlayer attacker = player(args[0]);
        StandInPlayer victim = player(args[1]);
        double damage = args.length < 3 ? 1 : number(args[2]);
        if (damage < 0) {
            throw new Bad("damage cannot be negative");
        }
        alive(attacker);
        alive(victim);
        EntityDamageByEntityEvent event = server.events().call(
                new EntityDamageByEntityEvent(attacker, victim, DamageCause.ENTITY_ATTACK, damage));
        if (event.isCancelled()) {
            say("the hit was cancelled");
            return;
        }
        victim.damage(event.getDamage(), attacker);
        say(String.format(Locale.ROOT, "%s has %.1f health", victim.getName(), victim.getHealth()));
        if (victim.isDead()) {
            say(victim.getName() + " is dead");
        }
    }

    private void kill(StandInPlayer player) {
        alive(player);
        player.setHealth(0);
        say(player.getName() + " is dead");
    }


    private void respawn(StandInPlayer player) {
        if (!player.isDead()) {
            throw new Bad(player.getName() + " is not dead");
        }
        // Every respawn starts at the first world's spawn, with no bed spawn considered. A real
        // server uses the player's bed or respawn anchor when one is set. A handler can still
        // change the place through the event.
        Location spawn = server.worlds().get(0).getSpawnLocation();
        PlayerRespawnEvent event = server.events().call(new PlayerRespawnEvent(player, spawn, false));
        player.respawn(event.getRespawnLocation());
        say(player.getName() + " respawned at " + place(player.getLocation()));
    }

    // ------------------------------------------------------------------ moving

    /** "move <name> <x> <y> <z> [world]": walking there (PlayerMoveEvent). */
    private void move(String[] args) {
        if (args.length < 4 || args.length > 5) {
            throw new Bad("move <name> <x> <y> <z> [world]");
        }
        StandInPlayer player = player(args[0]);
        alive(player);
        Location from = player.getLocation();
        Location to = location(args, 1, player.getWorld());
        to.setYaw(from.getYaw());
        to.setPitch(from.getPitch());
        PlayerMoveEvent event = server.events().call(new PlayerMoveEvent(player, from, to));
        if (event.isCancelled()) {
            say("the move was cancelled; " + player.getName() + " stays at " + place(player.getLocation()));
            return;
        }
        // A handler that teleported the player wins over the move.
        if (player.getLocation().equals(from) && event.getTo() != null) {
            player.moveTo(event.getTo());
        }
        say(player.getName() + " is at " + place(player.getLocation()));
    }

    /** "tp <name> <x> <y> <z> [world]": a teleport by command. */
    private void tp(String[] args) {
        if (args.length < 4 || args.length > 5) {
            throw new Bad("tp <name> <x> <y> <z> [world]");
        }
        StandInPlayer player = player(args[0]);
        Location to = location(args, 1, player.getWorld());
        to.setYaw(player.getLocation().getYaw());
        to.setPitch(player.getLocation().getPitch());
        if (!player.teleport(to, PlayerTeleportEvent.TeleportCause.COMMAND)) {
            say("the teleport was refused");
        }
    }

    // ------------------------------------------------------------------ blocks and items

    private void breakBlock(String[] args) {
        if (args.length != 4) {
            throw new Bad("break <name> <x> <y> <z>");
        }
        StandInPlayer player = player(args[0]);
        alive(player);
        StandInBlock block = block(player.getWorld(), args, 1);
        Material type = block.getType();
        if (type.isAir()) {
            throw new Bad("there is no block at " + coordinates(block));
        }
        if (server.events().call(new BlockBreakEvent(block, player)).isCancelled()) {
            say("breaking " + type + " at " + coordinates(block) + " was cancelled");
            return;
        }
        block.setType(Material.AIR);
        // The drop is always one item of the broken block's own material, and only in survival. On
        // a real server, drops depend on the block and the tool: stone broken without silk touch
        // drops cobblestone, for instance.
        if (type.isItem() && player.getGameMode() == GameMode.SURVIVAL) {
            block.getWorld().dropItemNaturally(new Location(block.getWorld(), block.getX() + 0.5, block.getY() + 0.5, block.getZ() + 0.5),
                    new ItemStack(type));
        }
        say(player.getName() + " broke " + type + " at " + coordinates(block));
    }

    /** "place <name> <x> <y> <z> <material>": placed from the hand when it holds that material. */
    private void place(String[] args) {
        if (args.length != 5) {
            throw new Bad("place <name> <x> <y> <z> <material>");
        }
        StandInPlayer player = player(args[0]);
        alive(player);
        StandInBlock block = block(player.getWorld(), args, 1);
        Material material = material(args[4]);
        if (!material.isBlock() || material.isAir()) {
            throw new Bad(material + " is no block");
        }
        PlayerInventory inventory = player.getInventory();
        ItemStack held = inventory.getItemInMainHand();
        boolean fromHand = !empty(held) && held.getType() == material;
        BlockState replaced = block.getState();
        block.setType(material);
        // canBuild is always passed as true here, so only a handler can refuse the placing. A real
        // server computes it from the spot, for example from spawn protection.
        BlockPlaceEvent event = server.events().call(new BlockPlaceEvent(block, replaced,
                block.getRelative(BlockFace.DOWN), fromHand ? held : new ItemStack(material), player, true, EquipmentSlot.HAND));
        if (event.isCancelled() || !event.canBuild()) {
            block.setBlockData(replaced.getBlockData(), false);
            say("placing " + material + " at " + coordinates(block) + " was cancelled");
            return;
        }
        if (fromHand && player.getGameMode() != GameMode.CREATIVE) {
            inventory.setItemInMainHand(held.getAmount() > 1 ? amount(held, held.getAmount() - 1) : null);
        }
        say(player.getName() + " placed " + material + " at " + coordinates(block));
    }

    /** "interact <name> <left|right> <x> <y> <z>": a click on a block with the held item; a right click opens a container. */
    private void interact(String[] args) {
        if (args.length != 5) {
            throw new Bad("interact <name> <left|right> <x> <y> <z>");
        }
        StandInPlayer player = player(args[0]);
        alive(player);
        Action action = switch (args[1].toLowerCase(Locale.ROOT)) {
            case "left" -> Action.LEFT_CLICK_BLOCK;
            case "right" -> Action.RIGHT_CLICK_BLOCK;
            default -> throw new Bad("a click is left or right");
        };
        StandInBlock block = block(player.getWorld(), args, 2);
        ItemStack held = player.getInventory().getItemInMainHand();
        PlayerInteractEvent event = server.events().call(new PlayerInteractEvent(player, action,
                empty(held) ? null : held, block, BlockFace.UP, EquipmentSlot.HAND));
        say(player.getName() + " " + args[1].toLowerCase(Locale.ROOT) + "-clicked " + block.getType() + " at "
                + coordinates(block) + (event.isCancelled() ? " (cancelled)" : ""));
        // An uncancelled right click on a container opens it, as on the server.
        StandInInventory container = ((StandInWorld) block.getWorld()).inventory(block.getX(), block.getY(), block.getZ());
        if (!event.isCancelled() && action == Action.RIGHT_CLICK_BLOCK && container != null) {
            player.openInventory(container);
        }
    }

    /** "pickup <name>": every dropped item within 2 blocks whose pickup delay is over. */
    private void pickup(StandInPlayer player) {
        alive(player);
        Location at = player.getLocation();
        int picked = 0;
        for (Entity entity : ((StandInWorld) player.getWorld()).entities()) {
            if (!(entity instanceof StandInItem item) || item.isDead()
                    || item.getLocation().distanceSquared(at) > 4) {
                continue;
            }
            ItemStack stack = item.getItemStack();
            if (item.getPickupDelay() > 0) {
                say(describe(stack) + " cannot be picked up yet (delay " + item.getPickupDelay() + ")");
                continue;
            }
            int remaining = Math.max(0, stack.getAmount() - room(player.getInventory(), stack));
            EntityPickupItemEvent event = server.events().call(new EntityPickupItemEvent(player, item, remaining));
            if (event.isCancelled()) {
                say(player.getName() + " may not pick up " + describe(stack));
                continue;
            }
            int taken = stack.getAmount() - remaining;
            if (taken <= 0) {
                continue;
            }
            player.getInventory().addItem(amount(stack, taken));
            if (remaining > 0) {
                item.setItemStack(amount(stack, remaining));
            } else {
                item.remove();
            }
            say(player.getName() + " picked up " + describe(amount(stack, taken)));
            picked++;
        }
        if (picked == 0) {
            say(player.getName() + " picked up nothing");
        }
    }

    /** How many of the stack fit into the storage slots. */
    private static int room(PlayerInventory inventory, ItemStack stack) {
        int room = 0;
        for (ItemStack slot : inventory.getStorageContents()) {
            if (empty(slot)) {
                room += stack.getMaxStackSize();
            } else if (slot.isSimilar(stack)) {
                room += Math.max(0, slot.getMaxStackSize() - slot.getAmount());
            }
        }
        return room;
    }

    /** "eat <name>": consumes one of the held food or drink. */
    private void eat(StandInPlayer player) {
        alive(player);
        PlayerInventory inventory = player.getInventory();
        ItemStack held = inventory.getItemInMainHand();
        if (empty(held) || !(held.getType().isEdible() || held.getType() == Material.POTION
                || held.getType() == Material.MILK_BUCKET)) {
            throw new Bad(player.getName() + " holds nothing to eat or drink");
        }
        PlayerItemConsumeEvent event = server.events().call(new PlayerItemConsumeEvent(player, held.clone(), EquipmentSlot.HAND));
        if (event.isCancelled()) {
            say(player.getName() + " may not consume " + held.getType());
            return;
        }
        // Only the food level changes here. Potions and milk are used up and hand back their
        // bottle or bucket, but no effect is applied or removed. In the game, a potion applies its
        // effects and milk clears every effect.
        if (held.getType().isEdible()) {
            // Each item gives a flat 4 food points, capped at 20, with no saturation. In the game,
            // each food restores its own amount (bread 5, steak 8) plus saturation.
            player.setFoodLevel(Math.min(20, player.getFoodLevel() + 4));
        }
        if (player.getGameMode() != GameMode.CREATIVE) {
            Material rest = held.getType() == Material.POTION ? Material.GLASS_BOTTLE
                    : held.getType() == Material.MILK_BUCKET ? Material.BUCKET : null;
            inventory.setItemInMainHand(held.getAmount() > 1 ? amount(held, held.getAmount() - 1) : null);
            if (rest != null) {
                inventory.addItem(new ItemStack(rest));
            }
        }
        say(player.getName() + " consumed " + held.getType() + " (food " + player.getFoodLevel() + ")");
    }

    /** "launch <name>": throws the held ender pearl or splash or lingering potion. */
    private void launch(StandInPlayer player) {
        alive(player);
        PlayerInventory inventory = player.getInventory();
        ItemStack held = inventory.getItemInMainHand();
        Location at = player.getLocation();
        Location eye = new Location(at.getWorld(), at.getX(), at.getY() + 1.62, at.getZ(), at.getYaw(), at.getPitch());
        StandInProjectile projectile;
        if (!empty(held) && held.getType() == Material.ENDER_PEARL) {
            projectile = new StandInProjectile.Pearl(eye, player);
        } else if (!empty(held) && (held.getType() == Material.SPLASH_POTION || held.getType() == Material.LINGERING_POTION)) {
            projectile = new StandInProjectile.Potion(eye, player);
        } else {
            throw new Bad(player.getName() + " holds no ender pearl or throwable potion");
        }
        if (server.events().call(new ProjectileLaunchEvent(projectile)).isCancelled()) {
            say("the throw of " + held.getType() + " was cancelled");
            return;
        }
        ((StandInWorld) player.getWorld()).add(projectile);
        if (player.getGameMode() != GameMode.CREATIVE) {
            inventory.setItemInMainHand(held.getAmount() > 1 ? amount(held, held.getAmount() - 1) : null);
        }
        say(player.getName() + " threw " + held.getType());
    }

    /** "block <x> <y> <z> [world]": the block's data. */
    private void block(String[] args) {
        if (args.length < 3 || args.length > 4) {
            throw new Bad("block <x> <y> <z> [world]");
        }
        StandInBlock block = block(args.length > 3 ? world(args[3]) : server.worlds().get(0), args, 0);
        say(block.getWorld().getName() + " " + coordinates(block) + ": " + block.getBlockData().getAsString());
    }

    /** "setblock <x> <y> <z> <material> [world]": sets a block without any event. */
    private void setBlock(String[] args) {
        if (args.length < 4 || args.length > 5) {
            throw new Bad("setblock <x> <y> <z> <material> [world]");
        }
        StandInBlock block = block(args.length > 4 ? world(args[4]) : server.worlds().get(0), args, 0);
        Material material = material(args[3]);
        if (!material.isBlock()) {
            throw new Bad(material + " is no block");
        }
        block.setType(material);
        say(block.getWorld().getName() + " " + coordinates(block) + " is " + block.getType());
    }

    /** "items [world]": the dropped items and where they lie. */
    private void items(String[] args) {
        if (args.length > 1) {
            throw new Bad("items [world]");
        }
        StandInWorld world = args.length > 0 ? world(args[0]) : server.worlds().get(0);
        int count = 0;
        for (Entity entity : world.entities()) {
            if (entity instanceof StandInItem item && !item.isDead()) {
                say("item " + describe(item.getItemStack()) + " at " + place(item.getLocation())
                        + (item.getPickupDelay() > 0 ? " (pickup delay " + item.getPickupDelay() + ")" : ""));
                count++;
            }
        }
        say(count + " dropped items in " + world.getName());
    }

    // ------------------------------------------------------------------ stand-in plug-ins

    /** "money <name> [amount]": shows or sets the balance. */
    private void money(String[] args) {
        if (args.length < 1 || args.length > 2) {
            throw new Bad("money <name> [amount]");
        }
        if (!(server.getPluginManager().getPlugin(StandInEconomy.NAME) instanceof StandInEconomy economy) || !economy.isEnabled()) {
            throw new Bad("the economy is not running");
        }
        OfflinePlayer player = offline(args[0]);
        if (args.length > 1) {
            double amount = number(args[1]);
            if (amount < 0) {
                throw new Bad("a balance cannot be negative");
            }
            economy.setBalance(player.getUniqueId(), amount);
        }
        say(String.format(Locale.ROOT, "money %s: %.2f", args[0], economy.balance(player.getUniqueId())));
    }

    /** "team <name> <name>...": these players form one team (a single name leaves its team). */
    private void team(String[] args) {
        if (args.length < 1) {
            throw new Bad("team <name> <name>...");
        }
        if (!(server.getPluginManager().getPlugin(StandInTeams.NAME) instanceof StandInTeams teams) || !teams.isEnabled()) {
            throw new Bad("the team plug-in is not running");
        }
        List<UUID> members = new ArrayList<>();
        for (String name : args) {
            UUID id = offline(name).getUniqueId();
            if (!members.contains(id)) {
                members.add(id);
            }
        }
        teams.form(members);
        say(members.size() > 1 ? "team: " + String.join(", ", args) : args[0] + " is in no team");
    }

    /** "papi <name> <text>": the text with its placeholders filled for the player. */
    private void papi(String line) {
        String[] parts = line.split("\\s+", 3);
        if (parts.length < 3) {
            throw new Bad("papi <name> <text>");
        }
        say("papi: " + PlaceholderAPI.setPlaceholders(offline(parts[1]), parts[2]));
    }

    // ------------------------------------------------------------------ time

    /** "tick [n]": n ticks at once (default 1). */
    private void tick(String[] args) {
        if (args.length > 1) {
            throw new Bad("tick [n]");
        }
        int ticks = args.length == 0 ? 1 : integer(args[0]);
        if (ticks < 0) {
            throw new Bad("ticks cannot be negative");
        }
        ticks(ticks, false);
    }

    /** "wait <seconds>": 20 ticks a second in real time. */
    private void waitSeconds(String[] args) {
        if (args.length != 1) {
            throw new Bad("wait <seconds>");
        }
        double seconds = number(args[0]);
        if (seconds < 0 || seconds > 3600) {
            throw new Bad("wait takes 0 to 3600 seconds");
        }
        ticks((int) Math.round(seconds * 20), true);
    }

    /**
     * Runs ticks, each after the async tasks running then have ended (so what they hand back
     * runs in that tick), waiting at most 5 seconds for them once; in real time one tick every
     * 50 ms.
     */
    private void ticks(int ticks, boolean realTime) {
        long start = System.nanoTime();
        boolean waitAsync = true;
        for (int i = 0; i < ticks; i++) {
            try {
                if (realTime) {
                    long due = start + i * 50_000_000L;
                    long left = due - System.nanoTime();
                    if (left > 0) {
                        Thread.sleep(left / 1_000_000, (int) (left % 1_000_000));
                    }
                }
                if (waitAsync && !server.getScheduler().awaitAsync(ASYNC_WAIT_MILLIS)) {
                    say("async tasks still run after " + ASYNC_WAIT_MILLIS + " ms; ticking on without waiting for them");
                    waitAsync = false;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new Bad("interrupted");
            }
            server.tick();
        }
        say("tick " + server.currentTick());
    }

    // ------------------------------------------------------------------ parsing and text

    private static String one(String[] args, String usage) {
        if (args.length != 1) {
            throw new Bad(usage);
        }
        return args[0];
    }

    /** The online player with this name (any case). */
    private StandInPlayer player(String name) {
        StandInPlayer player = server.player(name);
        if (player == null) {
            throw new Bad("no player " + name + " is online");
        }
        return player;
    }

    /** The player with this name, online or not. */
    private OfflinePlayer offline(String name) {
        if (!name.matches("\\w{1,16}")) {
            throw new Bad("a name is 1 to 16 letters, digits or _");
        }
        return server.getOfflinePlayer(name);
    }

    private static void alive(StandInPlayer player) {
        if (player.isDead()) {
            throw new Bad(player.getName() + " is dead");
        }
    }

    /** Whether the player has a window other than the own inventory open. */
    private static boolean open(StandInPlayer player) {
        return player.getOpenInventory().getTopInventory().getType() != InventoryType.CRAFTING;
    }

    private static int integer(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new Bad("'" + text + "' is no whole number");
        }
    }

    private static double number(String text) {
        try {
            double value = Double.parseDouble(text);
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                throw new NumberFormatException();
            }
            return value;
        } catch (NumberFormatException e) {
            throw new Bad("'" + text + "' is no number");
        }
    }

    private static boolean bool(String text) {
        return switch (text.toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            default -> throw new Bad("'" + text + "' is neither true nor false");
        };
    }

    private static Material material(String text) {
        Material material = Material.matchMaterial(text);
        if (material == null) {
            throw new Bad("no material " + text);
        }
        return material;
    }

    private StandInWorld world(String name) {
        World world = server.getWorld(name);
        if (world == null) {
            throw new Bad("no world " + name + " is loaded");
        }
        return (StandInWorld) world;
    }

    /** x y z from args[from..from+2] and an optional world after them (default: the given one). */
    private Location location(String[] args, int from, World fallback) {
        World world = args.length > from + 3 ? world(args[from + 3]) : fallback;
        return new Location(world, number(args[from]), number(args[from + 1]), number(args[from + 2]));
    }

    /** The block at whole-number coordinates args[from..from+2] of a world. */
    private static StandInBlock block(World world, String[] args, int from) {
        return new StandInBlock((StandInWorld) world, integer(args[from]), integer(args[from + 1]), integer(args[from + 2]));
    }

    private static String coordinates(Block block) {
        return block.getX() + " " + block.getY() + " " + block.getZ();
    }

    private static String place(Location at) {
        return String.format(Locale.ROOT, "%s %.2f %.2f %.2f", at.getWorld().getName(), at.getX(), at.getY(), at.getZ());
    }

    private static boolean empty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    private static ItemStack amount(ItemStack item, int amount) {
        ItemStack copy = item.clone();
        copy.setAmount(amount);
        return copy;
    }

    /** An item as "MATERIAL xN "name" lore: a | b". */
    private static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType().name()).append(" x").append(item.getAmount());
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) {
                text.append(" \"").append(meta.getDisplayName()).append('"');
            }
            if (meta.hasLore()) {
                text.append(" lore: ").append(String.join(" | ", meta.getLore()));
            }
        }
        return text.toString();
    }
}
