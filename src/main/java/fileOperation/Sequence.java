/*
 * Holds a padded and an unpadded form of a sequence plus a string array of quality values, which
 * is stored and returned as the same array reference.
 */
package fileOperation;

public class Sequence {

    String padded;
    String unpadded;
    String[] qual;

    public String getPadded() {
        return padded;
    }

    public void setPadded(String padded) {
        this.padded = padded;
    }

    public String getUnpadded() {
        return unpadded;
    }

    public void setUnpadded(String unpadded) {
        this.unpadded = unpadded;
    }

    public String[] getQual() {
        return qual;
    }

    public void setQual(String[] qual) {
        this.qual = qual;
    }

}
