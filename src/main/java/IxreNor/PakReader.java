package IxreNor;

import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Reads data entries from PAK (packed) files stored within the J2ME Jar package.
 * The index file Pack.ifo holds the number of PAK files, the total number of entries
 * and the number of entries stored in each PAK file.
 *
 * A PAK file starts with a byte giving its number of entries (NE), followed by
 * NE shorts, each specifying the offset of the corresponding entry. Each entry
 * starts with an int length followed by its byte stream. This can represent a
 * string, an image, or game data.
 */
public final class PakReader
{
    public              int                 length;
    public static volatile String           psID;
    /**
     * Buffer, file name and position are static, so every reader shares one cursor. Opening
     * another reader rewinds it, so readers cannot be interleaved.
     */
    private static volatile byte[]          pakBuffer;
    private static volatile String          pakName;
    private static volatile int             pos;

    private static volatile short           chunks;
    private static volatile short           entries;
    private static volatile int[]           pakSizes;
    private static volatile int             index;
    /**
     * Entry count of the PAK currently in pakBuffer; seekEntry depends on it.
     */
    private static          int             NE;

    /**
     * Instantiates the object.
     */
    private PakReader()
    { }

    /**
     * Instantiates the object.
     */
    public PakReader(int chunk)
    {
        // Also sets the static index to the entry's position within its file.
        String chunkName = chunkFileName(chunk);

        // The file is reloaded only when the entry lives in a different PAK than the cached one.
        if (!(chunkName.equals(pakName)))
        {
            loadChunk(chunkName, this);
        }

        pakName = chunkName;

        this.rewind();
        seekEntry(index);
    }

    /** Rewinds the reader's byte stream to the first byte */
    public void rewind()
    {
        pos = 0;
    }

    /** Advances the reader the specified number of bytes */    
    public void skip(int numBytes)
    {
        pos += numBytes;
    }

    /** Returns an int from a file assumed to be stored in big-endian order. */
    public int readInt()
    {
        byte[] b = readBytes(4);
        return (Gfx.toUnsigned(b[0]) << 24) +
               (Gfx.toUnsigned(b[1]) << 16) +
               (Gfx.toUnsigned(b[2]) << 8) +
               (Gfx.toUnsigned(b[3]));
    }

    /** Returns a short from a file assumed to be stored in big-endian order. */
    public short readShort()
    {
        byte[] b = readBytes(2);
        return (short)(Gfx.toUnsigned(b[0] << 8) + Gfx.toUnsigned(b[1]));
    }

    /** Returns a byte from the file being read. */
    public byte readByte()
    {
        return ((byte)pakBuffer[pos++]);
    }


    /** Returns a certain number of bytes from the file being read. */
    public byte[] readBytes(int count)
    {
        byte[] bytes = new byte[count];

        for (int i = 0; i < count; i++)
        {
            bytes[i] = pakBuffer[pos];
            pos++;
        }

        return bytes;
    }

    /**
     * Returns a 0xFF-terminated string from the specified entry ID.
     * 
     * @param  chunk                  A chunk from which to read. This should not be confused
     *                                with an entry. A chunk is some number of entries packed
     *                                into a single PAK file.
     * 
     * @param  entry                  The index of the string to read.
     */
    public static String readString(int chunk, int entry)
    {
        PakReader    str    = PakReader.open(chunk);

        // go to the specified entry
        String text    = "";
        int    skipped = 0;
        int    a    =   0;

        // Strings inside the entry are separated by 0xFF, and `entry` terminators are skipped
        // first. Entry 1 of "AB", 0xFF, "CD", 0xFF returns "CD".
        while (entry != skipped)
        {
            a             = Gfx.toUnsigned(str.readByte());

            if (a == 0xFF) { skipped++; a = 0; }
        }

        // read until next terminator
        while (a != 0xFF)
        {
            a             = Gfx.toUnsigned(str.readByte());

            // Each byte becomes one char, so only single-byte text is read.
            if (a != 0xFF) text += (""+(char)a);
        }

        return (text);
    }

    /**
     * Seeks the file stream to the specified entry, set it as the current entry, and READ THE LENGTH
     * @param  entry                  An entry to which the stream will be seeked.
     */
    private void seekEntry(int entry)
    {
        // first set the offset array into an array
        short[] offsets = new short[NE];

        // The table sits at the start of pakBuffer because loadChunk drops the leading count byte.
        // Offsets count from the end of the table.
        for (int i = 0; i < NE; i++)
        {
            offsets[i] = readShort();
        }

        // jump into the specific entry
        skip((int)(offsets[entry]));

        // read the length of the data to be returned to the user
        length = readInt() - 1;
        // The byte after the length is skipped and not counted in length. Example: NE 3 and offset
        // 40 put the length at 46 and the data at 51.
        skip(1);
    }

    /**
     * Opens the specified entry from the ones compiled into the PAK files.
     * @param  entry                  The entry to open.
     */
    public static PakReader open(int entry)
    {
        return (new PakReader(entry));
    }

    /**
     * Lets the user open a simple image file from the ones compiled into the JAR package.
     * @param  entry                  The entry to load.
     */
    public static Image loadImage(int entry)
    {
        PakReader ds = new PakReader(entry);
        return DirectUtils.createImage(ds.readBytes(ds.length), 0, ds.length);
    }

    /**
     * Lets the user open a palette image from the ones compiled into the PAK files.
     * @param  entry                  The entry to load.
     */
    public static PaletteImage loadFontSheet(int entry)
    {
        PakReader ds = new PakReader(entry);
        byte[] bytes = ds.readBytes(ds.length);
        return new PaletteImage(bytes);
    }

    /**
     * Returns the PAK filename (not path information) holding the specified entry,
     * and stores the entry's index within that file. Returns null for an invalid entry.
     * @param  entry                  The desired entry.
     */
    private static String chunkFileName(int entry)
    {
        String fn = null;

        if ((entry >= 0) && (entry < entries))
        {
            int first = 0;  int file  = 0;

            // Walks the per-file counts, so first ends as the first global entry of the chosen file.
            // With pakSizes {3, 5}, entry 4 opens r003.pak at index 1.
            while ((file < chunks) && (entry >= pakSizes[file])) { first += pakSizes[file]; entry = entry - pakSizes[file]; file++; }

            index = entry;
            fn    = "";
            //get the proper PAK file name
            if      (first < 10)  fn  =   "r00"       + first + ".pak";
            else if (first < 100) fn  =   "r0"        + first + ".pak";
            else                  fn  =   "r"         + first + ".pak";
        }

        return (fn);
    }
    
    
    public static void reset()
    {
        // After reset every entry is out of range until loadIndex runs again.
        chunks   = (short)0;
        entries    = (short)0;

        pakSizes  = null;
    }


    /**
     * Reads the PAK index file (Pack.ifo): the number of PAK files, the total number of
     * entries and the number of entries in each PAK file.
     */
    public static void loadIndex()
    {
        try
        {
            DataInputStream dis = null;
            dis = new DataInputStream(((new PakReader()).getClass()).getResourceAsStream(("/" + PakReader.psID + "/Pack.ifo")));
            // Pack.ifo layout: a short file count, a short entry count, then one unsigned byte per
            // file.
            chunks  = (short)dis.readShort();
            entries = (short)dis.readShort();
            pakSizes = new int[chunks];
            
            for (int i = 0; i < chunks; i++)
            {
                pakSizes[i] = (int)dis.readUnsignedByte();
            }

            dis.close();
        }
        catch(IOException exp)
        {
            // ignore exceptions
        }
    }
    

    /**
     * Releases all PAK data in memory.
     */
    public static void release()
    {
        pakBuffer = null;
        pakName = null;
        pos    =    0;
    }


    /**
     * Loads the specified PAK file from the JAR file into the PAK buffer.
     * @param  pakFile         Name of the PAK file, including its extension.
     * @param  dummy           An instance whose class is used to locate the resource.
     */
    public static void loadChunk(String pakFile, PakReader dummy)
    {
        try
        {
            DataInputStream dis = null;

            dis = new DataInputStream(dummy.getClass().getResourceAsStream("/" + PakReader.psID + "/" + pakFile));

            // The first pass only sizes the buffer: it keeps the last offset, skips to the last
            // entry and reads that entry's length. NE is a signed byte, so a file holds at most
            // 127 entries.
            NE = dis.readByte();
            short   uflength  =  0;

            for (int i = 0; i < NE; i++)
            {
                uflength = (short)dis.readShort();
            }

            dis.skipBytes(uflength);

            // Example: NE 3, last offset 40 and last length 12 give 40 + 12 + 6 + 4 = 62 bytes.
            // Because of the cast, the last offset plus its length must stay below 32768.
            pakBuffer              = new byte[(short)(uflength + dis.readInt()) + NE * 2 + 4];
            dis.close();
            
            // The stream cannot rewind, so the file is opened again. Skipping the count byte puts
            // the offset table at index 0.
            dis = new DataInputStream(dummy.getClass().getResourceAsStream("/" + PakReader.psID + "/" + pakFile)); 
            dis.skipBytes(1);
             
            dis.readFully(pakBuffer);
            dis.close();

            pos            = 0;
        }
        catch(IOException exp)
        {
            // ignore exceptions
        }
    }

}
