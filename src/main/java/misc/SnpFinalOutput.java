/*
 * Builds the final SNP table by adding backbone flanking sequences to the optimized SNP table.
 * finalOutput drives it: it reads the optimized file from the SNP data directory and takes the
 * backbone sequence from the backbone file. It then fills the two flanking lists with
 * getFlankingSeq and writes them out with writeFinalDataFile. The lists are only appended to, so
 * finalOutput should run once per instance.
 */
package misc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * BamboTools
 * SnpFinalOutput: make final data output which contains backbone flanking sequences
 */
public class SnpFinalOutput{
	
	private String chromatDir;
	private String backbone;
	private String outputDir;
	private SnpConfig config;
	private LogUtil log; //main log
	private FileHandler handler;
	
	private String backboneSeq;
	private SnpConfig snpConfig;
	private String snpDataDir;
	private String FinalFile;
	/**
	 * Lines of the optimized file; entry 0 is the tab-separated header whose first column is a
	 * label and whose later columns are position labels, possibly wrapped in '*' flags.
	 */
	private List optimizedData;
	private String optimizedFile;
	private List posList; //store the position list in integer
	private List flanking5List; //store the backbone 5'end flanking sequences
	private List flanking3List; //store the backbone 3'end flanking sequences
	private Map callDic; //(key:position, element:(key:cellLine, element:base call))
	
	
	public SnpFinalOutput(String chrDir, String fn, String outDir, SnpConfig conf, LogUtil mainLog){
		this.chromatDir = chrDir;
		this.backbone = fn;
		this.outputDir = outDir;
		this.config = conf;
		this.log = mainLog;
		this.handler = new FileHandler();
		this.snpConfig = new SnpConfig();
		this.posList = new ArrayList();
		this.flanking5List = new ArrayList();
		this.flanking3List = new ArrayList();
	}

	/**
	 * The steps must run in this order, because getFlankingSeq and writeFinalDataFile read the
	 * fields set here.
	 */
	public void finalOutput() throws IOException{
		System.out.println("\tSnp Final...");
		snpDataDir = FileHelper.snpDataDir(outputDir, chromatDir);
		optimizedFile = FileHelper.snpOptimizedDataFile(snpDataDir);
		this.optimizedData = handler.readFile(optimizedFile);

		this.FinalFile = FileHelper.snpFinalDataFile(snpDataDir);

		// The sequence is the second entry read from the backbone file, trimmed; the first entry
		// is skipped.
		this.backboneSeq = ((String)handler.readFile(backbone).get(1)).trim();
		this.getFlankingSeq();
		this.writeFinalDataFile();
	}
	
	public void writeFinalDataFile() throws IOException{
		List list = new ArrayList();
		// The header goes first and the two flanking rows follow it. Their columns line up with
		// the header because both lists hold one entry per header column from index 1.
		list.add((String)optimizedData.get(0)+"\n");
		list.add("5_end_flanking"+formatFlankingLine(flanking5List)+"\n");
		list.add("3_end_flanking"+formatFlankingLine(flanking3List)+"\n");
		for(int i=1; i< optimizedData.size(); i++){
			list.add((String)optimizedData.get(i)+"\n");
		}
		handler.writeFile(FinalFile,list);
	}

	
	public String formatFlankingLine(List flanks){
		String ret = "";
		for(Iterator it=flanks.iterator(); it.hasNext();){
			// Each entry gets a leading tab, so the result slots in right after the row label.
			ret += "\t"+(String)it.next();
		}
		return ret;
	}
	
	//get the flanking info according to filter info in config
	public void getFlankingSeq(){
		String end5 = null;
		String end3 = null;
		String[] positions = ((String)optimizedData.get(0)).split("\t");
		for(int i=1; i< positions.length; i++){
			//get the position
			int pos = formatPos(positions[i]).intValue();
			// Positions are 1-based and the SNP base itself is left out of both flanks. With
			// flanking length 50 and a backbone of 1000: pos 120 gives 5' = substring(69,119) and
			// 3' = substring(120,170). Pos 30 gives a short 5' flank substring(0,29). Pos 980
			// gives a short 3' flank substring(980), which is 20 bases.
			if(pos >= config.getLengthFlanking()+1 && backboneSeq.length() >= pos + config.getLengthFlanking()){
				//full length
				end5 = backboneSeq.substring(pos-config.getLengthFlanking()-1, pos-1);
				end3 = backboneSeq.substring(pos, pos+config.getLengthFlanking());
			}else if(pos < config.getLengthFlanking()+1){
				end5 = backboneSeq.substring(0, pos-1);
				end3 = backboneSeq.substring(pos, Math.min(pos+config.getLengthFlanking(), backboneSeq.length()));
			}else if(backboneSeq.length() < pos + config.getLengthFlanking()){
				end5 = backboneSeq.substring(pos-config.getLengthFlanking()-1, pos-1);
				end3 = backboneSeq.substring(pos);
			}
			flanking5List.add(end5);
			flanking3List.add(end3);
		}
	}
	
	public Integer formatPos(String pos){
		if(pos.indexOf('*')> -1){
			// Flagged labels such as "**120**" split on runs of '*' into ["", "120", ...], so
			// index 1 holds the number.
			return new Integer(pos.split("\\*+")[1]);
		}else{
			return new Integer(pos);
		}
	}
	
}
