/*
 * Mutable record of a read name plus parallel forward and reverse values. Each side holds an int
 * contig field, an int position and a direction string, and the accessors store and return them
 * without any checks or cross-validation between the two sides.
 */
package fileOperation;

public class Reads {

    String name;
    int forwardContigs;
    int forwardPos;
    int reverseContigs;
    int reversePos;
    /**
     * Directions are kept as free strings, so nothing limits which values they take.
     */
    String forwardDirection;
    String reverseDirection;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getForwardContigs() {
        return forwardContigs;
    }

    public void setForwardContigs(int forwardContigs) {
        this.forwardContigs = forwardContigs;
    }

    public int getForwardPos() {
        return forwardPos;
    }

    public void setForwardPos(int forwardPos) {
        this.forwardPos = forwardPos;
    }

    public int getReverseContigs() {
        return reverseContigs;
    }

    public void setReverseContigs(int reverseContigs) {
        this.reverseContigs = reverseContigs;
    }

    public int getReversePos() {
        return reversePos;
    }

    public void setReversePos(int reversePos) {
        this.reversePos = reversePos;
    }

    public String getForwardDirection() {
        return forwardDirection;
    }

    public void setForwardDirection(String forwardDirection) {
        this.forwardDirection = forwardDirection;
    }

    public String getReverseDirection() {
        return reverseDirection;
    }

    public void setReverseDirection(String reverseDirection) {
        this.reverseDirection = reverseDirection;
    }

}
