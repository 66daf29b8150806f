package IxreNor;

/**
 * BitStream defines a bit-level IO data stream object.
 *
 */
public class BitStream
{
    /**
     * Bits are stored most significant first within each byte.
     */
    protected byte[]                    data;
    protected int                       bitPos;
    protected int                       bitLimit;
    protected boolean                   ok;

    // Any method hereafter can be invoked publicly
    // ============================================

    /**
     * Instantiates the BitStream object.
     *
     */
    public BitStream(byte[] array)
    {
        data = array;
        bitPos   = 0;
        // Index of the last bit: a 300-byte buffer gives 2399.
        bitLimit = (((int)data.length) << 3) - 1;
        ok       = true;
    }

    /** Sets the stream position so that is the first bit in its internal buffer. */
    public void rewind()
    {
        bitPos = 0;
    }

    /** Sets the stream position to the specified bit position, clamped to the last bit. */
    public void seek(int pos)
    {
        if (pos > bitLimit) bitPos = bitLimit;
        else                bitPos = pos;
    }

    /** Writes the low numBits bits of the value to the stream at current position. */
    public void writeBits(int val, int numBits)
    {
        // ok reports whether the last read or write fit. An overrun writes nothing.
        ok  = (true);

        if ((bitPos + numBits - 1) > bitLimit)
        {
            ok    = (false);
            return;
        }
        
        int bytePos = bitPos  / 8;
        int mod8Bit = bitPos  % 8;
        short tst16Bits;
        
        // The last byte has no neighbour, so the window's low byte is taken as zero.
        if (bytePos == (bitLimit / 8)) tst16Bits = (short)((((int)data[bytePos]) & 0xFF) << 8);
        else                           tst16Bits = (short)((((int)data[bytePos]) & 0xFF) << 8 | (((int)data[bytePos + 1]) & 0xFF));
        
        // Works in a 16-bit window over two bytes, so bitPos % 8 + numBits must not exceed 16.
        // Example: bitPos 13 and numBits 5 give bytePos 1, mod8Bit 5 and mask 0x1F shifted left 6,
        // spanning the end of byte 1 and the start of byte 2.
        tst16Bits = (short)(tst16Bits & ~(((1 << numBits) - 1) << (16 - mod8Bit - numBits)) |
                            (val & ((1 << numBits) - 1)) <<  (16 - mod8Bit - numBits));

        data[bytePos]     = (byte)((((int)tst16Bits >> 8) & 0xFF));

        // The second byte is written only when the field crosses a byte boundary.
        if ((mod8Bit + numBits - 1) > 7) data[bytePos + 1]   = (byte)((((int)tst16Bits)      & 0xFF));

        bitPos            += numBits;
    }


    /** Writes the specified short to the stream at current position. */
    public void writeShort(int val)
    {
        // High byte first; writeInt likewise writes its high word first.
        byte msb   = (byte)((((val) & 0xFF00) >> 8) & 0xFF);
        byte lsb   = (byte)((val) & 0xFF);

        writeBits(msb, 8);
        writeBits(lsb, 8);
    }

    /** Writes the specified int to the stream at current position. */
    public void writeInt(int val)
    {
        short msw  = (short)((((val) & 0xFFFF0000) >> 16) & 0xFFFF);
        short lsw  = (short)((val) & 0xFFFF);

        writeShort(msw);
        writeShort(lsw);
    }

    /** Returns the specified bit count from stream at current position. */
    public byte readBits(int numBits)
    {
        byte      bt        = 0;
        short     val       = 0;
        int       bytePos   = bitPos  / 8;
        int       mod8Bit   = bitPos  % 8;

        ok  = (true);

        // On overrun this returns 0, sets ok false and leaves the position unchanged.
        if ((bitPos + numBits - 1) > bitLimit)
        {
            bt  = 0;
            ok  = (false);
        }
        else
        {
            if (bytePos == (bitLimit / 8))
                val = (short)((((int)data[bytePos]) & 0xFF) << 8);
            else
                val = (short)((((int)data[bytePos]) & 0xFF) << 8 | (((int)data[bytePos + 1]) & 0xFF));

            // The result is a byte, so reads wider than 8 bits lose their upper bits.
            bt       = (byte)((((val) >> (16 - mod8Bit - numBits)) & ((1 << numBits) - 1)) & 0xFF);
            bitPos  = bitPos + numBits;
        }

        return (bt);
    }

    /** Returns a short from stream at current position. */
    public short readShort()
    {
        // Java evaluates left to right, so the first call yields the high byte. The second is
        // masked to stop sign extension.
        return (short)((((int)readBits(8)) << 8) | (((int)readBits(8)) & 0xFF));
    }

    /** Returns an int from stream at current position. */
    public int readInt()
    {
        return ((((int)readShort()) << 16) | (((int)readShort()) & 0xFFFF));
    }
}
