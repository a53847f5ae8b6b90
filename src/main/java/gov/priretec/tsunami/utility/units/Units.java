package gov.priretec.tsunami.utility.units;

/**
 * Some means to use this stuff without tons of imports
 */
public class Units {

    /**
     * @param s
     *            the symbol to look up
     * @return the corresponding unit object (regardless of whether x or q or w)
     */
    public static Unit fromSymbol(final String s) {
        if (s == null) {
            return null;
        } else if (s.trim().length() == 0) {
            return One.one;
        }
        Unit ret = Length.fromSymbol(s.trim());
        if (ret != null) {
            return ret;
        }
        ret = Time.fromSymbol(s.trim());
        if (ret != null) {
            return ret;
        }
        ret = Speed.fromSymbol(s.trim());
        return ret;
    }

}
