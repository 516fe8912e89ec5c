/*
 * Part of the stand-in server, not of the plug-in: a dropped item (org.bukkit.entity.Item) with
 * owner, pickup delay and lifetime. Each server tick lowers the pickup delay; an item without
 * unlimited lifetime is removed after 6000 ticks.
 */
package standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** A dropped item. */
public final class StandInItem extends StandInEntity implements Item {

    /** Ticks an item lies before it despawns. */
    public static final int LIFETIME = 6000;

    private volatile ItemStack stack;
    private UUID owner;
    private int pickupDelay;
    private boolean unlimited;
    private int age;

    /** An item entity carrying a stack (not yet in the world's list; see StandInWorld.add). */
    public StandInItem(Location location, ItemStack stack) {
        super(UUID.randomUUID(), location);
        this.stack = stack;
    }

    @Override
    public ItemStack getItemStack() {
        return stack;
    }

    /** Replaces the stack it carries (a copy is kept). */
    public void setItemStack(ItemStack stack) {
        this.stack = stack.clone();
    }

    @Override
    public void setOwner(UUID owner) {
        this.owner = owner;
    }

    @Override
    public UUID getOwner() {
        return owner;
    }

    @Override
    public void setPickupDelay(int delay) {
        pickupDelay = delay;
    }

    @Override
    public int getPickupDelay() {
        return pickupDelay;
    }

    @Override
    public void setUnlimitedLifetime(boolean unlimited) {
        this.unlimited = unlimited;
    }

    @Override
    public boolean isUnlimitedLifetime() {
        return unlimited;
    }

    @Override
    void tick() {
        if (pickupDelay > 0 && pickupDelay != Short.MAX_VALUE) {
            pickupDelay--;
        }
        if (++age >= LIFETIME && !unlimited) {
            remove();
        }
    }
}
