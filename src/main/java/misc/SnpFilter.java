/*
 * Flags and filters SNP calls across cell lines by comparing what forward and reverse
 * chromatograms report at each backbone position. filter reads the chromat, cell line, analysis,
 * fasta and qual files from the SNP data directory and fills shared maps keyed by position,
 * chromat and cell line. It then keeps positions that look polymorphic, marks one read direction
 * untrusted where the two directions disagree too often, and picks one call per cell line,
 * prefixing '?' to calls it doubts. It then pivots the result by cell line and writes the filtered
 * data file. The instance is single-use: the lists and maps built in the constructor are only ever
 * appended to, so a second filter call on the same object would mix in the first run's data.
 */
package misc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SnpFilter {

	private String chromatDir;
	private String backbone;
	private String outputDir;
	private SnpConfig config;
	private LogUtil log;  //top level Log
	private FileHandler handler;
	private LogUtil snpFilterLog;

	private SnpConfig snpConfig;
	private String snpDataDir;
	private String rawChrFile;
	/**
	 * Raw chromat rows after a header row; the first column is the chromat name and each other
	 * cell is '/'-separated, with its fourth field giving the direction.
	 */
	private List rawChrData;
	private String rawClFile;
	private List rawClData;
	private String analysisFile;
	private List analysisData;
	private String filterFile;
	
	private String polyDir;
	/**
	 * Keyed by chromat name; only its keys are read, to group chromats into cell lines.
	 */
	private Map fastaDic;
	private Map qualDic;
	/**
	 * Cell line name to the list of its chromat names, taken from the fasta keys.
	 */
	private Map cellLineMap;
	
	/**
	 * Chromat names read in the forward ("F") and reverse ("R") directions.
	 */
	private List fChromats;
	private List rChromats;
	private List posList;
	/**
	 * Position to a map from chromat name to that chromat's raw call string.
	 */
	private Map callDic;
	/**
	 * Positions still being considered; generateFilteredData removes positions from it, so it also
	 * fixes the column order of the output file.
	 */
	private List keepList;
	/**
	 * Position to a map from cell line to the chromat name chosen for that cell line.
	 */
	private Map posClDic;
	/**
	 * Position to the distinct homozygous bases seen across the cell lines' chosen chromats.
	 */
	private Map posCallDic;
	/**
	 * Position to the untrusted direction, "F" or "R"; only positions flagged by
	 * evaluateUntrustCalls appear here and in untrustCallMap.
	 */
	private Map untrustMap;
	private Map untrustCallMap;
	
	/**
	 * Position to a map from cell line to its final call; filteredMap holds the same data keyed
	 * cell line first.
	 */
	private Map callMap;
	private Map filteredMap;
	
	public SnpFilter(String chrDir, String fn, String outDir, SnpConfig conf, LogUtil mainLog){
		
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
	
	/**
	 * Filters the snp data by direction and writes the filtered data file.
	 * @throws IOException 
	 */
	public void filter() throws IOException{		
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
		fastaDic = FileHandler.getAllFasta(fastaFile);
		String qualFile = FileHelper.qualFile(snpDataDir);
		qualDic = FileHandler.getAllFasta(qualFile);
		
		// Order matters: organizeFilteredData reads callMap and keepList as left by
		// filterByDirection, and the writer reads filteredMap.
		this.filterByDirection();
		this.organizeFilteredData();
		this.writeFilteredDataFile();
		
		snpFilterLog.exit("</Script Filter>\n");
		snpFilterLog.write(snpDataDir);
	}
	
	public void filterByDirection() throws IOException{
		
		snpFilterLog.enter("<Function FilterByDirection>\n");
		// Must run first, because every later step tests chromats against fChromats and rChromats.
		this.sortChromatByDirection();
		
		//create position list;
		String[] positions = ((String)(analysisData.get(0))).split("\t");
		// Column 0 of the header is a label, so positions start at column 1.
		for(int i=1; i<positions.length; i++){
			posList.add(new Integer(positions[i]));
		}
		
		this.getCellLineMap();
		this.getAnalysisCallDic();
		this.getCellLineDataDic();
		
		// Each step consumes what the previous one built: the keep list, then the homozygous base
		// lists, then the untrusted directions, then the final calls.
		this.getKeepList();
		this.getPosCallDic();
		this.evaluateUntrustCalls();			
		this.generateFilteredData();
		
		snpFilterLog.exit("</Function FilterByDirection>\n");	
		
	}
	
	public void writeFilteredDataFile() throws IOException{
		List data = new ArrayList();
		Map posMap = new LinkedHashMap();
		Map baseMap;
		String line;
		//write heading the filtered data file
		String header = "BackbonePosition";
		// Columns follow keepList order, which matches the order used for every row below.
		for(int i=0; i<keepList.size(); i++){
			Integer pos = (Integer)keepList.get(i);
			header += "\t" + ((Integer)(keepList.get(i))).toString();
		}
		data.add(header + "\n");
		
		// Rows are written in sorted cell line order, not in hash order.
		Object[] cls = filteredMap.keySet().toArray();
		Arrays.sort(cls);
		
		for(int i=0; i<cls.length; i++){
			String cl = (String)cls[i];
			line = cl;
			baseMap = (Map)(filteredMap.get(cl));
			for(int j=0; j<keepList.size(); j++){
				Integer pos = (Integer)keepList.get(j);
				// A cell line with no entry for a position gets the text "null" from string
				// concatenation.
				line += "\t" + (String)(baseMap.get(pos));
			}
			data.add(line+"\n");	
		}
				
		handler.writeFile(filterFile, data);	

		
	}
	
	/**
	 * Pivots callMap from position-first to cell-line-first and prints each kept position.
	 */
	public void organizeFilteredData(){
		snpFilterLog.enter("<Function organizeFilteredData>\n");
		for(int i=0; i<keepList.size(); i++){
			Integer pos = (Integer)(keepList.get(i));
			System.out.println(pos);
			Map baseMap = (Map)(callMap.get(pos));
			for(Iterator it = baseMap.keySet().iterator(); it.hasNext(); ){
				String cl = (String)(it.next());
				if(!filteredMap.containsKey(cl)){
					filteredMap.put(cl, new HashMap());
				}
				Map posMap = (Map)(filteredMap.get(cl));
				String call = (String)baseMap.get(cl);
				posMap.put(pos, call);
			}
			
		}
		snpFilterLog.exit("</Function organizeFilteredData>\n");
		
	}
	
	/**
	 * For each kept position, builds a map from every cell line to its adjusted call, using the
	 * chromat that posClDic assigns to that cell line.
	 */
	public void generateFilteredData(){
		
		for(int i=0; i<keepList.size(); i++){
			Integer pos = (Integer)(keepList.get(i));
			Map cMap = (Map)(callDic.get(pos));
			Map aMap = (Map)(posClDic.get(pos));
			List plist = (List)(posCallDic.get(pos));
			Map baseMap = new HashMap();
			String untrust = null;
			String uCall = null;
			if(untrustMap.containsKey(pos)){
				untrust = (String)(untrustMap.get(pos));
				uCall = (String)(untrustCallMap.get(pos));
			}
			for(Iterator it = cellLineMap.keySet().iterator(); it.hasNext(); ){
				String cl = (String)(it.next());
				List list = (List)(cellLineMap.get(cl));
				String baseChr = (String)(aMap.get(cl));
				String call = this.getPosCall(baseChr, untrust, uCall, baseMap, cMap, list, plist); 
				baseMap.put(cl, call);
			}
			// At an untrusted position, the position is kept only when the calls that differ from
			// the untrusted call still disagree with each other; otherwise the whole position is
			// dropped.
			if(untrustMap.containsKey(pos) && !this.truePosition(uCall, baseMap, pos)){
				System.out.println("--- " +pos);
				// Removing shifts the next element into index i, so i is stepped back to avoid
				// skipping it.
				keepList.remove(i);
				i--;
				continue;
			}
			callMap.put(pos, baseMap);	
		}
	}
	
	//true when the calls not matching the untrusted call still differ from each other
	public boolean truePosition(String uCall, Map baseMap, Integer pos){
		// Holds the first qualifying base seen; a later qualifying base that differs from it makes
		// the result true.
		String tmpCall = null;
		for(Iterator it = baseMap.keySet().iterator(); it.hasNext(); ){
			String cl = (String)(it.next());
			String call = (String)(baseMap.get(cl));
			if(!this.validCall(call)){
				continue;
			}
			if(call.charAt(0) == '?' && call.indexOf('/') > -1){
				continue;
			}
			if(SnpCommon.isSameCall((SnpCommon.formatBaseCall(call))[0], uCall)){
				continue;
			}
			if(tmpCall == null){
				tmpCall = (SnpCommon.formatBaseCall(call))[0];
			}else if(!SnpCommon.isSameCall(tmpCall, (SnpCommon.formatBaseCall(call))[0])){
				return true;
			}
		}
		return false;
	}
	/**
	 * Chooses one cell line's call at a position: a chromat name ending in "X" yields "?(-1)". A
	 * chromat in the untrusted direction takes the best call from the other direction. Every other
	 * call goes through getOptmizedCall.
	 */
	public String getPosCall(String baseChr, String untrust, String uCall, Map baseMap, Map cMap, List list, List plist){
		if(baseChr.endsWith("X")){
			return "?(-1)";
		}	
		String call = (String)(cMap.get(baseChr));
		if(untrust != null && untrust.equals("F") && fChromats.contains(baseChr) ){
			return this.getTrustCall(list, fChromats, cMap, call, uCall);	
		}else if(untrust != null && untrust.equals("R") && rChromats.contains(baseChr) ){
			return this.getTrustCall(list, rChromats, cMap, call, uCall);
		}
		return this.getOptmizedCall(list, plist, cMap, call, untrust, uCall);	
	}
	
	/**
	 * True when chr is in the untrusted direction and its base matches the untrusted call; callers
	 * skip such chromats.
	 */
	public boolean untrustChr(String untrust, String uCall, String chr, String acall){
		if(untrust!= null && untrust.equals("F") && fChromats.contains(chr) && uCall != null && (SnpCommon.isSameCall((SnpCommon.formatBaseCall(acall))[0], uCall))){
			return true;
		}else if(untrust != null && untrust.equals("R") && rChromats.contains(chr) && uCall != null &&(SnpCommon.isSameCall((SnpCommon.formatBaseCall(acall))[0], uCall))){
			return true;
		}
		return false;
	}
	
	/**
	 * chrList holds the cell line's chromats and homoList the homozygous bases seen at this
	 * position. The result is the given call, a call from another chromat, or one of those
	 * prefixed with '?'.
	 */
	public String getOptmizedCall(List chrList, List homoList, Map cMap, String call, String untrust, String uCall){
		//first adjust untrust call,  1 tmp call is a snp, 2 tmp call is homo
		
		if(call.charAt(0) == '?' || call.indexOf('/') == -1){
			// Only a doubted call with a real base may be replaced, using the first trusted
			// chromat whose call fits the cases below.
			if(call.charAt(0) == '?' && "ATCG".indexOf(call.charAt(1))> -1){
				for(Iterator it = chrList.iterator(); it.hasNext();){
					String chr = (String)(it.next());
					String acall = (String)(cMap.get(chr));
					if(this.untrustChr(untrust, uCall, chr, acall)){
						continue;
					}
					int qual = (new Integer((SnpCommon.formatBaseCall(acall))[1])).intValue();
					if(acall.charAt(0) != '?'){
						if((call.indexOf('/') > -1 && acall.indexOf('/') > -1) || (call.indexOf('/') == -1 && acall.indexOf('/') == -1)){
							call = acall;
							break;
						}else if(call.indexOf('/') > -1 && acall.indexOf('/') == -1){
							// Both branches take acall, so a homozygous call replaces a doubted
							// heterozygous one whatever its quality.
							if(qual >= config.getQualAssure()){
								call = acall;
								break;
							}
							call = acall;
							break;	
						}
					}else{
						if(call.indexOf('/') == -1 && acall.indexOf('/') > -1){
							call = acall;
							break;
						}
					}
				}
			}
		}else{
			// A confident heterozygous call is doubted when a trusted chromat gives a homozygous
			// call at or above the quality threshold.
			for(Iterator it = chrList.iterator(); it.hasNext(); ){
				String chr = (String)(it.next());
				String acall = (String)(cMap.get(chr));
				if(this.untrustChr(untrust, uCall, chr, acall)){
					continue;
				}
				int qual = (new Integer((SnpCommon.formatBaseCall(acall))[1])).intValue();
				if(acall.charAt(0) != '?' && acall.indexOf('/') == -1 && qual >= config.getQualAssure()){
					// It is doubted only when the position has no homozygous bases or only that
					// same base; for example, homoList ["A"] with acall "A..." marks it, while
					// ["A","G"] does not.
					if(homoList.size() < 2 && (homoList.size() == 1 && homoList.get(0).equals(acall.substring(0, 1)) || homoList.size() == 0 )){
						call = "?" + call;
						break;
					}
				}
			}			
		}
			
		//second mark a trusted call with '?' when other chromats of the cell line disagree
		if(call.charAt(0) != '?'){
			int qual = (new Integer((SnpCommon.formatBaseCall(call))[1])).intValue();
			for(Iterator it = chrList.iterator(); it.hasNext(); ){
				String chr = (String)(it.next());
				String acall = (String)(cMap.get(chr));
				if(this.untrustChr(untrust, uCall, chr, acall)){
					continue;
				}
				if(acall.charAt(0) == '?'){
					continue;
				}
				if(call.indexOf('/') > -1 && acall.indexOf('/') == -1){
					call = "?" + call;
					break;
				} 
				// A homozygous call below quality 45 yields to the heterozygous reading, still
				// prefixed with '?'.
				if(call.indexOf('/') == -1 && acall.indexOf('/') > -1 && qual < 45){
					call = "?" + acall;
					break;
				}	
			}
			return call;
		}
		
		return call;
	}
	
	/**
	 * Returns the highest-quality call among the cell line's chromats outside the untrusted
	 * direction; ties keep the first one found. With none, the call itself is kept, prefixed with
	 * '?' if its base equals the untrusted call.
	 */
	public  String getTrustCall(List chrList, List chromats, Map cMap, String call, String uCall){
		String tmpCall = null; 
		int tmpQual = -1;
		for(Iterator it = chrList.iterator(); it.hasNext(); ){
			String chr = (String)(it.next());
			if(!chromats.contains(chr)){
				String acall = (String)(cMap.get(chr));
				int aqual = (new Integer((SnpCommon.formatBaseCall(acall))[1])).intValue();
				if(aqual > tmpQual){
					tmpCall = acall;
					tmpQual = aqual;
				}
			}
		}
		if(tmpCall == null){
			String base = (SnpCommon.formatBaseCall(call))[0];	
			if(SnpCommon.isSameCall(base, uCall)){
				return call.indexOf('?')>-1?call:"?"+call;				
			}else{
				return call;
			}
		}else{
			return tmpCall;
		}
		
	}
	
	/**
	 * Marks a position's direction untrusted when one kind of forward/reverse disagreement is both
	 * more than 5 and more than half the cell lines compared.
	 */
	public void evaluateUntrustCalls(){
		snpFilterLog.enter("<Function evaluateUntrustCalls>\n");
		for(int i=0; i<keepList.size(); i++){
			Integer pos = (Integer)keepList.get(i);
			
			int[] tmp = getPosDiffNumbers(pos);
			int fpDiff = tmp[0];
			int fnDiff = tmp[1];
			int diff = tmp[2];
			int fQual = tmp[3];
			int rQual = tmp[4];
			int counter = tmp[5];
			
			int maxDiff = Math.max( Math.max(diff, fpDiff), fnDiff);
			
			if(maxDiff <= 5){
				continue;
			}else{
				// Integer division: with counter 10 and fpDiff 7, 7 > 5 and 7 > 5, so the forward
				// direction is marked untrusted.
				if(maxDiff <= counter/2){
					continue;
				}else{
					String untrustDir, untrustCall;

					// Ties favour forward-heterozygous, then reverse-heterozygous; only plain base
					// mismatches fall back to the quality totals, where the lower-quality side is
					// untrusted.
					if(maxDiff == fpDiff){
						untrustDir = "F";
					}else if(maxDiff == fnDiff){
						untrustDir = "R";
					}else{
						if(fQual > rQual){
							untrustDir = "R";
						}else{
							untrustDir = "F";
						}	
					}
					if(untrustDir.equals("F")){
						untrustCall = this.getPosUntrustCall(pos, fChromats);
					}else{
						untrustCall = this.getPosUntrustCall(pos, rChromats);
					}
					untrustMap.put(pos, untrustDir);
					untrustCallMap.put(pos, untrustCall);
					snpFilterLog.add("untrust call : "+untrustCall+" at position " + pos + "\n");
				}
			}
		}
		snpFilterLog.exit("</Function evaluateUntrustCalls>\n");	
	}
	
	/**
	 * Returns the most frequent base, in ordered form, among the valid calls from the given
	 * direction's chromats at pos.
	 */
	public String getPosUntrustCall(Integer pos, List chromats){
		Map aMap = (Map)(callDic.get(pos));
		Map tmpMap = new HashMap();
		
		for(Iterator it = chromats.iterator(); it.hasNext(); ){
			String chr = (String)(it.next());
			String call = (String)(aMap.get(chr));
			if(this.validCall(call)){
				String[] temp = SnpCommon.formatBaseCall(call);
				String base = orderBase(temp[0]);
				if(tmpMap.containsKey(base)){
					int num = ((Integer)(tmpMap.get(base))).intValue();
					num++;
					tmpMap.put(base, new Integer(num));
				}else{
					tmpMap.put(base, new Integer(1));
				}
			}
		}
		int max = 0;
		String ret = null;
		// Among equal counts, the winner is whichever the HashMap yields first.
		for(Iterator ait = tmpMap.keySet().iterator(); ait.hasNext(); ){
			String x = (String)(ait.next());
			int num = ((Integer)(tmpMap.get(x))).intValue();
			if(num > max){
				max = num;
				ret = x;
			}
		}
		// Turns an ordered pair back into call form, e.g. "AG" becomes "A/G"; a single base is
		// returned unchanged.
		return ret.length()==1?ret:ret.substring(0,1) + "/" + ret.substring(1, 2);
	}
	
	/**
	 * Puts the two bases of a heterozygous call in alphabetical order without the slash, so "G/A"
	 * and "A/G" both give "AG".
	 */
	public String orderBase(String base){
		String[] tmp = base.split("/");
		if(tmp.length == 1){
			return base;
		}else{
			if(tmp[0].compareTo(tmp[1]) < 0){
				return tmp[0] + tmp[1];
			}else{
				return tmp[1] + tmp[0];
			}
		}		
	}
	
	/**
	 * Returns {fpDiff, fnDiff, diff, fQual, rQual, counter}, counting only cell lines that have a
	 * valid call in both directions.
	 */
	public int[] getPosDiffNumbers(Integer pos){
		int diff = 0;
		int fpDiff = 0;
		int fnDiff = 0;
		int fQual = 0;
		int rQual = 0;
		int counter = 0;
		Map aMap = (Map)(callDic.get(pos));
		
		for(Iterator it = cellLineMap.keySet().iterator(); it.hasNext(); ){
			String cl = (String)(it.next());
			List list = (List)(cellLineMap.get(cl));
			String[] ftemp = this.getDirectionCallInfo(list, aMap, fChromats);
			String[] rtemp = this.getDirectionCallInfo(list, aMap, rChromats);
			String fcall = ftemp[0];
			String rcall = rtemp[0];
			int fq = (new Integer(ftemp[1])).intValue();
			int rq = (new Integer(rtemp[1])).intValue();
			
			if(fcall == null || rcall == null){
				continue;
			}
						
			fQual += fq;
			rQual += rq;
			
			// fpDiff counts forward heterozygous against reverse homozygous, fnDiff the opposite,
			// and diff counts differing bases when both sides agree on zygosity.
			if(fcall.indexOf('/') > -1 && rcall.indexOf('/') == -1){
				fpDiff++;
			}else if(fcall.indexOf('/') == -1 && rcall.indexOf('/') > -1){
				fnDiff++;
			}else{
				diff += SnpCommon.isSameCall(fcall,rcall)? 0:1;			
			}
			counter++;
		}
		
		int[] ret = {fpDiff, fnDiff, diff, fQual, rQual, counter};
		return ret;
		
	}
	
	/**
	 * Returns the base and quality of the highest-quality valid call among the cell line's
	 * chromats in the given direction.
	 */
	public String[] getDirectionCallInfo(List list, Map aMap, List chromats){
		
		String call = null;
		int q = -1;
		for(Iterator ait = list.iterator(); ait.hasNext(); ){
			String chr = (String)(ait.next());
			String thisCall = (String)aMap.get(chr);
			if(!this.validCall(thisCall)){
				continue;
			}
			String[] temp = SnpCommon.formatBaseCall(thisCall);
			String base = temp[0];
			int qual = (new Integer(temp[1])).intValue();
			
			if(!chromats.contains(chr)){
				continue;
			}else{	
				if(call == null){
					call = base;
					q = qual;
				}else{
					// Strictly greater, so the earliest chromat wins a tie.
					if(qual > q){
						call = base;
						q = qual;
					}
				}
			}
		}
		// With no matching chromat the base is null and the quality "-1", which still parses as an
		// integer for the caller.
		String[] ret = {call, q+""};
		return ret;
	}
	
	/**
	 * A call is valid when its first character, or the one after a leading '?', is A, T, G or C.
	 */
	public boolean validCall(String call){
		char tcall;
		String baseCall = "ATGC";
		if(call.charAt(0) == '?'){
			tcall = call.charAt(1);
		}else{
			tcall = call.charAt(0);
		}
		if(baseCall.indexOf(tcall)>-1){
			return true;
		}else{
			return false;
		}
	}

	public void getPosCallDic(){
		
		for(int i=0; i<keepList.size(); i++){
			Integer pos = (Integer)(keepList.get(i));
			List homoList = new ArrayList();
			Map clMap = (Map)(posClDic.get(pos));
			Map ccMap = (Map)(callDic.get(pos));
			for(Iterator it = clMap.keySet().iterator(); it.hasNext(); ){
				String cl = (String)(it.next());
				String chr = (String)(clMap.get(cl));
				// "X" marks a cell line with no chromat at this position.
				if(chr.equals("X")){
					continue;
				}
				String call = (String)(ccMap.get(chr));
				if(call.charAt(0) != '?' && call.indexOf('/') == -1){
					if(!homoList.contains(call.substring(0, 1))){
						homoList.add(call.substring(0, 1));
					}
				}
			}
			posCallDic.put(pos, homoList);
		}
	}
	
	/**
	 * Builds posClDic from the cell line file, whose header row lists positions in the same column
	 * order as its data rows.
	 */
	public void getCellLineDataDic(){
		
		//create an List for all positions
		String[] positions = ((String)(rawClData.get(0))).split("\t");
		
		for(int i=1; i<positions.length; i++){
			Integer pos = new Integer(positions[i]);
			//construct base map <cellLine, chrName>
			Map baseMap = new HashMap();	
			for(int j=1; j<rawClData.size(); j++){
				String[] items = ((String)(rawClData.get(j))).trim().split("\t");
				String cl = items[0];
				// Only the last '/'-separated field of the cell is kept as the chromat name.
				String[] entry = items[i].split("/");
				baseMap.put(cl, entry[entry.length-1]);
			}
			posClDic.put(pos, baseMap);		
		}		
		
	}
	
	/**
	 * Keeps positions where both directions show a SNP, or where one does without internal
	 * disagreement; the rest are logged as discarded.
	 */
	public void getKeepList(){
		
		for(int i=0; i<posList.size(); i++){
			Integer pos = (Integer)(posList.get(i));
			Map baseMap = (Map)(callDic.get(pos));
			boolean[] fDir = this.checkSnpByDirection(baseMap, fChromats);
			boolean[] rDir = this.checkSnpByDirection(baseMap, rChromats);
	
			if(fDir[0] == true && rDir[0] == true){
				keepList.add(pos);
			}else if(fDir[0] == true && fDir[1] == false || (rDir[0] == true && rDir[1] == false)){
				keepList.add(pos);
			}else{
				snpFilterLog.add("discard position : "+pos+"\n");
				
			}
		}		

	}
	
	/**
	 * Returns {snp, same}: snp is set by any heterozygous call or by differing reads, same is
	 * cleared only by differing reads. Calls containing '?' are ignored.
	 */
	public boolean[] checkSnpByDirection(Map baseMap, List chromats){
		Iterator it = chromats.iterator();
		boolean snp = false;
		boolean same = true;
		String read = null;
		while(it.hasNext()){
			String chr = (String)(it.next());
			String call = (String)(baseMap.get(chr));
			if(call.indexOf("?") < 0){
				String thisRead;
				// A '/' after the first character marks a heterozygous call, compared by its first
				// three characters, e.g. "A/G".
				if(call.indexOf("/") > 0){
					snp = true;
					thisRead = call.substring(0, 3);
				}else{
					thisRead = call.substring(0, 1);
				}
				if(read == null){
					read = thisRead;
				}else{
					if(!SnpCommon.isSameCall(read, thisRead)){
						snp = true;
						same = false;
					}
				}			
			}
		}
		
		boolean[] ret = {snp, same};
		return ret;	
	}
	
	public void getAnalysisCallDic(){
		for(int i=0; i<posList.size(); i++){
			Integer pos = (Integer)(posList.get(i));
			//construct base map <chrName, base>
			Map baseMap = new HashMap();	
			for(int j=1; j<analysisData.size(); j++){
				String[] items = ((String)(analysisData.get(j))).trim().split("\t");
				String chr = items[0];
				// Column 0 holds the chromat name, so position i sits in column i+1.
				String call = items[i+1];
				baseMap.put(chr, call);
			}
			callDic.put(pos, baseMap);				
		}		
	}
	
	public void getCellLineMap(){
		for(Iterator it = fastaDic.keySet().iterator(); it.hasNext(); ){
			String chr = (String)(it.next());
			// The cell line is the token at the configured index after splitting the chromat name
			// on the configured delimiter.
			String cl = chr.split(config.getDelimeter())[config.getCellLinePos()];
			if(!cellLineMap.containsKey(cl)){
				cellLineMap.put(cl, new ArrayList());
			}
			List list = (List)(cellLineMap.get(cl));
			list.add(chr);
		}	
	}
	
	/**
	 * sort forward and reverse chromatograms by direction
	 */
	public void sortChromatByDirection(){	
		for(int i=1; i<rawChrData.size(); i++){
			String[] items = ((String)(rawChrData.get(i))).trim().split("\t");
			String chr = items[0];
			for(int j=1; j<items.length; j++){
				// The first cell whose fourth '/'-separated field is "F" or "R" decides the
				// chromat's direction; a chromat with neither goes in no list.
				String direction = items[j].split("/")[3];
				if(direction.equals("F")){
					fChromats.add(chr);
					break;
				}else if(direction.equals("R")){
					rChromats.add(chr);
					break;
				}
			}
		}
	}


	
}
