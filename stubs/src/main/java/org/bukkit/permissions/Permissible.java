/*
 * Stand-in for the server API (org.bukkit.permissions.Permissible), not part of the plug-in:
 * something that can hold permissions.
 */
package org.bukkit.permissions;

/** Something whose permissions can be tested. */
public interface Permissible extends ServerOperator {

    /** Whether this has the named permission. */
    boolean hasPermission(String name);
}
