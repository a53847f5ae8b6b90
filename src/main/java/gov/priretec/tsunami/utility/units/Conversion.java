package gov.priretec.tsunami.utility.units;

import java.math.BigDecimal;
import java.util.Arrays;

/**
 * <p>
 * Utility class for hiding the ugly interfaces of the primitive-type array
 * conversions.
 * </p>
 * 
 * 
 */
public class Conversion {
 /**
    * Conversion factor for scalars.
    * 
    * @param <U> a valid unit type
    * @param source source unit
    * @param target unit to convert to
    * @param in number to convert
    * @return converted number
    */
	public static <U extends Unit<U>> long convert(final Unit<U> source, final Unit<U> target, final long in) {
		if (source == target) return in;
		return (long)(source.relationTo(target)*(double)in);
	}
    
	   /**
	    * Conversion factor for scalars.
	    * 
	    * @param <U> a valid unit type
	    * @param source source unit
	    * @param target unit to convert to
	    * @param in number to convert
	    * @return converted number
	    */
		public static <U extends Unit<U>> int convert(final Unit<U> source, final Unit<U> target, final int in) {
			if (source == target) return in;
			return (int)(source.relationTo(target)*(double)in);
		}

		   /**
		    * Conversion factor for scalars.
		    * 
		    * @param <U> a valid unit type
		    * @param source source unit
		    * @param target unit to convert to
		    * @param in number to convert
		    * @return converted number
		    */
		public static <U extends Unit<U>> short convert(final Unit<U> source, final Unit<U> target, final short in) {
			if (source == target) return in;
			return (short)(source.relationTo(target)*(double)in);
		}
		   /**
		    * Conversion factor for scalars.
		    * 
		    * @param <U> a valid unit type
		    * @param source source unit
		    * @param target unit to convert to
		    * @param in number to convert
		    * @return converted number
		    */
		public static <U extends Unit<U>> byte convert(final Unit<U> source, final Unit<U> target, final byte in) {
			if (source == target) return in;
			return (byte)(source.relationTo(target)*(double)in);
		}
		   /**
		    * Conversion factor for scalars.
		    * 
		    * @param <U> a valid unit type
		    * @param source source unit
		    * @param target unit to convert to
		    * @param in number to convert
		    * @return converted number
		    */
		public static <U extends Unit<U>> double convert(final Unit<U> source, final Unit<U> target, final double in) {
			if (source == target) return in;
			return source.relationTo(target)*in;
		}
		   /**
		    * Conversion factor for scalars.
		    * 
		    * @param <U> a valid unit type
		    * @param source source unit
		    * @param target unit to convert to
		    * @param in number to convert
		    * @return converted number
		    */
		public static <U extends Unit<U>> float convert(final Unit<U> source, final Unit<U> target, final float in) {
			if (source == target) return in;
			return (float)source.relationTo(target)*in;
		}
		   /**
		    * Conversion factor for scalars.
		    * 
		    * @param <U> a valid unit type
		    * @param source source unit
		    * @param target unit to convert to
		    * @param in number to convert
		    * @return converted number
		    */
		public static <U extends Unit<U>> BigDecimal convert(final Unit<U> source, final Unit<U> target, final BigDecimal in) {
			if (source==target) return in;
			return in.multiply(new BigDecimal(source.relationTo(target)));
		}

		/**
		 * @param <U> the unit type of the array
		 * 
		 * @param source Unit scheme we're currently in
		 * @param target Unit scheme we want it in
		 * @param in An array of numbers
		 * @return A recomputed array, designed to overwrite in
		 */
		public static <U extends Unit<U>> long[] convertInPlace(final Unit<U> source, final Unit<U> target, final long[] in) {
			if (in == null) return null;
			if (source == target) return in;
			final double rel = source.relationTo(target);
			for (int i=0; i < in.length; i++) {
				in[i] = (long)(in[i]*rel);
			}
			return in;
		}
		
		/**
		 * @param <U> the unit type of the array
		 * 
		 * @param source Unit scheme we're currently in
		 * @param target Unit scheme we want it in
		 * @param in An array of numbers
		 * @return A recomputed array, designed to overwrite in
		 */
		public static <U extends Unit<U>> int[] convertInPlace(final Unit<U> source, final Unit<U> target, final int[] in) {
			if (in == null) return null;
			if (source == target) return in;
			final double rel = source.relationTo(target);
			for (int i=0; i < in.length; i++) {
				in[i] = (int)(in[i]*rel);
			}
			return in;
		}

		/**
		 * @param <U> the unit type of the array
		 * 
		 * @param source Unit scheme we're currently in
		 * @param target Unit scheme we want it in
		 * @param in An array of numbers
		 * @return A recomputed array, designed to overwrite in
		 */
		public static <U extends Unit<U>> short[] convertInPlace(final Unit<U> source, final Unit<U> target, final short[] in) {
			if (in == null) return null;
			if (source == target) return in;
			final double rel = source.relationTo(target);
			for (int i=0; i < in.length; i++) {
				in[i] = (short)(in[i]*rel);
			}
			return in;
		}
		
		/**
		 * @param <U> the unit type of the array
		 * 
		 * @param source Unit scheme we're currently in
		 * @param target Unit scheme we want it in
		 * @param in An array of numbers
		 * @return A recomputed array, designed to overwrite in
		 */
		public static <U extends Unit<U>> byte[] convertInPlace(final Unit<U> source, final Unit<U> target, final byte[] in) {
			if (in == null) return null;
			if (source == target) return in;
			final double rel = source.relationTo(target);
			for (int i=0; i < in.length; i++) {
				in[i] = (byte)(in[i]*rel);
			}
			return in;
		}

		/**
		 * @param <U> the unit type of the array
		 * 
		 * @param source Unit scheme we're currently in
		 * @param target Unit scheme we want it in
		 * @param in An array of numbers
		 * @return A recomputed array, designed to overwrite in
		 */
		public static <U extends Unit<U>> double[] convertInPlace(final Unit<U> source, final Unit<U> target, final double[] in) {
			if (in == null) return null;
			if (source == target) return in;
			final double rel = source.relationTo(target);
			for (int i=0; i < in.length; i++) {
				in[i] = in[i]*rel;
			}
			return in;
		}

		/**
		 * @param <U> the unit type of the array
		 * 
		 * @param source Unit scheme we're currently in
		 * @param target Unit scheme we want it in
		 * @param in An array of numbers
		 * @return A recomputed array, designed to overwrite in
		 */
		public static <U extends Unit<U>> float[] convertInPlace(final Unit<U> source, final Unit<U> target, final float[] in) {
			if (in == null) return null;
			if (source == target) return in;
			final double rel = source.relationTo(target);
			for (int i=0; i < in.length; i++) {
				in[i] = (float)(in[i]*rel);
			}
			return in;
		}

		/**
		 * @param <U> the unit type of the array
		 * 
		 * @param source Unit scheme we're currently in
		 * @param target Unit scheme we want it in
		 * @param in An array of numbers
		 * @return A recomputed copy, or in itself when it is null or no conversion is needed. The array in is not overwritten.
		 */
		public static <U extends Unit<U>> long[] copyConvert(final Unit<U> source, final Unit<U> target, final long[] in) {
			if (in == null || source == target) return in;
			return convertInPlace(source, target, Arrays.copyOf(in, in.length));
		}
		
		/**
		 * @param <U> the unit type of the array
		 * 
		 * @param source Unit scheme we're currently in
		 * @param target Unit scheme we want it in
		 * @param in An array of numbers
		 * @return A recomputed copy, or in itself when it is null or no conversion is needed. The array in is not overwritten.
		 */
		public static <U extends Unit<U>> int[] copyConvert(final Unit<U> source, final Unit<U> target, final int[] in) {
			if (in == null || source == target) return in;
			return convertInPlace(source, target, Arrays.copyOf(in, in.length));
		}

		/**
		 * @param <U> the unit type of the array
		 * 
		 * @param source Unit scheme we're currently in
		 * @param target Unit scheme we want it in
		 * @param in An array of numbers
		 * @return A recomputed copy, or in itself when it is null or no conversion is needed. The array in is not overwritten.
		 */
		public static <U extends Unit<U>> short[] copyConvert(final Unit<U> source, final Unit<U> target, final short[] in) {
			if (in == null || source == target) return in;
			return convertInPlace(source, target, Arrays.copyOf(in, in.length));
		}
		/**
		 * @param <U> the unit type of the array
		 * 
		 * @param source Unit scheme we're currently in
		 * @param target Unit scheme we want it in
		 * @param in An array of numbers
		 * @return A recomputed copy, or in itself when it is null or no conversion is needed. The array in is not overwritten.
		 */
		public static <U extends Unit<U>> byte[] copyConvert(final Unit<U> source, final Unit<U> target, final byte[] in) {
			if (in == null || source == target) return in;
			return convertInPlace(source, target, Arrays.copyOf(in, in.length));
		}


		/**
		 * @param <U> the unit type of the array
		 * 
		 * @param source Unit scheme we're currently in
		 * @param target Unit scheme we want it in
		 * @param in An array of numbers
		 * @return A recomputed copy, or in itself when it is null or no conversion is needed. The array in is not overwritten.
		 */
		public static <U extends Unit<U>> double[] copyConvert(final Unit<U> source, final Unit<U> target, final double[] in) {
			if (in == null || source == target) return in;
			return convertInPlace(source, target, Arrays.copyOf(in, in.length));
		}

		/**
		 * @param <U> the unit type of the array
		 * 
		 * @param source Unit scheme we're currently in
		 * @param target Unit scheme we want it in
		 * @param in An array of numbers
		 * @return A recomputed copy, or in itself when it is null or no conversion is needed. The array in is not overwritten.
		 */
		public static <U extends Unit<U>> float[] copyConvert(final Unit<U> source, final Unit<U> target, final float[] in) {
			if (in == null || source == target) return in;
			return convertInPlace(source, target, Arrays.copyOf(in, in.length));
		}
	
	}
