package gov.priretec.tsunami.analysis;

import gov.priretec.tsunami.utility.units.Length;

/**
 * Travel Time provides static methods for applying the Algorithm V5 criteria
 * for estimating Travel Time.
 */
public class TravelTime  implements AnalysisInterface
{
    /** Returns a default quantization threshold float value in Centimeters.   
     * @param sumAlpha scaling parameter reflecting quality of bathymetry and topography data
     */
    public static double getDefaultQuantizationThreshold(double sumAlpha) {
        return getQuantizationThreshold(sumAlpha, AMPLITUDE_QUANTIZATION, Length.centimeter);
    }

    /** Returns a quantization threshold float value in Centimeters.
     * @param sumAlpha        scaling parameter reflecting quality of bathymetry and topography
     * @param quantValue      Quantization continuum value in units of <code>quantUnit</code>
     * @param quantUnit       Units for quantization continuum
     */
    public static double getQuantizationThreshold(double sumAlpha, double quantValue,
                                                  gov.priretec.tsunami.utility.units.Unit<gov.priretec.tsunami.utility.units.Length> quantUnit) {
        // multiply quantization by its units via double
        return (sumAlpha * quantUnit.convertTo(gov.priretec.tsunami.utility.units.Length.centimeter,quantValue));
    }

    /** Returns a max amplitude threshold float value in Centimeters. <p>
     * In Algorithm V5 this is .05*max(hmax).
     * @param max The amplitude value from which the threshold is calculated.
     * @param units Units for amplitude measures.
     *
     */
    public static double getMaxAmplitudeThreshold(double max, gov.priretec.tsunami.utility.units.Unit<gov.priretec.tsunami.utility.units.Length> units) {
        double value=units.convertTo(gov.priretec.tsunami.utility.units.Length.centimeter,max);
        return Math.abs(value*MAXAMP_FRACTION);
    }


    /** Returns a local model deformation threshold float value in centimeters. <p>
     * If the ratio of the local deformation to the maximum deformation exceeds
     * DEFORMATION_LOCAL_RATIO, the smaller of DEFORMATION_EPSILON times the local
     * deformation and hmax / DEFORMATION_BETA is used; otherwise DEFORMATION_EPSILON
     * times the local deformation.
     * @param maximumDef Maximum deformation
     * @param localDef Local deformation
     * @param dunits Units for the deformation values
     * @param hmax Maximum Amplitude
     * @param hunits Units for maximum amplitude
     */
    public static double getDeformationThreshold(double maximumDef, double localDef,
                                                 gov.priretec.tsunami.utility.units.Unit<gov.priretec.tsunami.utility.units.Length> dunits,
                                                 double hmax, gov.priretec.tsunami.utility.units.Unit<gov.priretec.tsunami.utility.units.Length> hunits) {
        //These are internal calculations which use cm
        double hmaxcm = hunits.convertTo(gov.priretec.tsunami.utility.units.Length.centimeter,   Math.abs(hmax));
        double hdefcm = dunits.convertTo(gov.priretec.tsunami.utility.units.Length.centimeter,    Math.abs(localDef));
        double mdefcm = dunits.convertTo(gov.priretec.tsunami.utility.units.Length.centimeter,    Math.abs(maximumDef));

         if ((hdefcm / mdefcm) > DEFORMATION_LOCAL_RATIO ) {
            return Math.min(DEFORMATION_EPSILON *hdefcm, hmaxcm/ DEFORMATION_BETA);
        } else {
            return DEFORMATION_EPSILON *hdefcm;
        }
    }


    /** Returns the index of the first sample in <code>ts</code> whose amplitude
     * reaches the threshold for positive or negative wave amplitudes, or -1 if none does.<p>
     * The positive threshold is based on 75% and the negative threshold on 125% of
     * <code>quantThresh</code>; each is raised to the max amplitude and deformation
     * thresholds and clamped to [THRESHOLD_MIN, THRESHOLD_MAX]. NaN samples are skipped.<p>
     *  @param ts    The wave form simulation time series.
     *  @param units Units for <code>ts</code>
     *  @param quantThresh result of <code>getQuantizationThreshold</code>.
     *  @param maxAmpThresh result of <code>getMaxAmplitudeThreshold</code>.
     *  @param defThresh   result of <code>getDeformationThreshold</code>.
     */
    public static int getTravelTimeIndice(double[] ts,
                                          gov.priretec.tsunami.utility.units.Unit<gov.priretec.tsunami.utility.units.Length> units,
                                          double quantThresh, double maxAmpThresh, double defThresh)
    {
        // Positive and negative thresholds are built from quantThresh
        // (75% and 125%) and the other criteria.

        double pQT = 0.75 * quantThresh;
        double nQT = 1.25 * quantThresh;
        double pThresh = Math.max(pQT, maxAmpThresh);
        double nThresh = Math.max(nQT, maxAmpThresh);
        pThresh = Math.max(pThresh,defThresh);
        nThresh = Math.max(nThresh,defThresh);
        pThresh = Math.min(THRESHOLD_MAX, Math.max(THRESHOLD_MIN, pThresh));
        nThresh = Math.min(THRESHOLD_MAX, Math.max(THRESHOLD_MIN, nThresh));

        int ttindice = -1;
        double thresh;
        double hval;
        
        for (int i = 0; i < ts.length; i++) {
            if (Double.isNaN(ts[i])) {
                continue;
            }
            hval = units.convertTo(gov.priretec.tsunami.utility.units.Length.centimeter, ts[i]);
            //We're looking for a positive or negative wave>=thresholds.
            if (hval > 0) {
                thresh = pThresh;
            } else {
                thresh = nThresh;
            }
            //Now we test for threshold 
            if (Math.abs(hval) >= thresh) {
                ttindice = i;
                break;
            }
        }
        return ttindice;
    }

    // Overload of getTravelTimeIndice for float time series.
    public static int getTravelTimeIndice(float[] ts,
                                          gov.priretec.tsunami.utility.units.Unit<Length> units,
                                          double quantThresh, double maxAmpThresh, double defThresh)
    {
        // Positive and negative thresholds are built from quantThresh
        // (75% and 125%) and the other criteria.

        double pQT = 0.75 * quantThresh;
        double nQT = 1.25 * quantThresh;
        double pThresh = Math.max(pQT, maxAmpThresh);
        double nThresh = Math.max(nQT, maxAmpThresh);
        pThresh = Math.max(pThresh,defThresh);
        nThresh = Math.max(nThresh,defThresh);
        pThresh = Math.min(THRESHOLD_MAX, Math.max(THRESHOLD_MIN, pThresh));
        nThresh = Math.min(THRESHOLD_MAX, Math.max(THRESHOLD_MIN, nThresh));

        int ttindice = -1;
        double thresh;
        double hval;

        for (int i = 0; i < ts.length; i++) {
            if (Float.isNaN(ts[i])) {
                continue;
            }
            hval = units.convertTo(Length.centimeter, ts[i]);
            //We're looking for a positive or negative wave>=thresholds.
            if (hval > 0) {
                thresh = pThresh;
            } else {
                thresh = nThresh;
            }
            //Now we test for threshold
            if (Math.abs(hval) >= thresh) {
                ttindice = i;
                break;
            }
        }
        return ttindice;
    }

}
