/*
 * Part of the stand-in server, not of the plug-in: a Chunk (org.bukkit.Chunk), a 16x16 column
 * of a StandInWorld.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Entity;

/** One chunk column. */
public final class StandInChunk implements Chunk {

    private final StandInWorld world;
    private final int x;
    private final int z;

    /** The chunk at chunk coordinates. */
    public StandInChunk(StandInWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public Entity[] getEntities() {
        List<Entity> inside = new ArrayList<>();
        for (Entity entity : world.entities()) {
            Location at = entity.getLocation();
            if (at.getBlockX() >> 4 == x && at.getBlockZ() >> 4 == z) {
                inside.add(entity);
            }
        }
        return inside.toArray(new Entity[0]);
    }
}
