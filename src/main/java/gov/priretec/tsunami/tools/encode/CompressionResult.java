package gov.priretec.tsunami.tools.encode;

import java.io.Serializable;

public final class CompressionResult implements Serializable
{
	private static final long	serialVersionUID	= 142499422202759809L;

	/**
	 * The number of leading zeros the compression algorithm found in the input array.
	 */
	public final int startZeros;

	/**
	 * The binary data resulting from {@linkplain NioSEncode#encode(float[],float) compression}.
	 */
	public final byte data[];

	public static final CompressionResult EMPTY_RESULT;
    
	static
	{
		EMPTY_RESULT = new CompressionResult(-1, new byte[0]);
	}

	public CompressionResult(final int startZeros, final byte data[])
	{
		this.startZeros = startZeros;
		this.data = data;
	}
}
