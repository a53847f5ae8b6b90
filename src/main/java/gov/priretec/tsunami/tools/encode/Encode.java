package gov.priretec.tsunami.tools.encode;

/**
 This class takes an array of float values, adjusts them into integers base on a "quantum" (decimal-based precision) and compresses the integer array into a byte array.
 The compressed bytes are retrieved using {@code getStore()} and then sent elsewhere where they can be statically reinflated.
 In addition to being quantized, values are recorded as either half-byte, 1, 2 or 4 byte numbers and consecutive eqivalent size values are counted and stored in an array.
**/
public class
Encode
{
	private float quant_ = 1.0f/1000.0f;
	private float eps_;

	private int startZeros_ = 0; // count of dropped leading 0's
	private int endZeros_ = 0; // count of dropped trailing 0's

	// output store array
	private byte[] store_;

	// output store bytes count
	private int store_cntr_ = 0;

	private static final int HBYTE_MAX = 7;
	private static final int HBYTE_MIN = -8;

	private static final int BYTE_MAX = 127;
	private static final int BYTE_MIN = -128;

	private static final int SHORT_MAX = 32767;
	private static final int SHORT_MIN = -32768;

	private static final int INT_MAX = 2147483647;
	private static final int INT_MIN = -2147483648;

	private static final int NOUT_MIN = 3;


	/**
	 Creates a Encode object with the given quantization value and minimum
	 rr value for nn to be calculated from (else set to INT_MIN) .
	 @param quant Quanization level.
	 @param eps Minimum value that is quantized.
	**/
	public Encode( final float quant, final float eps )
	{
		quant_ = quant;
		eps_   = eps;
	}


	/**
	 Encodes the data in the given array into smallest data type block (as
	 derived from minimum significant digits). The value is represented in
	 compressed format acccording to number of digits after the decimal
	 point, consecutive equivalent sized values, and with trailing zero's
	 eliminated.
	**/

	public byte[] encode( final float[] rr, final int nr )
	{
		int nBts;
		int nValue, cntr;
		float u0, u1, u2;
		int nnn;
		int[] nn = new int[ nr ];
		int[] nBts2 = new int[ nr ];
		int[] nValues2 = new int[ nr ];
		for (int i=0; i<nr; i++) {
			nn[i] = 0;
			nBts2[i] = 0;
			nValues2[i] = 0;
		}
		byte[] n1 = new byte[ nr ];
		short[] n2 = new short[ nr ];
		int[] n4 = new int[ nr ];
		int[] nBts1 = nBts2;
		int[] nValues1 = nValues2;


		cntr = 0;
		nBts = 0;
		nValue = 0;

		store_cntr_ = 0; // bytes output counter
		// each span needs a 3 byte header in addition to up to 4 bytes per value
		store_ = new byte[ 8 * nr ];

		u0 = u1 = u2 = 0; // difference equations series

		startZeros_ = 0;
		boolean check_zero = true;
		for ( int i = 0; i < nr; i++ )
		{
			if( rr[i] >= eps_ )
			{

				final float diff = rr[i] + u2 - 2 * u1;
				final float x    = diff / quant_;
				final float b    = ( Math.signum ( x ) ) * 0.5f;

				nnn = ( int ) ( x + b );
				u0  = quant_ * nnn + 2 * u1 - u2;

				u2 = u1;
				u1 = u0;
			}
			else
			{
				/* too low: use minimum int value */
				nnn = INT_MIN;
			}

			// count leading zeros
			if( check_zero )
			{
				if( nnn == 0 )
				{
					startZeros_++;
					continue;
				}
				else check_zero = false;
			}

			nn[ i - startZeros_ ] = nnn;

			// get needed # bytes to represent value
			int nbt = 4; // # bytes

			if(( nnn <= INT_MAX ) && ( nnn >= INT_MIN )) nbt = 4;
			if(( nnn <= SHORT_MAX ) && ( nnn >= SHORT_MIN ))
			{
				nbt = 2;
			}
			if(( nnn <= BYTE_MAX ) && ( nnn >= BYTE_MIN )) nbt = 1;
			if(( nnn <= HBYTE_MAX ) && ( nnn >= HBYTE_MIN )) nbt = 0;

			if(( nbt > nBts ) && ( nValue >= NOUT_MIN )) {

				nValues1[ cntr ] = nValue;
				nBts1[ cntr ] = nBts;
				cntr++;

				nValue = 0; // starting a new span

			}

			if( nbt < nBts ) {

				nValues1[ cntr ] = nValue;
				nBts1[ cntr ] = nBts;
				cntr++;

				nValue = 0; // starting a new span

			}


			nBts = nbt;
			nValue++;
		}


		if( startZeros_ >= nr )
		{
			store_cntr_ = 0;
			endZeros_ = 0;
			return null;
		}

		endZeros_ = nValue;
		int i = nr - startZeros_ - 1; // adjust for dropped leading zeros
		while( nValue != 0 && nn[ i ] == 0 )
		{
			i--;
			nValue--;
		}

		if( nValue > 0 )
		{
			nValues1[ cntr ] = nValue;
			nBts1[ cntr ] = nBts;
		}
		else
		{
			cntr--;
		}

		endZeros_ -= nValue;

		i = 0;
		cntr++;
		int istart = 0, iend;
		int a, b;

		while( i < cntr )
		{
			nValue = 0;
			nBts = nBts1[ i ];

			while(( i < cntr ) && ( nBts1[ i ] == nBts ))
			{
				nValue += nValues1[ i ];
				i++;
			}

			iend = istart + nValue - 1;

			int jout = 0;
			switch( nBts )
			{
				case 0: // nibble (half-byte)

					for( int k = istart; k <= iend; k += 2 )
					{
						a = nn[ k ];

						if( k < iend )
						{
							b = nn[ k + 1 ];
						}
						else
						{
							b = 0;
						}

						n1[ jout ] = ( byte ) ( 16 * a + b + 8 );
						jout++;
					}

					store_halfs( n1, nValue );

					break;

				case 1: // byte

					for( int k = istart; k <= iend; k++ )
					{
						n1[ k - istart ] = ( byte ) nn[ k ];
					}

					store_byteArray( n1, nValue );
					break;

				case 2: // short

					for( int k = istart; k <= iend; k++ )
					{
						n2[ k - istart ] = ( short ) nn[ k ];
					}

					store_shortArray( n2, nValue );
					break;

				case 4: // int

					for( int k = istart; k <= iend; k++ )
					{
						n4[ k - istart ] = nn[ k ];
					}

					store_intArray( n4, nValue );
					break;

			}

			istart = iend + 1;
		}

		return store_;
	}


	public byte[] getStore()
	{
		byte[] store = new byte[ store_cntr_ ];
		for( int i = 0; i < store_cntr_; i++ )
		{
            store[ i ] = store_[ i ];
		}
		return store;
	}


	public int getStartZeros()
	{
		return startZeros_;
	}


	public int getEndZeros()
	{
		return endZeros_;
	}


	private void store_short( final short val )
	{
		store_[ store_cntr_++ ] = ( byte ) ( val & 255 );
		store_[ store_cntr_++ ] = ( byte ) ( val >>> 8 ); // stored little-endian
	}


	private void store_halfs( final byte[] buff, final int nout )
	{
		final short len2 = ( short ) nout;
		final int len = ( nout + 1 ) / 2;

		store_short( len2 );

		store_[ store_cntr_++ ] = 0;

		final int iend = store_cntr_ + len - 1;

		for( int i = store_cntr_; i <= iend; i++ )
		{
			store_[ i ] = buff[ i - store_cntr_ ];
		}

		store_cntr_ = iend + 1;
	}


	private void store_byteArray( final byte[] buff, final int nout )
	{
		store_short( ( short ) nout );

		store_[ store_cntr_++ ] = 1;


		final int iend = store_cntr_ + nout - 1;

		for( int i = store_cntr_; i <= iend; i++ )
		{
			store_[ i ] = buff[ i - store_cntr_ ];
		}

		store_cntr_ = iend + 1;
	}


	private void store_shortArray( final short[] buff, final int nout )
	{
		store_short( ( short ) nout );

		store_[ store_cntr_++ ] = 2;

 		for( int i = 0; i < nout; i++ )
        {
            store_short( buff[ i ] );
		}

	}


	private void store_intArray( final int[] buff, final int nout )
	{
		store_short( ( short ) nout );

		store_[ store_cntr_++ ] = 4;

		// stored little-endian
		for( int i = 0; i < nout; i++ )
		{
 			final int bb = buff[ i ];

 		    store_[ store_cntr_++ ] = ( byte ) ( bb & 255 );

	 	    store_[ store_cntr_++ ] = ( byte ) ( bb >>> 8 & 255 );

	 		store_[ store_cntr_++ ] = ( byte ) ( bb >>> 16 & 255 );

	 		store_[ store_cntr_++ ] = ( byte ) ( bb >>> 24 );
		}

	}


}
