package obvilia;

import javax.microedition.rms.RecordStore;

/**
 * The save: a record store whose record ids are used as fixed slots. Writing an id that exists
 * replaces that record; writing the next free id adds it. The store is opened for each call and
 * closed after it. RMS errors are swallowed: a failed read gives null (or 0 records) and a failed
 * write is lost.
 */
class RecordStorage {
  private final String name;

  RecordStorage(String name) {
    this.name = name;
  }

  int getRecordCount() {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(name, true);
      return store.getNumRecords();
    } catch (Exception e) {
      return 0;
    } finally {
      close(store);
    }
  }

  byte[] readBytes(int id) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(name, true);
      return store.getRecord(id);
    } catch (Exception e) {
      return null;
    } finally {
      close(store);
    }
  }

  void writeBytes(byte[] data, int id) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(name, true);
      if (id <= store.getNumRecords()) {
        store.setRecord(id, data, 0, data.length);
      } else {
        store.addRecord(data, 0, data.length);
      }
    } catch (Exception e) {
    } finally {
      close(store);
    }
  }

  String readString(int id) {
    byte[] data = readBytes(id);
    return data == null ? null : new String(data);
  }

  void writeString(String text, int id) {
    writeBytes(text.getBytes(), id);
  }

  private static void close(RecordStore store) {
    try {
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }
  }
}
