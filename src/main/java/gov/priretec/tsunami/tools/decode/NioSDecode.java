/*
 * Static ByteBuffer counterpart of Decode for the same block format: each block is a little-endian
 * short count, a type byte (0 nibbles, 1 bytes, 2 shorts, 4 ints) and its payload, read from
 * position to limit. unpackStore fills a 6000-entry scratch array and returns how many codes it
 * holds. decode integrates them twice with the given scale and writes fillvalue for the
 * Integer.MIN_VALUE marker.
 */
package gov.priretec.tsunami.tools.decode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NioSDecode {
	private static final int BUFFER_LEN = 6000;
	
	// Default fill value
	public static final float  DEFAULT_FILL_VALUE = -1.0e34f;
	
	private NioSDecode() {} // template class, shouldn't be instantiated
	
	public static float[] decode(byte[] store, float quant) {
		return decode(ByteBuffer.wrap(store), quant, DEFAULT_FILL_VALUE);
	}
	
	public static float[] decode(ByteBuffer bb, float quant) {
		return decode(bb, quant, DEFAULT_FILL_VALUE);
	}
	
	/**
	 * The wrapped view covers store[offset] through store[offset+length-1].
	 */
	public static float[] decode(byte[] store, int offset, int length, float quant) {
		return decode(ByteBuffer.wrap(store, offset, length), quant, DEFAULT_FILL_VALUE);
	}
	public static float[] decode(byte[] store, int offset, int length, float quant, float fillvalue) {
		return decode(ByteBuffer.wrap(store, offset, length), quant, fillvalue);
	}

	public static float[] decode(ByteBuffer bb, float quant, float fillvalue) {
		int[] ndata = new int[BUFFER_LEN];
		int nnn = unpackStore(bb, ndata);
		float[] out = new float[nnn];
		int i;
		float u1, u2;
		
		u1 = 0.0f;
		u2 = 0.0f;

		for(i=0; i<nnn; i++) {
			// The marker keeps u1/u2 unchanged, so decoding continues from the last good value.
			if(ndata[i] < -2147483647) {  // Bad data
				out[i] = fillvalue;
			} else {
				// Each output is quant times the code plus twice the previous value minus the one
				// before it.
				out[i] = quant*ndata[i] + 2.0f*u1-u2;
				u2 = u1;
				u1 = out[i];
			}
		}
		
		return out;
	}

	private static int unpackStore(ByteBuffer bb, int[] ndata) {
		// Changes the caller's buffer to little-endian and advances its position through the data.
		bb.order(ByteOrder.LITTLE_ENDIAN);

		int dd = 0;
		int idata = 0;
		while(bb.position() < bb.limit()) {
			int len = bb.getShort();
			
			// Rejects a negative count or any block that would run past ndata.
			if (len < 0 || len >= ndata.length || idata + len > ndata.length) {
				throw new IllegalArgumentException("Record length out of range:" + len);
			}
			
			// An unrecognised type byte reads no payload yet still counts len values, which stay
			// zero.
			switch(bb.get()) {
			case 0:
				int jout = (len+1)/2;
				for(int i=0; i<jout; i++) {
					dd = bb.get();
					// The high nibble is sign-extended, the low nibble is shifted from 0..15 to
					// -8..7, and an odd count drops the final low nibble.
					ndata[idata+2*i] = dd>>4;
					if (2*i+1 < len) {
						ndata[idata+2*i+1] = (dd&0xf) - 8;
					}
				}
				break;
			case 1:
				for(int i=0; i<len; i++) {
					ndata[idata+i] = bb.get();
				}
				break;
			case 2:
				for(int i=0; i<len; i++) {
					ndata[idata+i] = bb.getShort();
				}
				break;
			case 4:
				for(int i=0; i<len; i++) {
					ndata[idata+i] = bb.getInt();
				}
				break;
			}
			idata += len;
		}
		if(bb.position() != bb.limit()) System.out.println("Decoding Error 1");

		return idata;
	}

}
