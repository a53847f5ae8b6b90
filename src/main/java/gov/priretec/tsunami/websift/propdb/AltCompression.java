/*
 * Packs a float series into bytes and unpacks it again using a second-order difference predictor.
 * Each value is stored as the rounded difference, scaled by 10^q, between it and the straight-line
 * extrapolation of the two previous rebuilt values. encodeDynamic chooses q from the largest
 * magnitude via Q, while encode takes q from the caller. Both pass to actualEncode, which groups
 * equal integers into runs and writes them as run-length or literal segments of 4, 8, 16 or 32
 * bits. decode replays the same predictor, so the u1/u2 state of encoder and decoder must advance
 * identically, and info reads the header without consuming it.
 */
package gov.priretec.tsunami.websift.propdb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Encoding basics:
 *
 * top 2 bits of each segment header short
 * 0 = 4 bits
 * 1 = 8 bits
 * 2 = 16 bits
 * 3 = 32 bits
 * bit 13 of the header marks a run-length encoded segment,
 * the lowest 13 bits hold the number of values in the segment
 *
 * format:
 * short length
 * byte quantization
 * short segment header
 * segment data
 * ...
 *
 */
public abstract class AltCompression {
  /**
   * Signed 4-bit range; integers in [-8, 7] keep the default storage type 0, which is TYPE_0.
   */
  private static final int HBYTE_MAX = 7;
  private static final int HBYTE_MIN = -8;
  /**
   * 8191 is the largest count that fits the 13 low header bits, and it caps both a single run and
   * a whole literal segment.
   */
  private static final int MAX_COUNT = (8192 - 1);
  private static final int NOT_TOP_THREE_SHORT_BITS = (1 << 13) - 1;
  /**
   * Because TYPE_n is n << 14, shifting a type right by 14 gives 0..3, the index used in the two
   * tables below.
   */
  private static final int TOP_TWO_SHORT_BITS = 3 << 14;
  private static final int TYPE_0 = 0;
  private static final int TYPE_1 = 1 << 14;
  private static final int TYPE_2 = 2 << 14;
  private static final int TYPE_3 = 3 << 14;
  private static final int RLE = 1 << 13;

  /** non-instantiable */
  private AltCompression() {
  }

  /**
   * A run longer than its entry is written as an RLE segment, for example a 4-bit run of 5 or
   * more, or a 32-bit run of 2 or more.
   */
  private static final int[] maxRLENotWorthIt = {4,3,2,1};
  /**
   * Row is the literal segment's width and column the widest narrower run seen since the last
   * same-width run; the entry is how many such narrower values the segment may absorb, written at
   * the wider width. Row 0 is empty because nothing is narrower than 4 bits.
   */
  private static final int[][] downgradeWorthIt =
          {{},{9},{5,5},{2,2,3}};

  /**
   * Returns null for null or all-NaN input and an empty array for empty input.
   */
  public static byte[] encodeDynamic(float[] values) {
      if (values == null) {
          return null;
      }
      if (values.length == 0) {
          return new byte[0];
      }

      if (values.length > Short.MAX_VALUE) {
          throw new IllegalArgumentException("input array is too long ( "
                  + values.length + " >" + Short.MAX_VALUE + ")");
      }

      float absmax = absmax(values);

      if (Float.isNaN(absmax)) {
          // all the data is missing
          return null;
      }

      // For example, absmax 2.5 gives 3 - ceil(0.398) = 2, clamped to 3; absmax 0.004 gives 3 -
      // (-2) = 5.
      int quant = Q(absmax);
      return actualEncode(values, quant);
  }

  public static byte[] encode(float[] values, int quantization) {
    if (values == null) {
      return null;
    }
    if (values.length == 0) {
      return new byte[0];
    }

    if (values.length > Short.MAX_VALUE) {
      throw new IllegalArgumentException("input array is too long ("+values.length+">"+Short.MAX_VALUE+")");
    }

    if (quantization < 1 || quantization > 31) {
        throw new IllegalArgumentException("Quantization number must 1 <= q <= 32");
    }

    return actualEncode(values, quantization);
  }

  /**
   * intStore, matchCount and storageType hold one entry per run and are sized for the worst case
   * of every run having length 1; index ends on the last run used.
   */
  private static byte[] actualEncode(float values[], int quantization) {
    // allocate room for the worst case
    ByteBuffer bb = ByteBuffer.allocate(32+values.length*4);
    bb.order(ByteOrder.LITTLE_ENDIAN);

    int nr = values.length;
    int tempInt = 0;
    double diff = 0;
    int[] intStore = new int[nr];
    int[] matchCount = new int[nr];
    int[] storageType = new int[nr];
    double u0 = 0, u1 = 0, u2 = 0;
    // iq is 10^quantization and quant is its inverse.
    double iq = 1;
    for (int i = 1; i <= quantization; i++) {
      iq *= 10;
    }

    double quant = 1./(double)(iq);
    double x = 0;
    int index = 0;
    for (int i = 0; i < values.length; i++) {
      if (Float.isNaN(values[i])) {
        // NaN is marked with Integer.MIN_VALUE, which forces a 32-bit segment, and the predictor
        // state is left untouched; decode skips the state update for this marker in the same way.
        // A real value cannot collide with the marker, because the range check keeps every rounded
        // value at or above MIN_VALUE + 1.
        tempInt = Integer.MIN_VALUE;
      } else {
        // Worked example with q = 3 and the input 1.0, 1.0, 1.0: the integers are 1000, then 1 + 0
        // - 2 = -1 giving -1000, then 1 + 1 - 2 = 0. Any constant or linear tail encodes as zeros.
        diff = values[i] + u2 - 2.* u1;
        x = diff*(double)(iq);
        if (Math.abs(x) >= Integer.MAX_VALUE) { throw new IllegalArgumentException("value too large for quantization " + quantization); }
        // Rounds half away from zero.
        tempInt = (int)(x>0. ? x+.5 : x-.5);
        // State is rebuilt from the rounded integer rather than the input, so the encoder tracks
        // exactly what decode will produce and rounding error does not build up along the series.
        u0 = quant*tempInt - u2 + 2.*u1;
        u2 = u1; u1 = u0;
      }
      if (i > 0) {
        // An equal value extends the current run until the 13-bit count limit; otherwise a new run
        // starts. The first value always opens run 0.
        if (intStore[index] == tempInt && matchCount[index] < MAX_COUNT) {
          matchCount[index]++;
          continue;
        }
        index++;
      }
      intStore[index] = tempInt;
      matchCount[index]++;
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

    // start packing bytes
    bb.putShort((short)values.length);
    // Header: the count as a short, which fits because of the length check, followed by q as one
    // byte.
    bb.put((byte)quantization);
    for (int i = 0; i <= index; i++) {
      int j = i;
      int st = storageType[i];
      boolean rle = matchCount[i] > maxRLENotWorthIt[st >> 14];
      if (rle) { // RLE only
        // The count is at most 8191, so it stays clear of the RLE and type bits.
        bb.putShort((short)(st | matchCount[i] | RLE));

        switch(st) {
          case TYPE_0:
            // The value goes in the high nibble with the low nibble set to 8, and decode recovers
            // it with a signed shift: -3 becomes -48 + 8 = -40, and -40 >> 4 = -3.
            bb.put((byte)((intStore[i]<<4)+8));
            break;
          case TYPE_1:
            bb.put((byte)intStore[i]);
            break;
          case TYPE_2:
            bb.putShort((short)intStore[i]);
            break;
          case TYPE_3:
            bb.putInt(intStore[i]);
            break;
          default:
            throw new IllegalStateException();
        }
        continue;
      }
      i++;
      // reset marks the end of the last same-type run taken, the point to roll back to if narrower
      // runs turn out not to pay.
      int reset = i; // save the index after the first value (in case we have to reset)
      int ct = 0;
      int largestDowngrade = 0;
      int count = matchCount[j];
      while (i <= index && count + matchCount[i] <= MAX_COUNT) {
        if (st == storageType[i]) {
          // A short same-type run is absorbed, becomes the new rollback point and clears the
          // downgrade tally.
          if (matchCount[i] <= 2+maxRLENotWorthIt[storageType[i] >> 14]) {
            count += matchCount[i];
            i++;
            reset = i;
            ct = 0;
            largestDowngrade = 0;
            continue;
          }
        } else if (storageType[i] > st
            || matchCount[i] > 2+maxRLENotWorthIt[storageType[i] >> 14]) {
          // A wider run or a long run ends the segment here and is handled by a later pass of the
          // outer loop.
          break;
        } else {
          largestDowngrade = storageType[i] > largestDowngrade ? storageType[i] : largestDowngrade;
          // Example: in a 16-bit segment, narrower runs are absorbed while their combined count
          // since the last 16-bit run stays at or below 5.
          if (downgradeWorthIt[st >> 14][largestDowngrade >> 14] >= ct+matchCount[i]) {
            ct += matchCount[i];
            count += matchCount[i];
            i++;
            continue;
          }
          ct = 0;
          // Drops the narrower runs taken since the last same-type run so they can start their own
          // segment.
          i = reset;
          break;
        }

        // A same-type run long enough for RLE stops the merge.
        break;
      }
      // The total is recomputed from the runs actually kept, because count may include runs that
      // were rolled back.
      int total = 0;
      for (int z = j; z < i; z++) {
        total += matchCount[z];
      }
      bb.putShort((short)((st | (total & 0xFFFF))));

      switch (st) {
        case TYPE_0:
          // When tc is true the next value goes into the high nibble; the low nibble stores v + 8
          // as 0..15. For example, 3 and -2 pack to 0x36.
          byte t = 0;
          boolean tc = true;
          for (int k = j; k < i; k++) {
            for (int z = 0; z < matchCount[k]; z++) {
              if (tc) {
                t = (byte)(intStore[k]<<4);
              } else {
                t |= (intStore[k]+8);
                bb.put(t);
              }
              tc = !tc;
            }
          }
          // With an odd count, the last byte carries only its high nibble.
          if (!tc) {
            bb.put(t);
            t |= 8;
          }
          break;
        case TYPE_1:
          for (int k = j; k < i; k++) {
            for (int z = 0; z < matchCount[k]; z++) {
              bb.put((byte)intStore[k]);
            }
          }
          break;
        case TYPE_2:
          for (int k = j; k < i; k++) {
            for (int z = 0; z < matchCount[k]; z++) {
              bb.putShort((short)intStore[k]);
            }
          }
          break;
        case TYPE_3:
          for (int k = j; k < i; k++) {
            for (int z = 0; z < matchCount[k]; z++) {
              bb.putInt(intStore[k]);
            }
          }
          break;
        default:
          throw new IllegalStateException();
      }
      // Steps back so the for loop's increment lands on the first run not yet written.
      i--;
    }

    // Trims the worst-case buffer to the bytes actually written.
    byte[] result = new byte[bb.position()];
    bb.flip();
    bb.get(result);
    return result;
  }

  public static int[] info(byte[] bytes) {
    return info(ByteBuffer.wrap(bytes));
  }

  /**
   * Returns {value count, quantization} and restores the position, but it does set the caller's
   * buffer to little-endian.
   */
  public static int[] info(ByteBuffer bb) {
      int pos = bb.position();
      int[] ret = new int[2];
      bb.order(ByteOrder.LITTLE_ENDIAN);
      ret[0] = bb.getShort();
      ret[1] = bb.get();
      bb.position(pos);
      return ret;
  }

  public static float[] decode(byte[] data) {
    return decode(ByteBuffer.wrap(data));
  }

  public static float[] decode(ByteBuffer bb) {
    bb.order(ByteOrder.LITTLE_ENDIAN);
    if (!bb.hasRemaining()) { return new float[0]; }
    // Sized from the header; any slot that no segment fills stays 0 in the returned array.
    FloatBuffer fdata = FloatBuffer.allocate(bb.getShort());
    int q = bb.get();
    double iq = 1;
    for (int i = 1; i <= q; i++) {
      iq *= 10;
    }
    double quant = 1./iq;
    int len = 0, dd = 0;
    double u0 = 0, u1 = 0, u2 = 0;
    while (bb.position() < bb.limit()) {
      len = bb.getShort();
      // The short is sign-extended to int, but masking keeps only bits 14-15, so it still matches
      // TYPE_2 and TYPE_3; the count keeps only the low 13 bits.
      int type = len&TOP_TWO_SHORT_BITS;
      boolean rle = (len&RLE) == RLE;
      len = (len&0xFFFF)&NOT_TOP_THREE_SHORT_BITS;

      if (rle) {
        int v = 0;
        switch (type) {
          case TYPE_0:
            v = bb.get()>>4;
            break;
          case TYPE_1:
            v = bb.get();
            break;
          case TYPE_2:
            v = bb.getShort();
            break;
          case TYPE_3:
            v = bb.getInt();
            break;
        }
        if (v == Integer.MIN_VALUE) {
            for (int i = 0; i < len; i++) {
              fdata.put(Float.NaN);
            }
        } else {
            for (int i = 0; i < len; i++) {
              // Inverse of the encoder's step, using the same u1/u2 recurrence.
              u0 = quant*v + 2.*u1 - u2;
              u2 = u1; u1 = u0;
              fdata.put((float)u0);
            }
        }
        continue;
      }

      switch (type) {
        case TYPE_0:
          for (int i = 0; i < len/2; i++) {
            dd = bb.get();
            // A signed shift yields the high nibble and subtracting 8 undoes the low nibble's
            // offset.
            u0 = quant*(dd>>4) + 2.*u1 - u2;
            u2 = u1; u1 = u0;
            fdata.put((float)(u0));
            u0 = quant*((dd&0xF)-8) + 2.*u1 - u2;
            u2 = u1; u1 = u0;
            fdata.put((float)(u0));
          }
          if (len%2 > 0) {
            dd = bb.get();
            u0 = quant*(dd>>4) + 2.*u1 - u2;
            u2 = u1; u1 = u0;
            fdata.put((float)(u0));
          }
          break;
        case TYPE_1:
          for (int i = 0; i < len; i++) {
            u0 = quant*bb.get() + 2.*u1 - u2;
            u2 = u1; u1 = u0;
            fdata.put((float)(u0));
          }
          break;
        case TYPE_2:
          for (int i = 0; i < len; i++) {
            u0 = quant*bb.getShort() + 2.*u1 - u2;
            u2 = u1; u1 = u0;
            fdata.put((float)(u0));
          }
          break;
        case TYPE_3:
          for (int i = 0; i < len; i++) {
            int v = bb.getInt();
            // Only the 32-bit literal branch checks for the NaN marker, since that marker needs 32
            // bits.
            if (v == Integer.MIN_VALUE) {
                fdata.put(Float.NaN);
            } else {
                u0 = quant*v + 2.*u1 - u2;
                u2 = u1; u1 = u0;
                fdata.put((float)(u0));
            }
          }
          break;
      }
    }
    if (bb.position() != bb.limit()) {
      throw new IllegalStateException("Decoding Error 1");
    }
    return fdata.array();
  }

  /**
   * Throws when every value is NaN, or when the array is null or empty.
   */
  public static int Q(float[] values) {
    float absmax = absmax(values);

    if (Float.isNaN(absmax)) {
      //this can't be used on an array that can't be compressed
      throw new IllegalArgumentException("Cannot calculate quantization for NAN");
    }
    return Q(absmax);
  }

  /**
   * Takes 3 minus the decimal magnitude of absmax, clamped to 3..8; an absmax of 0 also yields 3.
   */
  public static int Q(float absmax) {
    // set quantization level based on absmax
    return Math.min(8, Math.max(3, (3+-(int)Math.ceil(Math.log10(absmax)))));
  }

  /**
   * Largest absolute value ignoring NaN, or NaN when no value is usable.
   */
  private static float absmax(float[] values) {
    if (values == null || values.length == 0) {
      return Float.NaN;
    }
    float ret = Float.NaN;

    for (int i = 0; i < values.length; i++) {
      if (!Float.isNaN(values[i])) {
        float abs = Math.abs(values[i]);
        // The NaN test seeds ret, because any comparison with NaN is false.
        if (abs > ret || Float.isNaN(ret)) {
          ret = abs;
        }
      }
    }

    return ret;
  }
}
