/*
 * Checks placeholder filling (known keys replaced, unknown ones and stray percent signs kept,
 * values taken literally) and colour translation ('&' codes and &#RRGGBB hex colours).
 */
package net.beltaza.duels.lib.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class TextTest {

    @Test
    void fillsPlaceholders() {
        Map<String, String> values = Map.of("player", "Ann %region%", "region", "North", "team_a", "Red");
        assertEquals("100% for Ann %region% in North, Red %none%",
                Text.apply("100% for %player% in %region%, %team_a% %none%", values));
    }

    @Test
    void translatesColours() {
        assertEquals("\u00a7aHi \u00a7x\u00a7f\u00a7f\u00a72\u00a71\u00a72\u00a71X & \u00a7lb &z &#12",
                Text.chat("&aHi &#FF2121X & &Lb &z &#12"));
    }
}
