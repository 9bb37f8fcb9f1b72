/*
 * Collects the result of one assembly run, named by fosmidName: its contigs, read names by id and,
 * per contig id, the reads' Layout entries in the order they were added.
 */
package peldaVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CanuResult {

    String fosmidName;
    int inputSeqCount;
    int averageSeqLength;
    List<Contig> contigs;            //所有Contig
    Map<String, String> readNames;
    Map<String, List<Layout>> readLayout;

    /**
     * Starts with empty collections; inputSeqCount and averageSeqLength stay 0 until set.
     */
    public CanuResult(String fosmidName) {
        this.fosmidName = fosmidName;
        this.contigs = new ArrayList<>();
        this.readNames = new HashMap<>();
        this.readLayout = new HashMap<>();
    }

    public String getFosmidName() {
        return fosmidName;
    }

    public void setFosmidName(String fosmidName) {
        this.fosmidName = fosmidName;
    }

    public List<Contig> getContigs() {
        return contigs;
    }

    public void setContigs(List<Contig> contigs) {
        this.contigs = contigs;
    }

    public int getInputSeqCount() {
        return inputSeqCount;
    }

    public void setInputSeqCount(int inputSeqCount) {
        this.inputSeqCount = inputSeqCount;
    }

    public int getAverageSeqLength() {
        return averageSeqLength;
    }

    public void setAverageSeqLength(int averageSeqLength) {
        this.averageSeqLength = averageSeqLength;
    }

    public Map<String, String> getReadNames() {
        return readNames;
    }

    /**
     * A repeated id replaces the earlier read name.
     */
    public void addReadNames(String id, String readName) {
        this.readNames.put(id, readName);
    }

    /**
     * Returns the map itself, so changes made through it affect this result.
     */
    public Map<String, List<Layout>> getReadLayout() {
        return readLayout;
    }

    public void addReadLayout(String tigId, Layout layout) {
        // Creates the list for a contig id on first use, so later layouts for it are appended in
        // call order.
        if (!this.readLayout.containsKey(tigId)) {
            this.readLayout.put(tigId, new ArrayList<>());
        }

        this.readLayout.get(tigId).add(layout);
    }

}
