/*
 * Quantizes a float array against a second-order predictor and packs the integer residuals into
 * spans of nibble, byte, short or int values. A first pass computes residuals, drops leading
 * zeros, and records span lengths and widths in nValues2 and nBts2. Trailing zeros are then
 * trimmed from the last span, and a second pass merges adjacent same-width spans. Each span is
 * written little-endian as a short count, a width-code byte and its values.
 */
package gov.priretec.tsunami.tools.encode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class NioSEncode
{
	public static final float DEFAULT_EPS = -1.0e34f;

	/**
	 * A widening value closes the current span only once it holds this many values; shorter narrow
	 * runs are stored at the wider width.
	 */
	private static final int NOUT_MIN = 3;

	private static final int HBYTE_MAX = 7;
	private static final int HBYTE_MIN = -8;

	private NioSEncode()
	{}

	public static CompressionResult encode( final float rr[], final float quant )
	{
		return encode( rr, quant, DEFAULT_EPS );
	}

	public static CompressionResult encode( final float rr[], final float quant, final float eps )
	{
		int nnn;

		final int nr = rr.length;
		final int nn[] = new int[ nr ];
		final int nBts2[] = new int[ nr ];
		final int nValues2[] = new int[ nr ];

		/**
		 * Number of leading zeros dropped from the array.
		 */
		int startZeros = 0;

		/**
		 * Array counter
		 */
		int cntr = 0;

		/**
		 * # bytes
		 */
		int bt = 0;

		/**
		 * series value counter
		 */
		int nout = 0;

		/**
		 * diff eq series
		 */
		double u0;
		double u1 = 0;
		double u2 = 0;

		final double inv_quant = 1 / quant;
		double x, diff , a;

		boolean check_zero = true;

		for( int i = 0; i < rr.length; i++ )
		{
			/* too low: use minimum int value */
			nnn = Integer.MIN_VALUE;

			// Predicts 2*u1 - u2 from the two previous reconstructed values and rounds the error
			// over quant half away from zero; with quant 0.01 and inputs 1.00, 1.02, 1.05 the
			// residuals are 100, -98, 1. Values below eps keep Integer.MIN_VALUE and leave the
			// predictor unchanged.
			if( rr[ i ] >= eps )
			{
				diff = rr[ i ] + u2 - 2.0 * u1;
				x = diff * inv_quant;
				a = ( Math.signum ( x ) ) * 0.5 ;
				nnn = ( int ) ( x + a );
				u0 = 2 * u1 + quant * nnn - u2;
				u2 = u1;
				u1 = u0;
			}

			// count leading zeros
			if( check_zero ) {
				if( nnn == 0 ) {
					startZeros++;
					continue;
				} else {
					check_zero = false;
				}
			}

			nn[ i - startZeros ] = nnn;

			// get needed # bytes to represent value
			int nbt = 4; // # bytes

			if((nnn <= Integer.MAX_VALUE) && (nnn >= Integer.MIN_VALUE)) {
				nbt = 4;
				// Smallest fitting width wins: 7 gives 0 (nibble), 100 gives 1, 200 gives 2.
				if((nnn <= Short.MAX_VALUE) && (nnn >= Short.MIN_VALUE)) {
					nbt = 2;
					if((nnn <= Byte.MAX_VALUE) && (nnn >= Byte.MIN_VALUE)) {
						nbt = 1;
						if((nnn <= HBYTE_MAX) && (nnn >= HBYTE_MIN)) {
							nbt = 0;
						}
					}
				}
			}

			if(( nbt > bt ) && ( nout >= NOUT_MIN )) {
				nValues2[ cntr ] = nout;
				nBts2[ cntr ] = bt;
				cntr++;
				nout = 0; // starting a new span
			}

			if( nbt < bt ) {
				nValues2[ cntr ] = nout;
				nBts2[ cntr ] = bt;
				cntr++;
				nout = 0; // starting a new span
			}

			// Counts are written as signed shorts, so a span is cut at Short.MAX_VALUE values.
			if( nout == Short.MAX_VALUE ) {
				nValues2[ cntr ] = nout;
				nBts2[ cntr ] = bt;
				cntr++;
				nout = 0; // starting a new span
			}

			bt = nbt;
			nout++;
		}


		// Empty input or all-zero residuals.
		if( startZeros >= nr ) { return new CompressionResult( -1, new byte[0] ); }

		int i = nr - startZeros - 1; // adjust for dropped leading zeros
		
		// drop trailing zeros
		while( nout != 0 && nn[ i ] == 0 ) {
			nout--;
            i--;
		}

		if( nout > 0 )
		{
			nValues2[ cntr ] = nout;
			nBts2[ cntr ] = bt;
		} else {
			// The emptied span is dropped, so cntr ends as the index of the last span, hence the
			// inclusive loops below.
			cntr--;
		}

		i = 0;
		int istart = 0;
		int iend;
		int a2;
		int b;

		// Eight bytes per input covers the 3-byte span headers plus at most 4 bytes per value.
		ByteBuffer bb = ByteBuffer.allocate( rr.length * Byte.SIZE );
		bb.order(ByteOrder.LITTLE_ENDIAN);
		while( i <= cntr ) {
			nout = 0;
			bt = nBts2[ i ];

			while(( i <= cntr ) && ( nBts2[ i ] == bt ) && ( nout + nValues2[ i ] <= Short.MAX_VALUE ))
			{
				nout += nValues2[ i ];
				i++;
			}

			iend = istart + nout - 1;

			switch( bt )
			{

				// Two residuals per byte as 16*a + b + 8, an odd count padding b with 0; the
				// header count is values, not bytes.
				case 0: // nibble (half-byte)
					bb.putShort((short)nout);
					bb.put((byte)0);
					for( int k = istart; k <= iend; k += 2 )
					{
						a2 = nn[ k ];

						if( k < iend )
						{
							b = nn[ k + 1 ];
						}
						else
						{
							b = 0;
						}

						bb.put((byte)(16 * a2 + b + 8));
					}
					break;

				case 1: // byte
					bb.putShort((short)nout);
					bb.put((byte)1);
					for( int k = istart; k <= iend; k++ )
					{
						bb.put((byte)nn[ k ]);
					}
					break;

				case 2: // short
					bb.putShort((short)nout);
					bb.put((byte)2);
					for( int k = istart; k <= iend; k++ )
					{
						bb.putShort((short)nn[ k ]);
					}
					break;

				case 4: // int
					bb.putShort((short)nout);
					bb.put((byte)4);
					for( int k = istart; k <= iend; k++ )
					{
						bb.putInt((int)nn[ k ]);
					}
					break;

			}

			istart = iend + 1;
		}
		
		final byte[] result = new byte[ bb.position() ];
		bb.flip();
		bb.get(result);
        return new CompressionResult(startZeros , result);
	}
}
