/*
 * Keyed records of string fields, grouped by scope (e.g. "vault", "escrow"). Writes and deletes may
 * be buffered until flush; every failure is an unchecked exception.
 */
package net.beltaza.duels.lib.storage;

import java.util.Map;

/**
 * Persistent records: scope, then id, then fields.
 */
public interface Storage {

    /**
     * @return a copy of the record's fields; empty, never null, when there is no such record
     */
    Map<String, String> read(String scope, String id);

    /**
     * Replaces the record whole with a copy of the given fields.
     */
    void write(String scope, String id, Map<String, String> fields);

    /**
     * Removes the record, if there is one.
     */
    void delete(String scope, String id);

    /**
     * @return a copy of every record of the scope, id to fields, in stored order
     */
    Map<String, Map<String, String>> readAll(String scope);

    /**
     * Makes every write and delete so far durable.
     */
    void flush();

    /**
     * Flushes and releases the storage; it is not used afterwards.
     */
    void close();
}
