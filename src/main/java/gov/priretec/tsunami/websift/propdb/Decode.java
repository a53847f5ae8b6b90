/*
 * Turns a byte-packed timeseries back into floats. unpackStore walks the store as a chain of
 * records: a little-endian short count, a type byte, then that many values packed as 4-bit
 * nibbles, bytes, shorts or ints. decode then rebuilds each float from the quantized second
 * differences. The get_ helpers share the cursor istore_ and advance it as they read, so each
 * record's fields must be read in this order.
 */
package gov.priretec.tsunami.websift.propdb;

public class Decode {

    private static final int BUFFER_LEN = 8192;
    private float quant_ = 0.001f;
    private float fill_;
    /**
     * This cursor is reset at the start of every unpackStore call, so an instance can decode only
     * one store at a time.
     */
    private int istore_ = 0;  // current pointer to the store.

    /**
     * Create instance with desired <code>quant</code> preserved. The
     * variable for <code>quant</code> is passed in by the user, as it determines
     * how many digits are kept in the float to integer conversion.
     * @param quant the desired quantization (resolution) assumed.
     * @param fillvalue the fill value for data
     */
    public Decode( float quant, float fillvalue) {
        quant_ = quant;
        fill_ = fillvalue;
    }

    public float[] decode(byte[] store, int nstore) {

        int[] unpacked = null;
        unpacked = unpackStore(store, nstore);

        // convert back to float:
        float[] out = new float[unpacked.length];

        // Rebuild values from quantized second differences: u0 = q*n + 2*u1 - u2

        float u1 = 0.0f, u2 = 0.0f;
        for (int i = 0; i < unpacked.length; i++) {
            // Only Integer.MIN_VALUE passes this test. It marks a missing sample and leaves u1 and
            // u2 untouched, so the recurrence picks up again after the gap.
            if (unpacked[i] < -Integer.MAX_VALUE) {
                out[i] = fill_;
            } else {
                // For example, with quant 0.001, n = 5, u1 = 0.010 and u2 = 0.008, u0 = 0.005 +
                // 0.020 - 0.008 = 0.017.
                float u0 = (quant_ * unpacked[i] + 2.0f * u1 - u2);
                u2 = u1;
                u1 = u0;
                out[i] = u0;
            }
        }

        return out;
    }

    /**
     * Generate the unpacked ( int array) form of the store.
     */
    private int[] unpackStore(byte[] store, int nstore) {
        int[] ndata = new int[BUFFER_LEN];

        byte[] byteBuf = new byte[BUFFER_LEN];
        short[] shortBuf = new short[BUFFER_LEN];
        int[] intBuf = new int[BUFFER_LEN];

        short[] lenBuf = new short[1];
        byte[] typeBuf = new byte[1];
        istore_ = 0;
        int idata = 0;

        int len;
        int jout;

        while (istore_ < nstore) {

            // get length in data observations:
            get_shortArray(store, lenBuf, 1);
            len = lenBuf[0];
            get_byteArray(store, typeBuf, 1); // get record type

            // byteBuf, shortBuf and intBuf hold BUFFER_LEN entries, so every record must fit in
            // them.
            if(len>=BUFFER_LEN) {
                throw new RuntimeException("Record is too long:"+len);
            }
            // The +1 covers type 0 with an odd len, which writes one slot past the record. The
            // array grows to at least double its size.
            if (idata + len + 1 > ndata.length) {
                ndata = java.util.Arrays.copyOf(ndata, Math.max(ndata.length * 2, idata + len + 1));
            }
            switch (typeBuf[0]) {
                case 0:
                    // For example, len 5 reads 3 bytes and yields six nibbles. The sixth lies past
                    // len and is overwritten by the next record or dropped.
                    jout = (len + 1) / 2;
                    get_byteArray(store, byteBuf, jout);
                    int value;
                    for (int i = 0; i < jout; i++) {
                        // 2 4-bit values in a byte
                        value = byteBuf[i];
                        // Shifting the sign-extended byte gives the high nibble in -8..7. The low
                        // nibble is 0..15 minus 8. For example, 0x3A decodes to 3 and 2.
                        ndata[idata + 2 * i] = (byte) (value >> 4);  //(-8,8)
                        ndata[idata + 2 * i + 1] = (byte) (value & 0x0F) - 8;  //(-8,8)
                    }
                    break;

                case 1:
                    get_byteArray(store, byteBuf, len);
                    for (int i = 0; i < len; i++) {
                        ndata[idata + i] = (byte) byteBuf[i];
                    }
                    break;

                case 2:
                    get_shortArray(store, shortBuf, len);
                    for (int i = 0; i < len; i++) {
                        ndata[idata + i] = (short) shortBuf[i];
                    }
                    break;

                case 4:
                    get_intArray(store, intBuf, len);
                    for (int i = 0; i < len; i++) {
                        ndata[idata + i] = intBuf[i];
                    }
                    break;
            }

            idata += len;
        }

        // The last record must end exactly at nstore. A record that runs past it leaves the cursor
        // beyond nstore.
        if (istore_ != nstore) {
            throw new RuntimeException("Decoding Error 1");
        }

        int[] out = new int[idata];
        for (int i = 0; i < idata; i++) {
            out[i] = ndata[i];
        }

        return out;

    }


    private void get_byteArray(byte[] store,byte[] buff, int len) {
        for (int i = istore_; i < istore_ + len; i++) {

            buff[i-istore_] = store[i];
        }
        istore_ += len;
    }

    private void get_shortArray(byte[] store,short[] buff, int len) {
        for (int i = 0; i < len; i++) {
            buff[i] = get_short(store);
        }
    }


   private void get_intArray(byte[] store,int[] buff, int len) {
    int b0, b1, b2, b3;

    for (int i = 0; i < len; i++) {
        // Ints are little-endian, with the first byte lowest.
        b0 = ((int) store[istore_++]) & 0xFF;
        b1 = ((int) store[istore_++]) & 0xFF;
        b2 = ((int) store[istore_++]) & 0xFF;
        b3 = ((int) store[istore_++]) & 0xFF;
        buff[i] = (int) (b0 | (b1 << 8) | (b2 << 16) | (b3 << 24));
    }

}

    private short get_short(byte[] store) {
        short b0, b1;
        // Shorts are little-endian too. For example, the bytes 0x05 and 0x01 give 0x0105, which is
        // 261.
        b0 = (short) ((int) store[istore_++] & 0xFF);
        b1 = (short) ((int) store[istore_++] & 0xFF);
        return (short) ((int) b0 | (b1 << 8));
    }

}
