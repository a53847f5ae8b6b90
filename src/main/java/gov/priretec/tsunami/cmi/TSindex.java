package gov.priretec.tsunami.cmi;

/**
 * Table Row: grid index/comment data
 * column class used to build table entries
 */
public class TSindex {

    private Integer gridID;
    private Integer xIndex;
    private Integer yIndex;
    private String comment;

    /**
     * class constructor
     * @param gid this site grid ID, as a string, from file
     * @param xid for export, site x row index as a string
     * @param yid for export, site y row index as a string
     * @param com an optional comment (could be "")
     */
    public TSindex(String gid, String xid, String yid, String com) throws java.lang.NumberFormatException {
        gridID = new Integer(-1);
        xIndex = new Integer(-1);
        yIndex = new Integer(-1);
        comment = "";
        gridID = new Integer(gid);
        xIndex = new Integer(xid);
        yIndex = new Integer(yid);
        comment = com;
    }

    /** convenience constructor for an empty comment */
    public TSindex(String gid, String xid, String yid) throws java.lang.NumberFormatException {
        this(gid, xid, yid, "");
    }

    /**
     * @return grid ID
     */
    public int getGridID() {
        return gridID;
    }

    /**
     * @return x index
     */
    public int getXIndex() {
        return xIndex;
    }

    /**
     * @return y index
     */
    public int getYIndex() {
        return yIndex;
    }

    /** set comment */
    public void setComment(String c) {
        comment = c;
    }

    /**
     * @return comment as a String
     */
    public String getComment() {
        return comment;
    }

    /** 
     * @return a one-line string with this grid ID, x and y index and comment
     */
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append( gridID + " " + xIndex + " " + yIndex + "      " + comment + "\n");
        return result.toString();
    }
}
