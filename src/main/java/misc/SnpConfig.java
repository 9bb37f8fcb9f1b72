/*
 * Holds the thresholds and switches for SNP calling with built-in defaults, and init overwrites
 * them from a map keyed by single-letter option names. Keys a, e and x only switch features on,
 * and b, n and o only switch them off, by their presence alone. Keys f, u, t, s, p, i, l, c and g
 * expect Integer values, d and m expect Strings, and q replaces a whole set of noise and quality
 * values. The three static fields are shared by every instance, and init never changes them.
 */
package misc;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

public class SnpConfig {

  public static int MAX_DISCREPENCY = 100000;
  public static String FLAG_CHAR = "*";
  public static int ODD_LIMIT = 500;

  /**
   * Default 0.15; option q lowers it to 0.12, and q likewise sets noisePeakLow to 0.10, noiseRatio
   * to 0.10, htPeak to 0.18, htRatio to 0.20 and qualAssureHomo to 60.
   */
  private double noisePeak = 0.15;

  private double noisePeakLow = 0.13;

  private double noiseRatio = 0.125;

  private double htPeak = 0.20;

  private double htRatio = 0.25;

  private int qualAssureHomo = 55;

  private int qualAssure = 40;

  private int qualCutoff = 10;

  private int qualAroundCutoff = 22;

  // quality cutoff for cont
  private int qualAroundCutoffHigh = 35;

  private int lengthFlanking = 20;

  /**
   * No key in init changes lengthRefSeq, refChromatQuality or refChromatQualityHigh; they change
   * only through their setters.
   */
  private int lengthRefSeq = 10;

  /**
   * The default 0.025 equals what option p gives for the value 40, since init stores the
   * reciprocal.
   */
  private double trimCutoff = 0.025;

  private String delimeter = "_";

  private int cellLinePos = 0;

  private int refChromatQuality = 35;
  
  private int refChromatQualityHigh = 55;

  private boolean hasHomoFile = false;

  /**
   * Stays null unless option m names an existing, readable regular file.
   */
  private String homoFilePath;

  private boolean merge = true;

  private boolean probablityFilter = true;

  private boolean homoExist = false;

  private boolean flag = true;

  /**
   * Default -4; option g replaces it with the given Integer.
   */
  private int gapInitPenalty = -4;
  
  private boolean useAbi = false;
  
  private boolean errorProof = false;

  public void init(Map opts) {
    // Keys are visited in the map's iteration order, and unknown keys are ignored; a numeric
    // option whose value is not an Integer throws ClassCastException, and a null value throws
    // NullPointerException.
    Iterator it = opts.keySet().iterator();
    String op = null;
    
    while (it.hasNext()) {
      op = (String) it.next();

      if (op.equals("x")) {
        this.setHomoExist(true);
      } else if (op.equals("a")) {
        this.setUseAbi(true);
      } else if (op.equals("e")) {
        this.setErrorProof(true);
      } else if (op.equals("b")) {
        setProbablityFilter(false);
      } else if (op.equals("n")) {
        setMerge(false);
      } else if (op.equals("o")) {
        setFlag(false);
      } else if (op.equals("q")) {
        setQualAssureHomo(60);
        setNoisePeak(0.12);
        setNoisePeakLow(0.10);
        setNoiseRatio(0.10);
        setHtPeak(0.18);
        setHtRatio(0.20);
      } else if (op.equals("f")) {
        // Both q and f set qualAssureHomo, so when both keys are present the result depends on
        // which one the iteration reaches last.
        setQualAssureHomo(((Integer) opts.get(op)).intValue());
      } else if (op.equals("u")) {
        setQualCutoff(((Integer) opts.get(op)).intValue());
      } else if (op.equals("t")) {
        setQualAroundCutoff(((Integer) opts.get(op)).intValue());
      } else if (op.equals("s")) {
    	  
        setQualAroundCutoffHigh(((Integer) opts.get(op)).intValue());
      } else if (op.equals("p")) {
        // Stores 1 / value computed in double arithmetic, so 40 gives 0.025 and 0 gives Infinity
        // rather than an exception; the result is also printed to standard output.
        setTrimCutoff(1.0d / ((Integer) opts.get(op)).intValue());
        System.out.println(this.getTrimCutoff());
      } else if (op.equals("i")) {
        setQualAssure(((Integer) opts.get(op)).intValue());
      } else if (op.equals("l")) {
        setLengthFlanking(((Integer) opts.get(op)).intValue());
      } else if (op.equals("d")) {
        setDelimeter((String) opts.get(op));
      } else if (op.equals("c")) {
        setCellLinePos(((Integer) opts.get(op)).intValue());
      } else if (op.equals("m")) {

        String fn = (String) opts.get(op);
        File file = new File(fn);

        // When the path is missing, is a directory or is unreadable, the option is dropped without
        // notice: hasHomoFile stays false and homoFilePath stays null.
        if (file.exists() && file.isFile() && file.canRead()) {
          setHasHomoFile(true);
          setHomoFilePath(fn);
        }
      } else if (op.equals("g")) {
    	  setGapInitPenalty(((Integer) opts.get(op)).intValue());
      } 

    }

  }

  public int getCellLinePos() {
    return cellLinePos;
  }

  public void setCellLinePos(int cellLinePos) {
    this.cellLinePos = cellLinePos;
  }

  public String getDelimeter() {
    return delimeter;
  }

  public void setDelimeter(String delimeter) {
    this.delimeter = delimeter;
  }

  /**
   * True by default; only option o or setFlag(false) turns it off.
   */
  public boolean isFlag() {
    return flag;
  }

  public void setFlag(boolean flag) {
    this.flag = flag;
  }

  public boolean isHasHomoFile() {
    return hasHomoFile;
  }

  public void setHasHomoFile(boolean hasHomoFile) {
    this.hasHomoFile = hasHomoFile;
  }

  public boolean isHomoExist() {
    return homoExist;
  }

  public void setHomoExist(boolean homoExist) {
    this.homoExist = homoExist;
  }

  public String getHomoFilePath() {
    return homoFilePath;
  }

  public void setHomoFilePath(String homoFilePath) {
    this.homoFilePath = homoFilePath;
  }

  public double getHtPeak() {
    return htPeak;
  }

  public void setHtPeak(double htPeak) {
    this.htPeak = htPeak;
  }

  public double getHtRatio() {
    return htRatio;
  }

  public void setHtRatio(double htRatio) {
    this.htRatio = htRatio;
  }

  public int getLengthFlanking() {
    return lengthFlanking;
  }

  public void setLengthFlanking(int lengthFlanking) {
    this.lengthFlanking = lengthFlanking;
  }

  public int getLengthRefSeq() {
    return lengthRefSeq;
  }

  public void setLengthRefSeq(int lengthRefSeq) {
    this.lengthRefSeq = lengthRefSeq;
  }

  public boolean isMerge() {
    return merge;
  }

  public void setMerge(boolean merge) {
    this.merge = merge;
  }

  public double getNoisePeak() {
    return noisePeak;
  }

  public void setNoisePeak(double noisePeak) {
    this.noisePeak = noisePeak;
  }

  public double getNoisePeakLow() {
    return noisePeakLow;
  }

  public void setNoisePeakLow(double noisePeakLow) {
    this.noisePeakLow = noisePeakLow;
  }

  public double getNoiseRatio() {
    return noiseRatio;
  }

  public void setNoiseRatio(double noiseRatio) {
    this.noiseRatio = noiseRatio;
  }

  public boolean isProbablityFilter() {
    return probablityFilter;
  }

  public void setProbablityFilter(boolean probablityFilter) {
    this.probablityFilter = probablityFilter;
  }

  public int getQualAroundCutoff() {
    return qualAroundCutoff;
  }

  public void setQualAroundCutoff(int qualAroundCutoff) {
    this.qualAroundCutoff = qualAroundCutoff;
  }

  public int getQualAroundCutoffHigh() {
    return qualAroundCutoffHigh;
  }

  public void setQualAroundCutoffHigh(int qualAroundCutoffHigh) {
    this.qualAroundCutoffHigh = qualAroundCutoffHigh;
  }

  public int getQualAssure() {
    return qualAssure;
  }

  public void setQualAssure(int qualAssure) {
    this.qualAssure = qualAssure;
  }

  public int getQualAssureHomo() {
    return qualAssureHomo;
  }

  public void setQualAssureHomo(int qualAssureHomo) {
    this.qualAssureHomo = qualAssureHomo;
  }

  public int getQualCutoff() {
    return qualCutoff;
  }

  public void setQualCutoff(int qualCutoff) {
    this.qualCutoff = qualCutoff;
  }

  public int getRefChromatQuality() {
    return refChromatQuality;
  }

  public void setRefChromatQuality(int refChromatQuality) {
    this.refChromatQuality = refChromatQuality;
  }

  public int getRefChromatQualityHigh() {
	    return refChromatQualityHigh;
  }

  public void setRefChromatQualityHigh(int refChromatQualityHigh) {
	    this.refChromatQualityHigh = refChromatQualityHigh;
	  }
  
  
  public double getTrimCutoff() {
    return trimCutoff;
  }

  public void setTrimCutoff(double trimCutoff) {
    this.trimCutoff = trimCutoff;
  }

public int getGapInitPenalty() {
	return gapInitPenalty;
}

public void setGapInitPenalty(int gapInitPenalty) {
	this.gapInitPenalty = gapInitPenalty;
}

/**
 * False by default; option a turns it on.
 */
public boolean isUseAbi() {
	return useAbi;
}

public void setUseAbi(boolean useAbi) {
	this.useAbi = useAbi;
}

/**
 * False by default; option e turns it on.
 */
public boolean isErrorProof() {
	return errorProof;
}

public void setErrorProof(boolean errorProof) {
	this.errorProof = errorProof;
}


}
