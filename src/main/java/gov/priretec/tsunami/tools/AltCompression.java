/*
 * Packs a float series of up to 8191 values into a little-endian byte stream and unpacks it again.
 * Encoding quantizes each value to q decimal places by storing the rounded second difference
 * against the previous two reconstructed values, so the decoder's running sums reproduce exactly
 * what the encoder tracked. Consecutive equal codes merge into runs, and each run gets the
 * narrowest width (4-bit, byte, short or int). Runs go out as blocks that are either run-length
 * encoded or literal, and short narrow runs can be folded into a wider literal block. NaN travels
 * as Integer.MIN_VALUE and is skipped by the difference state on both sides.
 */
package gov.priretec.tsunami.tools;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public abstract class AltCompression {
	
	/**
	 * Range of a signed nibble; codes inside it keep TYPE_0, which is the default zero of
	 * storageType.
	 */
	private static final int HBYTE_MAX = 7;
	private static final int HBYTE_MIN = -8;
	/**
	 * Largest count the low 13 bits of a block header can hold, hence the cap on input length.
	 */
	private static final int MAX_COUNT = 8191;

	/**
	 * Block header masks: bits 0-12 hold the count, bits 14-15 the type, and the RLE flag sits at
	 * bit 13 between them.
	 */
	private static final int NOT_TOP_THREE_SHORT_BITS = 8191;
	private static final int TOP_TWO_SHORT_BITS = 49152;
	
	private static final int TYPE_0 = 0;			//   0 : 4 bit, -8 to 7
	private static final int TYPE_1 = 16384;		//   1 : byte
	private static final int TYPE_2 = 32768;		//   2 : short
	private static final int TYPE_3 = 49152;		//   3 : int
	private static final int RLE    = 8192;			//   Run Length Encoded
	
	
	/**
	 * Indexed by type>>14. A run becomes an RLE block only when its count exceeds this, e.g. a
	 * byte-width run needs at least 4 repeats.
	 */
	private static final int[] maxRLENotWorthIt = { 4, 3, 2, 1 };
	/**
	 * Indexed by literal type>>14, then by the widest narrower type absorbed>>14. Gives how many
	 * narrower values a literal block may swallow, e.g. up to 5 byte- or nibble-width values
	 * inside a short block.
	 */
	private static final int[][] downgradeWorthIt = { {}, 
													  {9}, 
													  {5, 5},
													  {2, 2, 3} };
	
	private AltCompression() {} // template/support class, no need for an instance
	
	/**
	 * Picks q from the largest finite magnitude via Q(float), and returns null when every value is
	 * NaN.
	 */
	public static byte[] encodeDynamic(float[] rr) {
		if (rr == null)  { return null; }
		if (rr.length == 0) { return new byte[0]; }
		if (rr.length > AltCompression.MAX_COUNT)  { throw new IllegalArgumentException("input array is too long (>" + MAX_COUNT + ")"); }
		float am = absmax(rr);
		if (Float.isNaN(am)) return null;
		return actualEncode(rr, Q(am));
		
	}

	/**
	 * Uses a caller-chosen q, and actualEncode rejects any difference whose magnitude times 10^q
	 * reaches Integer.MAX_VALUE.
	 */
	public static byte[] encode(float[] rr, int q) {
		if (rr == null) { return null; }
		if (rr.length == 0) { return new byte[0]; }
		if (rr.length > AltCompression.MAX_COUNT)  { throw new IllegalArgumentException("input array is too long (>" + MAX_COUNT + ")"); }
		if (q < 1 || q > 31) { throw new IllegalArgumentException("Quantization number must 1 <= q <= 32"); }
		return actualEncode(rr, q);
	}
	
	private static byte[] actualEncode(float[] rr, int q) {		
		// worst case: 3 header bytes, then a 2 byte block header plus an int per value
		ByteBuffer bb = ByteBuffer.allocate(3 + rr.length*6);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		int i;
		int nr = rr.length;
		int tempInt = 0;
		double diff = 0.0;

		// Holds one entry per run: the shared code, how many consecutive inputs produced it, and
		// its width. index is the last run in use.
		int[] intStore = new int[nr];
		int[] matchCount = new int[nr];
		int[] storageType = new int[nr];
		
		// u1 and u2 hold the last two values as the decoder will rebuild them, so rounding error
		// does not build up.
		double y = 0.0;
		double u0 = 0.0;
		double u1 = 0.0;
		double u2 = 0.0;
		double x = 0.0;
		
		double iq = 1;
		for (i=1; i<=q; i++) {
			iq *= 10;
		}
		double quant = 1.0f/(float)iq;
		int index = 0;
		
		for (i=0; i<rr.length; i++) {
			if (Float.isNaN(rr[i])) {
				// The NaN marker falls outside short range and so always becomes TYPE_3, and it
				// leaves the history untouched.
				tempInt = Integer.MIN_VALUE;
			} else {
				// Second difference against the rebuilt history. E.g. with q=3, a history of 1.0
				// and 1.0, and input 1.0015, diff is 0.0015, x is 1.5, and rounding half away from
				// zero gives 2.
				diff = rr[i] + u2 - 2.0*u1;
				x = diff*iq;
				if (Math.abs(x) >= Integer.MAX_VALUE) { throw new IllegalArgumentException("value too large for quantization " + q); }
				tempInt = (int)(x > 0.0 ? x+.5 : x-.5); // Rounding
				y = quant*tempInt;
				u0 = y - u2 + 2.0*u1;
				u2 = u1;
				u1 = u0;
			}

			// A code equal to the current run's code only lengthens that run.
			if (i > 0) {
				if (intStore[index] == tempInt) {
					matchCount[index]++; // as long as the difference matches, increment the counter
					continue;
				} else {
					index++;
				}
			}
			
			intStore[index] = tempInt;
			matchCount[index]++;
			
			// if value is actually small enough for 4 bits, just trust it, otherwise consider whether byte would be better
			// if not a full byte, consider maybe a short would be better
			if (tempInt > HBYTE_MAX || tempInt < HBYTE_MIN) {
				if (tempInt <= Byte.MAX_VALUE && tempInt >= Byte.MIN_VALUE) {
					storageType[index] = TYPE_1;
				} else if (tempInt <= Short.MAX_VALUE && tempInt >= Short.MIN_VALUE) {
					storageType[index] = TYPE_2;
				} else {
					storageType[index] = TYPE_3;
				}
			}
		}
		
		// Stream header: the value count as a short, then q as one byte.
		bb.putShort((short)rr.length);
		bb.put((byte)q);
		
		for (i=0; i<=index;) {
			int j = i;
			int st;
			boolean rle;

			st = storageType[i];
			
			// A long enough run becomes a one-value block whose header carries the type, the count
			// and the RLE flag.
			rle = matchCount[i] > maxRLENotWorthIt[st>>14];
				
			if (rle) {
				bb.putShort((short)(st | (matchCount[i]) | RLE));
				switch (st) {
					// Nibble RLE keeps the value in the high nibble, read back by an arithmetic
					// shift; the low nibble is only filler.
					case TYPE_0: bb.put((byte)((intStore[i]<<4) + (-HBYTE_MIN))); break;
					case TYPE_1: bb.put((byte)intStore[i]); break;
					case TYPE_2: bb.putShort((short)intStore[i]); break;
					case TYPE_3: bb.putInt(intStore[i]); break;
					default: throw new IllegalStateException();
				}
				i++;
			} else {
				// Literal block starting at run j with width st. reset marks the position just
				// after the last same-width run, so an unprofitable stretch of narrower runs can
				// be given back.
				i++;
				int reset = i;
				int ct = 0;
				int largestDowngrade = 0;
				while (i <= index) {
					if (st != storageType[i]) {
						// A short narrower run is absorbed while the narrower values counted since
						// the last same-width run stay within downgradeWorthIt. E.g. for TYPE_2,
						// two nibble runs of 3 total 6, which exceeds 5, so i rewinds to reset.
						if (storageType[i] <= st && matchCount[i] <= 2+maxRLENotWorthIt[storageType[i]>>14]) {
							largestDowngrade = (storageType[i] > largestDowngrade) ? storageType[i] : largestDowngrade;
							if (downgradeWorthIt[st>>14][largestDowngrade>>14] >= ct + matchCount[i]) {
								ct += matchCount[i];
								i++;
							} else {
								i = reset;
								break;
							}
						} else {
							// A wider run always ends the block.
							break;
						}
					} else {
						// A same-width run more than two past its RLE threshold ends the block.
						// Otherwise it is absorbed and the narrower tally restarts.
						if (matchCount[i] > 2+maxRLENotWorthIt[storageType[i]>>14]) {
							break;
						} else {
							i++;
							reset = i;
							ct = 0;
							largestDowngrade = 0;
						}
					}
				}
				
				int total = 0;
				for (int z=j; z<i; z++) {
					total += matchCount[z];
				}
				
				// Literal header has no RLE flag, and the total fits 13 bits because input is at
				// most MAX_COUNT.
				bb.putShort((short)(st | (total & 0xFFFF)));	
				byte t = 0;
				boolean tc = true;
				switch (st) {
					case TYPE_0:
						// Expands runs and packs two nibbles per byte: the high one is signed, the
						// low one is value+8 in 0..15.
						for (int k=j; k<i; k++) {
							for (int z = 0; z < matchCount[k]; z++) {
								if (tc) { // upper half first
									t = (byte)(intStore[k]<<4);
								} else {
									t |= intStore[k]+(-HBYTE_MIN);
									bb.put(t);
								}
								tc = !tc;
							}
						}
						// An odd count leaves a half-filled byte, written with a zero low nibble.
						if (!tc) { bb.put(t); t |= (-HBYTE_MIN); }
						break;
					case TYPE_1:
						for (int k=j; k<i; k++) {
							for (int z = 0; z < matchCount[k]; z++) {
								bb.put((byte)intStore[k]);
							}
						}
						break;
					case TYPE_2:
						for (int k=j; k<i; k++) {
							for (int z = 0; z < matchCount[k]; z++) {
								bb.putShort((short)intStore[k]);
							}
						}
						break;
					case TYPE_3:
						for (int k=j; k<i; k++) {
							for (int z = 0; z < matchCount[k]; z++) {
								bb.putInt(intStore[k]);
							}
						}
						break;
					default: throw new IllegalStateException();
				}
			}
		}
		
		// Copies out only the bytes actually written.
		byte[] result = new byte[bb.position()];
		bb.flip();
		bb.get(result);
		
		return result;	
	}
	
	public static float[] decode(byte[] ba) {
		return decode(ByteBuffer.wrap(ba));
	}
	
	/**
	 * Switches the buffer to little-endian and consumes it from position to limit. Output is sized
	 * by the header count, so more values than declared make the FloatBuffer throw.
	 */
	public static float[] decode(ByteBuffer bb) {
		bb.order(ByteOrder.LITTLE_ENDIAN);
		if (!bb.hasRemaining()) { return new float[0]; }
		FloatBuffer fdata = FloatBuffer.allocate(bb.getShort());
		// The q byte becomes the scale 10^-q.
		double quant = Math.pow(10.,-bb.get());
		int len=0, dd=0;
		
		double u0 = 0.0;
		double u1 = 0.0;
		double u2 = 0.0;
		
		while (bb.position() < bb.limit()) {		
			len = bb.getShort();
			// The header short arrives sign-extended, but the masks keep only the type, flag and
			// count bits. E.g. 0x4005 is a literal block of 5 byte values.
			int type = len & TOP_TWO_SHORT_BITS;
			boolean rle = (RLE & len) == RLE;
			len = (len & NOT_TOP_THREE_SHORT_BITS) & 0xFFFF;
			
			if (rle) {
				int v = 0;
				switch (type) {
					case TYPE_0: v = (bb.get() >> 4); break;
					case TYPE_1: v = bb.get(); break;
					case TYPE_2: v = bb.getShort(); break;
					case TYPE_3: v = bb.getInt(); break;
					default: break;
				}
				// Only int-width values can equal the marker. Such runs become NaN and leave the
				// history unchanged.
				if (v == Integer.MIN_VALUE) {
					for (int i=0; i<len; i++) {
						fdata.put(Float.NaN);
					}
				} else {
					for (int i=0; i<len; i++) {
						u0 = quant*v + 2.0*u1 - u2;
						u2 = u1;
						u1 = u0;
						fdata.put((float)u0);
					}
				}
				continue;
			}
			
			switch (type) {
				case TYPE_0:
					// Each byte gives the sign-extended high nibble, then the low nibble minus 8,
					// mirroring the encoder's packing.
					for (int i=0; i<len/2; i++) {
						dd = bb.get();
						u0 = quant*(dd>>4) + 2.0*u1-u2;
						u2 = u1;
						u1 = u0;
						fdata.put((float)u0);
						u0 = quant*((dd&0xf)+(HBYTE_MIN)) + 2.0*u1-u2;
						u2 = u1;	
						u1 = u0;
						fdata.put((float)u0);
					}
					// The last byte of an odd count contributes only its high nibble.
					if (len%2 > 0) { // ODD
						dd = bb.get();
						u0 = quant*(dd>>4) + 2.0*u1-u2;
						u2 = u1;
						u1 = u0;
						fdata.put((float)u0);
					}
					break;
				case TYPE_1:
					for (int i=0; i<len; i++) {
						u0 = quant*bb.get() + 2.0*u1-u2;
						u2 = u1;
						u1 = u0;
						fdata.put((float)u0);
					}
					break;
				case TYPE_2:
					for (int i=0; i<len; i++) {
						u0 = quant*bb.getShort() + 2.0*u1-u2;
						u2 = u1;
						u1 = u0;
						fdata.put((float)u0);
					}
					break;
				case TYPE_3:
					for (int i=0; i<len; i++) {
						int v = bb.getInt();
						// The NaN marker gives NaN without advancing u1/u2, matching the encoder.
						if (v == Integer.MIN_VALUE) {
							fdata.put(Float.NaN);
						} else {
							u0 = quant*v + 2.0*u1-u2;
							u2 = u1;
							u1 = u0;
							fdata.put((float)u0);
						}
					}
					break;
			}
		}
		if (bb.position() != bb.limit()) {
			throw new IllegalStateException("Decoding Error 1");
		}
		// Slots left unfilled because fewer values were decoded than declared stay 0.
		return fdata.array();
	}
	
	public static int Q(float[] fa) {
		float am = absmax(fa);
		if (Float.isNaN(am)) {
			throw new IllegalArgumentException("Cannot calculate quantization for NAN");
		}
		return Q(am);
	}
	
	/**
	 * Computes 3 minus the ceiling of log10, clamped to 3..8. E.g. 0.01 and 0.0063 both give 5,
	 * and anything of 1 or more gives 3. Zero makes log10 negative infinity, whose int cast and
	 * negation stay Integer.MIN_VALUE, so it clamps to 3.
	 */
	public static int Q(float f) {
		return Math.min(8, Math.max(3, 3 + (-(int)Math.ceil(Math.log10(f)))));
	}
	
	/**
	 * Largest absolute value with NaNs skipped. Null, empty or all-NaN input yields NaN, which
	 * callers treat as having no usable scale.
	 */
	private static float absmax(float[] fa) {
		if (fa == null || fa.length == 0) return Float.NaN;
		float abs, ret = Float.NaN;
		for (int i=0; i<fa.length; i++) {
			if (!Float.isNaN(fa[i])) {
				abs = Math.abs(fa[i]);
				if (abs > ret || Float.isNaN(ret)) {
					ret = abs;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Prints Q for each sample magnitude.
	 */
	public static void main(String args[]) {
		float[] fa = new float[] { 10.0f, 6.3095737f, 3.9810717f, 2.5118864f, 1.5848932f,
									      0.63095737f, 0.39810717f, 0.25118864f, 0.15848932f,
									      0.06309573f, 0.039810717f, 0.025118865f, 0.015848933f,
									      0.01f, 0.0063095735f, 0.0039810715f, 0.0025118864f,
									      0.0015848932f, 0.00063095737f, 0.00039810716f,
									      0.00025118864f, 0.00015848932f
		};
		for (float x : fa) {
			System.out.println(x + " " + AltCompression.Q(new float[]{x}));
		}
	}
}
