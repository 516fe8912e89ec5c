/*
 * Stand-in for the server API's EventHandler annotation (org.bukkit.event.EventHandler); not part
 * of the plug-in. Marks a listener method that receives one event type.
 */
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a {@link Listener} that takes one event as its parameter.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {

    /** When the handler runs relative to the others. */
    EventPriority priority() default EventPriority.NORMAL;

    /** Whether the handler is skipped for an event that is already cancelled. */
    boolean ignoreCancelled() default false;
}
