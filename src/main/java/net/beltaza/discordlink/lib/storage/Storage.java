package net.beltaza.discordlink.lib.storage;

import java.util.Map;

/**
 * Records kept over restarts: namespace, then key, then named text fields. Failures are thrown as
 * runtime exceptions.
 */
public interface Storage {

    /** Every record of a namespace, key to fields. */
    Map<String, Map<String, String>> readAll(String namespace);

    /** One record's fields, empty when there is none. */
    Map<String, String> read(String namespace, String key);

    /** Replaces one record. */
    void write(String namespace, String key, Map<String, String> fields);

    void delete(String namespace, String key);

    /** Makes the writes so far durable. */
    void flush();

    void close();
}
