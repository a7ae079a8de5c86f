/*
 * Loads game data from MIDP record stores into the shared GameState buffers, either from saved
 * record 1 or, on reset or first run, from the script resource plus a freshly written renaidata
 * save.
 */
import javax.microedition.rms.RecordStore;

public final class SaveManager
{
    private ScriptRunner helper;

    /**
     * Creates the store if absent and returns record 1; an empty store or any error gives null.
     */
    public static byte[] readRecord(int size, String name)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte buffer[] = null;
            if(store.getNumRecords() > 0)
                buffer = store.getRecord(1);
            store.closeRecordStore();
            return buffer;
        }
        catch(Throwable throwable)
        {
            throwable.printStackTrace();
            return null;
        }
    }

    /**
     * Returns false when the resource path runs or the store fails to open; it stays true on the
     * record path even if getRecord throws.
     */
    public final boolean loadOrCreate(boolean reset)
    {
        boolean fromRecord = true;
        helper = new ScriptRunner();
        try
        {
            RecordStore store = RecordStore.openRecordStore("pck_data", true);
            if(store.getNumRecords() > 0 && !reset)
                try
                {
                    GameState.savedData = null;
                    GameState.savedData = store.getRecord(1);
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
            else
            {
                fromRecord = false;
                GameState.savedData = null;
                GameState.savedData = ScriptRunner.readResource(GameState.scriptName);
                // New-game defaults for state slots 33 and 34, written into the save below.
                GameState.state[33] = 0;
                GameState.state[34] = 1;
                // Offsets step by 4, writing state 30, 31, 33 and 34 in that order before the
                // 128-byte renaidata save.
                ScriptRunner.writeInt(GameState.saveData, 0, GameState.state[30]);
                ScriptRunner.writeInt(GameState.saveData, 4, GameState.state[31]);
                ScriptRunner.writeInt(GameState.saveData, 8, GameState.state[33]);
                ScriptRunner.writeInt(GameState.saveData, 12, GameState.state[34]);
                ScriptRunner.saveToRecordStore(GameState.saveData, 128, "renaidata");
            }
            store.closeRecordStore();
        }
        catch (Exception exception2)
        {
            fromRecord = false;
            exception2.printStackTrace();
        }
        System.gc();
        return fromRecord;
    }
}
