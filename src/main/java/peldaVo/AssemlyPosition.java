/*
 * Holds the statistics for one position of an assembled sequence: the position, the most likely
 * base, how often reads agree or disagree with the reference there, and the average and reference
 * qualities. It is a plain mutable holder with no validation.
 */
package peldaVo;

public class AssemlyPosition {

    int position;                     //序列在总序列里的位置
    String majorBase;                  //最可能的碱基
    int averageQuality;               //平均质量
    int asignedQuality;               //参考序列的质量

    /**
     * The maxBase argument is stored as majorBase. The two counts come before the two qualities;
     * all four are ints, so swapping them would still compile.
     */
    public AssemlyPosition(int position, String maxBase, int matchCount, int misMatchCount, int averageQuality, int asignedQuality) {
        this.position = position;
        this.majorBase = maxBase;
        this.matchCount = matchCount;
        this.misMatchCount = misMatchCount;
        this.averageQuality = averageQuality;
        this.asignedQuality = asignedQuality;
    }

    /**
     * Declared after the constructor but set by it like the other fields.
     */
    int matchCount;                   //序列某一点与参考序列相同的次数
    int misMatchCount;               //序列某一点与参考序列不等的次数

    public String getMajorBase() {
        return majorBase;
    }

    public void setMajorBase(String majorBase) {
        this.majorBase = majorBase;
    }

    public int getMatchCount() {
        return matchCount;
    }

    public void setMatchCount(int matchCount) {
        this.matchCount = matchCount;
    }

    public int getMisMatchCount() {
        return misMatchCount;
    }

    public void setMisMatchCount(int misMatchCount) {
        this.misMatchCount = misMatchCount;
    }


    public int getAsignedQuality() {
        return asignedQuality;
    }

    public void setAsignedQuality(int asignedQuality) {
        this.asignedQuality = asignedQuality;
    }

    public int getAverageQuality() {

        return averageQuality;
    }

    public void setAverageQuality(int averageQuality) {
        this.averageQuality = averageQuality;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
