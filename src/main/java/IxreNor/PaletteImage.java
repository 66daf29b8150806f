package IxreNor;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Image;

/**
 * Allows to modify PNG palette and get changed image.
 */
public final class PaletteImage {
    private Image image;
    private byte[] data;
    private int paletteSize;
    private int paletteOffset;
    private int colorCount;
    /**
     * Shared CRC-32 table, built once by the first instance.
     */
    private static long[] crcTable;
    private static boolean crcReady;

    /**
     * Finds PLTE entry in the PNG file, and save it.
     * @param data of image
     */
    public PaletteImage(byte[] data) {
    	if (!crcReady)
    		initCrcTable();
    	
        // Edits go to a private copy, so the caller's array is never changed.
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
        // chunk[0] points at the "PLTE" type bytes, and chunk[1] covers type plus data, the span
        // the PNG chunk CRC covers.
        int[] chunk = findChunk("PLTE");
        this.paletteOffset = chunk[0];
        this.paletteSize = chunk[1];
        this.colorCount = (this.paletteSize - 4) / 3;
        this.rebuildImage();
    }

    /**
     * Releases all data and image and sets they to null.
     */
    public void release() {
        this.data = null;
        this.image = null;
    }

    /**
     * Recolors single palette entry with changing of CRC value of PLTE.
     * @param index palette index
     * @param red byte
     * @param green byte
     * @param blue byte
     */
    public void setPaletteEntry(int index, int red, int green, int blue) {
        int offset = index * 3;
        // Out-of-range indices are ignored. The image is not updated until rebuildImage is called.
        if (offset < this.colorCount * 3 && index > -1) {
            byte[] palette = new byte[this.paletteSize];
            System.arraycopy(this.data, this.paletteOffset, palette, 0,
                this.paletteSize);
            // Skips the four type bytes to reach the RGB entries.
            palette[4 + offset] = (byte) (red & 0xFF);
            palette[4 + offset + 1] = (byte) (green & 0xFF);
            palette[4 + offset + 2] = (byte) (blue & 0xFF);
            byte[] crc = crcOf(palette);
            System.arraycopy(palette, 0, this.data, this.paletteOffset,
                this.paletteSize);
            // The CRC follows the chunk data directly, as in the PNG layout.
            System.arraycopy(crc, 0, this.data, this.paletteOffset
                + this.paletteSize, 4);
        }
    }

    /**
     * Creates palettized image from current bytes.
     */
    public void rebuildImage() {
    	image = DirectUtils.createImage(data, 0, data.length);
    }

    /**
     * @return palettized image
     */
    public Image getImage() {
        return this.image;
    }

    /**
     * Method searches PNG data for the first chunk with the given type.
     * @param id chunk code
     * @return array of two elements: position and length.
     */
    private int[] findChunk(String id) {
        byte[] fourCC = id.getBytes();
        int[] result = null;
        int i = 0;
        
        for (; i < this.data.length; i++) {
            boolean found = true;
            for (int j = 0; j < fourCC.length; j++) {
                // Matches the first occurrence of the bytes anywhere, not only at chunk starts,
                // and returns null if there is none.
                if (this.data[i + j] != fourCC[j]) {
                    found = false;
                }
            }
            if (found) {
                int sizePos = i - 4;
                // Big-endian length in the 4 bytes before the type. A 16-colour palette stores 48,
                // giving {pos, 52}.
                int size = ((this.data[sizePos] & 0xFF) << 24)
                    + ((this.data[sizePos + 1] & 0xFF) << 16)
                    + ((this.data[sizePos + 2] & 0xFF) << 8)
                    + (this.data[sizePos + 3] & 0xFF);
                int pos = i;
                result = new int[]{pos, size + 4};
                break;
            }
        }
        
        return result;
    }

    /**
     * Calculates CRC of current byte sequence.
     * @param data
     * @return CRC
     */
    private byte[] crcOf(byte[] data) {
    	long crc;
        byte[] result = new byte[4];
        // Standard CRC-32: start from all ones, invert at the end and store big-endian.
        crc = updateCrc(0xffffffffL, data)
            ^ ((long) 0xffffffffL);
        result[0] = (byte) (((crc & (long) 0xff000000) >> 24) & (long) 0xff);
        result[1] = (byte) (((crc & (long) 0xff0000) >> 16) & (long) 0xff);
        result[2] = (byte) (((crc & (long) 0xff00) >> 8) & (long) 0xff);
        result[3] = (byte) (((crc & (long) 0xff) >> 0) & (long) 0xff);
        
        return result;
    }

    /**
     * Initialize CRC table
     */
    private void initCrcTable() {
        // long keeps the 32-bit values unsigned, and 0xEDB88320 is the reflected CRC-32
        // polynomial.
        crcTable = new long[256];
	    int n, k;
	    long c;
	
	    for (n = 0; n < 256; n++) {
	        c = (long) n;
	        for (k = 0; k < 8; k++) {
	            if ((c & (long) 1) == 1) {
	                c = 0xedb88320L
	                    ^ (c >> 1);
	            } else {
	                c = c >> 1;
	            }
	        }
	        crcTable[n] = c;
	    }
	    crcReady = true;
    }

    /**
     * Calculates CRC value.
     * @param crc initial value
     * @param data bytes
     * @return CRC
     */
    private long updateCrc(long crc, byte[] data) {
        int n;
        long crc2 = crc;
	
	    for (n = 0; n < data.length; n++) {
	        // Masking after the XOR drops the sign extension of negative bytes, so the index stays
	        // within 0-255.
	        crc2 = crcTable[(int) ((crc2 ^ data[n]) & ((long) 0xff))]
	            ^ (crc2 >> 8);
	    }
	    
	    return crc2;
    }
}
