/*
 * Stand-in for the server API (org.bukkit.permissions.ServerOperator), not part of the plug-in:
 * something that can be a server operator.
 */
package org.bukkit.permissions;

/** Something with an operator flag. */
public interface ServerOperator {

    /** Whether this is an operator. */
    boolean isOp();

    /** Makes this an operator or not. */
    void setOp(boolean op);
}
