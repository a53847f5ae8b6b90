package gov.priretec.tsunami.cmi;

/**
 * "Nice" tick spacing for an axis from min to max: 1, 2, 5 or 10 times a power of ten, for
 * about ten ticks.
 */
public class NiceScale {

    private static final int MAX_TICKS = 10;
    private final double tickSpacing;

    public NiceScale(double min, double max) {
        double range = niceNum(max - min, false);
        tickSpacing = niceNum(range / (MAX_TICKS - 1), true);
    }

    private static double niceNum(double range, boolean round) {
        if (range <= 0) {
            return 0;
        }
        double exponent = Math.floor(Math.log10(range));
        double fraction = range / Math.pow(10, exponent);
        double nice;
        if (round) {
            nice = fraction < 1.5 ? 1 : fraction < 3 ? 2 : fraction < 7 ? 5 : 10;
        } else {
            nice = fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 5 ? 5 : 10;
        }
        return nice * Math.pow(10, exponent);
    }

    public double getTickSpacing() {
        return tickSpacing;
    }
}
