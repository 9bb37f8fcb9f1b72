/*
 * Turns a cross-match alignment log of trimmed chromat reads against a backbone sequence into a
 * table of base calls, one per chromat and backbone position. runPositionCall drives the work and
 * first loads the full and trimmed sequence and quality dictionaries. parseCrossMatchResult then
 * fills matched, matchedPos, matchedDetails and rawPosDic from the log, shifts chromat coordinates
 * onto the untrimmed reads and keeps quality-passing substitution positions in posDic.
 * addHiddenSnpPosition scans each matched chromat's .poly peak data for double peaks the alignment
 * did not report and adds their backbone positions with empty lists. GenerateRawData finds each
 * position's chromat index by alignment arithmetic or flanking-sequence matching, and
 * WriteRawDateFile writes the table; all steps share the instance maps, so they depend on this
 * order.
 */
package misc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Chrpos is 1 based.
 * Map data structures to convert between positions.
 * Be careful about the direction when convert and matching back and forth. 
 * Data structure in the calling: 
 * position dic:{Integer(position):[[ChromatName, Integer(ChromatPosn), Ref, Integer(Qual), Call, direction(F,R)]...]...}
 * position in new backbone sequence: matched{ChromatName:direction(F,R)}
 * position in chromat seq: matchedPos{ChromatName: [StartOnChromatSeq, EndOnChromatSeq, StartOnBackboneRef, EndOnBackboneRef]}
 * map between chroamt indel position and backbone ref position: macthedDetails{ChromatName:{D:{position_on_ref:"deletion_length,deletion_start"} , I:{...}, S: {...}}}
 * map between fasta and trimed fasta: fastDic{ChromatName:seq};
 * map between qual and trimed qual:qualtrimDic{ChromatName:seq}
 */

public class PositionCaller {
	
	private String chromatDir;
	private String backbone;
	private String outputDir;
	
	private SnpConfig config;
	private LogUtil log;
	private LogUtil snpPositionLog;
	
	private String snpDataDir;
	private String rawFile;
	private String polyDir;
	private String backboneSeq;
	/**
	 * Chromat name to "F" or "R", the strand of its kept alignment; its key set decides which
	 * chromats get calls.
	 */
	private Map matched;
	/**
	 * Chromats from the trimmed FASTA with no kept alignment, including those dropped for too many
	 * discrepancies.
	 */
	private List notMatched;
	/**
	 * Chromat name to a four-element list [chromat start, chromat end, backbone start, backbone
	 * end]; the chromat values start in trimmed coordinates until convertMap moves them onto the
	 * full read.
	 */
	private Map matchedPos;
	/**
	 * Chromat name to maps under "D", "I" and "S", each keyed by backbone position with a
	 * "length,chromatPosition" string value.
	 */
	private Map matchedDetails;
	/**
	 * Backbone position to substitution entries above the quality cutoff, each [chromat, trimmed
	 * 1-based chromat position, base, quality, fifth log field, strand].
	 */
	private Map rawPosDic;
	/**
	 * Filtered positions; an empty list marks a position added only by hidden detection, which
	 * validateHiddenPosition and the error-proof pass both test for.
	 */
	private Map posDic;
	/**
	 * The full and trimmed sequence and quality dictionaries stay null until runPositionCall loads
	 * them, so the other public methods need that call first.
	 */
	private Map fastaDic;
	private Map fastaTrimDic;
	private Map qualDic;
	private Map qualTrimDic;
	/**
	 * Chromat name to backbone position to "base/quality/chromatIndex/strand", or "X/-1/-1/X" when
	 * no chromat index could be settled.
	 */
	private Map callDic;
	/**
	 * Cell-line key, a configured field of the chromat name, to every chromat name in the full
	 * FASTA that carries it.
	 */
	private Map cellLineMap;
	
	/**
	 * constructor
	 * @param chrDir
	 * @param fn
	 * @param outDir
	 * @param conf
	 * @param mainLog
	 */
	public PositionCaller(String chrDir, String fn, String outDir, SnpConfig conf, LogUtil mainLog){
		this.chromatDir = chrDir;
		this.backbone = fn;
		this.outputDir = outDir;
		this.config = conf;
		this.log = mainLog;
		this.snpPositionLog = new LogUtil(FileHelper.SNP_POSITION_LOG);
		this.cellLineMap = new HashMap();
		this.matched = new HashMap();
		this.notMatched = new ArrayList();
		this.matchedPos = new HashMap();
		this.matchedDetails = new HashMap();
		this.rawPosDic = new HashMap();
		this.posDic = new HashMap();
		this.callDic = new HashMap();
	}
	
	/**
	 * inter face, standard flow
	 * @throws IOException
	 */
	public void runPositionCall() throws IOException{
		System.out.println("\tSNP call...");
		this.snpPositionLog.enter("<Script PositionCaller>\n");
		this.snpDataDir = FileHelper.snpDataDir(this.outputDir, this.chromatDir);
		this.polyDir = FileHelper.polyDir(this.outputDir, this.chromatDir, this.config);
		this.rawFile = FileHelper.snpChromatRawDataFile(this.snpDataDir);
		
		String fastaFile = FileHelper.fastaFile(this.snpDataDir);
		this.fastaDic = FileHandler.getAllFasta(fastaFile);
		
		String fastaTrimFile = FileHelper.fastaTrimFile(this.snpDataDir);
		this.fastaTrimDic = FileHandler.getAllFasta(fastaTrimFile);
		
		String qualFile = FileHelper.qualFile(this.snpDataDir);
		this.qualDic = FileHandler.getAllFasta(qualFile);
		
		String qualTrimFile = FileHelper.qualTrimFile(this.snpDataDir);
		this.qualTrimDic = FileHandler.getAllFasta(qualTrimFile);
		
		FileHandler handler = new FileHandler();
		// Only the second line (index 1) of the backbone file is used as the sequence; any further
		// lines are ignored.
		this.backboneSeq = ((String) handler.readFile(this.backbone).get(1)).trim();
		
		// Order matters: hidden-position validation needs matched, matchedPos and the converted
		// coordinates from parseCrossMatchResult, and GenerateRawData must see the final posDic,
		// including hidden additions and error-proof removals.
		this.parseCrossMatchResult();
		this.addHiddenSnpPosition();
		this.snpPositionLog.add("Position dictionary producted:\n \t\t{" + StringUtils.MapToString(this.posDic) + "}\n");
		
		// WriteRawDateFile reads callDic, which only GenerateRawData fills.
		this.GenerateRawData();
		this.snpPositionLog.add("Write raw base call file... \n");
		this.WriteRawDateFile();
		
		this.snpPositionLog.exit("</Script PositionCaller>\n");
		this.snpPositionLog.write(this.snpDataDir);
	}
	
	
	public void WriteRawDateFile() throws IOException{
		List data  = new ArrayList();
		String header = "Backbone_Position";
		// Keys are Integers, so the sort is numeric: keys 120 and 45 give the header
		// "Backbone_Position\t45\t120".
		Object[] pos = this.posDic.keySet().toArray();
		Arrays.sort(pos);
		for(int i = 0; i < pos.length; i++){
			header = header + "\t" + pos[i].toString();
		}
		data.add(header+"\n");
		Object[] chrs = this.matched.keySet().toArray();
		Arrays.sort(chrs);
		// After GenerateRawData every matched chromat has a call for each posDic key, so every
		// column gets a value.
		for(int i = 0; i < chrs.length; i++){
			String line = (String) chrs[i];
			Map baseMap = (Map) this.callDic.get(chrs[i]);
			for(int j = 0; j < pos.length; j++){
				line += "\t" + (String) baseMap.get(pos[j]);
			}
			data.add(line+"\n");
		}
		
		// Unmatched chromats get a placeholder in every column so all rows have the same width.
		Object[] nChrs = this.notMatched.toArray();
		Arrays.sort(nChrs);
		for(int i = 0; i < nChrs.length; i++){
			String line = (String) nChrs[i];
			for(int j = 0; j < pos.length; j++){
				line += "\t?/-1/-1/?";
			}
			data.add(line+"\n");
		}
		
		FileHandler handler = new FileHandler();
		handler.writeFile(this.rawFile, data);
	}
	
	/**
	 * Find candidate hidden SNP positions on a chromat
	 * @param chr
	 * @return
	 * @throws IOException
	 */
	 
	public Map candidatePosOnChromat(String chr) throws IOException{
		// Result keys are 1-based positions on the full chromat read; values are the three
		// flanking windows from getThisRefSeq, used later to find the same site on the backbone
		// and on other chromats.
		Map ret = new HashMap();
		
		String polyFn = (new File(new File(this.polyDir), chr + ".poly")).getAbsolutePath();
		
		// Qualities come from the untrimmed quality file, matching fastaDic indexes; the scan
		// covers only the span between the first and last runs of three qualities above 40.
		String[] chrQuals = ((String) this.qualDic.get(chr)).trim().split("\\s+");
		String chrSeq = (String) this.fastaDic.get(chr);
		int[] startEnd = getSearchingStartEnd(chrQuals);
		for(int i = startEnd[0]; i < startEnd[1]; i++){
			// A candidate needs a low-quality stretch: the base and both neighbours at 31 or
			// below, and a called base other than N.
			if(new Integer(chrQuals[i]).intValue() <= 31 && new Integer(chrQuals[i-1]).intValue() <= 31 && new Integer(chrQuals[i + 1]).intValue() <=31 && chrSeq.charAt(i) != 'N'){
				String[] refSeqs = getThisRefSeq(chrSeq, i + 1);
				checkDoublePeak(polyFn, i);
				this.getSignalToNoiseRatial(polyFn, i, 10);
				float[] peakAreas = this.getPeakAreas(polyFn, i);//peakArea1, peakArea2
				
				// Kept when the secondary peak is large relative to the primary one: areas 0.6 and
				// 0.5 give a ratio of 1.2, below 1.5, with the second area above 0.25, so the
				// position is added.
				if(peakAreas[0]/peakAreas[1] < 1.5 && peakAreas[1] > 0.25){
					ret.put(new Integer(i + 1), refSeqs);
					System.out.println(chr + " add " + (i+1));
				}
			}
		}
		return ret;
	}
	
	/**
	 * From raw poly data to allele call
	 * @throws IOException
	 */
	
	public void GenerateRawData() throws IOException{
		this.snpPositionLog.enter("<Function GenerateRawData>\n");
		// Every matched chromat gets an empty call map before any position is filled.
		Iterator it = this.matched.keySet().iterator();
		while(it.hasNext()){
			String chr = (String) it.next();
			this.callDic.put(chr, new HashMap());
		}
		it = this.posDic.keySet().iterator();
		this.snpPositionLog.add("Referencing sequence:\n");
		while(it.hasNext()){
			Integer pos = (Integer) it.next();
			List list = (List) this.posDic.get(pos);
			// posDic keys are 1-based backbone positions, the convention getThisRefSeq expects.
			String[] refSeqs = this.getThisRefSeq(this.backboneSeq, pos.intValue());
			this.snpPositionLog.add(" \t\t" + pos + " : [" +  StringUtils.ArrayToString(refSeqs) + "]\n");
			Iterator ait = this.matched.keySet().iterator();
			while(ait.hasNext()){
				String chr = (String) ait.next();
				Map baseMap = (Map) this.callDic.get(chr);
				Iterator bit = list.iterator();
				// A chromat with its own substitution entry at this position takes its base from
				// the alignment; the first entry found for the chromat wins.
				while(bit.hasNext()){
					List data = (List) bit.next();
					String tempChr = (String) data.get(0);
					if(tempChr.equals(chr)){
						String call = this.getAlleleData1(chr, data, pos);
						baseMap.put(pos, call);
						break;
					}
				}
				// Otherwise, including hidden positions whose list is empty, the chromat index is
				// derived from the alignment span or from sequence context.
				if(!baseMap.containsKey(pos)){
					String call = this.getAlleleData2(refSeqs, chr, pos);
					baseMap.put(pos, call);
				}
			}
		}
		this.snpPositionLog.exit("</Function GenerateRawData>\n");
	}
	
	/**
	 * Finds the chromat index for a backbone position that has no substitution entry for this
	 * chromat. Alignment arithmetic via calculatePos2 is tried only when the position lies inside
	 * the aligned backbone span; if it yields -1 or -2, the flanking windows are matched on the
	 * chromat, with the masked window of getSequencePosComplex as a last resort when nothing
	 * matched at all.
	 */
	public String getAlleleData2(String[] refSeqs, String chr, Integer pos){
		String direction = (String) this.matched.get(chr);
		String chrSeq = (String) this.fastaDic.get(chr);
		List positions = (List) this.matchedPos.get(chr);
		int newChrPos = -1;
		int finalPos = -1;
		// {found, index} in the form matchPosition returns; stays {0, -1} when the arithmetic
		// succeeds, since no matching is done then.
		int[] chrPos = new int[] { 0, -1};
		int chrStart = ((Integer) positions.get(0)).intValue();
		int chrEnd = ((Integer) positions.get(1)).intValue();
		int backboneStart = ((Integer) positions.get(2)).intValue();
		int backboneEnd = ((Integer) positions.get(3)).intValue();
		if(pos.intValue() >= Math.min(backboneStart,  backboneEnd) && pos.intValue() <= Math.max(backboneStart, backboneEnd)){
			newChrPos = this.calculatePos2(pos.intValue(), chr, chrStart ,  chrEnd, backboneStart,  backboneEnd);
		}
		if(newChrPos <= -1){
			chrPos = this.getSequencePos(refSeqs, direction, chrSeq);
			if(chrPos[0] == 0){
				chrPos = this.getSequencePosComplex(refSeqs, direction, chrSeq, pos);
			}
		}
		// A pattern that matched more than once gives found 1 with index -1; the call is marked X
		// rather than guessing between matches.
		if(newChrPos <= -1 && chrPos[1] == -1 && chrPos[0] == 1){
			this.snpPositionLog.add("<WARNING>More than one match for " + chr + " at " + pos + "\n");
			this.log.add("<WARNING>More than one match for " + chr + " at " + pos + "\n");
			return "X/-1/-1/X";
		}
		// When the arithmetic gave an index it is used; otherwise the unique sequence-match index
		// is used, subject to the span check below.
		if(newChrPos > -1 || chrPos[1] > -1){
			if(newChrPos <= -1 && chrPos[1] == -1){
				   return "X/-1/-1/X";
			}
			else if(newChrPos > -1 && chrPos[1] == -1){
				   finalPos = newChrPos;
			}
			else if(newChrPos > -1 && chrPos[1] > -1){
				  if(Math.abs(newChrPos - chrPos[1]) > 0){
					   System.out.print("diff at " + pos + " " + chr + " " + chrPos[1] + " " + newChrPos);
					   finalPos = newChrPos;
				  }
				  else{
					   finalPos = newChrPos;
				  }
			}
			else if(newChrPos <= -1 && chrPos[1] > -1){
				  // A sequence match strictly inside the chromat's aligned span is rejected when
				  // newChrPos is -1, which covers a backbone position outside the aligned backbone
				  // span; after a -2 deletion result the match is accepted.
				  if(chrPos[1] > chrStart && chrPos[1] < chrEnd && newChrPos == -1){
					   System.out.print("wrong pos "  + pos + " " + chr + " " + chrPos[1] + "\n");
					   return "X/-1/-1/X";
				  }
				  else{
					   finalPos = chrPos[1];
				  }								   
			}
		}
		else{
			return "X/-1/-1/X";
		}
		// finalPos is a 0-based index into the full read, so base and quality come from the same
		// index: base A at index 312 with quality 45 on a forward chromat gives "A/45/312/F".
		String allele = chrSeq.substring(finalPos, finalPos + 1);
		String[] chrQuals = ((String) this.qualDic.get(chr)).trim().split("\\s+");
		Integer qual = new Integer(chrQuals[finalPos]);
		return allele + "/" + qual + "/" + finalPos + "/" + direction;
	}
	
	/**
	 * Maps a 1-based backbone position to a 0-based index on the full chromat read by counting
	 * from the alignment start and correcting for indels recorded in matchedDetails. Returns -2
	 * when the position falls inside a deletion, where the base has no counterpart in the chromat.
	 */
	public int calculatePos2(int bPos, String chr, int chrStart ,  int chrEnd, int backboneStart, int backboneEnd){
		String direction = (String) this.matched.get(chr);
		Map details = (Map) this.matchedDetails.get(chr);
		Map delDic = (Map) details.get("D");
		Map insDic = (Map) details.get("I");
		int totalD = 0;
		int totalI = 0;
		
		Iterator it = delDic.keySet().iterator();
		while(it.hasNext()){
			int pos = ((Integer) it.next()).intValue();
			String entry = (String) delDic.get(new Integer(pos));
			int num = new Integer(entry.split(",")[0]).intValue();
			int cPos = new Integer(entry.split(",")[1]).intValue();
			// On a forward alignment a deletion of num bases at backbone p covers p to p+num-1; on
			// a reverse alignment backbone positions decrease along the chromat, so the covered
			// range is p-num+1 to p and backboneStart is treated as the upper end.
			if(direction.equals("F")){
				if(bPos >= pos && (bPos - pos) < num){
					return -2;
				}
				if(pos >= backboneStart && pos <= bPos){
					totalD+= num;
				}
			}
			else{
				if(bPos <= pos && (pos - bPos) < num){
					return -2;
				}
				if(pos <= backboneStart && pos >= bPos){
					totalD+= num;
				}
			}
		}
		it = insDic.keySet().iterator();
		while(it.hasNext()){
			int pos = ((Integer) it.next()).intValue();
			String entry = (String) insDic.get(new Integer(pos));
			int num = new Integer(entry.split(",")[0]).intValue();
			int cPos = new Integer(entry.split(",")[1]).intValue();
			if(direction.equals("F")){
				if(pos >= backboneStart && pos <= bPos){
					totalI+= num;
				}
			}
			else{
				if(pos <= backboneStart && pos >= bPos){
					totalI+= num;
				}
			}
		}
		// Example, forward: chrStart 20, backboneStart 100, bPos 110 and one 2-base insertion at
		// backbone 105 give 20 - 0 + 2 + 10 - 1 = 31.
		int ret = chrStart - totalD + totalI + Math.abs(bPos - backboneStart) - 1;
		return ret;
	}
	
	/**
	 * Uses the base reported by the alignment, but the quality is re-read from the full quality
	 * file at the converted index rather than taken from the entry.
	 */
	public String getAlleleData1(String chr, List data, Integer pos){
		String allele = (String) data.get(2);
		String direction = (String) data.get(5);
		int chrPos = this.calculatePos1(chr, pos);
		String[] chrQuals = ((String) this.qualDic.get(chr)).trim().split("\\s+");
		Integer qual = new Integer(chrQuals[chrPos]);
		return allele + "/" + qual + "/" + chrPos + "/" + direction;
	}
	
	/**
	 * Every substitution line of a processed chromat goes into its S map, and rawPosDic entries
	 * come from those same lines, so a chromat with an entry at pos has one here; after convertMap
	 * the stored position is on the full read, and the -1 makes it 0-based.
	 */
	public int calculatePos1(String chr, Integer pos){
		Map details = (Map) this.matchedDetails.get(chr);
		Map sData = (Map) details.get("S");
		String data = (String) sData.get(pos);
		Integer chrPos = new Integer(data.split(",")[1]);
		return chrPos.intValue() - 1;
		
	}
	
	public void parseCrossMatchResult() throws IOException{
		this.snpPositionLog.enter("<Function ParseCrossMatchResult>\n");
		String fastaTrimFile = FileHelper.fastaTrimFile(this.snpDataDir);
		List allChromats = FileHandler.getAllChromatNames(fastaTrimFile);

		this.snpPositionLog.add(allChromats.size() + " chromats in this batch:\n \t\t\t[" + StringUtils.listToString(allChromats) + "]\n");
		this.log.add("<INFO>" + allChromats.size() + " chromats in this batch\n");
		
		// convertMap must follow getSnpPosition because it shifts the coordinates just recorded;
		// rawPosDic is not shifted, so filterSnpPosition still pairs trimmed positions with
		// qualTrimDic.
		this.getSnpPosition();
		this.convertMap();
		this.filterSnpPosition();
		
		// Runs after getSnpPosition so chromats dropped there are counted as not matched.
		this.getNotMatched(allChromats);
		
		this.snpPositionLog.add(this.matched.keySet().size() + " chromats matched:\n \t\t\t[" + StringUtils.ArrayToString(this.matched.keySet().toArray()) + "]\n");
		this.snpPositionLog.add(notMatched.size() + " chromats not matched:\n \t\t\t[" + StringUtils.listToString(this.notMatched) + "]\n");
		this.log.add("<INFO>" + this.matched.keySet().size() + " chromats matched\n");
		this.log.add("<INFO>" + this.notMatched.size() + " chromats not matched: [" + StringUtils.listToString(this.notMatched) + "]\n");
		
		Iterator it = this.posDic.keySet().iterator();
		while(it.hasNext()){
			Integer integer = (Integer) it.next();
		}
		
		this.snpPositionLog.exit("</Function ParseCrossMatchResult>\n");
	}
	
	public void getNotMatched(List allChromats){
		Iterator it = allChromats.iterator();
		while(it.hasNext()){
			String chr = (String) it.next();
			if(!this.matched.containsKey(chr)){
				this.notMatched.add(chr);
			}
		}		
	}
	
	public void addHiddenSnpPosition() throws IOException{
		System.out.println("addHiddenSnpPosition");
		Iterator it = this.matched.keySet().iterator();
		// The cell-line grouping must exist before validation, because discrepencyChromat reads
		// it.
		this.getCellLineMap();
		// Backbone position to the number of chromats whose candidate there failed validation,
		// summed over all chromats.
		Map untrustMap = new HashMap();
		while(it.hasNext()){
			String chr = (String) it.next();
			Map candidateMap = this.candidatePosOnChromat(chr);
			this.validateHiddenPosition(candidateMap, chr, untrustMap);
		}
		if(this.config.isErrorProof()){
			Iterator ait = untrustMap.keySet().iterator();
			while(ait.hasNext()){
				Integer pos = (Integer) ait.next();
				int num = ((Integer) untrustMap.get(pos)).intValue();
				// A position is dropped only when it came from hidden detection alone (empty list)
				// and more than 10 chromats, and more than one eighth of the matched ones,
				// rejected it: with 100 matched, 13 rejections exceed both 10 and 100/8 = 12.
				if(num > 10 && num > this.matched.size()/8 && this.posDic.containsKey(pos) && ((List) this.posDic.get(pos)).size() == 0 ){
					System.out.print("error proof remove " + pos);
					this.posDic.remove(pos);
				}
			}
		}
	}
	
	public void getCellLineMap(){
		Iterator it = this.fastaDic.keySet().iterator();
		while(it.hasNext()){
			String chr = (String) it.next();
			// split treats the delimiter as a regular expression; the field at the configured
			// index becomes the key, and every chromat in the full FASTA is grouped, matched or
			// not.
			String cl = chr.split(this.config.getDelimeter())[this.config.getCellLinePos()];
			if(!this.cellLineMap.containsKey(cl)){
				this.cellLineMap.put(cl, new ArrayList());
			}
			List list = (List) this.cellLineMap.get(cl);
			list.add(chr);
		}
	}
	
	
	/**
	 * For each candidate, finds its backbone position and, when no alignment-derived entry exists
	 * there, adds an empty posDic entry if no same-cell-line chromat contradicts it and a
	 * same-strand reference chromat supports it; otherwise counts one rejection in untrustMap.
	 */
	public void validateHiddenPosition(Map cMap, String chr, Map untrustMap) throws IOException{
		Iterator it = cMap.keySet().iterator();
		while(it.hasNext()){
			Integer chrPos = (Integer) it.next();
			// convertBackbonePos yields a 0-based backbone index or -1, hence the +1 to reach
			// posDic's 1-based keys.
			Integer backbonePos = this.convertBackbonePos(chrPos.intValue(), (String[]) cMap.get(chrPos), chr);
			if(backbonePos.intValue() > -1  && (!this.posDic.containsKey(new Integer(backbonePos.intValue() + 1)) || ((List) this.posDic.get(new Integer(backbonePos.intValue() + 1))).size() <= 0)){
				// Both checks take the candidate as a 0-based index on the full read.
				if(!this.discrepencyChromat((String[]) cMap.get(chrPos), chrPos.intValue() - 1, chr) && this.passReferenceCheck((String[]) cMap.get(chrPos), chrPos.intValue() - 1, chr)){
					// When another chromat confirms a hidden position that is already present, its
					// list stays empty.
					if(!this.posDic.containsKey(new Integer(backbonePos.intValue() + 1))){
						this.posDic.put(new Integer(backbonePos.intValue() + 1), new ArrayList());
						System.out.println("add" + (backbonePos.intValue() + 1) + " by " + chr + " " +  chrPos);
					}
				}
				else{
					if(!untrustMap.containsKey(new Integer(backbonePos.intValue() + 1))){
						untrustMap.put(new Integer(backbonePos.intValue() + 1), new Integer(0));
					}
					int num = ((Integer) untrustMap.get(new Integer(backbonePos.intValue() + 1))).intValue();
					num++;
					untrustMap.put(new Integer(backbonePos.intValue() + 1), new Integer(num));
				}				
			}
		}
	}
	
	/**
	 * True when any other chromat of the same cell line, located by the candidate's flanking
	 * windows, shows a conflicting reading. The windows come from chr itself, so the search uses F
	 * for a chromat on the same strand and R, the reverse complement, otherwise.
	 */
	public boolean discrepencyChromat(String[] refSeqs, int chrPos, String chr) throws IOException{
		boolean ret = false;
		
		String direction = (String) this.matched.get(chr);

		String cl = chr.split(this.config.getDelimeter())[this.config.getCellLinePos()];
		List list = (List) this.cellLineMap.get(cl);
		Iterator it = list.iterator();
		while(it.hasNext()){
			String thisChr = (String) it.next();
			if(!thisChr.equals(chr)){
				String dir = "F";
				if(direction.equals(this.matched.get(thisChr))){
					dir = "F";
				}
				else{
					dir = "R";
				}
				String seq = (String) this.fastaDic.get(thisChr);
				// Only a unique match is used; an ambiguous or absent window skips that chromat.
				int thisPos = this.getSequencePos(refSeqs, dir, seq)[1];
				if(thisPos > -1 && this.hasDiscrepency(chr, thisChr, chrPos, thisPos, direction, (String) this.matched.get(thisChr))){
					ret = true;
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Decides whether thisChr's reading at thisPos conflicts with chr's at chrPos. A quality at or
	 * above the homozygous threshold counts as a conflict outright; otherwise both ±2 windows must
	 * fit, thisChr's four flanking qualities must sum higher than chr's and its own quality must
	 * be at least 30 before the primary and secondary peak calls (fields 0 and 4 of the .poly
	 * line) are compared.
	 */
	public boolean hasDiscrepency(String chr, String thisChr, int chrPos, int thisPos, String dir, String thisDir) throws IOException{
		boolean ret = false;
		String[] quals = ((String) this.qualDic.get(chr)).trim().split("\\s+");
		String[] thisQuals = ((String) this.qualDic.get(thisChr)).trim().split("\\s+");
		int thisQual = new Integer(thisQuals[thisPos]).intValue();
		if(thisQual >= this.config.getQualAssureHomo()){
			ret = true;
		}
		else if(chrPos - 2 < 0 || chrPos + 2 >= quals.length || thisPos -2 < 0 || thisPos + 2 >= thisQuals.length){
			ret = false;
		}
		else{
			int overAllQ = new Integer(quals[chrPos - 2]).intValue() + new Integer(quals[chrPos - 1]).intValue() + new Integer(quals[chrPos + 1]).intValue() + new Integer(quals[chrPos + 2]).intValue();
			int thisOverAllQ = new Integer(thisQuals[thisPos - 2]).intValue() + new Integer(thisQuals[thisPos - 1]).intValue() + new Integer(thisQuals[thisPos + 1]).intValue() + new Integer(thisQuals[thisPos + 2]).intValue();
			if(thisOverAllQ > overAllQ && new Integer(thisQuals[thisPos]).intValue() >= 30){
				String polyFn = (new File(new File(this.polyDir), chr + ".poly")).getAbsolutePath();
				String thisPolyFn = (new File(new File(this.polyDir), thisChr + ".poly")).getAbsolutePath();
				FileHandler handler = new FileHandler();
				List polyData = handler.readFile(polyFn);
				String[] data = ((String) polyData.get(chrPos + 1)).trim().split("\\s+");
				String peak1 = data[0];
				String peak2  = data[4];
				List thisPolyData = handler.readFile(thisPolyFn);
				String[] thisData = ((String) thisPolyData.get(thisPos + 1)).trim().split("\\s+");
				// Calls from a chromat on the opposite strand are reverse-complemented first;
				// pairs are compared unordered, so A,G and G,A count as equal.
				String thisPeak1 = dir.equals(thisDir)?thisData[0]:StringUtils.revCompSeq(thisData[0]);
				String thisPeak2 = dir.equals(thisDir)?thisData[4]:StringUtils.revCompSeq(thisData[4]);
				if(!((peak1.equals(thisPeak1) && peak2.equals(thisPeak2)) || (peak1.equals(thisPeak2) && peak2.equals(thisPeak1)))){
					ret = true;
				}
			}
		}
		return ret;		
	}
	
	/**
	 * Looks for the best same-strand chromat whose bases two positions either side match chr's and
	 * compares peak shapes: the candidate passes when chr's primary peak is clearly smaller
	 * relative to its neighbours than the reference's and its secondary peak clearly larger.
	 */
	public boolean passReferenceCheck(String[] refSeqs, int chrPos, String chr) throws IOException{
		boolean ret = false;
		
		String direction = (String) this.matched.get(chr);
		String refChr = "";
		int refQual = -1;
		int refPos = -1;
		// call1 and call2 are the bases at indexes chrPos-2 and chrPos+2, two positions either
		// side of the candidate.
		String call1 = ((String) this.fastaDic.get(chr)).substring(chrPos - 2, chrPos - 1);
		String call2 = ((String) this.fastaDic.get(chr)).substring(chrPos + 2, chrPos + 3);
		Iterator it = this.matched.keySet().iterator();
		while(it.hasNext()){
			String thisChr = (String) it.next();			
			if(direction.equals(this.matched.get(thisChr)) && !thisChr.equals(chr)){
				String dir = "F";
				String seq = (String) this.fastaDic.get(thisChr);
				// Strands already agree here, so the window is searched as given.
				int thisPos = this.getSequencePos(refSeqs, dir, seq)[1];
				if(thisPos > -1 && (thisPos - 2 >= 0) && (thisPos +2 < ((String) this.fastaDic.get(thisChr)).length())){
					String thisCall1 = ((String) this.fastaDic.get(thisChr)).substring(thisPos - 2, thisPos - 1);
					String thisCall2 = ((String) this.fastaDic.get(thisChr)).substring(thisPos + 2, thisPos + 3);
					String[] thisQuals = ((String) this.qualDic.get(thisChr)).trim().split("\\s+");
					int totalQ = 0;
					// Average quality over the five bases thisPos-2 to thisPos+2, using integer
					// division.
					for(int i = thisPos - 2; i < thisPos + 3; i++){
						totalQ += new Integer(thisQuals[i]);
					}
					// keep the best-scoring reference chromat with the same neighbouring calls
					if(totalQ/5 > refQual && thisCall1.equals(call1) && thisCall2.equals(call2)){
						refQual = totalQ/5;
						refChr = thisChr;
						refPos = thisPos;
					}
				}
				
			}
		}
		// refQual starts at -1, so exceeding 40 also means a reference chromat was found.
		if(refQual > 40){
			float[] chrAreas = this.getPeakAreaRatio(chr, chrPos);
			float[] refAreas = this.getPeakAreaRatio(refChr, refPos);
			// getPeakAreaRatio returns {area/neighbourArea, neighbourArea, area, secondArea}.
			// Example: reference ratio 0.9 over chromat ratio 0.5 gives 1.8 > 1.5; the second test
			// then needs a negative reference second area or the chromat's second area above 1.5
			// times the reference's.
			if(((refAreas[0]/chrAreas[0]) > 1.5) && ((refAreas[3] < 0) || ((chrAreas[3]/refAreas[3]) > 1.5))){
				ret = true;
			}
			else if(((refAreas[0]/chrAreas[0]) > 1.3) && (refAreas[2] > 1.5 || chrAreas[2] > 1) && (((refAreas[3] < 0) || ((chrAreas[3]/refAreas[3]) > 1.5)))){
				// The smaller area margin (above 1.3) also needs large neighbour areas and a
				// peak-height margin above 1.3.
				float chrHeightRatio = this.getPeakHeightRatio(chr, chrPos);
				float refHeightRatio = this.getPeakHeightRatio(refChr, refPos);
				if((refHeightRatio/chrHeightRatio) > 1.3){
					ret = true;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Height of the called peak divided by the summed called-peak heights two bases before and
	 * after; as in the other .poly readers, chromat index chrPos is read from line chrPos+1.
	 */
	public float getPeakHeightRatio(String chr, int chrPos) throws IOException{
		Map atcgMap = getIndexMap();
		String polyFn = (new File(new File(this.polyDir), chr + ".poly")).getAbsolutePath();
		FileHandler handler = new FileHandler();
		List polyData = handler.readFile(polyFn);
		int lineNum = chrPos + 1;
		String[] data = ((String) polyData.get(lineNum)).trim().split("\\s+");
		String[] dataPre = ((String) polyData.get(lineNum - 2)).trim().split("\\s+");
		String[] dataPos = ((String) polyData.get(lineNum + 2)).trim().split("\\s+");
		// Negative offsets from getIndexMap select one of the last four fields, the per-base
		// heights in A, C, G, T order. An "N" has no height field and counts as zero.
		float height = calledHeight(data, atcgMap);
		float heightPre = calledHeight(dataPre, atcgMap);
		float heightPos = calledHeight(dataPos, atcgMap);		
		return height/(heightPre + heightPos);
	}
	
	/**
	 * With a 12-field row whose first field is G, the offset -2 selects row[10].
	 */
	private static float calledHeight(String[] row, Map atcgMap){
		int idx = ((Integer) atcgMap.get(row[0])).intValue();
		return (idx == 0) ? 0 : new Float(row[row.length + idx]);
	}
	
	
	public static Map getIndexMap(){
		Map map = new HashMap();
		map.put("A", new Integer(-4));
		map.put("C", new Integer(-3));
		map.put("G", new Integer(-2));
		map.put("T", new Integer(-1));
		map.put("N", new Integer(0));
		return map;
	}
	/**
	 * Fields 3 and 7 are read as the primary and secondary peak areas; the neighbour area sums the
	 * primary areas two bases either side.
	 */
	public float[] getPeakAreaRatio(String chr, int chrPos) throws IOException{
		String polyFn = (new File(new File(this.polyDir), chr + ".poly")).getAbsolutePath();
		FileHandler handler = new FileHandler();
		List polyData = handler.readFile(polyFn);
		int lineNum = chrPos + 1;
		String[] data = ((String) polyData.get(lineNum)).trim().split("\\s+");
		String[] dataPre = ((String) polyData.get(lineNum - 2)).trim().split("\\s+");
		String[] dataPos = ((String) polyData.get(lineNum + 2)).trim().split("\\s+");
		float area = new Float(data[3]);
		float area2 = new Float(data[7]).floatValue();
		float neibourArea = new Float(dataPre[3]) + new Float(dataPos[3]);
		float[] ret = new float[] {area/neibourArea, neibourArea, area, area2};
		return ret;
	}
	
	/**
	 * Returns the primary and secondary called bases, fields 0 and 4 of the .poly line for 0-based
	 * index pos.
	 */
	public String[] getPeakCalls(String polyFn, int pos) throws IOException{
		FileHandler handler = new FileHandler();
		List polyData = handler.readFile(polyFn);
		int lineNum = pos + 1;
		String[] data = ((String) polyData.get(lineNum)).trim().split("\\s+");
		String[] peaks = new String[] {data[0], data[4]};
		return peaks;
	}
	
	/**
	 * chrPos is 1-based on the full read and is compared with matchedPos values already moved by
	 * convertMap. Arithmetic via calculateBackbonePos comes first; outside the aligned chromat
	 * span or next to an insertion, the candidate's windows are searched on the backbone,
	 * reverse-complemented for R chromats. -1 means neither gave a unique position.
	 */
	public Integer convertBackbonePos(int chrPos, String[] refSeqs, String chr){
		List positions = (List) this.matchedPos.get(chr);
		int newBackbonePos = -1;
		int backbonePos = -1;
		int chrStart = ((Integer) positions.get(0)).intValue();
		int chrEnd = ((Integer) positions.get(1)).intValue();
		int backboneStart = ((Integer) positions.get(2)).intValue();
		int backboneEnd = ((Integer) positions.get(3)).intValue();
		if(chrPos >= chrStart && chrPos <= chrEnd){
			newBackbonePos = calculateBackbonePos(chrPos, chr, chrStart ,  chrEnd, backboneStart,  backboneEnd);
		}
		if(newBackbonePos > -1) return new Integer(newBackbonePos);
		String direction = (String) this.matched.get(chr);
		backbonePos = this.getSequencePos(refSeqs, direction, this.backboneSeq)[1];
		return new Integer(backbonePos);
	}
	

	
	/**
	 * Rebuilds the 13-base centred window with every posDic position within 6 of bPos turned into
	 * a regex wildcard, so known variant sites, including bPos itself, don't block the match.
	 * Example: bPos 200 with posDic keys 197 and 200 masks window indexes 3 and 6. The site sits
	 * at offset 6 on either strand because the window is symmetric.
	 */
	public int[] getSequencePosComplex(String[] refSeqs, String direction, String seq, Integer bPos){
		List list = new ArrayList();
		Iterator it = this.posDic.keySet().iterator();
		while(it.hasNext()){
			int pos = ((Integer) it.next()).intValue();
			if(pos >= bPos.intValue() - 6 && pos <= bPos.intValue() + 6){
				list.add(new Integer((pos - bPos.intValue()) + 6));
			}
		}
		String newSeq = "";
		for(int i = 0; i < refSeqs[0].length(); i++){
			if(list.contains(new Integer(i))){
				newSeq += ".";
			}
			else{
				newSeq  += refSeqs[0].substring(i, i+1);
			}
		}	
		Pattern p1;
		if(direction.equals("F")){
			p1 =  Pattern.compile(newSeq);
		}
		else{
			p1 =  Pattern.compile(StringUtils.revCompSeq(newSeq));
		}
		int[] ret = this.matchPosition(p1, seq, 6);
		return ret;
	}
	
	
	// Tries the centred window with its middle base wildcarded, then each flank; returns {found, unique position}
	
	public int[] getSequencePos(String[] refSeqs, String direction, String seq){
		Pattern p1,p2,p3;
		if(direction.equals("F")){
			// The centred window holds the site at index 6; the left pattern is the L bases before
			// the site plus a wildcard for it (offset L), and the right pattern is a wildcard for
			// the site plus the following bases (offset 0). On R the flanks swap so the wildcard
			// stays on the site after reverse-complementing; N placeholder windows match only
			// literal Ns.
			p1 = Pattern.compile(refSeqs[0].substring(0, 6) + "." + refSeqs[0].substring(7));
			p2 = Pattern.compile(refSeqs[1].substring(0, this.config.getLengthRefSeq()) + ".");
			p3 = Pattern.compile("." + refSeqs[2].substring(1));
		}
		else{
			p1 = Pattern.compile(StringUtils.revCompSeq(refSeqs[0].substring(0, 6) + "." + refSeqs[0].substring(7)));
			p2 = Pattern.compile(StringUtils.revCompSeq(refSeqs[2].substring(1)) + ".");
			p3 = Pattern.compile("." + StringUtils.revCompSeq(refSeqs[1].substring(0, this.config.getLengthRefSeq())));
		}
		// Each fallback runs only when the previous pattern gave no unique match, and ret is
		// overwritten each time, so its found flag refers to the last pattern tried.
		int[] ret = this.matchPosition(p1, seq, 6);
		if(ret[1] == -1){
			ret = this.matchPosition(p2, seq, this.config.getLengthRefSeq());
		}
		if(ret[1] == -1){
			ret = this.matchPosition(p3, seq, 0);
		}
		return ret;
	}
	
	/**
	 * Returns {1, start+offset} for exactly one match, {1, -1} for several and {0, -1} for none;
	 * the second search starts one past the first match, so overlapping matches count. Example: a
	 * single match at 40 with offset 6 gives {1, 46}; matches at 40 and 41 give {1, -1}.
	 */
	public int[] matchPosition(Pattern p, String seq, int offset){
		int pos = -1;
		int find = 0;
		int start = 0;
		Matcher m = p.matcher(seq);
		boolean result = m.find();		
		if(result){
			find = 1;
			start += m.start();
			result = m.find(start + 1);			
			if(!result){
				pos = start + offset;
			}
		}
		int[] ret = new int[] {find, pos};
		return ret;
	}
	
	/**
	 * Maps a 1-based chromat position on the full read to a 0-based backbone index. Deletions
	 * whose chromat position lies in [chrStart, chrPos) add to the backbone distance and
	 * insertions in [chrStart, chrPos] subtract from it; on R the backbone runs downward from
	 * backboneStart.
	 */
	public int calculateBackbonePos(int chrPos, String chr, int chrStart ,  int chrEnd, int backboneStart, int backboneEnd){
		Map details = (Map) this.matchedDetails.get(chr);
		Map delDic = (Map) details.get("D");
		Map insDic = (Map) details.get("I");
		int totalD = 0;
		int totalI = 0;
		
		Iterator it = delDic.keySet().iterator();
		while(it.hasNext()){
			int pos = ((Integer) it.next()).intValue();
			String entry = (String) delDic.get(new Integer(pos));
			int num = new Integer(entry.split(",")[0]).intValue();
			int cPos = new Integer(entry.split(",")[1]).intValue();
			if(cPos >= chrStart && cPos < chrPos){
				totalD += num;
			}
		}
		it = insDic.keySet().iterator();
		while(it.hasNext()){
			int pos = ((Integer) it.next()).intValue();
			String entry = (String) insDic.get(new Integer(pos));
			int num = new Integer(entry.split(",")[0]).intValue();
			int cPos = new Integer(entry.split(",")[1]).intValue();
			// A chromat position lying within num of the insertion's chromat position cancels the
			// alignment-based conversion. The caller then falls back to sequence matching.
			if(chrPos < (cPos + num) && chrPos > (cPos - num)){
				return -1;
			}
			else{
				if(cPos >= chrStart && cPos <=  chrPos){
					totalI += num;
				}
			}
		}
		String direction = (String) this.matched.get(chr);
		int ret;
		if(direction.equals("F")){
			// Example, forward: backboneStart 100, chrStart 20, chrPos 31 and one 2-base deletion
			// at chromat 25 give 100 + 2 - 0 + 11 - 1 = 112, which validateHiddenPosition keys as
			// 113.
			ret = backboneStart + totalD - totalI + (chrPos - chrStart) - 1;
		}
		else{
			ret = backboneStart - totalD + totalI - (chrPos - chrStart) - 1;
		}
		return ret;
	}
	
	/**
	 * Primary and secondary peak areas, fields 3 and 7 of the .poly line for 0-based index pos.
	 */
	public float[] getPeakAreas(String polyFn, int pos) throws IOException{
		FileHandler handler = new FileHandler();
		List polyData = handler.readFile(polyFn);
		int lineNum = pos + 1;
		String[] data = ((String) polyData.get(lineNum)).trim().split("\\s+");
		float peakArea1 = new Float(data[3]).floatValue();
		float peakArea2 = new Float(data[7]).floatValue();
		float[] peakAreas = new float[] {peakArea1, peakArea2};
		return peakAreas;
	}
	
	public float getSignalToNoiseRatial(String polyFn, int pos, int offset) throws IOException{
		float total = 0;
		float noise = 0;
		FileHandler handler = new FileHandler();
		List polyData = handler.readFile(polyFn);
		int lineNum = pos + 1;
		for(int i = lineNum - offset; i < lineNum + offset; i++){
			if(i> 0 && i < polyData.size()){
				String[] temp = ((String) polyData.get(i)).trim().split("\\s+");
				total += (new Float(temp[3]).floatValue());
				if(!temp[4].equals("N")){
					noise += (new Float(temp[7]).floatValue());
				}
			} 
		}
		return noise/total;
	}
	
	/**
	 * True when the position shows a secondary peak comparable in area to the primary one and
	 * close to it in trace position.
	 */
	public boolean checkDoublePeak(String polyFn, int pos) throws IOException{
		boolean ret = false;
		FileHandler handler = new FileHandler();
		List polyData = handler.readFile(polyFn);
		int lineNum = pos + 1;
		String[] data = ((String) polyData.get(lineNum)).trim().split("\\s+");
		// A secondary call of N means there is no second peak to assess.
		if(data[4].equals("N")){
			return false;
		}
		else{
			int noise = 0;
			int highNoise = 0;
			for(int i = lineNum - 2; i < lineNum + 3; i++){
				String[] temp = ((String) polyData.get(i)).trim().split("\\s+");
				if(!temp[4].equals("N") && new Float(temp[7]).floatValue() > 0.1){
					noise++;
				}
				if(!temp[4].equals("N") && new Float(temp[7]).floatValue() > 0.18){
					highNoise++;
				}
			}
			float peakArea1 = new Float(data[3]).floatValue();
			float peakArea2 = new Float(data[7]).floatValue();
			String[] dataPre = ((String) polyData.get(lineNum - 1)).trim().split("\\s+");
			String[] dataPos = ((String) polyData.get(lineNum + 1)).trim().split("\\s+");
			double posPre = new Double(dataPre[1]).doubleValue();
			double posPos = new Double(dataPos[1]).doubleValue();
			// Fields 1 and 5 are the primary and secondary peak positions; space is the mean
			// distance to the neighbouring primary peaks. Example: 100, 112 and 124 give space 12,
			// so a secondary peak at 114 (offSpace 2) lies within space/4 = 3.
			double posMid = new Double(data[1]).doubleValue();
			double posMid2 = new Double(data[5]).doubleValue();
			double space = (Math.abs(posPos - posMid) + Math.abs(posMid - posPre))/2.0;
			double offSpace = Math.abs(posMid - posMid2);
			
			// The area ratio must lie above 0.5, and below 3 unless the second area exceeds 0.25.
			if((peakArea1/peakArea2 < 3 || peakArea2 > 0.25) && (peakArea1/peakArea2 > 0.5) && offSpace <= space/4.0){
				if(peakArea2 > 0.18){
					ret = true;
				}
				else if(peakArea2 > 0.13){
					// A second area above 0.13 but not above 0.18 counts only if none of the four
					// neighbouring lines has a secondary call.
					for(int i = lineNum - 2; i < lineNum + 3; i++){
						String[] temp = ((String) polyData.get(i)).trim().split("\\s+");
						if(!temp[4].equals("N") && i != lineNum){
							return false;
						}
					}
					ret = true;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Get part of the seq as referring sequencing alignning majorly to determined direction
	 * @param chrSeq
	 * @param chrPos
	 * @return
	 */
	public String[] getThisRefSeq(String chrSeq, int chrPos){
		String refSeq1;
		// chrPos is 1-based, so index chrPos-1 is the site. The 13-base window runs from index
		// chrPos-7 to chrPos+5 with the site at index 6; with L = 10 and chrPos 50 it covers 43 to
		// 55, the left flank 39 to 49 and the right flank 49 to 59.
		if(chrPos - 7 < 0 || chrPos + 6 > chrSeq.length()){
			refSeq1 = "NNNNNNNNNNNNN";
		}
		else{
			refSeq1 = chrSeq.substring(chrPos - 7, chrPos + 6);
		}
		
		String refSeq2;
		if(chrPos - this.config.getLengthRefSeq() - 1 < 0){
			refSeq2 = "NNNNNNNNNNN";
		}
		else{
			refSeq2 = chrSeq.substring(chrPos - this.config.getLengthRefSeq() - 1, chrPos);
		}
		
		String refSeq3;
		// Near the end the right flank is cut at the sequence end rather than replaced by Ns.
		if(chrPos + this.config.getLengthRefSeq() > chrSeq.length()){
			refSeq3 = chrSeq.substring(chrPos - 1);
		}
		else{
			refSeq3 = chrSeq.substring(chrPos - 1, chrPos + this.config.getLengthRefSeq());
		}
		String[] ret = new String[] {refSeq1, refSeq2, refSeq3};
		return ret;
	}
	
	/**
	 * Define the serching region on the qual values
	 * @param quals
	 * @return
	 */
	public int[] getSearchingStartEnd(String[] quals){
		// start is the first index opening three consecutive qualities above 40 and end the last
		// index closing such a run; either stays 0 when no run is found. Example: qualities 12 45
		// 50 41 give start 1.
		int start = 0;
		int end = 0;
		for(int i = 0; i < quals.length - 2; i++){
			if((new Integer(quals[i]).intValue() > 40) && (new Integer(quals[i + 1]).intValue() > 40)
					&& (new Integer(quals[i + 2]).intValue() > 40)){
				start = i;
				break;
			}
		}
		for(int i = quals.length - 1; i > 3; i--){
			if((new Integer(quals[i]).intValue() > 40) && (new Integer(quals[i - 1]).intValue() > 40)
					&& (new Integer(quals[i - 2]).intValue() > 40)){
				end = i;
				break;
			}
		}
		int[] ret = new int[] {start, end};
		return ret;
	}
	
	/**
	 * filter snp positions: a raw position is kept if it passes the high quality
	 * difference check or the neighbourhood quality check.
	 */
	
	public void filterSnpPosition(){
		Iterator it = this.rawPosDic.keySet().iterator();
		while(it.hasNext()){
			Integer pos = (Integer) it.next();
			boolean keep = false;
			if(this.highQualDiff((List) this.rawPosDic.get(pos))){
				keep = true;
			}
			else if(this.passNeighbourCheck((List) this.rawPosDic.get(pos))){				
				keep = true;
			}
			if(keep){
				// The same list object is stored in posDic, so both maps share entries.
				this.posDic.put(pos, (List) this.rawPosDic.get(pos));
			}
			else{
				System.out.println("remove " + pos);
			}
		}
	}
	
	/**
	 * True when any one chromat's entry passes one of three tiers, each also requiring
	 * SnpCommon.passContQual and a regional check: both values from getAveQualAround3 at least 30;
	 * either above 30 with both above 27 and the mean of all three at least 30; or the entry's own
	 * quality and one of the two values at least 33, with the regional cutoff relaxed to 25.
	 */
	private boolean passNeighbourCheck(List list){
		boolean ret = false;
		Iterator it = list.iterator();
		while(it.hasNext()){
			List aList = (List) it.next();
			String chr = (String) aList.get(0);
			// Entry positions stay in trimmed 1-based coordinates, so they are made 0-based and
			// read against qualTrimDic.
			int chrPos = ((Integer) aList.get(1)).intValue() - 1;
			int qual = ((Integer) aList.get(3)).intValue();
			String chrQuals = (String) this.qualTrimDic.get(chr);
			String polyFn = (new File(new File(this.polyDir), chr + ".poly")).getAbsolutePath();
			int[] quals = SnpCommon.getAveQualAround3(chrPos, chrQuals, 4);
			
			boolean passCQ = SnpCommon.passContQual(chrPos, chrQuals, 2, 30);
			boolean passRQ = this.passRegionalQual(chrPos, chrQuals, 10, 28);
			boolean passRQ2 = this.passRegionalQual(chrPos, chrQuals, 10, 25);
			
			if(quals[0] >= 30 && quals[1] >= 30 && passCQ && passRQ){
				ret =  true;
				break;
			}
			else if((quals[0] > 30 || quals[1] > 30) && quals[0] > 27 && quals[1] > 27 && (quals[0] + quals[1] + quals[2])/3 >= 30 && passCQ && passRQ){
				ret =  true;
				break;
			}		
			else if(qual >= 33 && (quals[0] >= 33 || quals[1] >= 33) && passCQ && passRQ2){
				ret =  true;
				break;
			}
			
		}
		return ret;
	}
	
	/**
	 * Counts qualities at or below cutoff in three windows and passes when each count is small.
	 * With offset 10 the overall window is chrPos-8 to chrPos+8 (17 bases, fewer than 8 allowed),
	 * left is chrPos-8 to chrPos+1 and right chrPos-1 to chrPos+8 (10 bases each, fewer than 7
	 * allowed); indexes outside the read are not counted.
	 */
	public boolean passRegionalQual(int chrPos, String chrQuals, int offset, int cutoff){
		boolean ret = false;
		int overall = 0;
		int left = 0;
		int right = 0;
		String[] quals = chrQuals.trim().split("\\s+");
		for(int i = chrPos - offset + 2; i < chrPos + offset - 1 ; i++){
			if(i >= 0 && i < quals.length){
				if(new Integer(quals[i]).intValue() <= cutoff){
					overall++;
				}
			}
		}
		for(int i = chrPos - offset + 2; i < chrPos + 2 ; i++){
			if(i >= 0 && i < quals.length){
				if(new Integer(quals[i]).intValue() <= cutoff){
					left++;
				}
			}
		}
		for(int i = chrPos - 1; i < chrPos + offset - 1 ; i++){
			if(i >= 0 && i < quals.length){
				if(new Integer(quals[i]).intValue() <= cutoff){
					right++;
				}
			}
		}
		if(overall < offset*0.8 && left < offset*0.7 && right < offset*0.7){
			ret = true;
		}
		return ret;
	}
	
	/**
	 * True when any entry reaches the configured assured quality or at least two entries reach 30.
	 */
	public boolean highQualDiff(List list){
		boolean ret = false;
		Iterator it = list.iterator();
		int count = 0;
		while(it.hasNext()){
			List aList = (List) it.next();
			Integer qual = (Integer) aList.get(3);
			if(qual.intValue() >= this.config.getQualAssure()){
				ret =  true;
				break;
			}
			if(qual.intValue() >= 30){
				if(count == 0){
					count++;
				}
				else{
					ret =  true;
					break;
				}
			}
		}
		return ret;
	}
	
	
	/**
	 * Covert the position on chromat seq into the whole chromat seq
	 * @throws IOException
	 */
	
	public void convertMap() throws IOException{
		// The offset is where the trimmed read starts inside the full read. Example: trimmed
		// sequence at index 35 turns a trimmed span of 10 to 400 into 45 to 435.
		int start = 0;
		int end = 0;
		Iterator it = this.fastaTrimDic.keySet().iterator();
		while(it.hasNext()){
			String chr = (String) it.next();
			if(this.matchedPos.containsKey(chr)){
				List posList = (List) this.matchedPos.get(chr);
				Integer oldStart = (Integer) posList.get(0);
				Integer oldEnd = (Integer) posList.get(1);
				String seq = (String) this.fastaDic.get(chr);
				String seqTrim = (String) this.fastaTrimDic.get(chr);
				int i = seq.indexOf(seqTrim);
				if(i >=0){
					start = i  + oldStart.intValue();
					end = start + (oldEnd.intValue() - oldStart.intValue());
				}
				else{
					System.out.println("exception in convertMap");
				}
				//update matchedPos
				posList.set(0, new Integer(start));
				posList.set(1, new Integer(end));
				//update matchedDetails
				Map chrMap = (Map) this.matchedDetails.get(chr);
				this.convertMatchMap((Map) chrMap.get("S"), i);
				this.convertMatchMap((Map) chrMap.get("I"), i);
				this.convertMatchMap((Map) chrMap.get("D"), i);
				
			}
		}
	}
	
	/**
	 * Rewrites each "length,chromatPosition" value by adding start; replacing values of existing
	 * keys is not a structural change, so calling put while iterating the key set is allowed.
	 */
	public void convertMatchMap(Map map, int start){
		Iterator it = map.keySet().iterator();
		while(it.hasNext()){
			Integer bPos = (Integer) it.next();
			String info = (String) map.get(bPos);
			Integer oldPos = new Integer(info.split(",")[1]);
			Integer newPos = new Integer(oldPos.intValue() + start);
			info = info.split(",")[0] + "," + newPos;
			map.put(bPos, info);
		}
	}

	
	/**
	 * parse cross match result, recording match, discrepency and SNP data
	 * for each matched chromat
	 * @throws IOException
	 */
	
	public void getSnpPosition() throws IOException{
		FileHandler handler = new FileHandler();
		List data = handler.readFile(FileHelper.crossMatchLog(this.snpDataDir));
		int start = 0;
		int end = 0;
		// The alignment block lies between the low-complexity header line and the line before the
		// first line containing "matching entries".
		for(int i = 0; i < data.size(); i++){
			String line = (String) data.get(i);
			if(line.trim().equals("Maximal single base matches (low complexity regions):")){
				start = i + 1;
			}
			else if(line.indexOf("matching entries") > -1){
				end = i - 1;
				break;
			}
		}
		int skipped = 0;
		for(int i = start; i <= end; i++){
			String[] item = ((String) data.get(i)).trim().split("\\s+");
			// An alignment summary line has at least 11 fields and starts with a digit; the
			// 5-field lines after it are its discrepancies.
			if(item.length < 11 || !("0123456789".indexOf(item[0].substring(0, 1)) > -1)){ 
				continue;
			}
			this.recordMatchData(item);
			boolean processed = this.recordDiscrepcyData(item[4], data, i+1, end);
			if(processed){
				this.recordSnpData(item[4], data, i+1, end);
			}
			else{
				// A chromat with too many discrepancies leaves matched and matchedPos, so
				// getNotMatched later lists it.
				this.matched.remove(item[4]);
				this.matchedPos.remove(item[4]);
				skipped++;
			}
		}
		// Warns when more than a quarter of processed alignments were skipped: 30 kept and 12
		// skipped give 48 > 42.
		if(skipped * 4 > this.matched.keySet().size() + skipped){
			this.log.add("<WARNING> This folder need manual attention!\n");
		}
	}
	
	/**
	 * Reads the discrepancy lines after a summary line until one without 5 fields, recording
	 * substitutions above the configured quality cutoff in rawPosDic under their backbone position
	 * (field 3).
	 */
	public void recordSnpData(String chr, List data, int current, int end){
		for(int i = current; i <= end; i++){
			String[] item = ((String) data.get(i)).trim().split("\\s+");
			if(item.length != 5){
				break;
			}
			if(item[0].equals("S")){
				// The first character of field 2 is the base and the characters from index 2 up to
				// the last one parse as the quality, so a token like G(32) gives base G and
				// quality 32.
				int qual =  new Integer(item[2].substring(2, item[2].length() - 1)).intValue();
				if(qual > this.config.getQualCutoff()){
					Integer backbonePos = new Integer(item[3]);
					
					if(!this.rawPosDic.containsKey(backbonePos)){
						this.rawPosDic.put(backbonePos, new ArrayList());
					}	
					List tempList = new ArrayList();
					tempList.add(chr);
					tempList.add(new Integer(item[1]));
					tempList.add(item[2].substring(0, 1));
					tempList.add(new Integer(qual));
					tempList.add(item[4]);
					tempList.add((String) this.matched.get(chr));
					((List) this.rawPosDic.get(backbonePos)).add(tempList);
					
				}
			}
		}
	}
	
	/**
	 * Detect the region for possible discrepency, in which big insertion and deletion
	 * usually happen, also record them for posssible re-calculation
	 * @param chr
	 * @param data
	 * @param current
	 * @param end
	 */
	
	public boolean recordDiscrepcyData(String chr, List data, int current, int end){
		Map diffMap;
		if(!this.matchedDetails.containsKey(chr)){
			diffMap = new HashMap();
			diffMap.put("D", new HashMap());
			diffMap.put("I", new HashMap());
			diffMap.put("S", new HashMap());
			this.matchedDetails.put(chr, diffMap);
		}
		else{
			diffMap = (Map) this.matchedDetails.get(chr);
			diffMap.put("D", new HashMap());
			diffMap.put("I", new HashMap());
		}
		int diff = 0;
		// Counts consecutive 5-field lines; at or above SnpConfig.MAX_DISCREPENCY nothing is
		// recorded, and the false result makes the caller drop the chromat.
		for(int i = current; i <= end; i++){
			String[] item = ((String) data.get(i)).trim().split("\\s+");
			if(item.length != 5){
				break;
			}
			diff++;
		}
		if(diff < SnpConfig.MAX_DISCREPENCY){
			for(int i = current; i <= end; i++){
				String[] item = ((String) data.get(i)).trim().split("\\s+");
				if(item.length != 5){
					break;
				}
				// Entries are keyed by backbone position, so a later line at the same position
				// overwrites an earlier one.
				Integer backbonePos = new Integer(item[3]);
				Integer chrPos = new Integer(item[1]);
				if(item[0].equals("S")){
					((Map) diffMap.get("S")).put(backbonePos, "1," + chrPos);
				}
				else if(item[0].substring(0, 1).equals("I")){
					if(item[0].equals("I")){
						((Map) diffMap.get("I")).put(backbonePos, "1," + chrPos);
					}
					else{					
						((Map) diffMap.get("I")).put(backbonePos, item[0].split("-")[1]+ "," + chrPos);
					}
				}
				else if(item[0].substring(0, 1).equals("D")){
					if(item[0].equals("D")){
						((Map) diffMap.get("D")).put(backbonePos, "1," + chrPos);
					}
					else{					
						((Map) diffMap.get("D")).put(backbonePos, item[0].split("-")[1]+ "," + chrPos);
					}				
				}
				else{
					System.out.println("exception entry in cross match log: " +  item[0]);
				}
			}
			return true;
		}
		else{
			this.snpPositionLog.add("Skipped parse cross match result for " + chr + " discrepency: " + diff + " \n");
			return false;
		}
		
	}
	/**
	 * Following information will be required later:
	 * exact matched positions between chromat and backbone, 
	 * also matching direction information
	 * @param item
	 */
	public void recordMatchData(String[] item){
		// Fields 5 and 6 are the chromat start and end. A C in field 8 marks a reverse-strand
		// alignment whose backbone start and end are the last two fields; forward lines take the
		// two fields before the last, and either reading moves one field left when the line ends
		// with "*".
		List posList = new ArrayList();
		Integer chrStart = new Integer(item[5]);
		Integer chrEnd = new Integer(item[6]);
		String direction;
		Integer backboneStart;
		Integer backboneEnd;
		if(item[8].equals("C")){
			direction = "R";
			if(item[item.length - 1].equals("*")){
				backboneStart = new Integer(item[item.length - 3]);
				backboneEnd = new Integer(item[item.length - 2]);
			}
			else{
				backboneStart = new Integer(item[item.length - 2]);
				backboneEnd = new Integer(item[item.length - 1]);
			}
		}
		else{
			direction = "F";
			if(item[item.length - 1].equals("*")){
				backboneStart = new Integer(item[item.length - 4]);
				backboneEnd = new Integer(item[item.length - 3]);
			}
			else{
				backboneStart = new Integer(item[item.length - 3]);
				backboneEnd = new Integer(item[item.length - 2]);
			}
		}
		posList.add(chrStart);
		posList.add(chrEnd);
		posList.add(backboneStart);
		posList.add(backboneEnd);
		String chr = item[4];
		// A later summary line for the same chromat replaces its direction and span.
		this.matched.put(chr, direction);
		this.matchedPos.put(chr, posList);
	}

}
