/*
 * Stand-in for the server API (org.bukkit.configuration.InvalidConfigurationException), not part
 * of the plug-in: thrown when configuration text cannot be read.
 */
package org.bukkit.configuration;

/** Configuration text that is not valid. */
public class InvalidConfigurationException extends Exception {

    /** With a message. */
    public InvalidConfigurationException(String message) {
        super(message);
    }

    /** With a cause. */
    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }
}
