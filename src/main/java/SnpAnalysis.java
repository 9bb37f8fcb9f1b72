/*
 * Calls alleles at a set of backbone positions for every chromatogram listed in a tab-separated
 * raw data file, then writes a table of the positions that show variation. analyze runs fixed
 * stages that fill shared instance maps in order. First it records reference chromats per
 * position, direction and neighbour-base context. Next it records the distinct alleles and
 * strongest two-base peak ratios seen in qualified reads. It then derives one call per chromat per
 * position, and finally filters and pivots those calls into a chromat-by-position table. Each call
 * is decided from peak calls and areas in per-chromat .poly files and from quality strings, with
 * forward and reverse reads kept in separate dictionaries and a numeric reason code logged for
 * each decision.
 */
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A second analyze call on the same instance appends to the already filled posList, keepList and
 * dictionaries, because nothing here clears them.
 */
public class SnpAnalysis{

	private String chromatDir;
	private String backbone;
	private String outputDir;
	private SnpConfig config;
	private LogUtil log;
	private FileHandler handler;
	private LogUtil snpAnalysisLog;
	
	private String snpDataDir;
	
	private String rawFile;
	private List rawData;
	private String analysisFile;
	private String polyDir;
	private Map fastaDic;
	/**
	 * Maps each chromat name to its whitespace-separated quality values, which every quality
	 * helper below indexes by chromat position.
	 */
	private Map qualDic;
	/**
	 * Per direction, maps backbone position -> allele -> two-base neighbour context from
	 * getBaseAround -> "chr,qual,chrPos" of the reference chromat kept for that allele and
	 * context.
	 */
	private Map fRefDic;
	private Map rRefDic;
	/**
	 * Per direction, maps backbone position -> list of distinct raw alleles (entry[0], before any
	 * revCompSeq) from reads accepted by checkQualifiedRead.
	 */
	private Map fReadDic;
	private Map rReadDic;
	/**
	 * Per direction, maps backbone position -> alphabetically ordered two-base key such as "AG" ->
	 * "chr,ratio", holding the highest second/first peak area ratio seen among non-homo chromats.
	 */
	private Map fHeteDic;
	private Map rHeteDic;
	/**
	 * Chromat names whose first entry marked F (or R) says F (or R); each chromat lands in at most
	 * one list, and chromats in neither list are skipped by the dictionary builders.
	 */
	private List fChromats;
	private List rChromats;
	/**
	 * Cell-line identifiers from the homo file; this stays empty without one, so every homo-line
	 * check below is false for all chromats.
	 */
	private List homoClList;
	
	/**
	 * Backbone positions in header column order; index i here matches column i+1 of every raw data
	 * line, which every stage relies on.
	 */
	private List posList;
	private List keepList;
	/**
	 * Maps position -> chromat -> call string of the form allele(qual), e.g. "A(45)", "?A/G(28)"
	 * or "E(30)".
	 */
	private Map callDic;
	/**
	 * The same calls pivoted to chromat -> position, holding only kept positions.
	 */
	private Map callMap;
	
	/**
	 * Only stores paths and collaborators and creates empty containers; nothing is read until
	 * analyze, so posList stays empty until getRefChromatDic fills it.
	 */
	public SnpAnalysis(String chrDir, String fn, String outDir, SnpConfig conf, LogUtil mainLog){
		chromatDir= chrDir;	
		backbone = fn;	
		outputDir = outDir;
		config = conf;
		log = mainLog;
		handler = new FileHandler();
		snpAnalysisLog = new LogUtil(FileHelper.SNP_ANALYSIS_LOG);
		
		homoClList = new ArrayList();
		posList = new ArrayList();
		keepList = new ArrayList();
		callDic = new HashMap();
		callMap = new HashMap();
		fRefDic = new HashMap();
		rRefDic = new HashMap();
		fReadDic = new HashMap();
		rReadDic = new HashMap();
		fHeteDic = new HashMap();
		rHeteDic = new HashMap();
		fChromats = new ArrayList();
		rChromats = new ArrayList();
	}

	
	/**
	 * The stages must run in this order. getRefChromatDic builds posList and the direction lists
	 * that the later stages iterate, getChromatReadDic relies on them, checkSnp needs all three
	 * dictionary pairs, and organizeAnalysisData needs callDic. An IOException from any stage
	 * propagates and skips the final log write.
	 */
	public void analyze()	throws IOException{
		System.out.println("\tSnp Analysis...");
		snpAnalysisLog.enter("<Script Analyze>\n");

		snpDataDir = FileHelper.snpDataDir(outputDir, chromatDir);
		polyDir = FileHelper.polyDir(outputDir, chromatDir, config);
		rawFile = FileHelper.snpChromatRawDataFile(snpDataDir);

		rawData = handler.readFile(rawFile);
		
		analysisFile = FileHelper.snpAnalysisDataFile(snpDataDir);
		
		String fastaFile = FileHelper.fastaFile(snpDataDir);
		fastaDic = FileHandler.getAllFasta(fastaFile);
		
		String qualFile = FileHelper.qualFile(snpDataDir);
		qualDic = FileHandler.getAllFasta(qualFile);
		
		//get homo cell lines
		if(config.isHasHomoFile()){
			homoClList = SnpCommon.getHomoCellLines(config.getHomoFilePath());
		}
		
		//get reference chromats
		System.out.println("getRefChromatDic");
		getRefChromatDic();
		
		//get relevant chromats
		System.out.println("getChromatReadDic");
		getChromatReadDic();
		
		//get poly call for each chromat for each position
		System.out.println("checkSnp");
		checkSnp();
		
		//organize chromat call data into a map
		System.out.println("organizeAnalysisData");
		organizeAnalysisData();
		
		//write analysis data into a file 
		System.out.println("writeAnalysisDataFile");
		writeAnalysisDataFile();

		snpAnalysisLog.exit("</Script Analyze>\n");
		snpAnalysisLog.write(snpDataDir);
	}
	
	
	/**
	 * Writes a tab-separated table: the header lists kept positions in posList order, and each row
	 * is a chromat followed by its call at each kept position, e.g. "BackbonePosition\t120\t245"
	 * then "c1\tA(40)\t?A/G(22)". If no position was kept, callMap is empty and only the header
	 * line is written.
	 */
	public void writeAnalysisDataFile() throws IOException{
		List data = new ArrayList();
		Map dataMap = new LinkedHashMap();
		
		String header = "BackbonePosition";
		
		for(int i=0; i<posList.size(); i++){
			Integer pos = (Integer)posList.get(i);
			if(keepList.contains(pos)){
				header =  header + "\t" + ((Integer)posList.get(i)).toString();
			}
		}
		
		data.add( header + "\n");
		
		Object[] chrs = callMap.keySet().toArray();
		// Sorting the String keys orders rows by chromat name, independent of HashMap iteration
		// order.
		Arrays.sort(chrs);
		
		for(int i = 0; i<chrs.length; i++){
			String chr = (String)chrs[i];
			String line = chr;
			Map baseMap = (Map)callMap.get(chr);
			for(int j=0; j<posList.size(); j++){
				Integer pos = (Integer)posList.get(j);
				if(keepList.contains(pos)){
					// checkSnp stores a call for every chromat at every position, so this lookup
					// finds a value for each kept position.
					line = line + "\t" + (String)baseMap.get(pos);
				}
			}
			data.add(line + "\n");
		}
		
		handler.writeFile(analysisFile, data);
	}
	
	/**
	 * Pivots callDic from position->chromat to chromat->position for accepted positions only;
	 * getKeepList runs first because callDic holds every position.
	 */
	public void organizeAnalysisData(){
		snpAnalysisLog.enter("<Function organizeAnalysisData>\n");	
		getKeepList();
		
		for(int i=0; i<posList.size(); i++){
			Integer pos = (Integer)posList.get(i);
			if(keepList.contains(pos)){
				Map baseMap = (Map)callDic.get(pos);
				Iterator it = baseMap.keySet().iterator();
				while(it.hasNext()){
					String chr = (String)it.next();
					if(!callMap.containsKey(chr)){
						Map posMap = new HashMap();
						callMap.put(chr, posMap);
					}
					Map posMap = (Map)callMap.get(chr);
					String call = (String)baseMap.get(chr);
					posMap.put(pos,  call);
				}
			}
		}		
		snpAnalysisLog.exit("</Function organizeAnalysisData>\n");
	}
	
	/**
	 * A position is kept when at least one call is a two-allele call with no '?', or when two
	 * certain single calls start with different bases; calls starting with E or '?' are ignored.
	 * Example: A(50), ?G(20), G(48) sets allele A, skips ?G, then G differs, so the position is
	 * kept; A(50), A(44), E(30) is discarded and logged. HashMap order changes which call triggers
	 * the keep, not the outcome.
	 */
	public void getKeepList(){
		for(int i=0; i<posList.size(); i++){
			String allele = null;
			boolean keep = false;
			Integer pos = (Integer)posList.get(i);
			Map baseMap = (Map)callDic.get(pos);
			Iterator it = baseMap.keySet().iterator();
			while(it.hasNext()){
				String chr = (String)it.next();
				String call = (String)baseMap.get(chr);
				// Every call ends with "(qual)", so substring(0,1) always has a character to read.
				if(!call.substring(0,1).equals("E")){
					// "A/G(30)" splits into two parts, while a single-allele call such as "A(30)"
					// gives one, since the quality in parentheses holds no '/'.
					if(call.split("/").length == 2 &&  call.indexOf('?') < 0){//heterogeneous assured
						keep = true;
						break;
					}
					else if(call.indexOf('?') == 0){
						continue;
					}
					else if(allele == null){
						// The first base of the first certain single call becomes the value every
						// later certain call is compared with.
						allele = call.substring(0,1);
					}
					else{
						if(!allele.equals(call.substring(0,1))){
							keep = true;
							break;
						}
					}
				}
			}
			if(keep){
				keepList.add(pos);
			}
			else{
				snpAnalysisLog.add("discard position: " + pos + "\n");
			}
		}
	}
	
	/**
	 * For each position column i and each chromat line, derives a call and stores allele + "(" +
	 * quality + ")" under the chromat, so every chromat gets an entry at every position. N alleles
	 * and reads below getQualCutoff become "?"; homo-line reads and reads at or above
	 * getQualAssureHomo are taken as read; the rest go through the peak analysis for their own
	 * direction.
	 */
	public void checkSnp() throws IOException{
		snpAnalysisLog.enter("<Function checkSnp>\n");	
		
		for(int i=0; i<posList.size(); i++){
			Integer pos = (Integer)posList.get(i);
			Map map = new HashMap();
			
			snpAnalysisLog.enter("Position: " + pos + "\n");
			
			for(int j=1; j<rawData.size(); j++){
				String[] items = ((String)rawData.get(j)).trim().split("\t");
				String chr = items[0];
				// Column i+1 of each chromat line belongs to posList[i].
				String[] entry = items[i+1].split("/");
				// The cell line is the config-selected field of the chromat name split by the
				// configured delimiter, which String.split treats as a regular expression.
				String cl = chr.split(config.getDelimeter())[config.getCellLinePos()];
				
				int qual = new Integer(entry[1]).intValue();
				String direction = entry[3];				
				String reason;
				
				String allele;
				String[] value;
					
				if(entry[0].equals("N")){
					allele = "?";
					reason = "unsureQ";
				}
				else{
					// Homo cell lines bypass the quality cutoff: a homo-line read of any quality
					// is taken as read with reason homoQ.
					if(qual < config.getQualAssureHomo() && !homoClList.contains(cl)){
						if((qual < config.getQualCutoff()) || (qual >= config.getQualAssureHomo())){
							allele = "?";
							reason = "unsureQ";
						}
						else{	
							// Forward and reverse reads are judged only against references, read
							// lists and hete ratios of the same direction.
							if(direction.equals("F")){								
								value = getPolyByRefChromat(fRefDic, fReadDic, fHeteDic, pos, entry, chr);
							}
							else{
								value  = getPolyByRefChromat(rRefDic, rReadDic, rHeteDic, pos, entry, chr);
							}
							allele = value[0];
							reason = value[1];
						}
					}
					else{
						allele = direction.equals("R")? StringUtils.revCompSeq(entry[0]) : entry[0];
	
						reason = "homoQ";
					}					
				}
				// The quality in parentheses is always the raw entry quality, also for '?' calls,
				// e.g. "?(12)".
				map.put(chr, allele + "(" + qual + ")");
				snpAnalysisLog.add(chr + " -> " + allele + "(" + qual +")" +", reason = " + reason +  "\n");					
			}
			callDic.put(pos, map);
			snpAnalysisLog.exit(" \n");
		}
		
		snpAnalysisLog.exit("</Function checkSnp>\n");
	}
	
	/**
	 * Returns {call, reason}. A chromat that itself serves as a reference at this position keeps
	 * its read allele (isRef). An allele matching neither poly peak gives E. A single peak gives
	 * the allele. A second peak that a reference reproduces is cancelled as noise. Otherwise
	 * analyzeDoublePeak decides. A failed surrounding-quality test prefixes '?' to every outcome
	 * except isRef and E.
	 */
	public String[] getPolyByRefChromat(Map refDic, Map readDic, Map heteDic, Integer pos, String[] entry, String chr)
					throws IOException{
		String[] ret = new String[2];
		String allele;
		String reason;

		String direction = entry[3];
			
		// This test accepts the chromat when it is stored under any allele or context at this
		// position, not only the allele it reads.
		if(isChrInRefDic(refDic, pos, chr)){
			reason = "isRef";
			allele = (direction.equals("R")? StringUtils.revCompSeq(entry[0]) : entry[0]);
			ret[0] = allele;
			ret[1] = reason;
			return ret;
		}
		
		// This runs before any peak lookups: it verifies that poly position entry[2] really shows
		// the read allele as its first or second peak.
		if(indexError(entry, chr)){
			reason = "error";
			allele = "E";
			ret[0] = allele;
			ret[1] = reason;
			return ret;
		}

		int qual = new Integer(entry[1]).intValue();
		int chrPos = new Integer(entry[2]).intValue();
		// passQ is computed from quality averages around chrPos together with this base's own
		// quality.
		boolean passQ = passQualCutOff(qual, chrPos, (String)qualDic.get(chr));
				
		if(isSinglePeak(entry, chr)){ //single peak
			reason = "single";
			allele = direction.equals("R")? StringUtils.revCompSeq(entry[0]) : entry[0];
			allele = (passQ? "" : "?") + allele;
		}
		else{
			String[] peakInfo = getPeakInfo(chr, chrPos);
			boolean[] noiseCancelInfo = isNoiseCanceled(entry, refDic, pos, chr);
			
			if(noiseCancelInfo[0]){ //noise canceled
				reason = "canceled";
				// ret[1] true means the reference matched the first peak as the shadow of the
				// second, so the second peak becomes the call.
				if(noiseCancelInfo[1]){
					allele = direction.equals("R")? StringUtils.revCompSeq(peakInfo[1]) : peakInfo[1];
					System.out.println("dddddddd major peak canceled " + chr);
				}
				else{
					allele = direction.equals("R")? StringUtils.revCompSeq(peakInfo[0]) : peakInfo[0];
				}
				allele = (passQ? "" : "?") + allele;
			}
			else{
				String[] value =  analyzeDoublePeak(refDic, readDic, heteDic, pos, entry, chr, passQ); 
				allele = value[0];
				reason = value[1];
				// The '?' is added only once, so a double-peak result that is already uncertain is
				// not prefixed twice.
				if(!passQ && allele.indexOf('?') == -1){
					allele = '?' + allele;
				}				
			}			
				
		}
		
		ret[0] = allele;
		ret[1] = reason;
		return ret;
	}
	
	/**
	 * Chooses a check by which of the two poly peaks appear among the qualified read alleles for
	 * this position and direction, and by whether a reference in the same neighbour context exists
	 * for each peak. Both peaks read leads to the Ht checks; only the first among two or more
	 * alleles leads to the Homo checks; a single read allele matching one peak leads to the HomoHt
	 * or secondary checks; all other cases end in checkQuestionCallNoRef.
	 */
	public String[] analyzeDoublePeak(Map refDic, Map readDic, Map heteDic, Integer pos, String[] entry, String chr,
					boolean passQ) throws IOException{
		Map alleleMap1 = null;
		Map alleleMap2 = null;
			
		String direction = entry[3];
		
		int qual = new Integer(entry[1]).intValue();
		int chrPos = new Integer(entry[2]).intValue();
		
		// References count only when their neighbour bases equal this chromat's, so the same
		// allele stored for another context is not used.
		String baseAround = getBaseAround(chr, chrPos);
		
		List posReadList = (List)readDic.get(pos);
		Map posRefDic = (Map)refDic.get(pos);	
		Map posHeteDic = (Map)heteDic.get(pos);
		
		// allele is the poly file's first peak, which can differ from entry[0] when the read
		// allele is the second peak.
		String allele = getPeakInfo(chr, chrPos)[0];
		String peak2 = getPeakInfo(chr, chrPos)[1];
		
		if(posRefDic.containsKey(allele)){
			alleleMap1 = (Map)posRefDic.get(allele);
		}
		if(posRefDic.containsKey(peak2)){
			alleleMap2 = (Map)posRefDic.get(peak2);
		}
		
		if(posReadList.contains(allele) && posReadList.contains(peak2)){ // Ht
			if((alleleMap1!=null) && (alleleMap1.containsKey(baseAround)) && 
							(alleleMap2!= null) && (alleleMap2.containsKey(baseAround)) && 
							passQ){
				return checkHtByRef2((String)alleleMap1.get(baseAround), (String)alleleMap2.get(baseAround), 
								posHeteDic, allele, peak2, chrPos, direction, chr);
			}
			else if((alleleMap1!=null) && (alleleMap1.containsKey(baseAround)) && 
							((alleleMap2 == null) || (!alleleMap2.containsKey(baseAround))) && passQ){
				return checkHtByRef1((String)alleleMap1.get(baseAround), posHeteDic, allele, peak2, 
								chrPos, direction, chr);
			}
			else if(((alleleMap1!=null) && (alleleMap1.containsKey(baseAround))) || ((alleleMap2==null) ||(!alleleMap2.containsKey(baseAround)))
							|| (!passQ)){
				return checkHtNoRef(posHeteDic, allele, peak2, chrPos, direction, chr);
			}
			else{//alleleMap2 != null && alleleMap2.containsKey(baseAround)
				return checkHtByRef1_2((String)alleleMap2.get(baseAround), posHeteDic, allele, peak2, chrPos, direction, chr);
			}
		}
		else if((posReadList.size() >= 2) && (posReadList.contains(allele)) && (!posReadList.contains(peak2))){//Homo
			if((alleleMap1 != null) && (alleleMap1.containsKey(baseAround)) && passQ){
				return checkHomoByRef1((String)alleleMap1.get(baseAround), allele, peak2, chrPos, direction, chr);
			}
			else{
				return checkHomoNoRef(allele, peak2, chrPos, direction, chr);
			}
		}
		else if((posReadList.size() >= 2) && (!posReadList.contains(allele)) && (!posReadList.contains(peak2))){//?/?
			return checkQuestionCallNoRef(allele, peak2, chrPos, direction, chr);
		}
		// only one peak
		else if((posReadList.size() == 1) && (posReadList.contains(allele))){
			if((alleleMap1 != null) && (alleleMap1.containsKey(baseAround)) && passQ){
				return checkHomoHtByRef1((String)alleleMap1.get(baseAround), posHeteDic, allele, peak2, chrPos, direction, chr);
			}
			else{
				return checkHomoHtNoRef(posHeteDic, allele, peak2, chrPos, direction, chr);
			}
		}
		else if((posReadList.size() == 1) && (posReadList.contains(peak2))){
			if((alleleMap2 != null) && (alleleMap2.containsKey(baseAround)) && passQ){
				return checkHtByRef1_2((String)alleleMap2.get(baseAround), posHeteDic, allele, peak2, 
								chrPos, direction, chr);
			}
			else{
				return checkHtNoRef(posHeteDic, allele, peak2, chrPos, direction, chr);
			}
		}
		else if((posReadList.size() == 1) && (!posReadList.contains(allele)) && (!posReadList.contains(peak2))){
			return checkQuestionCallNoRef(allele, peak2, chrPos, direction, chr);
		}
		else{
			return checkQuestionCallNoRef(allele, peak2, chrPos, direction, chr);
		}
	}	
	
	/**
	 * Single-read-allele case without a usable reference, decided from raw peak areas only.
	 */
	public String[] checkHomoHtNoRef(Map posHeteDic, String allele, String allele2, int chrPos,
					String direction, String chr) throws IOException{
		String[] peakInfo = getPeakInfo(chr, chrPos);
		float area1 = (new Float(peakInfo[2])).floatValue();
		float area2 = (new Float(peakInfo[3])).floatValue();	
		return checkHomoHtNoNormalized(allele, allele2, area1, area2, direction, posHeteDic);
	}
	
	/**
	 * ref is a "chr,qual,chrPos" string from the reference dictionary. Its first peak area is
	 * compared with this read's first peak only when isNomalize accepts the neighbouring
	 * best-quality base in both chromats; otherwise the raw-area rules decide.
	 */
	public String[] checkHomoHtByRef1(String ref, Map posHeteDic,  String allele, 
					String allele2, int chrPos, String direction, String chr) throws IOException{
		String refChr;
		int refPos;
		
		String[] entry = ref.split(",");
		refChr = entry[0];
		refPos = (new Integer(entry[2])).intValue();
		
		String[] peakInfo = getPeakInfo(chr, chrPos);
		String[] refPeakInfo = getPeakInfo(refChr, refPos);
		
		float area1 = (new Float(peakInfo[2])).floatValue();
		float area2 = (new Float(peakInfo[3])).floatValue();
		float refArea = (new Float(refPeakInfo[2])).floatValue();

		String[] arInfo = getBestPeak(chr, chrPos);
		// offset is the distance from chrPos to the best neighbouring base (-2, -1 or +2), applied
		// at the reference position so both chromats are sampled at the same relative place.
		int offset = (new Integer(arInfo[0])).intValue() - chrPos;
		String[] refArInfo = getRefPeak(refChr, refPos, offset);	
		
		boolean nomalized = isNomalize(arInfo, refArInfo);
		
		if(nomalized){ // primary peak can be organized
			return checkHomoHtByRefPrimaryPeak(allele, allele2, area1, area2, refArea, direction, posHeteDic);
		}
		else{
			return checkHomoHtNoNormalized(allele, allele2, area1, area2, direction, posHeteDic);
		}
	}
	
	/**
	 * Decides from area2 and area2/area1. Above getHtPeak it gives a plain two-allele call (137);
	 * a negligible second peak gives the first allele (138); above getNoisePeak the hete
	 * dictionary decides (139); otherwise it gives '?' plus the first allele (140, or 141 when
	 * area2 equals getNoisePeak exactly).
	 */
	public String[] checkHomoHtNoNormalized(String allele, String allele2, float area1, float area2, String direction, Map posHeteDic){
		String reason;
		String call;

			if(area2 > config.getHtPeak()){
				call = formatHtCall(allele, allele2, direction);
				reason="137";
			}
			else if((area2 < 0.1) || ((area1 <= 1.0) && (area2/area1 < config.getNoiseRatio())) 
							|| ((area1 > 1.0) && (area2/area1 < 0.1))){
				call = direction.equals("R")? StringUtils.revCompSeq(allele) : allele;
				reason="138";
			}
			else if(area2 > config.getNoisePeak()){
				call = EvaluateHtCall(allele, allele2, area1, area2, direction, posHeteDic);
				reason="139";
			}
			else if(area2 < config.getNoisePeak()){
				call = "?"+ (direction.equals("R")? StringUtils.revCompSeq(allele) : allele);
				reason="140";
			}
			else{
				call = "?"+ (direction.equals("R")? StringUtils.revCompSeq(allele) : allele);
				reason="141";
			}

		String[] ret = new String[2];
		ret[0] = call;
		ret[1] = reason;
		return ret;
	}
	
	/**
	 * r = refArea1/area1 measures how far the first peak fell below the reference's first peak.
	 * Example: refArea1 0.9 and area1 0.5 give r 1.8, inside (1.4, 4), so a second peak above
	 * getNoisePeak gives a plain two-allele call (130). An r under 1.2 with a small second peak
	 * keeps the first allele (133).
	 */
	public String[] checkHomoHtByRefPrimaryPeak(String allele, String allele2, float area1, float area2, float refArea1
					, String direction, Map posHeteDic){
		String call;
		String reason;
		
		if((refArea1/area1)>1.4 && (refArea1/area1)<4 && area2>config.getNoisePeak()){
			call = formatHtCall(allele, allele2, direction);
			reason = "130";
		}
		else if((refArea1/area1)>1.4 && ((refArea1/area1)<4 || area1>0.2) && area2<config.getNoisePeak() &&area2>0.1){
			call = "?"+formatHtCall(allele, allele2, direction);
			reason = "131";
		}
		else if((refArea1/area1)>1.3 && ((refArea1/area1)<4 || area1>0.2) && (refArea1>1.5 || area1>1) && area2>config.getNoisePeak()){
			call = formatHtCall(allele, allele2, direction);
			reason = "132";
		}
		else if((refArea1/area1)<1.2 && area2<config.getNoisePeak()){
			call = direction.equals("R")? StringUtils.revCompSeq(allele) : allele;
			reason = "133";
		}
		else{
			if((area2 < 0.1) || ((area1 <= 1.0) && (area2/area1 < config.getNoiseRatio())) 
							|| ((area1 > 1.0) && (area2/area1 < 0.1))){
				call = direction.equals("R")? StringUtils.revCompSeq(allele) : allele;
				reason = "134";
			}
			else if(area2 < config.getNoisePeak()){
				call = "?" + (direction.equals("R")? StringUtils.revCompSeq(allele) : allele);
				reason = "135";
			}
			else{
				call = EvaluateHtCall(allele, allele2, area1, area2, direction, posHeteDic);
				reason = "136";
			}
		}
		
		String[] ret = new String[2];
		ret[0] = call;
		ret[1] = reason;
		return ret;
	}
	
	/**
	 * Always returns a '?' call: a two-allele one when area2 exceeds getHtPeak by more than 0.1,
	 * otherwise the first allele alone.
	 */
	public String[] checkQuestionCallNoRef(String allele, String allele2, int chrPos, 
					String direction, String chr) throws IOException{
		String call;
		String reason;
		
		String[] peakInfo = getPeakInfo(chr, chrPos);
		float area1 = (new Float(peakInfo[2])).floatValue();
		float area2 = (new Float(peakInfo[3])).floatValue();
		
		if(area2>(config.getHtPeak()+0.1)){
			call = "?" + formatHtCall(allele, allele2, direction);
			reason = "128";
		}
		else{
			call = "?" + (direction.equals("R")? StringUtils.revCompSeq(allele) : allele);
			reason = "129";
		}		

		String[] ret = new String[2];
		ret[0] = call;
		ret[1] = reason;
		return ret;
	}
	
	/**
	 * Homo case without a usable reference, decided from raw peak areas.
	 */
	public String[] checkHomoNoRef(String allele, String allele2, int chrPos, 
					String direction, String chr) throws IOException{
		String[] peakInfo = getPeakInfo(chr, chrPos);
		float area1 = (new Float(peakInfo[2])).floatValue();
		float area2 = (new Float(peakInfo[3])).floatValue();
		
		return checkHomoNoNormalized(allele, allele2, area1, area2, direction);
	}
	
	/**
	 * Ht case without a usable reference, decided from raw peak areas and the hete dictionary.
	 */
	public String[] checkHtNoRef(Map posHeteDic, String allele, String allele2, int chrPos, 
					String direction, String chr) throws IOException{
		String[] peakInfo = getPeakInfo(chr, chrPos);
		float area1 = (new Float(peakInfo[2])).floatValue();
		float area2 = (new Float(peakInfo[3])).floatValue();
		
		return checkHtNoNormalized(allele, allele2, area1, area2, direction, posHeteDic);
	}
	
	/**
	 * Uses the same normalization as checkHomoHtByRef1 but leads to the homo rules, which never
	 * consult the hete dictionary.
	 */
	public String[] checkHomoByRef1(String ref, String allele, String allele2, int chrPos, 
					String direction, String chr) throws IOException{
		String refChr;
		int refPos;
		
		String[] entry = ref.split(",");
		refChr = entry[0];
		refPos = (new Integer(entry[2])).intValue();
		
		String[] peakInfo = getPeakInfo(chr, chrPos);
		String[] refPeakInfo = getPeakInfo(refChr, refPos);
		
		float area1 = (new Float(peakInfo[2])).floatValue();
		float area2 = (new Float(peakInfo[3])).floatValue();
		float refArea = (new Float(refPeakInfo[2])).floatValue();

		//normalize ref and this peak
		String[] arInfo = getBestPeak(chr, chrPos);
		int offset = (new Integer(arInfo[0])).intValue() - chrPos;
		String[] refArInfo = getRefPeak(refChr, refPos, offset);
		
		boolean nomalized = isNomalize(arInfo, refArInfo);
		
		if(nomalized){ // primary peak can be organized
			return checkHomoByRefPrimaryPeak(allele, allele2, area1, area2, refArea, direction);
		}
		else{
			return checkHomoNoNormalized(allele, allele2, area1, area2, direction);
		}
	}	
	
	/**
	 * area2 must stay under getHtPeak for a certain first-allele call (125); above getHtPeak + 0.1
	 * it becomes an uncertain two-allele call (126); the 0.1 band between gives '?' plus the first
	 * allele (127). Example with getHtPeak 0.3: area2 0.25 gives 125, 0.45 gives 126 and 0.35
	 * gives 127.
	 */
	public String[] checkHomoNoNormalized(String allele, String allele2, float area1, float area2, String direction){
		String call;
		String reason;
		
		if(area2 < config.getHtPeak()){
			call =  direction.equals("R")? StringUtils.revCompSeq(allele) : allele;
			reason = "125";
		}
		else if(area2>(config.getHtPeak()+0.1)){
			call = "?" + formatHtCall(allele, allele2, direction);
			reason = "126";
		}
		else{
			call = "?" + (direction.equals("R")? StringUtils.revCompSeq(allele) : allele);
			reason = "127";
		}
		
		String[] ret = new String[2];
		ret[0] = call;
		ret[1] = reason;
		return ret;
	}	
	
	/**
	 * A first peak that did not fall by a factor of 1.4 below the reference (refArea1/area1 < 1.4)
	 * confirms the first allele (121) before area2 is looked at; otherwise the
	 * checkHomoNoNormalized thresholds apply (122 to 124).
	 */
	public String[] checkHomoByRefPrimaryPeak(String allele, String allele2, float area1, float area2, float refArea1
					, String direction){
		String call;
		String reason;
		
		if(refArea1/area1 < 1.4){
			call =  direction.equals("R")? StringUtils.revCompSeq(allele) : allele;
			reason = "121";
		}
		else if(area2 < config.getHtPeak()){
			call =  direction.equals("R")? StringUtils.revCompSeq(allele) : allele;
			reason = "122";
		}
		else if(area2>(config.getHtPeak()+0.1)){
			call = "?" + formatHtCall(allele, allele2, direction);
			reason = "123";
		}
		else{
			call = "?" + (direction.equals("R")? StringUtils.revCompSeq(allele) : allele);
			reason = "124";
		}
		
		String[] ret = new String[2];
		ret[0] = call;
		ret[1] = reason;
		return ret;
	}	
	
	/**
	 * ref belongs to a reference whose call is this read's second peak. Its first peak area is
	 * therefore passed as refArea2 and compared with this read's second peak area.
	 */
	public String[] checkHtByRef1_2(String ref, Map posHeteDic, String allele, 
					String allele2, int chrPos, String direction, String chr) throws IOException{
		String refChr;
		int refPos;
		
		String[] entry = ref.split(",");
		refChr = entry[0];
		refPos = (new Integer(entry[2])).intValue();
		
		String[] peakInfo = getPeakInfo(chr, chrPos);
		String[] refPeakInfo = getPeakInfo(refChr, refPos);
		
		float area1 = (new Float(peakInfo[2])).floatValue();
		float area2 = (new Float(peakInfo[3])).floatValue();
		float refArea = (new Float(refPeakInfo[2])).floatValue();

		//normalize ref and this peak
		String[] arInfo = getBestPeak(chr, chrPos);
		int offset = (new Integer(arInfo[0])).intValue() - chrPos;
		String[] refArInfo = getRefPeak(refChr, refPos, offset);
		
		boolean nomalized = isNomalize(arInfo, refArInfo);
		
		if(nomalized){ // secondary peak can be organized
			return checkHtByRefSecondaryPeak(allele, allele2, area1, area2, refArea, direction, posHeteDic);
		}
		else{
			return checkHtNoNormalized(allele, allele2, area1, area2, direction, posHeteDic);					
		}
	}
	
	/**
	 * Ht case where only the first peak has a reference in this context and passQ holds.
	 */
	public String[] checkHtByRef1(String ref1, Map posHeteDic, String allele, 
					String allele2, int chrPos, String direction, String chr) throws IOException{
		String refChr1;
		int refPos1;
		
		String[] entry1 = ref1.split(",");
		refChr1 = entry1[0];
		refPos1 = (new Integer(entry1[2])).intValue();
		
		String[] peakInfo = getPeakInfo(chr, chrPos);
		String[] refPeakInfo1 = getPeakInfo(refChr1, refPos1);
		
		float area1 = (new Float(peakInfo[2])).floatValue();
		float area2 = (new Float(peakInfo[3])).floatValue();
		float refArea1 = (new Float(refPeakInfo1[2])).floatValue();

		//normalize ref and this peak
		String[] arInfo = getBestPeak(chr, chrPos);
		int offset = (new Integer(arInfo[0])).intValue() - chrPos;
		String[] refArInfo1 = getRefPeak(refChr1, refPos1, offset);
		
		boolean nomalized = isNomalize(arInfo, refArInfo1);
		
		if(nomalized){ // primary peak can be organized
			return checkHtByRefPrimaryPeak(allele, allele2, area1, area2, refArea1, direction, posHeteDic);
		}
		else{
			return checkHtNoNormalized(allele, allele2, area1, area2, direction, posHeteDic);
		}
	}	
	
	/**
	 * Both references are normalized with the same offset. The first-peak reference wins when both
	 * normalize, and the raw-area rules apply when neither does.
	 */
	public String[] checkHtByRef2(String ref1, String ref2, Map posHeteDic, String allele, 
					String allele2, int chrPos, String direction, String chr) throws IOException{
		String refChr1, refChr2;
		int refPos1, refPos2;
		
		String[] entry1 = ref1.split(",");
		String[] entry2 = ref2.split(",");
		refChr1 = entry1[0];
		refChr2 = entry2[0];
		refPos1 = (new Integer(entry1[2])).intValue();
		refPos2 = (new Integer(entry2[2])).intValue();
		
		String[] peakInfo = getPeakInfo(chr, chrPos);
		String[] refPeakInfo1 = getPeakInfo(refChr1, refPos1);
		String[] refPeakInfo2 = getPeakInfo(refChr2, refPos2);
		
		float area1 = (new Float(peakInfo[2])).floatValue();
		float area2 = (new Float(peakInfo[3])).floatValue();
		float refArea1 = (new Float(refPeakInfo1[2])).floatValue();
		float refArea2 = (new Float(refPeakInfo2[2])).floatValue();

		//normalize ref and this peak
		String[] arInfo = getBestPeak(chr, chrPos);
		int offset = (new Integer(arInfo[0])).intValue() - chrPos;
		String[] refArInfo1 = getRefPeak(refChr1, refPos1, offset);
		String[] refArInfo2 = getRefPeak(refChr2, refPos2, offset);
		
		boolean nomalized1 = isNomalize(arInfo, refArInfo1);
		boolean nomalized2 = isNomalize(arInfo, refArInfo2);
		
		if(nomalized1){ // primary peak can be organized
			return checkHtByRefPrimaryPeak(allele, allele2, area1, area2, refArea1, direction, posHeteDic);
		}
		else if(nomalized2){ // secondary peak can be organized
			return checkHtByRefSecondaryPeak(allele, allele2, area1, area2, refArea2, direction, posHeteDic);
		}
		else{
			return checkHtNoNormalized(allele, allele2, area1, area2, direction, posHeteDic);
		}
	}	
	
	/**
	 * Like checkHomoHtNoNormalized, plus one more rule: a second peak above getNoisePeak whose
	 * ratio to the first exceeds getHtRatio is also a plain two-allele call (117). Example: with
	 * getNoisePeak 0.2 and getHtRatio 0.3, area1 1.0 and area2 0.4 give 117, unless area2 already
	 * passed getHtPeak (116).
	 */
	public String[] checkHtNoNormalized(String allele, String allele2, float area1, float area2, String direction, Map posHeteDic){
		String call;
		String reason;

			if(area2 > config.getHtPeak()){
				call = formatHtCall(allele, allele2, direction);
				reason="116";
			}
			else if(area2 > config.getNoisePeak() && (area2/area1 > config.getHtRatio())){
				call = formatHtCall(allele, allele2, direction);
				reason="117";
			}
			else if((area2 < 0.1) || ((area1 <= 1.0) && (area2/area1 < config.getNoiseRatio())) 
							|| ((area1 > 1.0) && (area2/area1 < 0.1))){
				call = direction.equals("R")? StringUtils.revCompSeq(allele) : allele;
				reason="118";
			}
			else if(area2 < config.getNoisePeak()){
				call = "?" + (direction.equals("R")? StringUtils.revCompSeq(allele) : allele);
				reason="119";
			}
			else{
				call = EvaluateHtCall(allele, allele2, area1, area2, direction, posHeteDic);
				reason="120";
			}

		String[] ret = new String[2];
		ret[0] = call;
		ret[1] = reason;
		return ret;
	}
	
	/**
	 * s = refArea2/area2 compares this read's second peak with the reference's main peak for that
	 * allele. Example: refArea2 1.0 and area2 0.4 give s 2.5; with area2 at least getNoisePeak
	 * that is a plain two-allele call (108). An s of 5 or more with a small area2 keeps the first
	 * allele (109).
	 */
	public String[] checkHtByRefSecondaryPeak(String allele, String allele2, float area1, float area2, float refArea2
					, String direction, Map posHeteDic){
		String call;
		String reason;


			if((refArea2/area2)>1.3){
				if(area2 >= config.getNoisePeak() && (refArea2/area2) < 5){
					call = formatHtCall(allele, allele2, direction);
					reason = "108";
				}
				else if(area2 < config.getNoisePeak() && (((refArea2/area2) >= 5) || (area2/area1 < config.getNoiseRatio()))){
					call = direction.equals("R")? StringUtils.revCompSeq(allele) : allele;
					reason = "109";
				}
				else if((area2 < 0.1) || ((area1 <= 1.0) && (area2/area1 < config.getNoiseRatio())) 
								|| ((area1 > 1.0) && (area2/area1 < 0.1))){
					call = direction.equals("R")? StringUtils.revCompSeq(allele) : allele;
					reason = "110";
				}
				else{
					if(area2 < config.getNoisePeak()){
						call = "?" + (direction.equals("R")? StringUtils.revCompSeq(allele) : allele);
						reason = "111";
					}
					else{
						call = "?"+ formatHtCall(allele, allele2, direction);
						reason = "112";
					}
				}
			}
			else{
				if((area2 < 0.1) || ((area1 <= 1.0) && (area2/area1 < config.getNoiseRatio())) 
								|| ((area1 > 1.0) && (area2/area1 < 0.1))){
					call = direction.equals("R")? StringUtils.revCompSeq(allele) : allele;
					reason = "113";
				}
				else if(area2 < config.getNoisePeak()){
					call = "?" + (direction.equals("R")? StringUtils.revCompSeq(allele) : allele);
					reason = "114";
				}
				else{
					call = EvaluateHtCall(allele, allele2, area1, area2, direction, posHeteDic);
					reason = "115";
				}
			}

		String[] ret = new String[2];
		ret[0] = call;
		ret[1] = reason;
		return ret;
	}	
	
	/**
	 * If peakDrop holds, a second peak above getNoisePeak is a plain two-allele call (100) and
	 * smaller ones get '?' (101, 102). Without a drop, a ratio under 1.2 with a small second peak
	 * keeps the first allele (103). The rest goes to the noise test, getNoisePeak, getHtPeak and
	 * the hete dictionary (104 to 107).
	 */
	public String[] checkHtByRefPrimaryPeak(String allele, String allele2, float area1, float area2, float refArea1
					, String direction, Map posHeteDic){
		String call;
		String reason;
		
		
			if(peakDrop(refArea1, area1, area2)){ 
				if(area2 > config.getNoisePeak()){
					call = formatHtCall(allele, allele2, direction);
					reason = "100";
				}	
				else if((area2 < 0.1) || ((area1 <= 1.0) && (area2/area1 < config.getNoiseRatio())) 
								|| ((area1 > 1.0) && (area2/area1 < 0.1))){
					call = "?" + (direction.equals("R")? StringUtils.revCompSeq(allele) : allele);
					reason = "101";
				}
				else{
					call = "?" + formatHtCall(allele, allele2, direction);
					reason = "102";
				}
			}
			else if((refArea1/area1)<1.2 && area2<config.getNoisePeak()){
				call =  direction.equals("R")? StringUtils.revCompSeq(allele) : allele;
				reason = "103";
			}
			else{
				if((area2 < 0.1) || ((area1 <= 1.0) && (area2/area1 < config.getNoiseRatio())) 
								|| ((area1 > 1.0) && (area2/area1 < 0.1))){
					call = direction.equals("R")? StringUtils.revCompSeq(allele) : allele;
					reason = "104";
				}
				else if(area2 < config.getNoisePeak()){
					call = "?" + (direction.equals("R")? StringUtils.revCompSeq(allele) : allele);
					reason = "105";
				}
				else if(area2 > config.getHtPeak()){
					call = formatHtCall(allele, allele2, direction);
					reason = "106";
				}
				else{
					call = EvaluateHtCall(allele, allele2, area1, area2, direction, posHeteDic);
					reason = "107";
				}
			}		

		String[] ret = new String[2];
		ret[0] = call;
		ret[1] = reason;
		return ret;
	}
	
	/**
	 * Compares this read's second/first area ratio with the strongest ratio stored for the same
	 * base pair in this direction. Below half of that ratio the first allele alone is returned;
	 * otherwise, or when no pair is stored, an uncertain two-allele call. Example: stored 0.8,
	 * area1 1.0 and area2 0.3 give 0.375 < 0.5, so the first allele.
	 */
	public String EvaluateHtCall(String allele, String allele2, float area1, float area2, 
					String direction, Map posHeteDic){
		String peaks;
		// The key is built in alphabetical order, as checkQualifiedHete writes it, so A with G and
		// G with A both look up "AG".
		if(allele.compareTo(allele2)<0){
			peaks = allele + allele2;
		}
		else{
			peaks = allele2 + allele;
		}
		
		if(posHeteDic.containsKey(peaks)){
			String[] value = ((String)posHeteDic.get(peaks)).split(",");

			float refRatio = (new Float(value[1])).floatValue();
			float ratio = area2/area1;
			if(ratio/refRatio < 0.5){
				return direction.equals("R")? StringUtils.revCompSeq(allele) : allele;
			}
			else{
				return "?" + formatHtCall(allele, allele2, direction);
			}
		}
		else{
			return "?" + formatHtCall(allele, allele2, direction);
		}	
	}
	
	/**
	 * True when r = refArea1/area1 lies in (1.4, 4), or in (1.3, 4) with refArea1 over 1.5 or
	 * area1 over 1. Example: refArea1 1.6 and area1 1.2 give 1.33, accepted by the second rule;
	 * refArea1 2.0 and area1 0.4 give 5, rejected.
	 */
	public boolean peakDrop(float refArea1, float area1, float area2){
		if((refArea1/area1)>1.4 && (refArea1/area1)<4){
			return true;
		}
		else if((refArea1/area1)>1.3 && (refArea1/area1)<4 && (refArea1>1.5||area1>1)){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Keeps the first-peak allele first and converts each allele separately with revCompSeq for R
	 * reads, so the two are never swapped.
	 */
	public String formatHtCall(String allele1, String allele2, String direction){
		String call1 = direction.equals("R")? StringUtils.revCompSeq(allele1) : allele1;
		String call2 = direction.equals("R")? StringUtils.revCompSeq(allele2) : allele2;
		return call1 + "/" + call2;	
	}
	
	/**
	 * Requires the read's best-neighbour call to end with the reference call at the offset
	 * position, and the two areas to differ by at most 25% of the larger one. Example: 0.8 and 0.7
	 * differ by 0.1/0.8 = 0.125, so true; 1.0 and 0.7 differ by 0.3, so false.
	 */
	public boolean isNomalize(String[] arInfo, String[] refArInfo){
		if(arInfo[3].endsWith(refArInfo[1])){ // same peak call
			float refArea = (new Float(refArInfo[0])).floatValue();
			float area = (new Float(arInfo[2])).floatValue();
			
			if(refArea > area){
				if(((refArea - area) / refArea) > 0.25){
					return false;
				}
				else{
					return true;
				}
			}
			else{
				if(((area - refArea) / area) > 0.25){
					return false;
				}
				else{
					return true;
				}
			}
		}
		else{
			return false;
		}
	}
	
	/**
	 * Returns {first-peak area, first-peak call} at pos + offset in the reference chromat. Poly
	 * line k + 1 describes chromat position k, the mapping every poly reader here uses.
	 */
	public String[] getRefPeak(String chr, int pos, int offset) throws IOException{
		String polyFn = new File(new File(polyDir), chr + ".poly").getAbsolutePath();
		List polyData = handler.readFile(polyFn);
		String[] data = ((String)polyData.get(pos + offset + 1)).trim().split("\\s+");

		String[] ret  = new String[2];
		ret[0] = data[3];
		ret[1] = data[0];
		
		return ret;
	}
	
	//results[0] = posInPoly, results[1] = maxqual, results[2] = peak area, results[3] = peak call
	public String[] getBestPeak(String chr, int pos) throws IOException{
		String polyFn = new File(new File(polyDir), chr + ".poly").getAbsolutePath();
		List polyData = handler.readFile(polyFn);
		String[] data;
		
		int maxQual = 0;
		int maxPos = -1;
		
		String[] quals = ((String)qualDic.get(chr)).trim().split("\\s+");
		for(int i=pos-2; i<pos+3; i++){
			if(i!=pos && i!=pos+1 && i>=0 && i<quals.length){
				if(new Integer(quals[i]).intValue()>maxQual){
					maxQual = new Integer(quals[i]).intValue();
					maxPos = i;
				}
			}
		}
		
		data = ((String)polyData.get(maxPos + 1)).trim().split("\\s+");
		float maxArea = (new Float(data[3])).floatValue();
		String maxCall = data[0];
		
		String[] ret = new String[4];
		ret[0] = (new Integer(maxPos)).toString();
		ret[1] = (new Integer(maxQual)).toString();
		ret[2] = (new Float(maxArea)).toString();
		ret[3] = maxCall; // first peak
		
		return ret;
	}
	
	/**
	 * Returns {canceled, majorCanceled}. The first branch finds a reference for the first peak in
	 * the same context. If it shows the same second peak with nearly equal area or ratio (within
	 * 0.1, or within 0.15 when its second peak exceeds 0.25), the second peak counts as shared
	 * noise. Example: areas 1.0 and 0.3 against a reference's 1.2 and 0.35 differ by 0.05, so
	 * canceled.
	 */
	public boolean[] isNoiseCanceled(String[] entry, Map refDic, Integer pos, String chr) throws IOException{
		boolean[] ret = new boolean[2];
		ret[0] = false;
		ret[1] = false;
		String refChr;
		int refChrPos;
		int chrPos = new Integer(entry[2]).intValue();
		String baseAround = getBaseAround(chr, chrPos);
		String[] value;
		
		String[] peakInfo = getPeakInfo(chr, chrPos);
		float area1 = (new Float(peakInfo[2])).floatValue();
		float area2 = (new Float(peakInfo[3])).floatValue();
		String allele = peakInfo[0];
		String peak2 = peakInfo[1];
		
		Map alleleMap = (Map)refDic.get(pos);
		
		if(alleleMap.containsKey(allele)){ // allele (first peak) exists in ref dic, old noise cancel
			Map baseMap = (Map)alleleMap.get(allele);
			if(baseMap.containsKey(baseAround)){
				value = ((String)baseMap.get(baseAround)).split(",");
				refChr = value[0];
				refChrPos = (new Integer(value[2])).intValue();
				
				String[] refPeakInfo = getPeakInfo(refChr, refChrPos);
				float refArea1 = (new Float(refPeakInfo[2])).floatValue();
				float refArea2 = (new Float(refPeakInfo[3])).floatValue();
				String refPeak2 = refPeakInfo[1];
				if(peak2.equals(refPeak2)){ // peak 2 equal
					if((Math.abs(area2 - refArea2) < 0.1) || (Math.abs(refArea2/refArea1 - area2/area1) < 0.1)){
						ret[0] = true;
					}
					else if((refArea2>0.25)&&((Math.abs(area2 - refArea2) < 0.15) || (Math.abs(refArea2/refArea1 - area2/area1) < 0.15))){
						ret[0] = true;
					}
				}
			}
		}
		else if(((area2/area1) > 0.75) && alleleMap.containsKey(peak2)){ // peak2 as major allele, might cancel major allele
			Map baseMap = (Map)alleleMap.get(peak2);
			if(baseMap.containsKey(baseAround)){
				value = ((String)baseMap.get(baseAround)).split(",");
				refChr = value[0];
				refChrPos = (new Integer(value[2])).intValue();
				
				String[] refPeakInfo = getPeakInfo(refChr, refChrPos);
				float refArea1 = (new Float(refPeakInfo[2])).floatValue();
				float refArea2 = (new Float(refPeakInfo[3])).floatValue();
				String refPeak2 = refPeakInfo[1];
				if(allele.equals(refPeak2)){ // peak 2 exists
					if(Math.abs(refArea2/refArea1 - area2/area1) < 0.2){
						System.out.println("new noise canceled");
						ret[0] = true;
						ret[1] = true;
					}					
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * A single peak is one where the poly line's second call is N with -1 in column 5, or where
	 * both calls are the same base.
	 */
	public boolean isSinglePeak(String[] entry, String chr) throws IOException{
		int chrPos = new Integer(entry[2]).intValue();
		
		String polyFn = new File(new File(polyDir), chr + ".poly").getAbsolutePath();
		List polyData = handler.readFile(polyFn);
		String[] data = ((String)polyData.get(chrPos + 1)).trim().split("\\s+");
		
		if((data[4].equals("N") && (new Integer(data[5]).intValue()==-1)) || 
						(data[0].equals(data[4]))){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Passes when both surrounding averages exceed getQualAroundCutoff, when the base's own
	 * quality and either average exceed getQualAroundCutoffHigh, or when any of the four averages
	 * from getAveQualAround and getAveQualAround3 exceeds getQualAssure.
	 */
	public boolean passQualCutOff(int qual, int chrPos, String quals){
		int[] aveQual = SnpCommon.getAveQualAround(chrPos, quals, 4);
		int[] aveQual3 = SnpCommon.getAveQualAround3(chrPos, quals, 4);
		
		if(((aveQual[0] > config.getQualAroundCutoff()) && (aveQual[1] > config.getQualAroundCutoff())) || 
						((qual > config.getQualAroundCutoffHigh()) &&
								((aveQual[0] > config.getQualAroundCutoffHigh()) || (aveQual[1] > config.getQualAroundCutoffHigh()))) ||
								(aveQual[0] > config.getQualAssure()) || (aveQual[1] > config.getQualAssure()) ||
								(aveQual3[0] > config.getQualAssure()) || (aveQual3[1] > config.getQualAssure())){
			return true;
		}
		else{ // low quality
			return false;
		}
	}
	
	/**
	 * False when the read allele equals either poly call at chrPos; a mismatch is printed and
	 * yields true.
	 */
	public boolean indexError(String[] entry, String chr) throws IOException{
		int chrPos = new Integer(entry[2]).intValue();
		
		String polyFn = new File(new File(polyDir), chr + ".poly").getAbsolutePath();
		List polyData = handler.readFile(polyFn);
		String[] data = ((String)polyData.get(chrPos + 1)).trim().split("\\s+");
		
		if(data[0].equals(entry[0]) || (data[4].equals(entry[0]))){
			return false;
		}
		else{
			System.out.println("index error:" + data[0] + " " + data[4] + entry[0]);
			return true;
		}
	}
	
	/**
	 * Scans every allele and context at this position and returns true if any stored reference
	 * string names chr.
	 */
	public boolean isChrInRefDic(Map refDic, Integer pos, String chr){
		
		Map posRefDic = (Map)refDic.get(pos);
		Iterator it = posRefDic.keySet().iterator();
		while(it.hasNext()){
			String call = (String)it.next();
			Map alleleMap = (Map)posRefDic.get(call);
			Iterator ait = alleleMap.keySet().iterator();
			while(ait.hasNext()){
				String baseAround = (String)ait.next();
				String tmpChr = ((String)alleleMap.get(baseAround)).split(",")[0];
				if(tmpChr.equals(chr)){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Every position gets empty read lists and hete maps in both directions, so later lookups
	 * never return null. Only reads with quality at least getQualCutoff are offered to the two
	 * checks.
	 */
	public void getChromatReadDic() throws IOException{
		snpAnalysisLog.enter("<Function getChromatReadDic>\n");	
		
		for(int i=0; i<posList.size(); i++){
			Integer pos = (Integer)posList.get(i);
			fReadDic.put(pos, new ArrayList());
			rReadDic.put(pos, new ArrayList());
			fHeteDic.put(pos, new HashMap());
			rHeteDic.put(pos, new HashMap());
		
			for(int j=1; j<rawData.size(); j++){
				String[] items = ((String)rawData.get(j)).trim().split("\t");
				String chr = items[0];
				String[] entry = items[i+1].split("/");
				
				if((new Integer(entry[1]).intValue()) >= config.getQualCutoff()){
					
					if(fChromats.contains(chr)){
						checkQualifiedRead(chr, pos, entry, fReadDic);
						checkQualifiedHete(chr, pos, entry, fHeteDic);
					}
					else if(rChromats.contains(chr)){
						checkQualifiedRead(chr, pos, entry, rReadDic);
						checkQualifiedHete(chr, pos, entry, rHeteDic);
					}
				}
			}
		}
		
		addRefHeteToLog();
		
		snpAnalysisLog.exit("</Function getChromatReadDic>\n");
	}
	
	/**
	 * Logs each position's forward and reverse hete entries as key and "chr,ratio".
	 */
	public void addRefHeteToLog(){
		for(int i=0; i<posList.size(); i++){
			Integer pos = (Integer)posList.get(i);
			snpAnalysisLog.add("ref hete for pos: " + pos + "\n");
			
			Map map = (Map)fHeteDic.get(pos);
			Iterator it = map.keySet().iterator();
			while(it.hasNext()){
				String call = (String)it.next();
				String value = (String)map.get(call);
				snpAnalysisLog.add("forward ref hete: " + call + " " + value + "\n");
			}

			map = (Map)rHeteDic.get(pos);
			it = map.keySet().iterator();
			while(it.hasNext()){
				String call = (String)it.next();
				String value = (String)map.get(call);
				snpAnalysisLog.add("reverse ref hete: " + call + " " + value + "\n");
			}
		}
	}
	
	/**
	 * Records, per two-base key, the chromat with the largest second/first area ratio. Only
	 * non-homo chromats with good surrounding quality and a second peak area over 0.25 count.
	 * Example: first G area 1.0 and second A area 0.4 make key "AG" with ratio 0.4, replacing a
	 * stored 0.3 but not a stored 0.5.
	 */
	public void checkQualifiedHete(String chr, Integer pos, String[] entry,
					Map heteDic) throws IOException{
		String cl = chr.split(config.getDelimeter())[config.getCellLinePos()];
		if(homoClList.contains(cl)){
			return;
		}
		
		Map map = (Map)heteDic.get(pos);
		int chrPos = new Integer(entry[2]).intValue();
		
		int[] aveQual = SnpCommon.getAveQualAround(new Integer(entry[2]).intValue(), (String)qualDic.get(chr), 4);
		int[] aveQual3 = SnpCommon.getAveQualAround3(new Integer(entry[2]).intValue(), (String)qualDic.get(chr), 4);
		
		// This test differs from passQualCutOff: it puts no condition on the base's own quality
		// and does not compare the getAveQualAround averages with getQualAssure.
		if(((aveQual[0] > config.getQualAroundCutoff()) && (aveQual[1] > config.getQualAroundCutoff())) ||
						((aveQual[0] > config.getQualAroundCutoffHigh()) || (aveQual[1] > config.getQualAroundCutoffHigh())) ||
						(aveQual3[0] > config.getQualAssure()) || (aveQual3[1] > config.getQualAssure())){
			String polyFn = new File(new File(polyDir), chr + ".poly").getAbsolutePath();
			List polyData = handler.readFile(polyFn);
			String[] data = ((String)polyData.get(chrPos + 1)).trim().split("\\s+");
			
			if(new Float(data[7]).floatValue()>0.25){ // second peak > 0.25
				String base1 = data[0];
				String base2 = data[4];
				String call;
				if(base1.compareTo(base2)<0)
				{
					call = base1+base2;
				}
				else
				{
					call = base2+base1;
				}
				// A second-peak area of 0.3 over a first-peak area of 0.6 gives 0.5.
				float ratio = new Float(data[7]).floatValue()/new Float(data[3]).floatValue();
				if(!map.containsKey(call)){ // for a new call
					map.put(call, chr + "," +  ratio);
				}
				else{
					String[] items = ((String)map.get(call)).split(",");
					if(ratio > (new Float(items[1])).floatValue()){
						map.put(call, chr + "," +  ratio);
					}
				}
			}
		}
	}
	
	/**
	 * Adds entry[0] to the position's list once. Homo-line reads are added without further checks,
	 * since the caller already required getQualCutoff; other reads need quality 35 or more plus
	 * the surrounding-quality test.
	 */
	public void checkQualifiedRead(String chr, Integer pos, String[] entry, Map readDic) throws IOException{
		List list = (List)readDic.get(pos);
		
		if(homoClList.size()>0){
			String cl = chr.split(config.getDelimeter())[config.getCellLinePos()];
			if(homoClList.contains(cl)){// for homo ref chromats
				if(!list.contains(entry[0])){
					list.add(entry[0]);
				}			
				return;
			}
		}
		
		if(new Integer(entry[1]).intValue() >=35){//low requirement
			int[] aveQual = SnpCommon.getAveQualAround(new Integer(entry[2]).intValue(), (String)qualDic.get(chr), 4);
			int[] aveQual3 = SnpCommon.getAveQualAround3(new Integer(entry[2]).intValue(), (String)qualDic.get(chr), 4);
			
			if(((aveQual[0] > config.getQualAroundCutoff()) && (aveQual[1] > config.getQualAroundCutoff())) ||
							((aveQual[0] > config.getQualAroundCutoffHigh()) || (aveQual[1] > config.getQualAroundCutoffHigh())) ||
							(aveQual3[0] > config.getQualAssure()) || (aveQual3[1] > config.getQualAssure())){
				
				if(!list.contains(entry[0])){
					list.add(entry[0]);
				}
			}
		}
	}
	
	/**
	 * Fills fChromats, rChromats and posList, then records reference chromats per allele and
	 * neighbour context for reads at or above getRefChromatQuality. With config.isHomoExist,
	 * positions left without any reference get one forced pick.
	 */
	public void getRefChromatDic() throws IOException{
		snpAnalysisLog.enter("<Function getRefChromatDic>\n");		
		
		sortChromatByDirection();
		
		// A non-numeric header column makes new Integer throw NumberFormatException.
		String[] positions = ((String)rawData.get(0)).split("\t");
		for(int i=1; i<positions.length; i++){		
			posList.add(new Integer(positions[i]));
		}
		
		for(int i=0; i<posList.size(); i++){
			Integer pos = (Integer)posList.get(i);
			fRefDic.put(pos, new HashMap());
			rRefDic.put(pos, new HashMap());
			
			for(int j=1; j<rawData.size(); j++){//for each chromat
				String[] items = ((String)rawData.get(j)).trim().split("\t");
				String chr = items[0];
				String[] entry = items[i+1].split("/");
				
				if(new Integer(entry[1]).intValue() >= config.getRefChromatQuality()){
					if(fChromats.contains(chr)){
						checkQualifiedRefChromat(chr, pos, entry, fRefDic);
					}
					else if(rChromats.contains(chr)){
						checkQualifiedRefChromat(chr, pos, entry, rRefDic);
					}
				}
			}
		}
		
		if(config.isHomoExist()){
			forceRefChromats(fRefDic, fChromats);
			forceRefChromats(rRefDic, rChromats);
		}
		
		addRefToLog();
		
		snpAnalysisLog.exit("</Function getRefChromatDic>\n");
	}
	
	/**
	 * Logs every stored reference as allele, context and "chr,qual,chrPos" for both directions.
	 */
	public void addRefToLog(){
		for(int i=0; i<posList.size(); i++){
			Integer pos = (Integer)posList.get(i);
			snpAnalysisLog.add("ref for pos: " + pos + "\n");
			
			Map aMap, bMap;
			aMap = (Map)fRefDic.get(pos);
			Iterator it = aMap.keySet().iterator();
			while(it.hasNext()){
				String a = (String)it.next();
				bMap = (Map)aMap.get(a);
				Iterator bit = bMap.keySet().iterator();
				while(bit.hasNext()){
					String b = (String)bit.next();
					snpAnalysisLog.add("forward ref: " + a + " " + b + " " + (String)bMap.get(b) + "\n");
				}
			}
			
			aMap = (Map)rRefDic.get(pos);
			it = aMap.keySet().iterator();
			while(it.hasNext()){
				String a = (String)it.next();
				bMap = (Map)aMap.get(a);
				Iterator bit = bMap.keySet().iterator();
				while(bit.hasNext()){
					String b = (String)bit.next();
					snpAnalysisLog.add("reverse ref: " + a + " " + b + " " + (String)bMap.get(b) + "\n");
				}
			}
		}
	}
	
	/**
	 * For positions without any reference in this direction, picks one read in a single pass. A
	 * candidate replaces the current pick only if its quality is strictly higher and its second
	 * peak area is no larger, starting from 2.0, so the result depends on line order: quality 40
	 * with 0.1, then 50 with 0.3, keeps the first.
	 */
	public void forceRefChromats(Map refDic, List chromats) throws IOException{
		for(int i=0; i<posList.size(); i++){
			Integer pos = (Integer)posList.get(i);
			
			Map map = (Map)refDic.get(pos);
			if(map.size()==0){
				
				int tempChrPos = -1;
				int tempQual = -1;
				float temp2ndPeak = 2.0f;
				String tempChr = "";
				String tempAllele = "";
				String tempBaseAround = "";
				
				for(int j=1; j<rawData.size(); j++){
					String[] items = ((String)rawData.get(j)).trim().split("\t");
					String chr = items[0];
					String[] entry = items[i+1].split("/");	
					int thisQual = new Integer(entry[1]).intValue();
					if(chromats.contains(chr) && thisQual>=config.getQualCutoff()){
						int thisChrPos = new Integer(entry[2]).intValue();
						float this2ndPeak = (new Float(getPeakInfo(chr, thisChrPos)[3])).floatValue();
						String thisAllele = entry[0];
						String thisBaseAround = getBaseAround(chr, thisChrPos);
						
						// Candidates also need passContQual with the arguments 2 and 35 on their
						// quality string.
						if(SnpCommon.passContQual(thisChrPos, (String)qualDic.get(chr), 2, 35) && (thisQual > tempQual)
									&& (this2ndPeak <= temp2ndPeak)){
							tempChrPos = thisChrPos;
							tempChr = chr;
							tempAllele = thisAllele;
							tempQual = thisQual;
							temp2ndPeak = this2ndPeak;
							tempBaseAround = thisBaseAround;
						}
					}
				}
				
				// tempQual stays -1 when no read qualified, so nothing is added and the position
				// keeps an empty map.
				if(tempQual>0){
					Map baseMap = new HashMap();
					baseMap.put(tempBaseAround, tempChr + "," + tempQual + "," + tempChrPos);
					map.put(tempAllele, baseMap);
				}
			}
		}
	}
	
	/**
	 * Returns strings that callers parse with new Float, read from poly line pos + 1 each time it
	 * is called.
	 */
	public String[] getPeakInfo(String chr, int pos) throws IOException{
		String polyFn = new File(new File(polyDir), chr + ".poly").getAbsolutePath();
		List polyData = handler.readFile(polyFn);
		String[] data = ((String)polyData.get(pos + 1)).trim().split("\\s+");
		
		String[] ret = new String[4];
		ret[0] = data[0];//allele
		ret[1] = data[4];//peak2
		ret[2] = data[3];//area1
		ret[3] = data[7];//area2
		
		return ret;
	}
	
	/**
	 * When a homo file supplied cell lines, only homo-line chromats whose 5-base window all
	 * reaches getRefChromatQuality become references, and no other chromat does. Without one, a
	 * chromat qualifies when the whole window reaches getRefChromatQualityHigh, or reaches
	 * getRefChromatQuality with low noise around.
	 */
	public void checkQualifiedRefChromat(String chr, Integer pos, String[] entry, Map refDic) throws IOException{
		
		String baseAround = getBaseAround(chr, new Integer(entry[2]).intValue());
		String allele = entry[0];
		int qual = (new Integer(entry[1])).intValue();
		int chrPos = (new Integer(entry[2])).intValue();
		boolean highQ = highQual(new Integer(entry[2]).intValue(), (String)qualDic.get(chr));
		boolean allHighQ = allHighQual(new Integer(entry[2]).intValue(), (String)qualDic.get(chr));
		boolean lowNoise = lowNoiseAround(chrPos, chr);
		
		if(homoClList.size()>0){
			String cl = chr.split(config.getDelimeter())[config.getCellLinePos()];
			if(homoClList.contains(cl) && highQ){
				populateRefMap(chr, pos, refDic, baseAround, allele, qual, chrPos);	
			}
		}
		else if(allHighQ || (highQ && lowNoise)){
			populateRefMap(chr, pos, refDic, baseAround, allele, qual, chrPos);
		}
	}
	
	/**
	 * Keeps one reference per allele and context. A later chromat replaces the stored one only
	 * with strictly higher quality, so ties keep the first; e.g. a stored quality of 40 gives way
	 * to 45.
	 */
	private void populateRefMap(String chr, Integer pos, Map refDic,
			String baseAround, String allele, int qual, int chrPos) {
		Map baseMap;
		
		Map map = (Map)refDic.get(pos);
		
		if(map.containsKey(allele)){
			baseMap = (Map)map.get(allele);
		}
		else{
			baseMap = new HashMap();
		}

		if(baseMap.containsKey(baseAround)){
			String[] items = ((String)baseMap.get(baseAround)).split(",");
			if((new Integer(items[1])).intValue() < qual){
				baseMap.put(baseAround, chr + "," +  qual + "," + chrPos); // keep the higher quality ref
			}
		}
		else{
			baseMap.put(baseAround, chr + "," +  qual + "," + chrPos);
		}

		map.put(allele, baseMap);
	}
	
	/**
	 * False if this base's second peak area exceeds 0.15, or if any line for chromat positions
	 * chrPos-2 to chrPos+2 has a second call other than N with first area under 5 times the
	 * second. Example: areas 1.0 and 0.25 give 4, so noisy; 1.0 and 0.15 give 6.7, so accepted.
	 */
	public boolean lowNoiseAround(int chrPos, String chr) throws IOException{
		boolean ret = true;
		String[] data;
		
		String polyFn = new File(new File(polyDir), chr + ".poly").getAbsolutePath();
		List polyData = handler.readFile(polyFn);
		
		int lineNum = chrPos+1;
		
		data = ((String)polyData.get(lineNum)).trim().split("\\s+");		
		if(new Float(data[7]).floatValue()>0.15){ //secondary check
			return false;
		}

		for(int i=lineNum-2; i<lineNum+3; i++){
			if(i>=1 && i<polyData.size()){
				data = ((String)polyData.get(i)).trim().split("\\s+");
				if(!data[4].equals("N") && new Float(data[3])/new Float(data[7]) < 5){//second peak within five times of the main peak
					return false;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * True only if every quality in the window chrPos-2 to chrPos+2, clipped to the string,
	 * reaches getRefChromatQualityHigh; a window with nothing inside the string returns true.
	 */
	public boolean allHighQual(int chrPos, String chrQuals){
		boolean ret = true;
		String[] quals = chrQuals.trim().split("\\s+");

		for(int i=chrPos-2; i<chrPos+3; i++){
			if(i>=0&&i<quals.length){
				if(new Integer(quals[i]).intValue()<config.getRefChromatQualityHigh()){ 
					return false;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Same window rule as allHighQual, checked against the lower getRefChromatQuality.
	 */
	public boolean highQual(int chrPos, String chrQuals){
		boolean ret = true;
		String[] quals = chrQuals.trim().split("\\s+");
		
		for(int i=chrPos-2; i<chrPos+3; i++){
			if(i>=0&&i<quals.length){
				if(new Integer(quals[i]).intValue()<config.getRefChromatQuality()){
					return false;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Returns the first calls of the neighbours on either side, read from poly lines pos (position
	 * pos-1) and pos+2 (position pos+1). When no line follows, N is used for the right neighbour.
	 * Example: C at pos-1 and T at pos+1 give "CT".
	 */
	public String getBaseAround(String chr, int pos) throws IOException{
		
		String polyFn = new File(new File(polyDir), chr + ".poly").getAbsolutePath();
		List polyData = handler.readFile(polyFn);
		String[] data5 = ((String)polyData.get(pos)).trim().split("\\s+");
		
		if((pos + 2)<polyData.size()){
			String[] data3 = ((String)polyData.get(pos + 2)).trim().split("\\s+");
			return data5[0] + data3[0];
		}
		else{
			return data5[0] + "N";
		}
	}	
	
	/**
	 * A chromat's direction comes from its first position entry marked F or R. Entries with other
	 * markers are passed over, and a chromat with none goes in neither list.
	 */
	public void sortChromatByDirection(){
		for(int i=1; i<rawData.size(); i++){
			String[] items = ((String)rawData.get(i)).trim().split("\t");
			String chr = items[0];
			for(int j=1; j<items.length; j++){
				String direction = items[j].split("/")[3];
				if(direction.equals("F")){
					fChromats.add(chr);
					break;
				}
				else if(direction.equals("R")){
					rChromats.add(chr);
					break;
				}
			}
		}
	}
}
