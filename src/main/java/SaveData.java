/*
 * Keeps progress in the MIDP record store named by STORE: save packs three ints into one record
 * and load reads them back. The record is stage, cycle and volume as 4-byte big-endian ints, 12
 * bytes, so load must read in the same order save writes. Failures are only logged and leave the
 * fields as they were.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The saved game: one record of the stage, the cycle and the volume.
 */
public final class SaveData {
    private static final String STORE = "save";

    /**
     * Music volume, 0..100.
     */
    public static int volume = 100;

    /**
     * The stage the main menu starts; load and save set it to the saved one.
     */
    public static int stage = 0;

    /**
     * Writes GameScreen.stage, GameScreen.cycle and the volume.
     */
    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(GameScreen.stage);
            out.writeInt(GameScreen.cycle);
            out.writeInt(SaveData.volume);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(SaveData.STORE, true);
            // The first record added to a new store gets id 1, so every later save overwrites it
            // with setRecord(1, ...).
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
            // SaveData.stage follows the saved stage only once the write has gone through, so the
            // main menu resumes from there.
            SaveData.stage = GameScreen.stage;
            GameUtil.log(new StringBuffer().append("Save stage = ").append(GameScreen.stage).toString());
        } catch (IOException e) {
            GameUtil.log(new StringBuffer().append("Save failed: ").append(e).toString());
        } catch (RecordStoreException e) {
            GameUtil.log(new StringBuffer().append("Save failed: ").append(e).toString());
        }
    }

    /**
     * Reads the saved record back, if there is one: the stage into SaveData.stage.
     */
    public static void load() {
        try {
            // Opening with create set gives an empty store on a first run; then no record is read
            // and stage 0 and volume 100 stay.
            RecordStore store = RecordStore.openRecordStore(SaveData.STORE, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // The stage goes to SaveData.stage, not GameScreen.stage; the menu copies it
                // across when a game starts, while the cycle goes straight into GameScreen.
                SaveData.stage = in.readInt();
                GameScreen.cycle = in.readInt();
                SaveData.volume = in.readInt();
            }
            store.closeRecordStore();
            GameUtil.log(new StringBuffer().append("Load stage = ").append(SaveData.stage).toString());
        } catch (IOException e) {
            GameUtil.log(new StringBuffer().append("Load failed: ").append(e).toString());
        } catch (RecordStoreException e) {
            GameUtil.log(new StringBuffer().append("Load failed: ").append(e).toString());
        }
    }
}
