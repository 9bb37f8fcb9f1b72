/*
 * Holds one primer pair as mutable fields: an id, plus a name and a sequence for each of the
 * forward and reverse primers.
 */
package peldaVo;

public class PrimerPair {
    /**
     * The fields are package-private, so classes in peldaVo can set them directly or through the
     * accessors, which do no checks.
     */
    String id;
    String forwardName;
    String forwardSeq;
    String reverseName;
    String reverseSeq;
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getForwardName() {
        return forwardName;
    }
    public void setForwardName(String forwardName) {
        this.forwardName = forwardName;
    }
    public String getForwardSeq() {
        return forwardSeq;
    }
    public void setForwardSeq(String forwardSeq) {
        this.forwardSeq = forwardSeq;
    }
    public String getReverseName() {
        return reverseName;
    }
    public void setReverseName(String reverseName) {
        this.reverseName = reverseName;
    }
    public String getReverseSeq() {
        return reverseSeq;
    }
    public void setReverseSeq(String reverseSeq) {
        this.reverseSeq = reverseSeq;
    }
    
}
