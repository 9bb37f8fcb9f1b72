/*
 * Holds one diploid combination: the two haploid names given to the constructor, plus a pattern,
 * sequences, binding-site positions and a revComps string that stay null until set. The fields are
 * package-private, so code in the same package can read and write them without the accessors.
 */
package misc;

import java.util.List;

public class DiploidType {
  String haploid1;
  String haploid2;
  String pattern;
  List<String> sequences;
  List<Integer> bindingSite;
  String revComps;

  public String getPattern() {
    return pattern;
  }

  public void setPattern(String pattern) {
    this.pattern = pattern;
  }

  public DiploidType(String haploid1, String haploid2) {
    super();
    this.haploid1 = haploid1;
    this.haploid2 = haploid2;
  }

  public String getHaploid1() {
    return haploid1;
  }

  public void setHaploid1(String haploid1) {
    this.haploid1 = haploid1;
  }

  public String getHaploid2() {
    return haploid2;
  }

  public void setHaploid2(String haploid2) {
    this.haploid2 = haploid2;
  }

  public List<String> getSequences() {
    return sequences;
  }

  /**
   * The setter stores the caller's list reference, so later changes to that list show through
   * getSequences.
   */
  public void setSequences(List<String> sequences) {
    this.sequences = sequences;
  }

  public List<Integer> getBindingSite() {
    return bindingSite;
  }

  public void setBindingSite(List<Integer> bindingSite) {
    this.bindingSite = bindingSite;
  }

  public String getRevComps() {
    return revComps;
  }

  public void setRevComps(String revComps) {
    this.revComps = revComps;
  }

}
