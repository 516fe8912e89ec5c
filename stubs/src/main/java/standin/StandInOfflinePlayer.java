/*
 * Part of the stand-in server, not of the plug-in: a player who is not online
 * (org.bukkit.OfflinePlayer), known by id and, if the server has seen them, by name.
 */
package standin;

import java.util.UUID;
import org.bukkit.OfflinePlayer;

/** An offline player; equal to another offline player with the same id. */
public final class StandInOfflinePlayer implements OfflinePlayer {

    private final StandInServer server;
    private final UUID id;
    private final String name;

    /** An offline player (name null when unknown). */
    public StandInOfflinePlayer(StandInServer server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(id) != null;
    }

    @Override
    public boolean isOp() {
        return server.isOp(id);
    }

    @Override
    public void setOp(boolean op) {
        server.setOp(id, op);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInOfflinePlayer p && p.id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
