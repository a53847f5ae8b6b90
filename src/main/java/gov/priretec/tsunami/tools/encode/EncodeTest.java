/*
 * Times two ways each of unpacking and packing a pair of values in one byte (first value in the
 * high nibble, second plus 8 in the low nibble), printing elapsed milliseconds and each loop's
 * result; the private helpers repeat the same four formulas.
 */
package gov.priretec.tsunami.tools.encode;

public class
EncodeTest
{
	private static final int COUNT = 100000000;
	
	public EncodeTest()
	{
		int a,b,c=0;
		byte val = -7;
		int[] ret = new int[2];
		for (int i=0; i<1000000; i++) {
			ret[0] = i+2;
			ret[1] = i+4;
		}
		
		long start = System.currentTimeMillis();
		// Java's % keeps the dividend's sign, so for -7 this gives b = -7 and a = 0, output 0,
		// -15.
		for (int i=0; i<COUNT; i++) {
			b = val % 16;
			a = (val-b) / 16; 
			ret[0] = a;
			ret[1] = b-8;
			c++;
		}
		long delta = System.currentTimeMillis() - start;
		System.out.println("delta = "+delta+",   c = "+c);
		System.out.println("decode: in = "+val+" out = "+ret[0]+", "+ret[1]);
		
		start = System.currentTimeMillis();
		for (int i=0; i<COUNT; i++) {
			// -7 is 0xF9, so the arithmetic shift sign-extends the high nibble to -1 and the low
			// nibble 9 minus 8 gives 1.
			ret[0] = (val >> 4);
			ret[1] = (val & 0x0F) - 8;
			c++;
		}
		delta = System.currentTimeMillis() - start;
		System.out.println("\ndelta = "+delta+",   c = "+c);
		System.out.println("decode2: in = "+val+" out = "+ret[0]+", "+ret[1]);
		
		start = System.currentTimeMillis();
		byte res = 0;
		// Packs the pair left by the shift loop: -1*16 + 1 + 8 = -7.
		a = ret[0];
		b = ret[1];
		for (int i=0; i<COUNT; i++) {
			res = (byte)(a*16 + b + 8);
			c++;
		}
		delta = System.currentTimeMillis() - start;
		System.out.println("\ndelta = "+delta+",   c = "+c);
		System.out.println("encode: in = "+ret[0]+", "+ret[1]+", out = "+res);
		
		start = System.currentTimeMillis();
		for (int i=0; i<COUNT; i++) {
			// -1 << 4 is -16, (1+8) & 15 is 9, and -16 | 9 is again -7.
			res = (byte)((a << 4) | ((b+8) & 0x0F));
			c++;
		}
		delta = System.currentTimeMillis() - start;
		System.out.println("\ndelta = "+delta+",   c = "+c);
		System.out.println("encode2: in = "+ret[0]+", "+ret[1]+", out = "+res);
	}
	
	public static void main(String[] args)
	{
		new EncodeTest();
	}
	
	private byte encode(int a, int b)
	{
		return (byte)(a*16 + b + 8);
	}
	
	private byte encode2(int a, int b)
	{
		return (byte)((a << 4) | ((b+8) & 0x0F));
	}
	
	private int[] decode(byte val)
	{
		int[] ret = new int[2];
		int b = val % 16;
		int a = (val-b) / 16; 
		ret[0] = a;
		ret[1] = b-8;
		return ret;
	}
	
	private int[] decode2(byte val)
	{
		int[] ret = new int[2];
		ret[0] = (val >> 4);
		ret[1] = (val & 0x0F) - 8;
		return ret;
	}
}
