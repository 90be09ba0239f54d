/*
 * Thin wrapper over one RecordStore. open must come before the other calls. Each call turns any
 * exception, including a null store after a failed open, into 0, null or a printed message.
 */
import javax.microedition.rms.RecordStore;

//RMS字符串记录读写，记录ID从1开始
public final class RecordDb {
    private RecordStore store;

    //打开记录库，不存在时创建
    public final void open(String name) {
        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            store = null;
        }
    }

    public final int count() {
        try {
            return store.getNumRecords();
        } catch (Exception e) {
            return 0;
        }
    }

    public final void append(String s) {
        try {
            // Encodes with the platform default charset, which matches the plain new String in
            // read.
            byte[] data = s.getBytes();
            store.addRecord(data, 0, data.length);
        } catch (Exception e) {
            System.out.println("rms append error");
        }
    }

    public final String read(int id) {
        try {
            // An id with no record yields null.
            return new String(store.getRecord(id));
        } catch (Exception e) {
            return null;
        }
    }

    public final void write(int id, String s) {
        try {
            byte[] data = s.getBytes();
            store.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
            System.out.println("rms write error");
        }
    }

    public final void close() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        // Cleared even when closing fails, so later calls fall into their exception branches.
        store = null;
    }
}
