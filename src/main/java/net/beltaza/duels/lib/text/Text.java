/*
 * Text for players: fills %key% placeholders with values taken literally, turns '&' colour codes and
 * &#RRGGBB hex colours into the section-sign codes the client reads, and sends action bars when the
 * BungeeCord chat API is on the class path. The chat API classes are only touched by the nested
 * class Rich, so this class loads without them.
 */
package net.beltaza.duels.lib.text;

import java.util.Map;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

/**
 * Placeholders and colours.
 */
public final class Text {

    /** The client's colour code character. */
    private static final char SECTION = '\u00a7';
    /** The letters that follow '&' in a colour or format code. */
    private static final String CODES = "0123456789abcdefklmnorx";
    private static final String HEX = "0123456789abcdef";

    /** Whether the BungeeCord chat API is there, decided once. */
    private static final boolean RICH = detectRich();

    private Text() {
    }

    /**
     * Replaces each {@code %key%} whose key is in the map with its value. Values are inserted as
     * they are: a {@code %} in a value starts no placeholder. Unknown placeholders stay.
     *
     * @param template text with placeholders
     * @param values   key to value; not changed
     * @return the filled text
     */
    public static String apply(String template, Map<String, String> values) {
        StringBuilder out = new StringBuilder(template.length());
        int at = 0;
        while (true) {
            int open = template.indexOf('%', at);
            int close = open < 0 ? -1 : template.indexOf('%', open + 1);
            if (close < 0) break;
            String value = values.get(template.substring(open + 1, close));
            if (value == null) {
                // Not a placeholder: keep the first '%' and look again from the second.
                out.append(template, at, close);
                at = close;
            } else {
                out.append(template, at, open).append(value);
                at = close + 1;
            }
        }
        return out.append(template, at, template.length()).toString();
    }

    /**
     * Colours a chat line: {@code &a}-style codes and {@code &#RRGGBB} hex colours.
     *
     * @return the text with section-sign codes
     */
    public static String chat(String text) {
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&' && isHex(text, i + 1)) {
                out.append(SECTION).append('x');
                for (int k = i + 2; k < i + 8; k++) {
                    out.append(SECTION).append(Character.toLowerCase(text.charAt(k)));
                }
                i += 7;
            } else if (c == '&' && i + 1 < text.length()
                    && CODES.indexOf(Character.toLowerCase(text.charAt(i + 1))) >= 0) {
                out.append(SECTION).append(Character.toLowerCase(text.charAt(++i)));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Colours an item name or lore line like {@link #chat}, starting from a reset, so that the
     * client's default italic for custom names does not apply.
     */
    public static String item(String text) {
        return SECTION + "r" + chat(text);
    }

    /**
     * Shows the line, coloured here, above the player's hot bar; without the chat API nothing is
     * sent, since the plain API has no action bar.
     *
     * @param line raw text with '&' codes
     */
    public static void actionBar(Player player, String line) {
        if (RICH) Rich.actionBar(player, chat(line));
    }

    /**
     * @return whether the BungeeCord chat API (clickable and action-bar messages) is available
     */
    public static boolean rich() {
        return RICH;
    }

    /** Whether {@code #RRGGBB} starts at the index. */
    private static boolean isHex(String text, int at) {
        if (at + 7 > text.length() || text.charAt(at) != '#') return false;
        for (int k = at + 1; k < at + 7; k++) {
            if (HEX.indexOf(Character.toLowerCase(text.charAt(k))) < 0) return false;
        }
        return true;
    }

    private static boolean detectRich() {
        try {
            Class.forName("net.md_5.bungee.api.chat.BaseComponent");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /** The calls into the chat API; loaded only when {@link #rich()} is true. */
    private static final class Rich {

        private Rich() {
        }

        static void actionBar(Player player, String coloured) {
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(coloured));
        }
    }
}
