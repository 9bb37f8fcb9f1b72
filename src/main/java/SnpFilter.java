/*
 * Decides which SNP calls at backbone positions to keep and which to replace, by comparing
 * forward-read and reverse-read chromatograms of each cell line, and writes the result as a cell
 * line by position table. filter() loads the raw chromat, cell-line and analysis tables plus the
 * fasta names into fields. It then runs filterByDirection, organizeFilteredData and
 * writeFilteredDataFile in that order. Every step reads maps that earlier steps filled, so they
 * share state through the fields and must run in the order filterByDirection sets out. keepList is
 * the running set of positions: getKeepList fills it and generateFilteredData shrinks it.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * get rid of non-trustable snp calls
 *
 */
public class SnpFilter {
	
	private String chromatDir;
	private String backbone;
	private String outputDir;
	private SnpConfig config;
	private LogUtil log;
	
	private FileHandler handler;
	private LogUtil snpFilterLog;
	
	private SnpConfig snpConfig;
	private String snpDataDir;
	private String rawChrFile;
	/**
	 * Lines of the raw chromat table after a header line; each row starts with a chromat name, and
	 * the fourth "/" part of a cell is read as its direction.
	 */
	private List rawChrData;
	private String rawClFile;
	/**
	 * Header of positions, then one row per cell line; the last "/" part of each cell names the
	 * chromat used for that cell line at that position.
	 */
	private List rawClData;
	private String analysisFile;
	/**
	 * Header of positions after one leading column, then one row of calls per chromat.
	 */
	private List analysisData;
	private String filterFile;
	private String polyDir;
	
	private Map fastaDic;
	private Map qualDic;
	
	/**
	 * Cell line name to the list of chromat names whose fasta key carries it.
	 */
	private Map cellLineMap;
	/**
	 * Chromats tagged F and R by sortChromatByDirection; a chromat with neither tag is in neither
	 * list.
	 */
	private List fChromats;
	private List rChromats;
	private List posList;
	/**
	 * Position to a map of chromat name to raw call string.
	 */
	private Map callDic;
	private List keepList;
	/**
	 * Position to a map of cell line to chromat name; "X" or a name ending in "X" marks no usable
	 * chromat.
	 */
	private Map posClDic;
	/**
	 * Position to the distinct bases of confident homozygous calls across cell lines.
	 */
	private Map posCallDic;
	/**
	 * untrustMap holds "F" or "R" for a flagged position, and untrustCallMap holds the majority
	 * call of that direction.
	 */
	private Map untrustMap;
	private Map untrustCallMap;
	/**
	 * callMap is position to cell line to final call; filteredMap is the same data keyed by cell
	 * line first.
	 */
	private Map callMap;
	private Map filteredMap;
	
	public SnpFilter(String chrDir, String fn, String outDir, SnpConfig conf, LogUtil mainLog) {
		chromatDir = chrDir;
		backbone = fn;
		outputDir = outDir;
		config = conf;
		log = mainLog;
		
		handler = new FileHandler();
		snpFilterLog = new LogUtil(FileHelper.SNP_FILTER_LOG);
		
		snpConfig = new SnpConfig();
		cellLineMap = new HashMap();
		fChromats = new ArrayList();
		rChromats = new ArrayList();
		posList = new ArrayList();
		callDic = new HashMap();
		keepList = new ArrayList();
		posClDic = new HashMap();
		posCallDic = new HashMap();
		untrustMap = new HashMap();
		untrustCallMap = new HashMap();
		callMap = new HashMap();
		filteredMap = new HashMap();
	}
	
	public void filter() throws IOException {
		System.out.println("\tSnp Filter...");
		snpFilterLog.enter("<Script Filter>\n");
		
		snpDataDir = FileHelper.snpDataDir(outputDir, chromatDir);
		polyDir = FileHelper.polyDir(outputDir, chromatDir, config);
		rawChrFile = FileHelper.snpChromatRawDataFile(snpDataDir);
		rawChrData = handler.readFile(rawChrFile);
		rawClFile = FileHelper.snpCellLineRawDataFile(snpDataDir);
		rawClData = handler.readFile(rawClFile);
		analysisFile = FileHelper.snpAnalysisDataFile(snpDataDir);
		analysisData = handler.readFile(analysisFile);
		filterFile = FileHelper.snpFilteredDataFile(snpDataDir);
		
		String fastaFile = FileHelper.fastaFile(snpDataDir);
		// Only the keys are used, as chromat names, to group chromats by cell line.
		fastaDic = FileHandler.getAllFasta(fastaFile);
		String qualFile = FileHelper.qualFile(snpDataDir);
		qualDic = FileHandler.getAllFasta(qualFile);
		
		// filterByDirection fills keepList and callMap, which the next two calls read.
		filterByDirection();
		organizeFilteredData();
		writeFilteredDataFile();
		
		snpFilterLog.exit("</Script Filter>\n");
		snpFilterLog.write(snpDataDir);
	}
	
	public void filterByDirection() throws IOException {
		snpFilterLog.enter("<Function FilterByDirection>\n");
		
		// Direction lists must exist before getKeepList and the untrust checks look up membership.
		sortChromatByDirection();
		
		// Cell 0 of the header is skipped; each remaining cell must parse as an integer.
		String[] positions = ((String)analysisData.get(0)).split("\t");
		for (int i=1; i<positions.length; i++) {
			posList.add(new Integer(positions[i]));
		}
		
		// Order matters: callDic needs posList, getKeepList needs callDic, getPosCallDic needs
		// keepList and posClDic, and the untrust maps must exist before generateFilteredData.
		getCellLineMap();
		getAnalysisCallDic();
		getCellLineDataDic();
		getKeepList();
		
		getPosCallDic();
		evaluateUntrustCalls();
		generateFilteredData();
		
		snpFilterLog.exit("</Function FilterByDirection>\n");		
	}
	
	/**
	 * Writes a header of kept positions, then one row per cell line sorted by name; a position
	 * with no call for that cell line prints as "null".
	 */
	public void writeFilteredDataFile() throws IOException {
		List data = new ArrayList();
		Map baseMap = new LinkedHashMap();
		
		String line = "BackbonePosition";
		for (int i=0; i<keepList.size(); i++) {
			Integer pos = (Integer)keepList.get(i);
			line = line+"\t"+((Integer)keepList.get(i)).toString();
		}
		data.add(line+"\n");
		
		Object[] cls = filteredMap.keySet().toArray();
		Arrays.sort(cls);
		for (int i=0; i<cls.length; i++) {
			String cl = (String)cls[i];
			line = cl;
			baseMap = (Map)filteredMap.get(cl);
			for (int j=0; j<keepList.size(); j++) {
				Integer pos = (Integer)keepList.get(j);
				line = line+"\t"+(String)baseMap.get(pos);
			}
			data.add(line+"\n");
		}
		handler.writeFile(filterFile, data);
	}
	
	/**
	 * Pivots callMap into filteredMap; every position left in keepList has a callMap entry,
	 * because generateFilteredData either stores it or removes it.
	 */
	public void organizeFilteredData() {
		snpFilterLog.enter("<Function organizeFilteredData>\n");
		for (int i=0; i<keepList.size(); i++) {
			Integer pos = (Integer)keepList.get(i);
			System.out.println(pos);
			Map baseMap = (Map)callMap.get(pos);
			Iterator it = baseMap.keySet().iterator();
			while (it.hasNext()) {
				String cl = (String)it.next();
				if (!filteredMap.containsKey(cl)) {
					filteredMap.put(cl, new HashMap());
				}
				Map posMap = (Map)filteredMap.get(cl);
				String call = (String)baseMap.get(cl);
				posMap.put(pos, call);
			}
		}
		snpFilterLog.exit("</Function organizeFilteredData>\n");
	}
	
	/**
	 * For each kept position, computes one call per cell line. A position flagged as untrusted is
	 * stored only when truePosition still sees real variation among the other calls; otherwise it
	 * is removed from keepList.
	 */
	public void generateFilteredData() {
		for (int i=0; i<keepList.size(); i++) {
			Integer pos = (Integer)keepList.get(i);
			Map cMap = (Map)callDic.get(pos);
			Map aMap = (Map)posClDic.get(pos);
			List plist = (List)posCallDic.get(pos);
			Map baseMap = new HashMap();
			String untrust = null;
			String uCall = null;
			// For an unflagged position untrust and uCall stay null, so getPosCall skips the
			// direction checks.
			if (untrustMap.containsKey(pos)) {
				untrust = (String)untrustMap.get(pos);
				uCall = (String)untrustCallMap.get(pos);
			}
			Iterator it = cellLineMap.keySet().iterator();
			while (it.hasNext()) {
				String cl = (String)it.next();
				List list = (List)cellLineMap.get(cl);
				String baseChr = (String)aMap.get(cl);
				String call = getPosCall(baseChr, untrust, uCall, baseMap, cMap, list, plist);
				baseMap.put(cl, call);
			}
			if (!untrustMap.containsKey(pos)
					|| truePosition(uCall, baseMap, pos)) {
				callMap.put(pos, baseMap);
			} else {
				System.out.println("--- "+pos);
				// Removing by index shifts the next position into slot i, so i is decremented to
				// avoid skipping it.
				keepList.remove(i);
				i--;
			}
		}
	}
	
	/**
	 * if two calls other than the untrust call are different, then this
	 * is a true position, not due to the dir contamination.
	 */
	public boolean truePosition(String uCall, Map baseMap, Integer pos) {
		// Ignores invalid calls, uncertain heterozygous calls and calls equal to uCall; for
		// example, with uCall "A", remaining bases G and T give true, while G and G give false.
		Iterator it = baseMap.keySet().iterator();
		String tmpCall = null;
		while (it.hasNext()) {
			String cl = (String)it.next();
			String call = (String)baseMap.get(cl);
			if (!validCall(call)) {
				continue;
			} else {
				if (call.charAt(0)=='?'
						&&call.indexOf('/')>-1) {
					continue;
				}
				if (SnpCommon.isSameCall(SnpCommon.formatBaseCall(call)[0], uCall)) {
					continue;
				}
				if (tmpCall==null) {
					tmpCall = SnpCommon.formatBaseCall(call)[0];
				} else {
					if (!SnpCommon.isSameCall(tmpCall, SnpCommon.formatBaseCall(call)[0])) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * A chromat from the flagged direction is replaced by the best call from the cell line's other
	 * chromats; every other chromat goes through getOptmizedCall.
	 */
	public String getPosCall(String baseChr, String untrust, String uCall, Map baseMap, Map cMap, List list, List plist) {
		if (baseChr.endsWith("X")) {
			return "?(-1)";
		}
		
		String call = (String)cMap.get(baseChr);
		if (untrust!=null&&untrust.equals("F")&&fChromats.contains(baseChr)) {
			return getTrustCall(list, fChromats, cMap, call, uCall);
		}
		if (untrust!=null&&untrust.equals("R")&&rChromats.contains(baseChr)) {
			return getTrustCall(list, rChromats, cMap, call, uCall);
		}
		return getOptmizedCall(list, plist, cMap, call, untrust, uCall);
	}
	
	/**
	 * True when chr belongs to the flagged direction and its base equals the untrusted call, so
	 * callers skip that chromat's vote.
	 */
	public boolean untrustChr(String untrust, String uCall, String chr, String acall) {
		if (untrust!=null&&untrust.equals("F")
				&&fChromats.contains(chr)
				&&uCall!=null
				&&SnpCommon.isSameCall(SnpCommon.formatBaseCall(acall)[0], uCall)) {
			return true;
		}
		if (untrust!=null&&untrust.equals("R")
				&&rChromats.contains(chr)
				&&uCall!=null
				&&SnpCommon.isSameCall(SnpCommon.formatBaseCall(acall)[0], uCall)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Adjusts one cell line's call against its other chromats in up to three steps. A confident
	 * heterozygous call gets a "?" when another chromat gives a confident homozygous base of
	 * quality at least getQualAssure and the population has no homozygous base or only that one.
	 * For example, "A/G" with another chromat "A", quality 50, threshold 30 and homoList ["A"]
	 * becomes "?A/G".
	 */
	public String getOptmizedCall(List chrList, List homoList, Map cMap, String call, String untrust, String uCall) {
		if ((call.charAt(0)!='?' && call.indexOf('/')>-1)) {
			
			Iterator it = chrList.iterator();
			while (it.hasNext()) {
				String chr  = (String)it.next();
				String acall = (String)cMap.get(chr);
				if (untrustChr(untrust, uCall, chr, acall)) {
					continue;
				}
				int qual = new Integer(SnpCommon.formatBaseCall(acall)[1]).intValue();
				
				if (acall.charAt(0)!='?' && acall.indexOf('/')<0
						&& qual>=config.getQualAssure()
						&& homoList.size()<2
						&& ((homoList.size()==1
						&& homoList.get(0).equals(acall.substring(0, 1))) || homoList.size()==0)) {
					call = "?"+call;
					break;
				}
			}
		} else if (call.charAt(0)=='?' && "ATCG".indexOf(call.charAt(1))>-1) {
			Iterator it = chrList.iterator();
			while (it.hasNext()) {
				String chr = (String)it.next();
				
				String acall = (String)cMap.get(chr);
				
				if (untrustChr(untrust, uCall, chr, acall)) {
					continue;
				}
				
				int qual = new Integer(SnpCommon.formatBaseCall(acall)[1]).intValue();
				
				if (acall.charAt(0)=='?') {
					if (call.indexOf('/')==-1
							&& acall.indexOf('/')>-1) {
						call = acall;
						break;
					}
				} else if (call.indexOf('/')>-1
						&& acall.indexOf('/')==-1) {
					// Both quality branches take acall the same way.
					if (qual>=config.getQualAssure()) {
						call = acall;
						break;
					} else {
						call = acall;
						break;
					}
				} else if (call.indexOf('/')>-1
						&& acall.indexOf('/')>-1) {
					// both SNP
					call = acall;
					break;
				} else if (call.indexOf('/')==-1
						&& acall.indexOf('/')==-1) {
					call = acall;
					break;
				}
			}
		}
		
//		add back the "?" to call from different chromat if "?" is only supported from one chromat
		if (call.charAt(0)!='?') {
			// A confident call is checked against the first chromat that disagrees on zygosity. A
			// heterozygous call gets "?" if another chromat is homozygous. A homozygous call below
			// quality 45 is replaced by "?" plus the heterozygous one. For example, "A" at 30 with
			// "A/G" elsewhere gives "?A/G".
			int qual = new Integer(SnpCommon.formatBaseCall(call)[1]).intValue();
			Iterator it = chrList.iterator();
			while (it.hasNext()) {
				String chr = (String)it.next();
				String acall = (String)cMap.get(chr);
				if (untrustChr(untrust, uCall, chr, acall)) {
					continue;
				}
				if (acall.charAt(0)!='?') {
					if (call.indexOf('/')>-1 && acall.indexOf('/')==-1) {
						// add back call fro different chromat
						call = "?"+call;
						break;
					} else if (call.indexOf('/')==-1
							&& acall.indexOf('/')>-1 && qual<45) {
						// add back call fro different chromat
						call = "?"+acall;
						break;
					}
				}
			}
		}
		return call;
	}
	
	/**
	 * Returns the highest-quality call among the cell line's chromats outside the flagged
	 * direction, keeping the first on ties. With none, it returns the own call, prefixed with "?"
	 * when its base equals uCall and it has no "?" yet.
	 */
	public String getTrustCall(List chrList, List chromats, Map cMap, String call, String uCall) {
		String tmpCall = null;
		int tmpQual = -1;
		Iterator it = chrList.iterator();
		while (it.hasNext()) {
			String chr = (String)it.next();
			if (!chromats.contains(chr)) {
				String acall = (String)cMap.get(chr);
				int aqual = new Integer(SnpCommon.formatBaseCall(acall)[1]);
				if (aqual>tmpQual) {
					tmpCall = acall;
					tmpQual = aqual;
				}
				
			}
		}
		if (tmpCall==null) {
			String base = SnpCommon.formatBaseCall(call)[0];
			if (SnpCommon.isSameCall(base, uCall)) {
				return call.indexOf('?')>-1?call:"?"+call;
			}
			return call;
		} else {
			return tmpCall;
		}
	}
	
	/**
	 * Flags a position when the largest disagreement count exceeds 5 and half the compared cell
	 * lines (integer division). For example, 20 cell lines and fpDiff 11 gives 11 > 10, so the
	 * position is flagged F. Ties favour F, and when plain disagreements dominate, the direction
	 * with the lower summed quality is flagged.
	 */
	public void evaluateUntrustCalls() {
		snpFilterLog.enter("<Function evaluateUntrustCalls>\n");
		for (int i=0; i<keepList.size(); i++) {
			Integer pos = (Integer)keepList.get(i);
			
			int[] tmp = getPosDiffNumbers(pos);
			int fpDiff = tmp[0];
			int fnDiff = tmp[1];
			int diff = tmp[2];
			int fQual = tmp[3];
			int rQual = tmp[4];
			int counter = tmp[5];
			
			int maxDiff = Math.max(Math.max(diff, fpDiff), fnDiff);
			
			if (maxDiff>5 && maxDiff > counter/2) {
				String untrustDir = null;
				if (maxDiff==fpDiff) {
					untrustDir = "F";
				} else if (maxDiff==fnDiff) {
					untrustDir = "R";
				} else {
					if (fQual>rQual) {
						untrustDir = "R";
					} else {
						untrustDir = "F";
					}
				}
				String untrustCall = null;
				if (untrustDir.equals("F")) {
					untrustCall = getPosUntrustCall(pos, fChromats);
				} else {
					untrustCall = getPosUntrustCall(pos, rChromats);
				}
				untrustMap.put(pos, untrustDir);
				untrustCallMap.put(pos, untrustCall);
				
				snpFilterLog.add("untrust call : "+untrustCall+" at position "+pos+"\n");				
			}
		}
		snpFilterLog.exit("</Function evaluateUntrustCalls>\n");
	}
	
	/**
	 * Counts valid calls of the given chromats, treating "G/A" and "A/G" as one via orderBase, and
	 * returns the most frequent. With equal counts, HashMap iteration order picks the winner.
	 */
	public String getPosUntrustCall(Integer pos, List chromats) {
		Map aMap = (Map)callDic.get(pos);
		Map tmpMap = new HashMap();
		Iterator it = chromats.iterator();
		while (it.hasNext()) {
			String chr = (String)it.next();
			String call = (String)aMap.get(chr);
			if (!validCall(call)) {
				continue;
			}
			String[] temp = SnpCommon.formatBaseCall(call);
			String base = orderBase(temp[0]);
			
			if (tmpMap.containsKey(base)) {
				int num = ((Integer)tmpMap.get(base)).intValue();
				num++;
				tmpMap.put(base, new Integer(num));
			} else {
				tmpMap.put(base, new Integer(1));
			}
		}
		
		int max = 0;
		String ret = null;
		Iterator ait = tmpMap.keySet().iterator();
		while (ait.hasNext()) {
			String x = (String)ait.next();
			int num = ((Integer)tmpMap.get(x)).intValue();
			if (num>max) {
				max = num;
				ret = x;
			}
		}
		
		// Rebuilds a two-letter key such as "AG" into "A/G".
		return ret.length()==1?ret:ret.substring(0, 1)+"/"+ret.substring(1, 2);
	}
	
	/**
	 * For example, "G/A" gives "AG" and "A" stays "A"; the result has no slash.
	 */
	public String orderBase(String base) {
		String[] tmp = base.split("/");
		if (tmp.length==1) {
			return base;
		} else {
			if (tmp[0].compareTo(tmp[1])<0) {
				return tmp[0]+tmp[1];
			} else {
				return tmp[1]+tmp[0];
			}
		}
	}
	
	/**
	 * Returns {fpDiff, fnDiff, diff, fQual, rQual, counter}. Only cell lines with a valid call in
	 * both directions count. fpDiff counts a heterozygous forward call against a homozygous
	 * reverse one, fnDiff counts the opposite, and diff counts other mismatches.
	 */
	public int[] getPosDiffNumbers(Integer pos) {
		int diff = 0;
		int fpDiff = 0;
		int fnDiff = 0;
		int fQual = 0;
		int rQual = 0;
		int counter = 0;
		
		Map aMap = (Map)callDic.get(pos);
		Iterator it = cellLineMap.keySet().iterator();
		while (it.hasNext()) {
			String cl = (String)it.next();
			List list = (List)cellLineMap.get(cl);
			String[] ftemp = getDirectionCallInfo(list, aMap, fChromats);
			String[] rtemp = getDirectionCallInfo(list, aMap, rChromats);
			String fcall = ftemp[0];
			String rcall = rtemp[0];
			// A direction without a call yields quality "-1", which parses fine and is then
			// excluded by the null check.
			int fq = new Integer(ftemp[1]).intValue();
			int rq = new Integer(rtemp[1]).intValue();
			if (fcall!=null && rcall!=null) {
				fQual += fq;
				rQual += rq;
				if (fcall.indexOf('/')>-1 && rcall.indexOf('/')==-1) {
					fpDiff++;
				} else if (fcall.indexOf('/')==-1 && rcall.indexOf('/')>-1) {
					fnDiff++;
				} else {
					diff += SnpCommon.isSameCall(fcall, rcall)?0:1;
				}
				counter++;
			}
		}
		
		int[] ret = {fpDiff, fnDiff, diff, fQual, rQual, counter};
		return ret;
	}

	/**
	 * Picks the highest-quality valid base among the cell line's chromats in the given direction,
	 * keeping the first on ties; returns {null, "-1"} if none.
	 */
	public String[] getDirectionCallInfo(List list, Map aMap, List chromats) {
		Iterator ait = list.iterator();
		String call = null;
		int q = -1;
		while (ait.hasNext()) {
			String chr = (String)ait.next();
			String thisCall = (String)aMap.get(chr);
			if (!validCall(thisCall)) {
				continue;
			}
			String[] temp = SnpCommon.formatBaseCall(thisCall);
			String base = temp[0];
			int qual = new Integer(temp[1]).intValue();
			
			if (chromats.contains(chr)) {
				if (call==null) {
					call = base;
					q = qual;
				} else {
					if (qual>q) {
						call = base;
						q = qual;
					}
				}
			}
		}
		String[] ret = {call, q+""};
		return ret;
	}
	
	/**
	 * Looks at the first base after an optional leading "?"; "?(-1)" is invalid because its second
	 * character is "(".
	 */
	public boolean validCall(String call) {
		String baseCall = "ATGC";
		char tcall;
		if (call.charAt(0)=='?') {
			tcall = call.charAt(1);
		} else {
			tcall = call.charAt(0);
		}
		if (baseCall.indexOf(tcall)>-1) {
			return true;
		}
		return false;
	}
	
	/**
	 * Collects the distinct bases of confident homozygous calls across cell lines, skipping cell
	 * lines assigned "X"; getOptmizedCall uses the list as homoList.
	 */
	public void getPosCallDic() {
		for (int i=0; i<keepList.size(); i++) {
			Integer pos = (Integer)keepList.get(i);
			List homoList = new ArrayList();
			Map clMap = (Map)posClDic.get(pos);
			Map ccMap = (Map)callDic.get(pos);
			Iterator it = clMap.keySet().iterator();
			while (it.hasNext()) {
				String cl = (String)it.next();
				String chr = (String)clMap.get(cl);
				if (chr.equals("X")) {
					continue;
				}
				String call = (String)ccMap.get(chr);
				if (call.charAt(0)!='?' && call.indexOf('/')==-1) {
					if (!homoList.contains(call.substring(0, 1))) {
						homoList.add(call.substring(0, 1));
					}
				}
			}
			
			posCallDic.put(pos, homoList);
		}
	}
	
	/**
	 * Header cell i lines up with cell i of each row, so each position gets its own cell line to
	 * chromat map.
	 */
	public void getCellLineDataDic() {
		String[] positions = ((String)rawClData.get(0)).split("\t");
		for (int i=1; i<positions.length; i++) {
			Integer pos = new Integer(positions[i]);
			Map baseMap = new HashMap();
			for (int j=1; j<rawClData.size(); j++) {
				String[] items = ((String)rawClData.get(j)).trim().split("\t");
				String cl = items[0];
				String[] entry = items[i].split("/");
				baseMap.put(cl, entry[entry.length-1]);
			}
			
			posClDic.put(pos, baseMap);
		}
	}
	
	/**
	 * Keeps a position if both directions show SNP evidence, or if chromats within one direction
	 * disagree. A disagreement also sets snp, so the second test reduces to same being false. A
	 * SNP seen in only one direction with agreeing chromats is discarded.
	 */
	public void getKeepList() {
		for (int i=0; i<posList.size(); i++) {
			Integer pos = (Integer)posList.get(i);
			Map baseMap = (Map)callDic.get(pos);
			
			boolean[] fDir = checkSnpByDirection(baseMap, fChromats);
			boolean[] rDir = checkSnpByDirection(baseMap, rChromats);
			
			if (fDir[0] && rDir[0]) {
				keepList.add(pos);
			} else if ((fDir[0] && !fDir[1])
					|| (rDir[0] && !rDir[1])) {
				keepList.add(pos);
			} else {
				snpFilterLog.add("discard position : "+pos+"\n");
			}
		}
	}
	
	/**
	 * Skips calls containing "?". A heterozygous call is compared by its first three characters,
	 * such as "A/G". Returns {snp, same}, where snp means a heterozygous call or any disagreement,
	 * and same turns false on the first mismatch with the first read.
	 */
	public boolean[] checkSnpByDirection(Map baseMap, List chromats) {
		Iterator it = chromats.iterator();
		boolean snp = false;
		boolean same = true;
		String read = null;
		while (it.hasNext()) {
			String chr = (String)it.next();
			String call = (String)baseMap.get(chr);
			
			if (call.indexOf("?")>=0) {
				continue;
			}
			String thisRead;
			if (call.indexOf("/")>0) {
				snp = true;
				thisRead = call.substring(0, 3);
			} else {
				thisRead = call.substring(0, 1);
			}
			if (read==null) {
				read = thisRead;
			} else {
				if (!SnpCommon.isSameCall(read, thisRead)) {
					snp = true;
					same = false;
				}
			}
		}
		boolean[] ret = {snp, same};
		return ret;
	}
	
	/**
	 * The row for posList index i reads column i+1, because column 0 holds the chromat name.
	 */
	public void getAnalysisCallDic() {
		for (int i=0; i<posList.size(); i++) {
			Integer pos = (Integer)posList.get(i);
			Map baseMap = new HashMap();
			for (int j=1; j<analysisData.size(); j++) {
				String[] items = ((String)analysisData.get(j)).trim().split("\t");
				String chr = items[0];
				String call = items[i+1];
				baseMap.put(chr, call);
			}
			
			callDic.put(pos, baseMap);
		}
	}
	
	public void getCellLineMap() {
		Iterator it = fastaDic.keySet().iterator();
		while (it.hasNext()) {
			String chr = (String)it.next();
			// String.split treats getDelimeter as a regular expression.
			String cl = chr.split(config.getDelimeter())[config.getCellLinePos()];
			if (!cellLineMap.containsKey(cl)) {
				cellLineMap.put(cl, new ArrayList());
			}
			List list = (List)cellLineMap.get(cl);
			list.add(chr);
		}
	}
	
	/**
	 * Skips the header row; for each chromat, the first cell whose fourth "/" part is F or R
	 * decides its direction.
	 */
	public void sortChromatByDirection() {
		for (int i=1; i<rawChrData.size(); i++) {
			String[] items = ((String)rawChrData.get(i)).trim().split("\t");
			String chr = items[0];
			for (int j=1; j<items.length; j++) {
				String direction = items[j].split("/")[3];
				
				if (direction.equals("F")) {
					fChromats.add(chr);
					break;
				} else if (direction.equals("R")) {
					rChromats.add(chr);
					break;
				}
			}
		}
	}
}
