/*
 * Wraps another Storage and forwards every call unchanged while holding this wrapper's monitor, so
 * reads, writes, deletes, flush and close never overlap. Only calls made through the same wrapper
 * instance are serialized this way.
 */
package net.beltaza.duels;

import java.util.Map;

import net.beltaza.duels.lib.storage.Storage;

/**
 * Serialises every access to a {@link Storage}.
 */
final class LockedStorage implements Storage {

    private final Storage inner;

    LockedStorage(Storage inner) {
        this.inner = inner;
    }

    @Override
    public synchronized Map<String, String> read(String scope, String id) {
        return inner.read(scope, id);
    }

    @Override
    public synchronized void write(String scope, String id, Map<String, String> fields) {
        inner.write(scope, id, fields);
    }

    @Override
    public synchronized void delete(String scope, String id) {
        inner.delete(scope, id);
    }

    @Override
    public synchronized Map<String, Map<String, String>> readAll(String scope) {
        return inner.readAll(scope);
    }

    @Override
    public synchronized void flush() {
        inner.flush();
    }

    @Override
    public synchronized void close() {
        inner.close();
    }
}
