/*
 * Part of the stand-in server, not of the plug-in: projectiles (org.bukkit.entity.Projectile)
 * with their shooter; the console launches ender pearls and thrown potions.
 */
package standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.projectiles.ProjectileSource;

/** A launched projectile. */
public abstract class StandInProjectile extends StandInEntity implements Projectile {

    private ProjectileSource shooter;

    /** A projectile at a location launched by a shooter (not yet in the world's list). */
    protected StandInProjectile(Location location, ProjectileSource shooter) {
        super(UUID.randomUUID(), location);
        this.shooter = shooter;
    }

    @Override
    public ProjectileSource getShooter() {
        return shooter;
    }

    @Override
    public void setShooter(ProjectileSource source) {
        shooter = source;
    }

    /** A thrown ender pearl. */
    public static final class Pearl extends StandInProjectile implements EnderPearl {

        /** A pearl thrown by a shooter. */
        public Pearl(Location location, ProjectileSource shooter) {
            super(location, shooter);
        }

        @Override
        public String getName() {
            return "Thrown Ender Pearl";
        }
    }

    /** A thrown splash or lingering potion. */
    public static final class Potion extends StandInProjectile implements ThrownPotion {

        /** A potion thrown by a shooter. */
        public Potion(Location location, ProjectileSource shooter) {
            super(location, shooter);
        }

        @Override
        public String getName() {
            return "Potion";
        }
    }
}
