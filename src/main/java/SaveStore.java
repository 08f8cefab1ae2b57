/*
 * Keeps each setting as one record holding the text key=value in a MIDP record store. Call open
 * before anything else, because every method, static or not, goes through the one shared static
 * store. find scans the records for the key= prefix, put overwrites the record it finds or adds a
 * new one, and getString returns the text after the prefix, or null.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** Keeps "key=value" records in the phone's record store. */
public final class SaveStore {

    private static RecordStore store;

    public void open(String name) throws RecordStoreException {
        store = RecordStore.openRecordStore(name, true);
    }

    public void put(String key, String value) throws RecordStoreException {
        byte[] data = (key + "=" + value).getBytes();
        int id = find(key);
        if (id > 0) {
            store.setRecord(id, data, 0, data.length);
        } else {
            store.addRecord(data, 0, data.length);
        }
    }

    public static String getString(String key) throws RecordStoreException {
        int id = find(key);
        // Record ids start at 1, so find's -1 means the key is absent; for key "lives" and record
        // "lives=3" the substring starts at 6 and gives "3".
        return id > 0 ? new String(store.getRecord(id)).substring(key.length() + 1) : null;
    }

    public static int getInt(String key, int defaultValue) throws RecordStoreException {
        String value = getString(key);
        return value != null ? Integer.parseInt(value) : defaultValue;
    }

    public void close() throws RecordStoreException {
        store.closeRecordStore();
    }

    private static int find(String key) throws RecordStoreException {
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        try {
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                if (new String(store.getRecord(id)).startsWith(key + "=")) {
                    return id;
                }
            }
        } finally {
            records.destroy();
        }
        return -1;
    }
}
