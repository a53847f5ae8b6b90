package gov.priretec.tsunami.analysis;

/** Interface for static constants that are shared by the travel time
 * and other analysis classes.
 */
public interface AnalysisInterface {
    /** Bound below which values of the displacement field (eta) are numerically insignificant */
    double BOUND = 1.0e-07;
    
    /**
     * Cutoff threshold for amplitude values (eta).
     */
    double CUTOFF_THRESHOLD_H = 1.0e-07;

    /**
     * Cutoff threshold for 2D horizontal velocities (u, v).
     */
    double CUTOFF_THRESHOLD_U = 1.0e-11;

    /**
     * Offset a DART signal must exceed to trigger.
     */
    double DART_TRIGGER_OFFSET = 0.1;

    double JULIAN_CENTURY = 36525.0;

    int MAX_CONSTITUENTS = 37;

    /** msec per day */
    long MILLIS_PER_DAY = 86400000;

    /** Radians per degree conversion*/
    double RAD = 0.017453292519943295;

    double GREGORIAN_CENTURY = 36524.5;


    //================================================================================
    // Fraction of the max amplitude to be tested against threshold.
    //================================================================================

    /** Fraction of the maximum amplitude used as the max amplitude threshold.
     */
    double MAXAMP_FRACTION = 0.05;

    /** Amplitude quantization continuum. <p>
     * This quantization continuum is multiplied by a continuum scaling parameter (alpha) to create
     * a quantization threshold for the travel time determinations. Varying the scaling parameter will change the travel time estimates based on
     * this continuum. <p>
     * Quantization is fixed to 0.001cm.
     */
    double AMPLITUDE_QUANTIZATION = 0.001;

    //================================================================================
    // Local Model Deformation Threshold constants
    //================================================================================

    /** Deformation Epsilon Parameter is used in algorithm V5.*/
    double DEFORMATION_EPSILON = 3.;

    /** Deformation Beta Parameter is used in algorithm V5. */
    double DEFORMATION_BETA    = 7.;

    /** Deformation Local Ratio Parameter is used in algorithm V5. */
    double DEFORMATION_LOCAL_RATIO = 0.02;


    double THRESHOLD_MAX = 30.0; // The maximum value for threshold comparisons
    double THRESHOLD_MIN =  0.0; // The minimum value for threshold comparisons

    /** Assumed units for threshold comparison param values in CalculationParameter.    */
    gov.priretec.tsunami.utility.units.Unit<gov.priretec.tsunami.utility.units.Length> ASSUMED_UNITS =
    gov.priretec.tsunami.utility.units.Length.centimeter;
}
