/*
 * Checks chunk column keys (x in the high 32 bits, z in the low 32) and that the parts of a cuboid
 * cover it exactly: every block in one part, each part inside its chunk, keyed by it, full height.
 */
package net.beltaza.duels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CuboidTest {

    @Test
    void keyHoldsXHighAndZLow() {
        assertEquals(0x00000001_FFFFFFFEL, Cuboid.key(1, -2));
        long key = Cuboid.key(-7, 300);
        assertEquals(-7, (int) (key >> 32));
        assertEquals(300, (int) key);
    }

    @Test
    void partsCoverTheVolumeOnce() {
        // Corners in any order; the box spans chunks -1..1 in x and -1..1 in z.
        Cuboid box = new Cuboid("w", 20, 70, -5, -3, 64, 17);
        List<Cuboid.Part> parts = box.parts();

        assertEquals(9, parts.size());
        Set<Long> columns = new HashSet<>();
        long volume = 0;
        for (Cuboid.Part part : parts) {
            assertEquals(Cuboid.key(part.chunkX(), part.chunkZ()), part.key());
            assertTrue(part.minX() >> 4 == part.chunkX() && part.maxX() >> 4 == part.chunkX());
            assertTrue(part.minZ() >> 4 == part.chunkZ() && part.maxZ() >> 4 == part.chunkZ());
            assertEquals(64, part.minY());
            assertEquals(70, part.maxY());
            for (int x = part.minX(); x <= part.maxX(); x++) {
                for (int z = part.minZ(); z <= part.maxZ(); z++) {
                    assertTrue(columns.add(((long) x << 32) | (z & 0xFFFFFFFFL)), "covered twice");
                }
            }
            volume += part.volume();
        }
        assertEquals(24L * 23, columns.size());
        assertEquals(box.volume(), volume);
        assertEquals(24L * 7 * 23, box.volume());
        // Each call gives a fresh list in the same order.
        parts.clear();
        assertEquals(9, box.parts().size());
        assertEquals(box.parts(), box.parts());
    }
}
