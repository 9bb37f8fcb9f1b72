/*
 * Assigns a base call to every chromat at every backbone position of a raw chromat table, then
 * writes a matrix of the calls for positions that look polymorphic. analyze runs the steps in a
 * fixed order, and they share state through fields: getRefChromatDic fills posList, the direction
 * lists and the reference maps; getChromatReadDic collects qualified read alleles and heterozygous
 * area ratios; checkSnp fills callDic; organizeAnalysisData picks keepList and turns callDic into
 * callMap; writeAnalysisDataFile prints callMap. Middle-quality reads go through
 * getPolyByRefChromat, which weighs peak areas from per-chromat .poly files against a reference
 * read with the same flanking bases.
 */
package misc;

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
 * Row 0 of the raw table lists backbone positions after its first column. Each later row holds a
 * chromat id and then one tab-separated entry per position, which is split on '/' into base,
 * quality, chromat position and direction (F or R).
 */
public class SnpAnalysis {
	private String chromatDir, backbone, outputDir;
	private SnpConfig config;
	private LogUtil log;
	private FileHandler handler;
	private LogUtil snpAnalysisLog;
	private String snpDataDir;
	private String rawFile;
	/**
	 * Lines of the raw chromat file; index 0 is the header, so every per-row loop starts at 1.
	 */
	private List rawData;
	private String analysisFile, polyDir;
	/**
	 * qualDic is looked up by chromat id and parsed as whitespace-separated integers indexed by
	 * 0-based base position. fRefDic and rRefDic map position to allele to flanking-base pair to a
	 * "chrId,quality,chromatPos" string naming the chosen reference read.
	 */
	private Map fastaDic, qualDic, fRefDic, rRefDic;
	/**
	 * fReadDic and rReadDic map position to the list of distinct alleles seen in qualified reads.
	 * fHeteDic and rHeteDic map position to a sorted two-base key such as "AG" and a "chrId,ratio"
	 * string holding the highest secondary/primary area ratio seen for that pair.
	 */
	private Map fReadDic, rReadDic, fHeteDic, rHeteDic;
	/**
	 * posList keeps header positions in column order; keepList collects the positions judged
	 * polymorphic; homoClList holds cell line names treated as homozygous.
	 */
	private List fChromats, rChromats, homoClList, posList, keepList;
	/**
	 * callDic maps position to chromat id to call string; callMap holds the same calls turned
	 * around (chromat to position to call), for kept positions only.
	 */
	private Map callDic, callMap;

	/**
	 * 
	 * @param chrDir
	 *            chromat directory
	 * @param fn
	 *            backbone file
	 * @param outDir
	 *            output directory
	 * @param conf
	 * @param mainLog
	 */
	public SnpAnalysis(String chrDir, String fn, String outDir,
			SnpConfig conf, LogUtil mainLog) {
		
		chromatDir = chrDir;
		backbone = fn;
		outputDir = outDir;
		config = conf;
		log = mainLog;
		// The analysis log is separate from mainLog and is written into the snp data directory at
		// the end of analyze.
		handler = new FileHandler();
		snpAnalysisLog = new LogUtil(FileHelper.SNP_ANALYSIS_LOG);
		
		// All collections start empty and are only appended to by the steps; homoClList stays
		// empty unless a homozygous cell line file is configured.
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
	 * 
	 * @throws IOException
	 */
	public void analyze() throws IOException {
		System.out.println("\tSnp Analysis...");
		snpAnalysisLog.enter("<Script Analyze>\n");
		

		// polyDir must be set here before any method that opens a chromat's .poly file, since each
		// of those builds its path from this field.
		snpDataDir = FileHelper.snpDataDir(outputDir, chromatDir);
		polyDir = FileHelper.polyDir(outputDir, chromatDir, config);
		rawFile = FileHelper.snpChromatRawDataFile(snpDataDir);
		rawData = handler.readFile(rawFile);
		analysisFile = FileHelper.snpAnalysisDataFile(snpDataDir);

		// read all chromat.fasta into a hash map
		String fastaFile = FileHelper.fastaFile(snpDataDir);
		// qualDic values feed every quality-window test below, keyed by the same chromat ids as
		// items[0] of the raw rows.
		fastaDic = FileHandler.getAllFasta(fastaFile);

		// read all chromat.qual into a hash map
		String qualFile = FileHelper.qualFile(snpDataDir);
		qualDic = FileHandler.getAllFasta(qualFile);

		// A loaded homozygous list changes reference selection, read qualification and calling:
		// those cell lines are trusted without the usual peak and window tests.
		if (config.isHasHomoFile()) {
			homoClList = SnpCommon.getHomoCellLines(config.getHomoFilePath());
		}

		System.out.println("getRefChromatDic");
		// load all chromat id in a hash map, read qualified reads from raw data
		getRefChromatDic();
		System.out.println("getChromatReadDic");
		getChromatReadDic();
		System.out.println("checkSnp");
		// checkSnp needs posList, both reference maps and both read and hete maps filled by the
		// two calls above; organizeAnalysisData then reads callDic.
		checkSnp();
		System.out.println("organizeAnalysisData");
		organizeAnalysisData();
		System.out.println("writeAnalysisDataFile");
		writeAnalysisDataFile();


		snpAnalysisLog.exit("</Script Analyze>\n");
		// The log is written only when every step returns normally; an IOException from any step
		// propagates and leaves it unwritten.
		snpAnalysisLog.write(snpDataDir);
	}

	/**
	 * 
	 * @throws IOException
	 */
	public void writeAnalysisDataFile() throws IOException {
		List data = new ArrayList();
		Map posCl = new LinkedHashMap();
		String header = "BackbonePosition";

		// Header columns follow posList order, not the order of keepList, so the header and each
		// row list kept positions in raw header order.
		for (int i = 0; i < posList.size(); i++) {
			Integer pos = (Integer) posList.get(i);
			if (keepList.contains(pos)) {
				header += "\t" + ((Integer) posList.get(i)).toString();
			}
		}

		data.add(header + "\n");
		// Rows are chromat ids in ascending String order. callMap only gains chromats once some
		// position is kept, so with no kept position the file holds just the header line.
		Object[] chrs = callMap.keySet().toArray();
		Arrays.sort(chrs);
		for (int i = 0; i < chrs.length; i++) {
			String chr = (String) chrs[i];
			String line = chr;
			Map baseMap = (Map) callMap.get(chr);

			// Every kept position has a call for every chromat, because checkSnp stores one for
			// each raw row at each position, so baseMap.get(pos) finds a value.
			for (int j = 0; j < posList.size(); j++) {
				Integer pos = (Integer) posList.get(j);

				if (keepList.contains(pos)) {
					line += "\t" + (String) baseMap.get(pos);
				}
			}
			data.add(line + "\n");
		}
		handler.writeFile(analysisFile, data);
	}

	/**
	 * 
	 */
	public void organizeAnalysisData() {
		snpAnalysisLog.enter("<Function organizeAnalysisData>\n");
		// getKeepList must run first; it appends to keepList, which both this loop and
		// writeAnalysisDataFile test with contains.
		getKeepList();

		for (int i = 0; i < posList.size(); i++) {
			Integer pos = (Integer) posList.get(i);
			if (keepList.contains(pos)) {
				Map baseMap = (Map) callDic.get(pos);
				Iterator it = baseMap.keySet().iterator();
				while (it.hasNext()) {
					String chr = (String) it.next();
					// A chromat's inner map is created the first time it appears at a kept
					// position, e.g. callDic {120: {c1: "A(40)"}} becomes callMap {c1: {120:
					// "A(40)"}}.
					if (!callMap.containsKey(chr)) {
						callMap.put(chr, new HashMap());
					}
					Map posMap = (Map) callMap.get(chr);
					String call = (String) baseMap.get(chr);
					posMap.put(pos, call);
				}
			}
		}
		snpAnalysisLog.exit("</Function organizeAnalysisData>\n");
	}

	/**
	 * 
	 */
	public void getKeepList() {
		// A position is kept when some call is a confident heterozygote (two '/' pieces, no '?')
		// or when two confident homozygous calls start with different bases; "E" calls and calls
		// starting with '?' are ignored. The result does not depend on HashMap order, since either
		// condition is met whichever order the calls arrive in.
		for (int i = 0; i < posList.size(); i++) {
			String allele = null;
			boolean keep = false;
			Integer pos = (Integer) posList.get(i);
			Map baseMap = (Map) callDic.get(pos);
			Iterator it = baseMap.keySet().iterator();
			while (it.hasNext()) {
				String chr = (String) it.next();
				String call = (String) baseMap.get(chr);
				// Stored calls end with "(qual)", so the tests look only at the first character or
				// count '/' pieces; e.g. "A/G(30)" splits into two pieces and keeps the position
				// at once.
				if (call.substring(0, 1).equals("E")) {
					continue;
				} else if ((call.split("/").length == 2) //true = Ref chromat exist, call is a Ht call
						&& (call.indexOf('?') < 0)// true = have Ref chromat, no '?'
				) {
					keep = true;
					break;
				} else if (call.indexOf('?') == 0) {
					continue;
				}
				
				// Example: calls A(40), ?G(20), G(38); the first sets allele A, the second is
				// skipped, the third starts with G, so the position is kept.
				if (allele == null) {
					allele = call.substring(0, 1);
				} else {
					if (!allele.equals(call.substring(0, 1))) {
						keep = true;
						break;
					}
				}
			}
			if (keep) {
				keepList.add(pos);
			} else {
				snpAnalysisLog.add("discard position: " + pos + "\n");
			}
		}
	}

	/**
	 * 
	 * @throws IOException
	 */
	public void checkSnp() throws IOException {
		snpAnalysisLog.enter("<Function checkSnp>\n");

		// Position index i reads column i + 1 of every raw row, so posList order must match the
		// header columns read in getRefChromatDic.
		for (int i = 0; i < posList.size(); i++) {
			Integer pos = (Integer) posList.get(i);
			Map map = new HashMap();
			snpAnalysisLog.enter("Position: " + pos + "\n");
			for (int j = 1; j < rawData.size(); j++) {
				String[] items = ((String) rawData.get(j)).trim().split("\t");
				String chr = items[0];
				String[] entry = items[i + 1].split("/");
				// The cell line name is the configured field of the chromat id after splitting on
				// the configured delimiter, which String.split treats as a regular expression.
				String cl = chr.split(config.getDelimeter())[config.getCellLinePos()];
				int qual = new Integer(entry[1]);
				String direction = entry[3];
				String allele = null;
				String reason = null;
				// The tests run in order: an N base is uncertain, high quality or a homozygous
				// cell line takes the read base as is, the band from qualCutoff up to
				// qualAssureHomo goes to peak analysis, and anything lower is uncertain.
				if (entry[0].equals("N")) { // if base is N, report unsureQ
					allele = "?";
					reason = "unsureQ";
				} else if ((qual >= config.getQualAssureHomo()) // high quality, or cl is a homozygous cell line
						|| (homoClList.contains(cl)) 
				) {
					allele = (direction.equals("R") ? StringUtils.revCompSeq(entry[0]) : entry[0]);
					reason = "homoQ";
				} else if (qual >= config.getQualCutoff()
						&& qual < config.getQualAssureHomo()) {
					String[] value;
					// The forward or reverse maps are chosen from the entry's own direction field
					// here, while they were filled by fChromats and rChromats membership.
					if (direction.equals("F")) {
						value = getPolyByRefChromat(fRefDic, fReadDic,
								fHeteDic, pos, entry, chr);
					} else {
						value = getPolyByRefChromat(rRefDic, rReadDic,
								rHeteDic, pos, entry, chr);
					}
					allele = value[0];
					reason = value[1];
				} else { // don't know
					allele = "?";
					reason = "unsureQ";
				}

				// The stored call carries the read quality in parentheses, e.g. "?A/G(18)"; the
				// reason code is only logged, and getKeepList relies on this layout.
				map.put(chr, allele + "(" + qual + ")");
				snpAnalysisLog.add(chr + " -> " + allele + "(" + qual + ")"
						+ ", reason = " + reason + "\n");
			}
			callDic.put(pos, map);
			snpAnalysisLog.exit(" \n");
		}
		snpAnalysisLog.exit("</Function checkSnp>\n");
	}

	/**
	 * 
	 * @param refDic
	 * @param readDic
	 * @param heteDic
	 * @param pos
	 * @param entry
	 * @param chr
	 * @return
	 * @throws IOException
	 */
	public String[] getPolyByRefChromat(Map refDic, Map readDic, Map heteDic,
			Integer pos, String[] entry, String chr) throws IOException {
		String reason = null;
		String allele = null;
		String direction = entry[3];

		// A chromat already chosen as reference for this position, in any allele and flank slot,
		// keeps its own base with no peak analysis.
		if (isChrInRefDic(refDic, pos, chr)) {
			reason = "isRef";
			allele = (direction.equals("R") ? StringUtils.revCompSeq(entry[0]) : entry[0]);
			String[] ret = { allele, reason };
			return ret;
		} else if (indexError(entry, chr)) {
			reason = "error";
			allele = "E";
			String[] ret = { allele, reason };
			return ret;
		}

		int qual = new Integer(entry[1]).intValue();
		int chrPos = new Integer(entry[2]).intValue();
		// passQ does not stop a call; it only decides whether a '?' is prefixed, and in
		// analyzeDoublePeak a false value rules out every reference-based decider.
		boolean passQ = passQualCutOff(qual, chrPos, (String) qualDic.get(chr));
		// For a single peak the raw base from the entry is used, while the branches below use the
		// primary or secondary call read from the .poly file.
		if (isSinglePeak(entry, chr)) {
			reason = "single";
			allele = (direction.equals("R") ? StringUtils.revCompSeq(entry[0]) : entry[0]);
			allele = (passQ ? "" : "?") + allele;
		} else {
			String[] peakInfo = getPeakInfo(chr, chrPos);
			boolean[] noiseCancelInfo = isNoiseCanceled(entry, refDic, pos, chr);

			// noiseCancelInfo[1] means the reference had the two peaks swapped, so the secondary
			// allele is called; otherwise the secondary peak is taken as noise and the primary is
			// called.
			if (noiseCancelInfo[0]) { // canceled
				reason = "canceled";
				if (noiseCancelInfo[1]) {
					allele = (direction.equals("R") ? StringUtils.revCompSeq(peakInfo[1]) : peakInfo[1]);
					System.out.println("dddddddd major peak canceled " + chr);
				} else {
					allele = (direction.equals("R") ? StringUtils.revCompSeq(peakInfo[0]) : peakInfo[0]);
				}
				allele = (passQ ? "" : "?") + allele;
			} else {
				String[] value = analyzeDoublePeak(refDic, readDic, heteDic,
						pos, entry, chr, passQ);

				allele = value[0];
				reason = value[1];

				// Deciders may already prefix '?', so a failing passQ adds one only when none is
				// present: "A" becomes "?A" but "?A/G" stays unchanged.
				if (!passQ && allele.indexOf('?') == -1) {
					allele = '?' + allele;
				}
			}
		}

		String[] ret = { allele, reason };
		return ret;
	}

	/**
	 * 
	 * @param refDic
	 * @param readDic
	 * @param heteDic
	 * @param pos
	 * @param entry
	 * @param chr
	 * @return
	 * @throws IOException
	 */
	public String[] analyzeDoublePeak(Map refDic, Map readDic, Map heteDic,
			Integer pos, String[] entry, String chr, boolean passQ)
			throws IOException {
		Map alleleMap1 = null, alleleMap2 = null;
		String direction = entry[3];
		int qual = new Integer(entry[1]).intValue();
		int chrPos = new Integer(entry[2]).intValue();
		// baseAround is the two bases flanking chrPos in this read; a reference is only used when
		// it was stored under the same flank.
		String baseAround = getBaseAround(chr, chrPos);
		// These three lookups come from the maps for this read's direction, and each exists for
		// every posList position because the earlier steps create them up front.
		List posReadList = (List) readDic.get(pos);
		Map posRefDic = (Map) refDic.get(pos);
		Map posHeteDic = (Map) heteDic.get(pos);
		String allele = getPeakInfo(chr, chrPos)[0];
		String allele2 = getPeakInfo(chr, chrPos)[1];

		// alleleMap1 and alleleMap2 stay null when no reference read carries that allele at this
		// position.
		if (posRefDic.containsKey(allele)) {
			alleleMap1 = (Map) posRefDic.get(allele);
		}
		if (posRefDic.containsKey(allele2)) {
			alleleMap2 = (Map) posRefDic.get(allele2);
		}
		// Example: qualified reads saw both A and G, references exist for both under this flank
		// and passQ holds, so checkHtByRef2 weighs both; with passQ false the same read goes to
		// checkHtNoRef.
		if (posReadList.contains(allele) && posReadList.contains(allele2)) { //两个peak都有ref
			if ((alleleMap1 != null) && alleleMap1.containsKey(baseAround)
					&& (alleleMap2 != null) && alleleMap2.containsKey(baseAround) && passQ) {
				return checkHtByRef2((String) alleleMap1.get(baseAround),
						(String) alleleMap2.get(baseAround), posHeteDic,
						allele, allele2, chrPos, direction, chr);
			} else if ((alleleMap1 != null) && alleleMap1.containsKey(baseAround) && 
							(alleleMap2==null || !alleleMap2.containsKey(baseAround)) && passQ) {
				return checkHtByRef1((String) alleleMap1.get(baseAround),
						posHeteDic, allele, allele2, chrPos, direction, chr);
			} else if (!((alleleMap1 != null) && alleleMap1.containsKey(baseAround)) && (alleleMap2!=null && (alleleMap2.containsKey(baseAround))) && passQ) {
				return checkHtByRef1_2((String) alleleMap2.get(baseAround),
						posHeteDic, allele, allele2, chrPos, direction, chr);
			} else {
				return checkHtNoRef(posHeteDic, allele, allele2, chrPos, direction, chr);
			}
		}
		else if (posReadList.size() >= 2 && posReadList.contains(allele) && !posReadList.contains(allele2)) { //只有第一个peak有ref
			if ((alleleMap1 != null) && alleleMap1.containsKey(baseAround) && passQ) {
				return checkHomoByRef1((String) alleleMap1.get(baseAround),
						allele, allele2, chrPos, direction, chr);
			} else {
				return checkHomoNoRef(allele, allele2, chrPos, direction, chr);
			}
		}
		else if (posReadList.size() >= 2 && !posReadList.contains(allele) && !posReadList.contains(allele2)) { // 两个peak都没ref
			return checkQuestionCallNoRef(allele, allele2, chrPos, direction, chr);
		}
		else if (posReadList.size() == 1 && posReadList.contains(allele)) { //只有一个ref，且为primary peak
			if ((alleleMap1 != null) && alleleMap1.containsKey(baseAround) && passQ) {
				return checkHomoHtByRef1((String) alleleMap1.get(baseAround),
						posHeteDic, allele, allele2, chrPos, direction, chr);
			} else {
				return checkHomoHtNoRef(posHeteDic, allele, allele2, chrPos, direction, chr);
			}
		}
		else if (posReadList.size() == 1 && posReadList.contains(allele2)) { //只有一个ref，且为secondary peak
			if ((alleleMap2 != null) && alleleMap2.containsKey(baseAround) && passQ) {
				return checkHtByRef1_2((String) alleleMap2.get(baseAround),
						posHeteDic, allele, allele2, chrPos, direction, chr);
			} else {
				return checkHtNoRef(posHeteDic, allele, allele2, chrPos, direction, chr);
			}
		}
		else if (posReadList.size() == 1 && !posReadList.contains(allele) && !posReadList.contains(allele2)) {
			return checkQuestionCallNoRef(allele, allele2, chrPos, direction, chr);
		} else {
			return checkQuestionCallNoRef(allele, allele2, chrPos, direction, chr);
		}
	}

	/**
	 * 
	 * @param posHeteDic
	 * @param allele1
	 * @param allele2
	 * @param chrPos
	 * @param direction
	 * @param chr
	 * @return
	 * @throws IOException
	 */
	public String[] checkHomoHtNoRef(Map posHeteDic, String allele1,
			String allele2, int chrPos, String direction, String chr)
			throws IOException {
		// Areas are read straight from this read's .poly line, with no reference, so only the
		// unnormalized rules can apply.
		String[] peakInfo = getPeakInfo(chr, chrPos);
		float area1 = new Float(peakInfo[2]).floatValue();
		float area2 = new Float(peakInfo[3]).floatValue();
		return checkHomoHtNoNormalized(allele1, allele2, area1, area2,
				direction, posHeteDic);
	}

	/**
	 * 
	 * @param ref
	 * @param posHeteDic
	 * @param allele
	 * @param allele2
	 * @param chrPos
	 * @param direction
	 * @param chr
	 * @return
	 * @throws IOException
	 */
	public String[] checkHomoHtByRef1(String ref, Map posHeteDic,
			String allele, String allele2, int chrPos, String direction,
			String chr) throws IOException {
		// The reference string is "chrId,quality,chromatPos", so fields 0 and 2 locate the
		// reference read's own .poly line.
		String[] entry = ref.split(",");
		String refChr = entry[0];
		int refPos = new Integer(entry[2]).intValue();
		String[] peakInfo = getPeakInfo(chr, chrPos);
		String[] refPeakInfo = getPeakInfo(refChr, refPos);

		float area1 = new Float(peakInfo[2]).floatValue();
		float area2 = new Float(peakInfo[3]).floatValue();
		float refArea = new Float(refPeakInfo[2]).floatValue();

		// Normalization: the best-quality neighbour of chrPos in this read must agree in base and
		// within 25% in area with the peak at the same offset in the reference read; only then is
		// refArea compared with area1.
		String[] arInfo = getBestPeak(chr, chrPos);
		// getBestPeak only considers chrPos - 2, chrPos - 1 and chrPos + 2, so offset is -2, -1 or
		// 2 whenever a candidate was found.
		int offset = new Integer(arInfo[0]).intValue() - chrPos;
		String[] refArInfo = getRefPeak(refChr, refPos, offset);
		boolean nomalized = isNomalize(arInfo, refArInfo);
		if (nomalized) {
			return checkHomoHtByRefPrimaryPeak(allele, allele2, area1, area2,
					refArea, direction, posHeteDic);
		} else {
			return checkHomoHtNoNormalized(allele, allele2, area1, area2,
					direction, posHeteDic);
		}
	}

	/**
	 * 
	 * @param allele
	 * @param allele2
	 * @param area1
	 * @param area2
	 * @param direction
	 * @param posHeteDic
	 * @return
	 */
	public String[] checkHomoHtNoNormalized(String allele, String allele2,
			float area1, float area2, String direction, Map posHeteDic) {
		// Each branch in these deciders sets a distinct numeric reason code (100 to 141 across all
		// of them), which checkSnp logs next to the call, so a logged code names the exact rule
		// taken.
		String reason, call;

		// Order matters: a secondary above htPeak is heterozygous before the noise test is tried;
		// e.g. area1 1.5 and area2 0.12 give 0.08 < 0.10, so the noise test returns the primary
		// (138).
		if (area2 > config.getHtPeak()) {
			call = formatHtCall(allele, allele2, direction);
			reason = "137";
		} else if ((area2 < 0.10)
				|| ((area1 <= 1.0) && (area2 / area1 < config.getNoiseRatio()))
				|| ((area1 > 1) && (area2 / area1 < 0.10))) {
			call = (direction.equals("R") ? StringUtils.revCompSeq(allele) : allele);
			reason = "138";
		} else if (area2 > config.getNoisePeak()) { // get a call based on previous Reference HT calls
			call = EvaluateHtCall(allele, allele2, area1, area2, direction,
					posHeteDic);
			reason = "139";
		} else if (area2 < config.getNoisePeak()) {
			call = "?" + (direction.equals("R") ? StringUtils.revCompSeq(allele) : allele);
			reason = "140";
		} else {
			// Reached when area2 equals noisePeak exactly, as neither strict comparison above
			// holds.
			call = "?" + (direction.equals("R") ? StringUtils.revCompSeq(allele) : allele);
			reason = "141";
		}

		String[] ret = { call, reason };
		return ret;
	}

	/**
	 * 
	 * @param allele
	 * @param allele2
	 * @param area1
	 * @param area2
	 * @param refArea1
	 * @param direction
	 * @param posHeteDic
	 * @return
	 */
	public String[] checkHomoHtByRefPrimaryPeak(String allele, String allele2,
			float area1, float area2, float refArea1, String direction,
			Map posHeteDic) {
		String reason, call;

		// refArea1 / area1 measures how far this read's primary peak fell against the reference;
		// e.g. refArea1 1.0 and area1 0.5 give 2.0, inside (1.4, 4.0), so a secondary above
		// noisePeak gives a plain heterozygous call (130).
		if (refArea1 / area1 > 1.4 && refArea1 / area1 < 4.0
				&& area2 > config.getNoisePeak()) {
			call = formatHtCall(allele, allele2, direction);
			reason = "130";
		} else if (refArea1 / area1 > 1.4
				&& (refArea1 / area1 < 4.0 || area1 > 0.2)
				&& area2 < config.getNoisePeak() && area2 > 0.1) {
			// Code 131 also accepts a drop of 4 or more when area1 exceeds 0.2, but a secondary
			// only between 0.1 and noisePeak marks the pair with '?'.
			call = "?" + formatHtCall(allele, allele2, direction);
			reason = "131";
		} else if (refArea1 / area1 > 1.3
				&& (refArea1 / area1 < 4.0 || area1 > 0.2)
				&& (refArea1 > 1.5 || area1 > 1.0)
				&& area2 > config.getNoisePeak()) {
			// Code 132 loosens the drop to above 1.3 and then needs a strong peak in one read:
			// refArea1 above 1.5 or area1 above 1.0.
			call = formatHtCall(allele, allele2, direction);
			reason = "132";
		} else if (refArea1 / area1 < 1.2 && area2 < config.getNoisePeak()) {
			// A drop under 1.2 with a secondary under noisePeak counts as homozygous before the
			// general noise test is even tried.
			call = (direction.equals("R") ? StringUtils.revCompSeq(allele) : allele);
			reason = "133";
		} else if ((area2 < 0.10)
				|| ((area1 <= 1.0) && (area2 / area1 < config.getNoiseRatio()))
				|| ((area1 > 1) && (area2 / area1 < 0.10))) {
			call = (direction.equals("R") ? StringUtils.revCompSeq(allele) : allele);
			reason = "134";
		} else if (area2 < config.getNoisePeak()) {
			call = "?" + (direction.equals("R") ? StringUtils.revCompSeq(allele) : allele);
			reason = "135";
		} else {
			call = EvaluateHtCall(allele, allele2, area1, area2, direction,
					posHeteDic);
			reason = "136";
		}

		String[] ret = { call, reason };
		return ret;
	}

	/**
	 * 
	 * @param allele
	 * @param allele2
	 * @param chrPos
	 * @param direction
	 * @param chr
	 * @return
	 * @throws IOException
	 */
	public String[] checkQuestionCallNoRef(String allele, String allele2,
			int chrPos, String direction, String chr) throws IOException {
		String reason, call;

		String[] peakInfo = getPeakInfo(chr, chrPos);
		float area1 = new Float(peakInfo[2]).floatValue();
		float area2 = new Float(peakInfo[3]).floatValue();
		// Without any usable reference the result always carries '?'; the secondary must beat
		// htPeak by more than 0.1 for the pair to be reported.
		if (area2 > config.getHtPeak() + 0.1) {
			call = "?" + formatHtCall(allele, allele2, direction);
			reason = "128";
		} else {
			call = "?" + (direction.equals("R") ? StringUtils.revCompSeq(allele) : allele);
			reason = "129";
		}

		String[] ret = { call, reason };
		return ret;
	}

	/**
	 * 
	 * @param allele
	 * @param allele2
	 * @param chrPos
	 * @param direction
	 * @param chr
	 * @return
	 * @throws IOException
	 */
	public String[] checkHomoNoRef(String allele, String allele2, int chrPos,
			String direction, String chr) throws IOException {
		String[] peakInfo = getPeakInfo(chr, chrPos);
		float area1 = new Float(peakInfo[2]).floatValue();
		float area2 = new Float(peakInfo[3]).floatValue();

		return checkHomoNoNormalized(allele, allele2, area1, area2, direction);
	}

	/**
	 * 
	 * @param posHeteDic
	 * @param allele
	 * @param allele2
	 * @param chrPos
	 * @param direction
	 * @param chr
	 * @return
	 * @throws IOException
	 */
	public String[] checkHtNoRef(Map posHeteDic, String allele, String allele2,
			int chrPos, String direction, String chr) throws IOException {
		String[] peakInfo = getPeakInfo(chr, chrPos);
		float area1 = new Float(peakInfo[2]).floatValue();
		float area2 = new Float(peakInfo[3]).floatValue();
		return checkHtNoNormalized(allele, allele2, area1, area2, direction,
				posHeteDic);
	}

	/**
	 * 
	 * @param ref
	 * @param allele
	 * @param allele2
	 * @param chrPos
	 * @param direction
	 * @param chr
	 * @return
	 * @throws IOException
	 */
	public String[] checkHomoByRef1(String ref, String allele, String allele2,
			int chrPos, String direction, String chr) throws IOException {
		// Same normalization route as checkHomoHtByRef1, but the homozygous deciders take no hete
		// map because they never call EvaluateHtCall.
		String[] entry = ref.split(",");
		String refChr = entry[0];
		int refPos = new Integer(entry[2]).intValue();
		String[] peakInfo = getPeakInfo(chr, chrPos);
		String[] refPeakInfo = getPeakInfo(refChr, refPos);

		float area1 = new Float(peakInfo[2]).floatValue();
		float area2 = new Float(peakInfo[3]).floatValue();
		float refArea = new Float(refPeakInfo[2]).floatValue();

		String[] arInfo = getBestPeak(chr, chrPos);
		int offset = new Integer(arInfo[0]).intValue() - chrPos;
		String[] refArInfo = getRefPeak(refChr, refPos, offset);
		boolean nomalized = isNomalize(arInfo, refArInfo);

		if (nomalized) {
			return checkHomoByRefPrimaryPeak(allele, allele2, area1, area2,
					refArea, direction);
		} else {
			return checkHomoNoNormalized(allele, allele2, area1, area2,
					direction);
		}
	}

	/**
	 * 
	 * @param allele
	 * @param allele2
	 * @param area1
	 * @param area2
	 * @param direction
	 * @return
	 */
	public String[] checkHomoNoNormalized(String allele, String allele2,
			float area1, float area2, String direction) {
		String reason, call;

		// Three bands: below htPeak is homozygous (125), above htPeak + 0.1 is an uncertain pair
		// (126), and the 0.1-wide band between them is an uncertain primary (127); e.g. with
		// htPeak 0.3, area2 0.35 gives 127.
		if (area2 < config.getHtPeak()) {
			call = (direction.equals("R") ? StringUtils.revCompSeq(allele) : allele);
			reason = "125";
		} else if (area2 > config.getHtPeak() + 0.1) {
			call = "?" + formatHtCall(allele, allele2, direction);
			reason = "126";
		} else {
			call = "?" + (direction.equals("R") ? StringUtils.revCompSeq(allele) : allele);
			reason = "127";
		}

		String[] ret = { call, reason };
		return ret;
	}

	/**
	 * 
	 * @param allele
	 * @param allele2
	 * @param area1
	 * @param area2
	 * @param refArea1
	 * @param direction
	 * @return
	 */
	public String[] checkHomoByRefPrimaryPeak(String allele, String allele2,
			float area1, float area2, float refArea1, String direction) {
		String reason, call;

		// When this read's primary stays within 1.4 times the reference (e.g. refArea1 1.2, area1
		// 1.0 gives 1.2) the call is homozygous (121) whatever the secondary; otherwise the htPeak
		// bands decide.
		if (refArea1 / area1 < 1.4) {
			call = (direction.equals("R") ? StringUtils.revCompSeq(allele) : allele);
			reason = "121";
		} else if (area2 < config.getHtPeak()) {
			call = (direction.equals("R") ? StringUtils.revCompSeq(allele) : allele);
			reason = "122";
		} else if (area2 > config.getHtPeak() + 0.1) {
			call = "?" + formatHtCall(allele, allele2, direction);
			reason = "123";
		} else {
			call = "?" + (direction.equals("R") ? StringUtils.revCompSeq(allele) : allele);
			reason = "124";
		}

		String[] ret = { call, reason };
		return ret;
	}

	/**
	 * 
	 * @param ref
	 * @param posHeteDic
	 * @param allele
	 * @param allele2
	 * @param chrPos
	 * @param direction
	 * @param chr
	 * @return
	 * @throws IOException
	 */
	public String[] checkHtByRef1_2(String ref, Map posHeteDic, String allele,
			String allele2, int chrPos, String direction, String chr)
			throws IOException {
		// The reference here was stored under allele2; its primary area (index 2) is what
		// checkHtByRefSecondaryPeak weighs against this read's secondary area.
		String[] entry = ref.split(",");
		String refChr = entry[0];
		int refPos = new Integer(entry[2]).intValue();
		String[] peakInfo = getPeakInfo(chr, chrPos);
		String[] refPeakInfo = getPeakInfo(refChr, refPos);

		float area1 = new Float(peakInfo[2]).floatValue();
		float area2 = new Float(peakInfo[3]).floatValue();
		// refArea is taken from index 2 of the reference read's peaks, its primary area, even
		// though it is compared with area2 downstream.
		float refArea = new Float(refPeakInfo[2]).floatValue();

		String[] arInfo = getBestPeak(chr, chrPos);
		int offset = new Integer(arInfo[0]).intValue() - chrPos;
		String[] refArInfo = getRefPeak(refChr, refPos, offset);
		boolean nomalized = isNomalize(arInfo, refArInfo);
		if (nomalized) {
			return checkHtByRefSecondaryPeak(allele, allele2, area1, area2,
					refArea, direction, posHeteDic);
		} else {
			return checkHtNoNormalized(allele, allele2, area1, area2, direction,
					posHeteDic);
		}
	}

	/**
	 * 
	 * @param ref1
	 * @param posHeteDic
	 * @param allele
	 * @param allele2
	 * @param chrPos
	 * @param direction
	 * @param chr
	 * @return
	 * @throws IOException
	 */
	public String[] checkHtByRef1(String ref1, Map posHeteDic, String allele,
			String allele2, int chrPos, String direction, String chr)
			throws IOException {
		String[] entry1 = ref1.split(",");
		String refChr1 = entry1[0];
		int refPos1 = new Integer(entry1[2]).intValue();
		String[] peakInfo = getPeakInfo(chr, chrPos);
		String[] refPeakInfo1 = getPeakInfo(refChr1, refPos1);

		float area1 = new Float(peakInfo[2]).floatValue();
		float area2 = new Float(peakInfo[3]).floatValue();
		float refArea1 = new Float(refPeakInfo1[2]).floatValue();

		String[] arInfo = getBestPeak(chr, chrPos);
		int offset = new Integer(arInfo[0]).intValue() - chrPos;
		String[] refArInfo1 = getRefPeak(refChr1, refPos1, offset);
		boolean nomalized = isNomalize(arInfo, refArInfo1);
		if (nomalized) {
			return checkHtByRefPrimaryPeak(allele, allele2, area1, area2,
					refArea1, direction, posHeteDic);
		} else {
			return checkHtNoNormalized(allele, allele2, area1, area2, direction,
					posHeteDic);
		}
	}

	/**
	 * 
	 * @param ref1
	 * @param ref2
	 * @param posHeteDic
	 * @param allele
	 * @param allele2
	 * @param chrPos
	 * @param direction
	 * @param chr
	 * @return
	 * @throws IOException
	 */
	public String[] checkHtByRef2(String ref1, String ref2, Map posHeteDic,
			String allele, String allele2, int chrPos, String direction,
			String chr) throws IOException {
		String[] entry1 = ref1.split(",");
		String[] entry2 = ref2.split(",");
		String refChr1 = entry1[0];
		String refChr2 = entry2[0];
		int refPos1 = new Integer(entry1[2]).intValue();
		int refPos2 = new Integer(entry2[2]).intValue();
		String[] peakInfo = getPeakInfo(chr, chrPos);
		String[] refPeakInfo1 = getPeakInfo(refChr1, refPos1);
		String[] refPeakInfo2 = getPeakInfo(refChr2, refPos2);

		float area1 = new Float(peakInfo[2]).floatValue();
		float area2 = new Float(peakInfo[3]).floatValue();
		float refArea1 = new Float(refPeakInfo1[2]).floatValue();
		float refArea2 = new Float(refPeakInfo2[2]).floatValue();

		String[] arInfo = getBestPeak(chr, chrPos);
		int offset = new Integer(arInfo[0]).intValue() - chrPos;
		String[] refArInfo1 = getRefPeak(refChr1, refPos1, offset);
		String[] refArInfo2 = getRefPeak(refChr2, refPos2, offset);
		boolean nomalized1 = isNomalize(arInfo, refArInfo1);
		boolean nomalized2 = isNomalize(arInfo, refArInfo2);

		// The primary-allele reference is tried first; the secondary-allele reference is used only
		// when the first fails normalization, and with neither the unnormalized rules apply.
		if (nomalized1) {
			return checkHtByRefPrimaryPeak(allele, allele2, area1, area2,
					refArea1, direction, posHeteDic);
		} else if (nomalized2) {
			return checkHtByRefSecondaryPeak(allele, allele2, area1, area2,
					refArea2, direction, posHeteDic);
		} else {
			return checkHtNoNormalized(allele, allele2, area1, area2, direction,
					posHeteDic);
		}
	}

	/**
	 * 
	 * @param allele
	 * @param allele2
	 * @param area1
	 * @param area2
	 * @param direction
	 * @param posHeteDic
	 * @return
	 */
	public String[] checkHtNoNormalized(String allele, String allele2,
			float area1, float area2, String direction, Map posHeteDic) {
		String reason, call;

		// A secondary above htPeak is heterozygous outright; below that, code 117 still accepts
		// one above noisePeak whose share of the primary beats htRatio, e.g. area1 0.8 and area2
		// 0.3 give 0.375.
		if (area2 > config.getHtPeak()) {
			call = formatHtCall(allele, allele2, direction);
			reason = "116";
		} else if (area2 > config.getNoisePeak()
				&& area2 / area1 > config.getHtRatio()) {
			call = formatHtCall(allele, allele2, direction);
			reason = "117";
		} else if ((area2 < 0.10)
				|| ((area1 <= 1.0) && (area2 / area1 < config.getNoiseRatio()))
				|| ((area1 > 1) && (area2 / area1 < 0.10))) {
			call = (direction.equals("R") ? StringUtils.revCompSeq(allele) : allele);
			reason = "118";
		} else if (area2 < config.getNoisePeak()) {
			call = "?" + (direction.equals("R") ? StringUtils.revCompSeq(allele) : allele);
			reason = "119";
		} else {
			call = EvaluateHtCall(allele, allele2, area1, area2, direction,
					posHeteDic);
			reason = "120";
		}

		String[] ret = { call, reason };
		return ret;
	}

	/**
	 * 
	 * @param allele
	 * @param allele2
	 * @param area1
	 * @param area2
	 * @param refArea2
	 * @param direction
	 * @param posHeteDic
	 * @return
	 */
	public String[] checkHtByRefSecondaryPeak(String allele, String allele2,
			float area1, float area2, float refArea2, String direction,
			Map posHeteDic) {
		String reason, call;

		// refArea2 / area2 compares the reference peak for allele2 with this read's secondary;
		// e.g. refArea2 1.0 and area2 0.4 give 2.5, and with area2 at least noisePeak that is
		// heterozygous (108).
		if (refArea2 / area2 > 1.3) {
			if (area2 >= config.getNoisePeak() && refArea2 / area2 < 5.0) {
				call = formatHtCall(allele, allele2, direction);
				reason = "108";
			} else if (area2 < config.getNoisePeak()
					&& (refArea2 / area2 >= 5.0 || area2 / area1 < config.getNoiseRatio())) {
				call = (direction.equals("R") ? StringUtils.revCompSeq(allele) : allele);
				reason = "109";
			} else if ((area2 < 0.10)
					|| ((area1 <= 1.0) && (area2 / area1 < config.getNoiseRatio()))
					|| ((area1 > 1) && (area2 / area1 < 0.10))) {
				call = (direction.equals("R") ? StringUtils.revCompSeq(allele) : allele);
				reason = "110";
			} else if (area2 < config.getNoisePeak()) {
				call = "?" + (direction.equals("R") ? StringUtils.revCompSeq(allele) : allele);
				reason = "111";
			} else {
				// Reaching here means area2 is at least noisePeak while the ratio is 5 or more, so
				// the pair is reported but marked '?'.
				call = "?" + formatHtCall(allele, allele2, direction);
				reason = "112";
			}
		} else {
			// Without the weakening above 1.3 the noise test and noisePeak decide, and larger
			// secondaries go to EvaluateHtCall (115).
			if ((area2 < 0.10)
					|| ((area1 <= 1.0) && (area2 / area1 < config.getNoiseRatio()))
					|| ((area1 > 1) && (area2 / area1 < 0.10))) {
				call = (direction.equals("R") ? StringUtils.revCompSeq(allele) : allele);
				reason = "113";
			} else if (area2 < config.getNoisePeak()) {
				call = "?" + (direction.equals("R") ? StringUtils.revCompSeq(allele) : allele);
				reason = "114";
			} else {
				call = EvaluateHtCall(allele, allele2, area1, area2, direction,
						posHeteDic);
				reason = "115";
			}
		}

		String[] ret = { call, reason };
		return ret;
	}

	/**
	 * 
	 * @param allele
	 * @param allele2
	 * @param area1
	 * @param area2
	 * @param refArea1
	 * @param direction
	 * @param posHeteDic
	 * @return
	 */
	public String[] checkHtByRefPrimaryPeak(String allele, String allele2,
			float area1, float area2, float refArea1, String direction,
			Map posHeteDic) {
		String reason, call;

		// When peakDrop reports a fallen primary, a secondary above noisePeak is heterozygous
		// (100), while a noisy one still gives a '?' primary (101) rather than the plain primary
		// other deciders return.
		if (peakDrop(refArea1, area1, area2)) {
			if (area2 > config.getNoisePeak()) {
				call = formatHtCall(allele, allele2, direction);
				reason = "100";
			} else if ((area2 < 0.10)
					|| ((area1 <= 1.0) && (area2 / area1 < config.getNoiseRatio()))
					|| ((area1 > 1) && (area2 / area1 < 0.10))) {
				call = "?" + (direction.equals("R") ? StringUtils.revCompSeq(allele) : allele);
				reason = "101";
			} else {
				call = "?" + formatHtCall(allele, allele2, direction);
				reason = "102";
			}
		} else {
			// Without a drop: a ratio under 1.2 with a small secondary is homozygous (103), and a
			// secondary above htPeak is heterozygous (106) even with no drop.
			if (refArea1 / area1 < 1.2 && area2 < config.getNoisePeak()) {
				call = (direction.equals("R") ? StringUtils.revCompSeq(allele) : allele);
				reason = "103";
			} else if ((area2 < 0.10)
					|| ((area1 <= 1.0) && (area2 / area1 < config.getNoiseRatio()))
					|| ((area1 > 1) && (area2 / area1 < 0.10))) {
				call = (direction.equals("R") ? StringUtils.revCompSeq(allele) : allele);
				reason = "104";
			} else if (area2 < config.getNoisePeak()) {
				call = "?" + (direction.equals("R") ? StringUtils.revCompSeq(allele) : allele);
				reason = "105";
			} else if (area2 > config.getHtPeak()) {
				call = formatHtCall(allele, allele2, direction);
				reason = "106";
			} else {
				call = EvaluateHtCall(allele, allele2, area1, area2, direction,
						posHeteDic);
				reason = "107";
			}
		}

		String[] ret = { call, reason };
		return ret;
	}

	/**
	 * getting a call based on previous Reference HT calls
	 * 
	 * @param allele
	 * @param allele2
	 * @param area1
	 * @param area2
	 * @param direction
	 * @param posHeteDic
	 * @return
	 */
	public String EvaluateHtCall(String allele, String allele2, float area1,
			float area2, String direction, Map posHeteDic) {
		String call, peaks;
		
		// The key is the two alleles in ascending order, matching the key built by
		// checkQualifiedHete; e.g. primary G and secondary A give "AG".
		if (allele.compareTo(allele2) < 0) {
			peaks = allele + allele2;
		} else { // allele >= allele2
			peaks = allele2 + allele;
		}

		if (posHeteDic.containsKey(peaks)) {
			String[] value = ((String) posHeteDic.get(peaks)).split(",");
			float refRatio = new Float(value[1]).floatValue();
			float ratio = area2 / area1;
			// Example: ratio 0.2 against a stored refRatio of 0.6 gives 0.33 < 0.5, so the
			// secondary is too weak and the primary is called. No branch here returns a plain
			// heterozygous pair, only the primary or a '?' pair.
			if (ratio / refRatio < 0.5) {
				call = (direction.equals("R") ? StringUtils.revCompSeq(allele) : allele);
			} else {
				call = "?" + formatHtCall(allele, allele2, direction);
			}
		} else { // peaks do not match any of the reference ht calls
			call = "?" + formatHtCall(allele, allele2, direction);
		}

		return call;
	}

	/**
	 * 
	 * @param refArea1
	 * @param area1
	 * @param area2
	 * @return
	 */
	public boolean peakDrop(float refArea1, float area1, float area2) {
		// Example: refArea1 1.6 and area1 1.2 give 1.33, failing the first band but passing the
		// second because refArea1 exceeds 1.5.
		if (refArea1 / area1 > 1.4 && refArea1 / area1 < 4.0) {
			return true;
		} else if (refArea1 / area1 > 1.3 && refArea1 / area1 < 4.0
				&& (refArea1 > 1.5 || area1 > 1)) {
			return true;
		}

		return false;
	}

	/**
	 * 
	 * @param allele1
	 * @param allele2
	 * @param direction
	 * @return
	 */
	public String formatHtCall(String allele1, String allele2, String direction) {
		// The primary allele stays first and each allele is converted on its own for reverse
		// reads, so the slot order never swaps.
		String call1 = (direction.equals("R") ? StringUtils.revCompSeq(allele1) : allele1);
		String call2 = (direction.equals("R") ? StringUtils.revCompSeq(allele2) : allele2);
		return call1 + "/" + call2;
	}

	/**
	 * make the normalizing judgement, the best peak of the target read should
	 * have the same base call as the reference peak, and their areas should
	 * differ by no more than 25%
	 * 
	 * @param arInfo
	 * @param refArInfo
	 * @return
	 */
	public boolean isNomalize(String[] arInfo, String[] refArInfo) {
		// The difference is divided by the larger area, so the test is the same whichever read is
		// bigger; e.g. refArea 1.0 and area 0.8 differ by 0.2 and pass, while 0.7 differs by 0.3
		// and fails.
		if ((arInfo[3]).endsWith(refArInfo[1])) {
			float refArea = new Float(refArInfo[0]).floatValue();
			float area = new Float(arInfo[2]).floatValue();
			if ((refArea > area) && ((refArea - area) / refArea > 0.25)) {
				return false;
			} else if ((refArea <= area) && ((area - refArea) / area > 0.25)) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * 
	 * @param chr
	 * @param pos
	 * @param offset
	 * @return
	 * @throws IOException
	 */
	public String[] getRefPeak(String chr, int pos, int offset)
			throws IOException {
		// Reads the reference's .poly line for base pos + offset (line index is base position + 1)
		// and returns its primary area then primary call, the order isNomalize reads.
		String polyFn = new File(new File(polyDir),
				(chr + ".poly")).getAbsolutePath();
		List polyData = handler.readFile(polyFn);
		String[] data = ((String) polyData.get(pos + offset + 1)).trim().split(
				"\\s+");
		String[] ret = { data[3], data[0] };
		return ret;
	}

	/**
	 * 
	 * @param chr
	 * @param pos
	 * @return
	 * @throws IOException
	 */
	public String[] getBestPeak(String chr, int pos) throws IOException {
		String polyFn = new File(new File(polyDir),
				(chr + ".poly")).getAbsolutePath();
		List polyData = handler.readFile(polyFn);
		// Only a strictly higher quality replaces the best, so ties keep the lower position;
		// maxQual starting at 0 means a candidate needs quality above 0.
		int maxQual = 0, maxPos = -1;
		String[] quals = ((String) qualDic.get(chr)).trim().split("\\s+");
		// Scans the window pos-2..pos+2 but skips pos and pos+1, so only the two bases before and
		// the two after the pair starting at pos can win; candidates outside the quality string
		// are skipped.
		for (int i = pos - 2; i < pos + 3; i++) {
			if (i == pos || i == pos + 1 || i < 0 || i >= quals.length)
				continue;
			else if (new Integer(quals[i]).intValue() > maxQual) {
				maxQual = (new Integer(quals[i])).intValue();
				maxPos = i;
			}
		}
		// Returns position, quality, primary area and primary call of the chosen neighbour as
		// strings, read back by the callers and isNomalize.
		String[] data = ((String) polyData.get(maxPos + 1)).trim().split("\\s+");
		float maxArea = (new Float(data[3])).floatValue();
		String maxCall = data[0];
		String[] ret = { new Integer(maxPos).toString(),
				new Integer(maxQual).toString(),
				new Float(maxArea).toString(), maxCall };
		return ret;
	}

	/**
	 * 
	 * @param entry
	 * @param refDic
	 * @param pos
	 * @param chr
	 * @return
	 * @throws IOException
	 */
	public boolean[] isNoiseCanceled(String[] entry, Map refDic, Integer pos, String chr) throws IOException {
		String baseAround, allele, allele2, refChr, refPeak2;
		int chrPos, refChrPos;
		// ret[0] says the secondary peak matches a reference read closely enough to count as
		// shared noise; ret[1] says the peaks were swapped so the primary is the noise. Both stay
		// false whenever a lookup or match fails.
		boolean ret[] = new boolean[2];
		ret[0] = false;
		ret[1] = false;
		float area1, area2, refArea1, refArea2;
		chrPos = new Integer(entry[2]).intValue();
		baseAround = getBaseAround(chr, chrPos);
		String[] peakInfo = getPeakInfo(chr, chrPos); // [allele, allele2, area1, area2]
		area1 = new Float(peakInfo[2]).floatValue();
		area2 = new Float(peakInfo[3]).floatValue();
		allele = peakInfo[0];
		allele2 = peakInfo[1];
		Map alleleMap = (Map) refDic.get(pos);
		
		// Case one: a reference holds this read's primary allele under the same flank and has the
		// same secondary call; e.g. area2 0.3 against a reference 0.35 differs by 0.05, under 0.1,
		// so it is canceled.
		if (alleleMap.containsKey(allele)) { // refDic has the primary peak(major peak)
			Map baseMap = (Map) alleleMap.get(allele);
			if (!baseMap.containsKey(baseAround)) { // can not find base around?
				return ret;
			}
			
			String[] value = ((String) baseMap.get(baseAround)).split(",");
			refChr = value[0];
			refChrPos = new Integer(value[2]).intValue();
			String refPeakInfo[] = getPeakInfo(refChr, refChrPos); // [allele, allele2, area1, area2]
			refArea1 = new Float(refPeakInfo[2]).floatValue();
			refArea2 = new Float(refPeakInfo[3]).floatValue();
			refPeak2 = refPeakInfo[1];
			if (!allele2.equals(refPeak2)) {
				return ret;
			}
			
			if ((Math.abs(area2 - refArea2) < 0.1) || (Math.abs(refArea2 / refArea1 - area2 / area1) < 0.1)) {
				ret[0] = true;
				return ret;
			} else if ((refArea2 > 0.25) && 
							((Math.abs(area2 - refArea2) < 0.15) || (Math.abs(refArea2 / refArea1 - area2 / area1) < 0.15))) {
				// A reference secondary above 0.25 widens the tolerance to 0.15 on either the
				// absolute or the ratio difference.
				ret[0] = true;
				return ret;
			}
			
		} else { //refDic does not has primary peak(minor peak)
			// Case two: the primary allele has no reference but the secondary, taller than 0.75 of
			// the primary, does; if that reference's secondary is this read's primary and the
			// ratios differ by under 0.2, the primary is treated as noise.
			if (area2 / area1 > 0.75 && alleleMap.containsKey(allele2)) { // peak high enough and find second peak(major peak)?
				Map baseMap = (Map) alleleMap.get(allele2);
				if (!baseMap.containsKey(baseAround)) { // can not find base around?
					return ret;
				}
				
				String[] value = ((String) baseMap.get(baseAround)).split(",");
				refChr = value[0];
				refChrPos = new Integer(value[2]).intValue();
				String[] refPeakInfo = getPeakInfo(refChr, refChrPos); // [allele, allele2, area1, area2]
				refArea1 = new Float(refPeakInfo[2]).floatValue();
				refArea2 = new Float(refPeakInfo[3]).floatValue();
				refPeak2 = refPeakInfo[1];
				if (!allele.equals(refPeak2)) {
					return ret;
				}
				
				if (Math.abs(refArea2 / refArea1 - area2 / area1) < 0.2) { // major peak canceled
					System.out.println("new noise canceled");
					ret[0] = true;
					ret[1] = true;
					return ret;
				}
			}
			
		}

		return ret;
	}

	/**
	 * 
	 * @param entry
	 * @param chr
	 * @return
	 * @throws IOException
	 */
	public boolean isSinglePeak(String[] entry, String chr) throws IOException {
		int chrPos = new Integer(entry[2]).intValue();
		String polyFn = new File(new File(polyDir),
				(chr + ".poly")).getAbsolutePath();
		List polyData = handler.readFile(polyFn);
		String[] data = ((String) polyData.get(chrPos + 1)).trim().split(
				"\\s+");
		// Single means the .poly line shows no secondary call ("N" with -1 in column 5) or a
		// secondary call equal to the primary.
		if ((data[4].equals("N") && (new Integer(data[5]).intValue() == -1))
				|| (data[0].equals(data[4]))) {
			return true;
		}
		
		return false;
	}

	/**
	 * @param qual
	 * @param chrPos
	 * @param quals
	 * @return
	 */
	public boolean passQualCutOff(int qual, int chrPos, String quals) {
		int[] aveQual = SnpCommon.getAveQualAround(chrPos, quals, 4);
		int[] aveQual3 = SnpCommon.getAveQualAround3(chrPos, quals, 4);

		// Passes when both window averages beat qualAroundCutoff, when a read quality above the
		// high cutoff has either average above it too, or when any of the four averages beats
		// qualAssure.
		if ((aveQual[0] > config.getQualAroundCutoff() && aveQual[1] > config.getQualAroundCutoff())
				|| (qual > config.getQualAroundCutoffHigh() && (aveQual[0] > config.getQualAroundCutoffHigh() ||
								aveQual[1] > config.getQualAroundCutoffHigh()))	|| aveQual[0] > config.getQualAssure()
				|| aveQual[1] > config.getQualAssure() || aveQual3[0] > config.getQualAssure()
				|| aveQual3[1] > config.getQualAssure()) {
			return true;
		}
		
		return false;
	}

	/**
	 * 
	 * @param entry
	 * @param chr
	 * @return boolean
	 * @throws IOException
	 */
	public boolean indexError(String[] entry, String chr) throws IOException {
		// Checks the .poly line for the entry's own chromat position; the message goes to standard
		// output, not to the analysis log.
		int chrPos = new Integer(entry[2]).intValue();
		String polyFn = new File(new File(polyDir),
				(chr + ".poly")).getAbsolutePath();
		List polyData = handler.readFile(polyFn);
		String[] data = ((String) polyData.get(chrPos + 1)).trim().split(
				"\\s+");
		
		if (!data[0].equals(entry[0])
				&& !data[4].equals(entry[0])) { // called base must match the primary or secondary peak
			System.out.println("index error:" + data[0] + " " + data[4] + entry[0]);
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @param refDic
	 * @param pos
	 * @param chr
	 * @return
	 */
	public boolean isChrInRefDic(Map refDic, Integer pos, String chr) {
		// Walks every allele and flank slot for the position; a match on the first field of
		// "chrId,quality,chromatPos" means this chromat is itself a reference here.
		Map posRefDic = (Map) refDic.get(pos); // for this position
		Iterator it = posRefDic.keySet().iterator(); // primary and secondary peaks
		String call, baseAround, tmpChr;
		while (it.hasNext()) {
			call = (String) it.next();
			Map alleleMap = (Map) posRefDic.get(call); 
			Iterator ait = alleleMap.keySet().iterator(); // baseAround
			while (ait.hasNext()) {
				baseAround = (String) ait.next();
				tmpChr = ((String) alleleMap.get(baseAround)).split(",")[0];
				if (tmpChr.equals(chr)) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * 
	 */
	public void getChromatReadDic() throws IOException {
		snpAnalysisLog.enter("<Function getChromatReadDic>\n");

		//read in all qualified reads and hete calls for forward and reverse chromats, respectively
		for (int i = 0; i < posList.size(); i++) {
			Integer pos = (Integer) posList.get(i);

			// Empty containers are created for every position before the row loop, so later
			// lookups by a posList position find a map or list even when nothing qualifies.
			fReadDic.put(pos, new ArrayList());
			rReadDic.put(pos, new ArrayList());
			fHeteDic.put(pos, new HashMap());
			rHeteDic.put(pos, new HashMap());

			for (int j = 1; j < rawData.size(); j++) {
				String[] items = ((String) rawData.get(j)).trim().split("\t");
				String chr = items[0];
				String[] entry = items[i + 1].split("/");

				// Rows under qualCutoff are skipped for both maps; checkQualifiedRead then applies
				// a fixed floor of 35 to reads outside homozygous cell lines.
				if (new Integer(entry[1]).intValue() < config.getQualCutoff()) {
					continue;
				}

				// Direction comes from fChromats and rChromats membership; a chromat in neither
				// list adds nothing to any read or hete map.
				if (fChromats.contains(chr)) {
					checkQualifiedRead(chr, pos, entry, fReadDic);
					checkQualifiedHete(chr, pos, entry, fHeteDic);
				} else if (rChromats.contains(chr)) {
					checkQualifiedRead(chr, pos, entry, rReadDic);
					checkQualifiedHete(chr, pos, entry, rHeteDic);
				}
			}
		}
		addRefHeteToLog();
		snpAnalysisLog.exit("</Function getChromatReadDic>\n");
	}

	/**
	 * 
	 */
	public void addRefHeteToLog() {
		// Logs each position's stored heterozygous pairs and their "chrId,ratio" values for the
		// forward maps, then the reverse ones.
		for (int i = 0; i < posList.size(); i++) {
			Integer pos = (Integer) posList.get(i);
			snpAnalysisLog.add("ref hete for pos: " + pos + "\n");
			Map map = (Map) fHeteDic.get(pos);
			Iterator it = map.keySet().iterator();
			while (it.hasNext()) {
				String call = (String) it.next();
				String value = (String) map.get(call);
				snpAnalysisLog.add("forward ref hete: " + call + " " + value + "\n");
			}
			map = (Map) rHeteDic.get(pos);
			it = map.keySet().iterator();
			while (it.hasNext()) {
				String call = (String) it.next();
				String value = (String) map.get(call);
				snpAnalysisLog.add("reverse ref hete: " + call + " " + value + "\n");
			}
		}
	}

	/**
	 * 
	 * @param chr
	 * @param pos
	 * @param entry
	 * @param heteDic
	 * @throws IOException
	 */
	public void checkQualifiedHete(String chr, Integer pos, String[] entry,
			Map heteDic) throws IOException {
		float ratio;
		String base1, base2, call;
		
		// Homozygous cell lines never add heterozygous ratios, so EvaluateHtCall only sees pairs
		// from other reads.
		String cl = chr.split(config.getDelimeter())[config.getCellLinePos()];
		if (homoClList.contains(cl)) {
			return;
		}

		Map map = (Map) heteDic.get(pos);
		int chrPos = new Integer(entry[2]).intValue();
		int[] aveQual = SnpCommon.getAveQualAround(new Integer(entry[2]).intValue(), (String) qualDic
				.get(chr), 4);
		int[] aveQual3 = SnpCommon.getAveQualAround3(new Integer(entry[2]).intValue(),
				(String) qualDic.get(chr), 4);
		// Same flanking-quality test as checkQualifiedRead: both averages above qualAroundCutoff,
		// either above qualAroundCutoffHigh, or either getAveQualAround3 value above qualAssure.
		if (!((aveQual[0] > config.getQualAroundCutoff() && aveQual[1] > config.getQualAroundCutoff())
				|| aveQual[0] > config.getQualAroundCutoffHigh()
				|| aveQual[1] > config.getQualAroundCutoffHigh() || aveQual3[0] > config.getQualAssure()
				|| aveQual3[1] > config.getQualAssure())) {
			return;
		}
		
		String polyFn = new File(new File(polyDir),
				(chr + ".poly")).getAbsolutePath();
		List polyData = handler.readFile(polyFn);
		String[] data = ((String) polyData.get(chrPos + 1)).trim().split("\\s+");

		// Only secondary areas above 0.25 count; e.g. primary G at 0.8 and secondary A at 0.4
		// store "AG" as "chrId,0.5", replaced later only by a strictly higher ratio.
		if ((new Float(data[7])).floatValue() > 0.25) {
			base1 = data[0];
			base2 = data[4];

			if (base1.compareTo(base2) < 0) {
				call = base1 + base2;
			} else { // base1 >= base2
				call = base2 + base1;
			}

			ratio = new Float(data[7]).floatValue()
					/ new Float(data[3]).floatValue();
			if (!map.containsKey(call)) {
				map.put(call, chr + "," + ratio);
			} else {
				String[] items = ((String) map.get(call)).split(",");
				if (ratio > (new Float(items[1])).floatValue()) {
					map.put(call, chr + "," + ratio);
				}
			}
		}
	}

	/**
	 * 
	 * @param chr
	 * @param pos
	 * @param entry
	 * @param readDic
	 * @throws IOException
	 */
	public void checkQualifiedRead(String chr, Integer pos, String[] entry, Map readDic) throws IOException {
		List list = (List) readDic.get(pos);

		// Reads from homozygous cell lines add their base without the fixed floor or window test;
		// the caller has already applied qualCutoff.
		if (homoClList.size() > 0) {
			String cl = chr.split(config.getDelimeter())[config.getCellLinePos()];
			if (homoClList.contains(cl)) {
				if (!list.contains(entry[0])) {
					list.add(entry[0]);
				}
				return;
			}
		}

		if ((new Integer(entry[1]).intValue() < 35)) {
			return;
		}

		int[] aveQual = SnpCommon.getAveQualAround(new Integer(entry[2]).intValue(),
				(String) qualDic.get(chr), 4);
		int[] aveQual3 = SnpCommon.getAveQualAround3(new Integer(entry[2]).intValue(),
				(String) qualDic.get(chr), 4);
		if ((aveQual[0] > config.getQualAroundCutoff() && aveQual[1] > config.getQualAroundCutoff())
				|| aveQual[0] > config.getQualAroundCutoffHigh()
				|| aveQual[1] > config.getQualAroundCutoffHigh() || aveQual3[0] > config.getQualAssure()
				|| aveQual3[1] > config.getQualAssure()) {
			// Each allele is stored once, so the list size counts distinct qualified bases, which
			// analyzeDoublePeak uses to pick a branch.
			if (!list.contains(entry[0])) {
				list.add(entry[0]);
			}

		}
		return;
	}

	/**
	 * 
	 * @throws IOException
	 */
	public void getRefChromatDic() throws IOException {
		
		snpAnalysisLog.enter("<Function getRefChromatDic>\n");

		// The direction lists must exist before rows are routed below, and posList is appended
		// from the header here, so every later step depends on this method.
		sortChromatByDirection();
		// get position header number
		String[] positions = ((String) rawData.get(0)).split("\t");
		for (int i = 1; i < positions.length; i++) {
			posList.add(new Integer(positions[i]));
		}

		for (int i = 0; i < posList.size(); i++) {
			Integer pos = (Integer) posList.get(i);
			fRefDic.put(pos, new HashMap());
			rRefDic.put(pos, new HashMap());

			for (int j = 1; j < rawData.size(); j++) {
				String[] items = ((String) rawData.get(j)).trim().split("\t");
				String chr = items[0];

				String[] entry = items[i + 1].split("/");

				// Rows pass only at refChromatQuality or above, and checkQualifiedRefChromat then
				// applies its window and noise tests.
				if (new Integer(entry[1]).intValue() >= config
						.getRefChromatQuality()) {
					if (fChromats.contains(chr)) {
						checkQualifiedRefChromat(chr, pos, entry, fRefDic);
					} else if (rChromats.contains(chr)) {
						checkQualifiedRefChromat(chr, pos, entry, rRefDic);
					}
				}
			}
		}

		// When configured, positions left with no reference in a direction get one forced from the
		// best available read.
		if (config.isHomoExist()) {
			forceRefChromats(fRefDic, fChromats);
			forceRefChromats(rRefDic, rChromats);
		}
		addRefToLog();
		snpAnalysisLog.exit("</Function getRefChromatDic>\n");
	}

	/**
	 * 
	 */
	public void addRefToLog() {
		// Logs each position's reference slots as allele, flank and "chrId,quality,chromatPos",
		// forward maps first, then reverse.
		for (int i = 0; i < posList.size(); i++) {
			Integer pos = (Integer) posList.get(i);
			snpAnalysisLog.add("ref for pos: " + pos + "\n");
			Map aMap = (Map) fRefDic.get(pos);
			Iterator it = aMap.keySet().iterator();
			while (it.hasNext()) {
				String a = (String) it.next();
				Map bMap = (Map) aMap.get(a);
				Iterator bit = bMap.keySet().iterator();
				while (bit.hasNext()) {
					String b = (String) bit.next();
					snpAnalysisLog.add("forward ref: " + a + " " + b + " "
							+ (String) bMap.get(b) + "\n");
				}
			}
			aMap = (Map) rRefDic.get(pos);
			it = aMap.keySet().iterator();
			while (it.hasNext()) {
				String a = (String) it.next();
				Map bMap = (Map) aMap.get(a);
				Iterator bit = bMap.keySet().iterator();
				while (bit.hasNext()) {
					String b = (String) bit.next();
					snpAnalysisLog.add("reverse ref: " + a + " " + b + " "
							+ (String) bMap.get(b) + "\n");
				}
			}
		}
	}

	/**
	 * for Homozygous Cell line; if there is no more qualified reference chromat
	 * in ref dic, then force to use the one with the maximum quality
	 * 
	 * @param refDic
	 * @param chromats
	 * @throws IOException
	 */
	public void forceRefChromats(Map refDic, List chromats) throws IOException {
		for (int i = 0; i < posList.size(); i++) {
			Integer pos = (Integer) posList.get(i);
			Map map = (Map) refDic.get(pos);

			// Only positions with no reference at all in this direction are filled; positions that
			// already have one are left unchanged.
			if (map.size() == 0) {
				int tempChrPos = -1, tempQual = -1;
				// temp2ndPeak starts at 2, so the first candidate passes the area test when its
				// secondary area is at most 2.
				float temp2ndPeak = 2;
				String tempChr = "", tempAllele = "", tempBaseAround = "";

				for (int j = 1; j < rawData.size(); j++) {
					String[] items = ((String) rawData.get(j)).trim().split(
							"\t");
					String chr = items[0];
					String[] entry = items[i + 1].split("/");
					int thisQual = new Integer(entry[1]).intValue();

					if (chromats.contains(chr)
							&& thisQual >= config.getQualCutoff()) {
						int thisChrPos = new Integer(entry[2]).intValue();
						float this2ndPeak = (new Float(
								getPeakInfo(chr, thisChrPos)[3]))
								.floatValue();
						String thisAllele = entry[0];
						String thisBaseAround = getBaseAround(chr, thisChrPos);
						// Selection is greedy in row order: a candidate replaces the current one
						// only with strictly higher quality and a secondary area no larger, e.g.
						// after quality 40 with secondary 0.3, quality 50 with secondary 0.5 is
						// rejected.
						if (SnpCommon.passContQual(thisChrPos, (String) qualDic
								.get(chr), 2, 35)
								&& (thisQual > tempQual)
								&& (this2ndPeak <= temp2ndPeak)) {
							tempChrPos = thisChrPos;
							tempChr = chr;
							tempAllele = thisAllele;
							tempQual = thisQual;
							temp2ndPeak = this2ndPeak;
							tempBaseAround = thisBaseAround;
						}
					}
				}
				
				// tempQual stays -1 when no row qualified, leaving the position without a
				// reference.
				if (tempQual > 0) {
					Map baseMap = new HashMap();
					baseMap.put(tempBaseAround, tempChr + "," + tempQual + ","
							+ tempChrPos);
					map.put(tempAllele, baseMap);
				}
			}
		}
	}

	/**
	 * 
	 * @param chr
	 * @param pos
	 * @return
	 * @throws IOException
	 */
	public String[] getPeakInfo(String chr, int pos) throws IOException {
		String polyFn = new File(new File(polyDir),
				(chr + ".poly")).getAbsolutePath();
		List polyData = handler.readFile(polyFn);
		// Line index is base position + 1; returns primary call, secondary call, primary area and
		// secondary area (columns 0, 4, 3 and 7), the order every decider reads.
		String[] data = ((String) polyData.get(pos + 1)).trim().split("\\s+");
		String[] ret = { data[0], data[4], data[3], data[7] };
		return ret;
	}

	/**
	 * @param chr
	 * @param pos
	 * @param entry
	 * @param refDic
	 * @throws IOException
	 */
	public void checkQualifiedRefChromat(String chr, Integer pos, String[] entry, Map refDic) throws IOException {
		String baseAround = getBaseAround(chr, new Integer(entry[2]).intValue());
		String allele = entry[0];
		int qual = new Integer(entry[1]).intValue();
		int chrPos = new Integer(entry[2]).intValue();
		
		boolean highQ = highQual(new Integer(entry[2]).intValue(), (String) qualDic.get(chr));
		boolean allHighQ = allHighQual(new Integer(entry[2]).intValue(), (String) qualDic.get(chr));
		boolean lowNoise = lowNoiseAround(chrPos, chr);
		
		// With a homozygous list loaded, only homozygous cell lines with a high-quality window can
		// become references; otherwise a read needs a very high-quality window, or a high-quality
		// one plus low surrounding noise.
		if (homoClList.size() > 0) {
			String cl = chr.split(config.getDelimeter())[config.getCellLinePos()];
			if (homoClList.contains(cl) && highQ) {
				populateRefMap(chr, pos, refDic, baseAround, allele, qual, chrPos);
			}
		}
		else {
			if (allHighQ || (highQ && lowNoise)) {
				populateRefMap(chr, pos, refDic, baseAround, allele, qual, chrPos);
			} 
		}
	}

	/**
	 * 
	 * @param chr
	 * @param pos
	 * @param refDic
	 * @param baseAround
	 * @param allele
	 * @param qual
	 * @param chrPos
	 */
	private void populateRefMap(String chr, Integer pos, Map refDic, String baseAround, String allele, int qual,
			int chrPos) {
		String[] items;
		Map map = (Map) refDic.get(pos);
		Map baseMap;
		// Keeps one reference per allele and flank pair, replaced only by strictly higher quality,
		// so among equal qualities the first row read wins.
		if (map.containsKey(allele)) {
			baseMap = (Map) map.get(allele);
		} else {
			baseMap = new HashMap();
		}
		
		if (baseMap.containsKey(baseAround)) {
			items = ((String) baseMap.get(baseAround)).split(",");
			if ((new Integer(items[1])).intValue() < qual) {
				baseMap.put(baseAround, chr + "," + qual + "," + chrPos);
			}
		} else {
			baseMap.put(baseAround, chr + "," + qual + "," + chrPos);
		}
		
		map.put(allele, baseMap);
		return;
	}

	/**
	 * 
	 * @param chrPos
	 * @param chr
	 * @return
	 * @throws IOException
	 */
	public boolean lowNoiseAround(int chrPos, String chr) throws IOException {
		String polyFn = new File(new File(polyDir),
				(chr + ".poly")).getAbsolutePath();
		List polyData = handler.readFile(polyFn);
		int lineNum = chrPos + 1;
		boolean ret = true;

		String[] data = ((String) polyData.get(lineNum)).trim().split("\\s+");
		// The site's own secondary area must be at most 0.15 before the surrounding lines are
		// checked.
		if (new Float(data[7]).floatValue() > 0.15) {
			return false;
		}
		for (int i = lineNum - 2; i < lineNum + 3; i++) { //for polyData, line number=base position+1
			if ((i < 1) || (i >= polyData.size())) { //go out of index?
				continue;
			}
			data = ((String) polyData.get(i)).trim().split("\\s+");
			// Each of the five lines around the site must lack a secondary call or have a primary
			// at least 5 times the secondary; e.g. 0.8 against 0.2 gives 4 and fails, while a zero
			// secondary gives an infinite float ratio and passes.
			if ((!data[4].equals("N"))
					&& (new Float(data[3])).floatValue()
							/ (new Float(data[7])).floatValue() < 5.0) {
				return false;
			}
		}

		return ret;
	}

	/**
	 * 
	 * @param chrPos
	 * @param chrQuals
	 * @return
	 */
	public boolean allHighQual(int chrPos, String chrQuals) {
		boolean ret = true;
		String[] quals = chrQuals.trim().split("\\s+");
		// Every in-range quality in the window chrPos - 2 to chrPos + 2 must reach
		// refChromatQualityHigh; out-of-range bases are skipped, so near a read end fewer bases
		// are checked.
		for (int i = chrPos - 2; i < chrPos + 3; i++) {
			if ((i < 0) || (i >= quals.length)) {
				continue;
			}
			if (new Integer(quals[i]).intValue() < config.getRefChromatQualityHigh()) {
				return false;
			}
		}
		return ret;
	}

	/**
	 * 
	 * @param chrPos
	 * @param chrQuals
	 * @return true = highQual exist , false = not
	 */
	public boolean highQual(int chrPos, String chrQuals) {
		boolean ret = true;
		String[] quals = chrQuals.trim().split("\\s+");
		for (int i = chrPos - 2; i < chrPos + 3; i++) { // as minimum base window, those 5 bases should be high quality
			if ((i < 0) || (i >= quals.length)) 
				continue;
			// Same window rule as allHighQual but against the lower refChromatQuality, so any read
			// passing allHighQual passes here when the high cutoff is the larger.
			if (new Integer(quals[i]).intValue() < config.getRefChromatQuality()) 
				return false;
		}
		return ret;
	}

	/**
	 * 
	 * @param chr
	 * @param pos
	 * @return
	 * @throws IOException
	 */
	public String getBaseAround(String chr, int pos) throws IOException {
		String polyFn = new File(new File(polyDir),
				(chr + ".poly")).getAbsolutePath();
		List polyData = handler.readFile(polyFn);
		// With line index = base position + 1, lines pos and pos + 2 hold the bases just before
		// and after pos, giving a two-letter flank such as "CT", or a trailing "N" when pos is the
		// last base.
		String[] data = ((String) polyData.get(pos)).trim().split("\\s+");
		if ((pos + 2) < polyData.size()) {
			String[] data2 = ((String) polyData.get(pos + 2)).trim()
					.split("\\s+");
			return data[0] + data2[0];
		} else
			return data[0] + "N";
	}

	public void sortChromatByDirection() {
		for (int i = 1; i < rawData.size(); i++) {
			String[] items = ((String) rawData.get(i)).trim().split("\t");
			String chr = items[0];
			// Each chromat is classified by its first entry whose direction is F or R; one with
			// neither in any entry joins no list and is skipped when the reference and read maps
			// are built.
			for (int j = 1; j < items.length; j++) {
				String direction = items[j].split("/")[3];
				if (direction.equals("F")) {
					fChromats.add(chr);
					break;
				}
				if (direction.equals("R")) {
					rChromats.add(chr);
					break;
				}
			}
		}
	}	
}
