/*
 * Holds a name with two integer sizes, goodSize and matchSize. The constructor sets all three, and
 * the setters can change them later without any checks.
 */
package fileOperation;

public class SequencUnit {

    String name;

    int goodSize;
    int matchSize;

    public SequencUnit(String name, int goodSize, int matchSize) {
        this.name = name;
        this.goodSize = goodSize;
        this.matchSize = matchSize;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getGoodSize() {
        return goodSize;
    }

    public void setGoodSize(int goodSize) {
        this.goodSize = goodSize;
    }

    public int getMatchSize() {
        return matchSize;
    }

    public void setMatchSize(int matchSize) {
        this.matchSize = matchSize;
    }

}
