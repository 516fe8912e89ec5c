/*
 * Sends a chat line made of a message button and an optional extra button, each with a click
 * command and hover text, built from message keys and placeholders. Both overloads resolve the
 * texts through plugin.text under "messages.", put the chat prefix in front and either hand
 * everything to Rich, which builds Bungee components, or send one plain message when rich text is
 * unavailable.
 */
package net.beltaza.duels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.beltaza.duels.lib.text.Text;

import org.bukkit.entity.Player;

/**
 * A chat line with clickable buttons.
 *
 * <p>Without support for rich text ({@link Text#rich()}) the line is sent as a plain
 * message.</p>
 */
final class ClickLine {

    private ClickLine() {
    }

    /**
     * A line with up to two buttons: a main button and an extra one.
     */
    static void send(DuelsPlugin plugin, Player player,
                     String messageKey, String command, String hoverKey,
                     String extraKey, String extraCommand, String extraHoverKey) {
        // Same as the other overload with an empty placeholder map.
        send(plugin, player, Map.of(), messageKey, command, hoverKey,
                extraKey, extraCommand, extraHoverKey);
    }

    static void send(DuelsPlugin plugin, Player player, Map<String, String> placeholders,
                     String messageKey, String command, String hoverKey,
                     String extraKey, String extraCommand, String extraHoverKey) {
        String message = plugin.text("messages." + messageKey, placeholders);
        // A null extraKey means no extra button; the resulting empty string suppresses it both in
        // the plain line and in Rich.
        String extra = extraKey == null ? "" : plugin.text("messages." + extraKey, placeholders);
        // Nothing is sent when both texts resolve to empty.
        if (message.isEmpty() && extra.isEmpty()) return;

        String prefix = plugin.chatPrefix();
        if (!Text.rich()) {
            // The plain fallback drops commands and hover texts; the extra text follows after one
            // space only if present.
            player.sendMessage(Text.chat(prefix + message + (extra.isEmpty() ? "" : " " + extra)));
            return;
        }

        // Every text is passed through Text.chat before Rich splits it into components.
        Rich.send(player, Text.chat(prefix), Text.chat(message), command,
                Text.chat(plugin.text("messages." + hoverKey, placeholders)),
                Text.chat(extra), extraCommand,
                extraHoverKey == null ? "" : Text.chat(plugin.text("messages." + extraHoverKey, placeholders)));
    }

    /**
     * Builds the buttons; a class of its own, so that the Bungee chat classes are only loaded
     * when {@link Text#rich()} allows it.
     */
    private static final class Rich {

        static void send(Player player, String prefix, String text, String command, String hover,
                         String extra, String extraCommand, String extraHover) {
            List<BaseComponent> parts = new ArrayList<>();
            // The prefix gets no click or hover event.
            Collections.addAll(parts, TextComponent.fromLegacyText(prefix));
            parts.addAll(button(text, command, hover));
            if (!extra.isEmpty()) {
                // A separate space component keeps the gap between the buttons free of either
                // button's events.
                parts.add(new TextComponent(" "));
                parts.addAll(button(extra, extraCommand, extraHover));
            }
            player.spigot().sendMessage(parts.toArray(new BaseComponent[0]));
        }

        private static List<BaseComponent> button(String message, String command, String hover) {
            List<BaseComponent> result = new ArrayList<>();
            // fromLegacyText may split one coloured text into several components, so each piece
            // gets the same events and the whole text reacts to clicks and hovering.
            for (BaseComponent part : TextComponent.fromLegacyText(message)) {
                // A null or empty command or hover leaves that event off.
                if (command != null && !command.isEmpty())
                    part.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
                if (hover != null && !hover.isEmpty())
                    part.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                            new net.md_5.bungee.api.chat.hover.content.Text(TextComponent.fromLegacyText(hover))));
                result.add(part);
            }
            return result;
        }
    }
}
