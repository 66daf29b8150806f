package IxreNor;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveData extends BitStream
{
    public SaveData()
    {
        this(300);
    }

    public SaveData(int length)
    {
        // The buffer is never smaller than 300 bytes.
        super(new byte[(length < 300) ? 300 : length]);
    }

    /**
     * Loads saved game settings from the device's record store. If no record exists yet,
     * the current data is stored as the first record.
     */
    public void load()
    {
        RecordStore rs;

        try
        {
            // open the settings recordStore
            rs = RecordStore.openRecordStore(PakReader.psID, true);

            // The store is named after psID, which must be loaded first. On the first run the
            // current buffer becomes record 1.
            if (rs.getNumRecords() == 0)
            // nothing saved yet, new game
            {
                // add an empty record
                rs.addRecord(data, 0, data.length);
            }
            else
            {
                // read the saved settings
                data = rs.getRecord(1);
            }
            rs.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
            // ignore exception
        }
    }

    /**
     * Saves game settings to the device's record store.
     */
    public void save()
    {
        RecordStore rs;

        // RecordStoreException is swallowed, so a failed save is silent.
        try
        {
            // open the settings recordStore
            rs = RecordStore.openRecordStore(PakReader.psID, true);

            if (rs.getNumRecords() == 0)
            {
                rs.addRecord(data, 0, data.length);
            }
            else
            {
                // Later saves overwrite record 1, the only record ever added.
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
            // ignore exception
        }
    }
}
