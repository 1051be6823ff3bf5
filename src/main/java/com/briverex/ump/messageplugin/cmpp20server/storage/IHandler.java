package com.briverex.ump.messageplugin.cmpp20server.storage;

/**
 * Simple Handler interface,which just need declare a handle method
 * <p/>
 * handle the data returning true if successful otherwise false
 */
public interface IHandler<V> {
    /**
     * Implementations return false when the data was not handled, so the caller may retry or log
     * it; the value returned is not used by the expire queue worker.
     */
    boolean handle(V data);
}
