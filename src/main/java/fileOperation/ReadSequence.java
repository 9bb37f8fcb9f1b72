/*
 * Holds one read: a name, its Sequence, two int fields (consensusStart, paddedLength) and two
 * flags, all set and read through plain accessors with no checks.
 */
package fileOperation;

public class ReadSequence {

    String name;
    Sequence sequence;
    int consensusStart;
    int paddedLength;
    boolean isNode;

    boolean isRevComp;

    public boolean isRevComp() {
        return isRevComp;
    }

    public void setRevComp(boolean isRevComp) {
        this.isRevComp = isRevComp;
    }

    /**
     * Starts with an empty Sequence, so getSequence returns non-null until setSequence replaces
     * it.
     */
    public ReadSequence() {
        sequence = new Sequence();
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Sequence getSequence() {
        return sequence;
    }

    public void setSequence(Sequence sequence) {
        this.sequence = sequence;
    }

    public int getConsensusStart() {
        return consensusStart;
    }

    public void setConsensusStart(int consensusStart) {
        this.consensusStart = consensusStart;
    }

    public int getPaddedLength() {
        return paddedLength;
    }

    public void setPaddedLength(int paddedLength) {
        this.paddedLength = paddedLength;
    }

    public boolean isNode() {
        return isNode;
    }

    public void setNode(boolean isNode) {
        this.isNode = isNode;
    }

}
