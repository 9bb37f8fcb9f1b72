/*
 * Holds one base read at a position with its quality and strand code, plus a separate count that
 * only setCount changes.
 */
package peldaVo;

public class BaseCall {

    private int quality;
    private String base;
    private int strandCode;
    private int count;

    /**
     * Sets only the base; quality, strandCode and count start at 0.
     */
    public BaseCall(String base) {
        this.base = base;
    }

    public BaseCall(int quality, String base, int strandCode) {
        this.quality = quality;
        this.base = base;
        this.strandCode = strandCode;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public String getBase() {
        return base;
    }

    public void setBase(String base) {
        this.base = base;
    }

    public int getStrandCode() {
        return strandCode;
    }

    public void setStrandCode(int strandCode) {
        this.strandCode = strandCode;
    }

    /**
     * Builds a one-line debug string with a leading space, e.g. " base=A quality=30 strandCode=1";
     * count is not included.
     */
    public String print() {
        return new StringBuilder(" base=").append(base).append(" quality=").append(quality).append(" strandCode=").append(strandCode).toString();
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
