/*
 * Decodes a block stream into floats using a per-instance scale and fill value. unpackStore walks
 * the first nstore bytes as blocks, each a little-endian short count, a type byte (0 nibbles, 1
 * bytes, 2 shorts, 4 ints) and its payload, gathering integer second differences. decode then
 * integrates them twice, scaled by quant_. The byte cursor istore_ is shared by every read helper
 * and reset at the start of each unpackStore.
 */
package gov.priretec.tsunami.tools.decode;

public class Decode {
	private static final int BUFFER_LEN = 3000;

	private float quant_ = 0.001f;
	private float fill_;
	private int istore_ = 0;

	public Decode(float quant, float fillvalue) {

		quant_ = quant;
		fill_ = fillvalue;
	}

	public float[] decode(byte[] store, int nstore) {

		int nnn[] = null;
		nnn = unpackStore(store, nstore);
		float out[] = new float[nnn.length];
		int i;
		float u0, u1, u2;

		u1 = 0.0f;
		u2 = 0.0f;

		for(i=0; i<nnn.length; i++) {
			// Only Integer.MIN_VALUE passes this test. It yields the fill value and leaves u1/u2
			// unchanged, so the next value continues from the last good one.
			if(nnn[i] < -2147483647) {  // Bad data
				out[i] = fill_;
			} else {
				// E.g. quant 0.001 and codes 5, 0, 0 give 0.005, 0.010 and 0.015.
				u0 = quant_*nnn[i] + 2.0f*u1-u2;
				u2 = u1;
				u1 = u0;
				out[i] = u0;
			}
		}

		return out;

	}

	private int[] unpackStore(byte[] store, int nstore) {
		int[] ndata = new int[BUFFER_LEN];
		byte[] read1 = new byte[BUFFER_LEN];
		short[] read2 = new short[BUFFER_LEN];
		int[] read4 = new int[BUFFER_LEN];

		short bb[] = new short[1];
		byte aa[] = new byte[1];
		istore_ = 0;
		int idata = 0;
		while(istore_ < nstore) {
			get_shortArray(store, bb, 1);
			int len = bb[0];

			get_byteArray(store, aa, 1);

			// Rejects a negative count or any block that would overflow the BUFFER_LEN scratch
			// array.
			if(len < 0 || len >= BUFFER_LEN || idata + len > BUFFER_LEN) {
				throw new IllegalArgumentException("Record length out of range:" + len);
			}

			// An unrecognised type byte reads no payload yet still counts len values, which stay
			// zero.
			switch(aa[0]) {
			case 0:
				// A nibble payload takes ceil(len/2) bytes. An odd count ignores the last low
				// nibble.
				int jout = (len+1)/2;
				get_byteArray(store, read1, jout);
				for(int i=0; i<jout; i++) {
					int a0 = (int) read1[i];
					ndata[idata+2*i] = a0>>4;
					if (2*i+1 < len) {
						ndata[idata+2*i+1] = (a0&0xf) - 8;
					}
				}
				break;
			case 1:
				get_byteArray(store, read1, len);
				for(int i=0; i<len; i++) {
					ndata[idata+i] = (int) read1[i];
				}
				break;
			case 2:
				get_shortArray(store, read2, len);
				for(int i=0; i<len; i++) {
					ndata[idata+i] = (int) read2[i];
				}
				break;
			case 4:
				get_intArray(store, read4, len);
				for(int i=0; i<len; i++) {
					ndata[idata+i] = (int) read4[i];
				}
				break;
			}
			idata += len;
		}
		// Reading past nstore is only printed, not thrown.
		if(istore_ != nstore) System.out.println("Decode: Decoding Error 1");

		//  Resize the data array
		int[] out = new int[idata];
		for(int i=0; i<idata; i++) out[i] = ndata[i];

		return out;
	}

	private void get_byteArray(byte[] store, byte[] buff, int len) {
		int iend = istore_ + len-1;
		for(int i=istore_; i<=iend; i++) {
			buff[i-istore_] = store[i];
		}
		istore_ = iend+1;
	}

	private void get_shortArray(byte[] store, short[] buff, int len) {
		for(int i=0; i<len; i++) buff[i] = get_short(store);
	}

	private void get_intArray(byte[] store, int[] buff, int len) {
		int a0, a1, a2, a3;

		for(int i=0; i<len; i++) {
			// Builds each int little-endian, lowest byte first; get_short does the same for two
			// bytes.
			a0 = (int) (store[istore_++]&0x00FF);
			a1 = (int) (store[istore_++]&0x00FF);
			a2 = (int) (store[istore_++]&0x00FF);
			a3 = (int) (store[istore_++]&0x00FF);
			buff[i] = a0 | (a1<<8) | (a2<<16) | (a3<<24);
		}
	}

	private short get_short(byte[] store) {
		short a0, a1;

		a0 = (short) (store[istore_++]&0x00FF);
		a1 = (short) (store[istore_++]&0x00FF);
		return (short) (a0 | (a1<<8));
	}

}
