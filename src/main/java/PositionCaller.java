/*
 * Builds a tab-separated table of base calls for each chromatogram at candidate SNP positions on a
 * backbone sequence. runPositionCall loads full and trimmed sequences and qualities and reads the
 * backbone. It then parses the cross_match log into per-chromat alignment spans, directions and
 * substitution, insertion and deletion details, and keeps the substitution positions that pass
 * quality checks. Positions found from double peaks in .poly files are added, one allele per
 * matched chromat is called at every position, and the table is written. The fields are shared
 * state filled in that order, so each step relies on the ones before it having run.
 */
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
 * This class produces raw data for SNP analysis
 */
public class PositionCaller {

	private String chromatDir = null;
	private String backbone = null;
	private String outputDir = null;
	private SnpConfig config = null;
	private LogUtil log = null;
	private LogUtil snpPositionLog = null;
	private String snpDataDir = null;
	private String rawFile = null;// result
	private String polyDir = null;
	private String backboneSeq = null;
	/**
	 * Chromat name to "F" or "R", set by recordMatchData for each alignment line; entries are
	 * removed again in getSnpPosition when a chromat fails the discrepancy screen.
	 */
	private Map matched = null;
	/**
	 * Names from the trimmed FASTA file that have no entry in matched, filled by getNotMatched and
	 * written as placeholder rows.
	 */
	private List notMatched = null;
	/**
	 * Chromat name to a four-element list [chromat start, chromat end, backbone start, backbone
	 * end]; convertMap rewrites the first two into coordinates of the untrimmed sequence.
	 */
	private Map matchedPos = null;
	/**
	 * Chromat name to a map with keys "S", "I" and "D", each mapping a backbone position to a
	 * "count,chromatPosition" string built by recordDiscrepcyData.
	 */
	private Map matchedDetails = null;
	/**
	 * Each value is a list of six-element records [chromat, chromat position, base, quality, last
	 * field of the S line, direction] added by recordSnpData.
	 */
	private Map rawPosDic = null;// position dictionary, use backbone seq
									// position as the key
	private Map posDic = null;// filtered position dictionary
	/**
	 * Name-to-text dictionaries loaded in runPositionCall; the quality entries are
	 * whitespace-separated numbers that are split again wherever they are read.
	 */
	private Map fastaDic = null;
	private Map fastaTrimDic = null;
	private Map qualDic = null;
	private Map qualTrimDic = null;
	/**
	 * Chromat name to a map from backbone position to a call string of the form
	 * allele/quality/position/direction.
	 */
	private Map callDic = null;
	/**
	 * Group key taken from a chromat name, split by the configured delimiter at the configured
	 * index, to the list of chromat names sharing that key.
	 */
	private Map cellLineMap = null;

	/**
	 * Only stores arguments and creates empty collections; the directories, output file and
	 * sequence dictionaries stay null until runPositionCall sets them.
	 */
	public PositionCaller(String chrDir, String fn, String outDir,
			SnpConfig conf, LogUtil mainLog) {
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

	public void runPositionCall() throws IOException {
		System.out.println("\tSNP call...");
		this.snpPositionLog.enter("<Script PositionCaller>\n");
		// Directory and file paths must be resolved before any parsing, since every later step
		// reads or writes through snpDataDir, polyDir or rawFile.
		this.snpDataDir = FileHelper
				.snpDataDir(this.outputDir, this.chromatDir);
		this.polyDir = FileHelper.polyDir(this.outputDir, this.chromatDir,
				this.config);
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
		// Only the second line of the backbone file, trimmed, is taken as the backbone sequence.
		this.backboneSeq = (handler.readFile(this.backbone).get(1))
				.toString().trim();
		// Must run before addHiddenSnpPosition, which needs matched, matchedPos in untrimmed
		// coordinates, matchedDetails and the filtered posDic.
		this.parseCrossMatchResult();
		this.addHiddenSnpPosition();
		this.snpPositionLog.add("Position dictionary producted:\n"
				+ " \t\t{" + StringUtils.MapToString(this.posDic) + "}\n");
		// GenerateRawData fills callDic, which WriteRawDateFile reads for every matched chromat,
		// so this order cannot be swapped.
		this.GenerateRawData();
		this.snpPositionLog.add("Write raw base call file... \n");
		this.WriteRawDateFile();
		this.snpPositionLog.exit("</Script PositionCaller>\n");
		this.snpPositionLog.write(this.snpDataDir);
	}

	/**
	 * write base call data to the raw data file
	 */
	public void WriteRawDateFile() throws IOException {
		// Columns are the posDic keys sorted numerically as Integers; each matched chromat gets
		// one row in name order, followed by the unmatched chromats.
		List data = new ArrayList();
		String header = "Backbone_Position";
		Object[] pos = this.posDic.keySet().toArray();
		Arrays.sort(pos);
		for (int i = 0; i < pos.length; i++) {
			header = header + "\t" + pos[i].toString();
		}
		data.add(header + "\n");
		// keys of matched are those chromats with good alignment to backbone
		Object[] chrs = this.matched.keySet().toArray();
		Arrays.sort(chrs);
		for (int i = 0; i < chrs.length; i++) {
			String line = chrs[i].toString();
			// Requires GenerateRawData to have created a map for every key of matched; a position
			// without a call would print as the text null.
			Map baseMap = (Map) this.callDic.get(chrs[i]);
			for (int j = 0; j < pos.length; j++) {
				line = line + "\t" + (String) baseMap.get(pos[j]);
			}
			data.add(line + "\n");
		}
		// those chromats with bad alignment to backbone
		Object[] nChrs = this.notMatched.toArray();
		Arrays.sort(nChrs);
		// ? for chromats that are not matched
		for (int i = 0; i < nChrs.length; i++) {
			String line = nChrs[i].toString();
			for (int j = 0; j < pos.length; j++) {
				// Unmatched chromats get the same four-field layout as real calls, with ? for base
				// and direction and -1 for quality and position.
				line = line + "\t" + "?/-1/-1/?";
			}
			data.add(line + "\n");
		}
		FileHandler handler = new FileHandler();
		handler.writeFile(this.rawFile, data);
	}

	/**
	 * Scans the high-quality window of one chromat for low-quality spots with a strong secondary
	 * peak and returns 1-based chromat position mapped to the three reference sequences from
	 * getThisRefSeq.
	 */
	public Map candidatePosOnChromat(String chr) throws IOException {
		Map ret = new HashMap();
		String polyFn = new File(new File(this.polyDir),
				new StringBuilder().append(chr).append(".poly").toString())
				.getAbsolutePath();
		String[] chrQuals = ((String) this.qualDic.get(chr)).trim()
				.split("\\s+");
		String chrSeq = (String) this.fastaDic.get(chr);

		// If no run of three qualities above 40 exists, both bounds are 0 and the loop does not
		// run; inside the window i-1 and i+1 stay in range because the boundary bases are above 40
		// and are skipped first.
		int[] startEnd = getSearchingStartEnd(chrQuals);
		for (int i = startEnd[0]; i < startEnd[1]; i++) {
			// A base is kept only when it and both neighbours have quality 31 or less and the base
			// is not N.
			if ((new Integer(chrQuals[i])).intValue() > 31)
				continue;
			if ((new Integer(chrQuals[(i - 1)])).intValue() > 31)
				continue;
			if ((new Integer(chrQuals[(i + 1)])).intValue() > 31)
				continue;
			if (chrSeq.charAt(i) == 'N') {
				continue;
			}
			String[] refSeqs = getThisRefSeq(chrSeq, i + 1);
			checkDoublePeak(polyFn, i);
			getSignalToNoiseRatial(polyFn, i, 10);
			float[] peakAreas = getPeakAreas(polyFn, i);
			// Keeps the spot only when primary/secondary area is below 1.5 and the secondary area
			// exceeds 0.25: areas 0.6 and 0.5 give 1.2 and pass, while 0.9 and 0.3 give 3.0 and
			// are skipped.
			if (!(peakAreas[0] / peakAreas[1] < 1.5D)
					|| !(peakAreas[1] > 0.25D))
				continue;
			// The key is 1-based, so validateHiddenPosition subtracts 1 again before indexing
			// sequences.
			ret.put(new Integer(i + 1), refSeqs);
			System.out.println(chr + " add " + (i + 1));
		}
		return ret;
	}

	/**
	 * loops all backbone position to call bases of each chromats
	 */
	public void GenerateRawData() throws IOException {
		this.snpPositionLog.enter("<Function GenerateRawData>\n");
		// add all chromats into call dictionary
		Iterator it = this.matched.keySet().iterator();
		while (it.hasNext()) {
			String chr = (String) it.next();
			this.callDic.put(chr, new HashMap());
		}
		// loops all backbone position
		it = this.posDic.keySet().iterator();
		this.snpPositionLog.add("Referencing sequence:\n");
		while (it.hasNext()) {
			Integer pos = (Integer) it.next();
			List list = (List) this.posDic.get(pos);
			// Flank sequences come from the backbone at this position and are searched in each
			// chromat when no substitution record exists.
			String[] refSeqs = getThisRefSeq(this.backboneSeq,
					pos.intValue());
			this.snpPositionLog.add(" \t\t" + pos + " : ["
					+ StringUtils.ArrayToString(refSeqs) + "]\n");
			// decide base call of this position for each chromats
			for (Iterator ait = this.matched.keySet().iterator(); ait.hasNext();) {
				String chr = (String) ait.next();
				Map baseMap = (Map) this.callDic.get(chr);
				// loops all alignment fragments covering this backbone
				// position
				for (Iterator bit = list.iterator(); bit.hasNext();) {
					List data = (List) bit.next();
					String tempChr = (String) data.get(0);
					if (!(tempChr.equals(chr)))
						continue;
					String call = getAlleleData1(chr, data, pos);
					baseMap.put(pos, call);
					// Only the first record for this chromat is used, even if the list holds more.
					break;
				}
				// A present key means the loop above already produced a call for this chromat.
				if (baseMap.containsKey(pos))
					continue;
				String call = getAlleleData2(refSeqs, chr, pos);

				baseMap.put(pos, call);
			}
		}
		this.snpPositionLog.exit("</Function GenerateRawData>\n");
	}

	/**
	 * find out the allele call for this backbone position. Using reference
	 * sequence in the chromatogram
	 */
	public String getAlleleData2(String[] refSeqs, String chr, Integer pos) {
		String direction = (String) this.matched.get(chr);
		String chrSeq = (String) this.fastaDic.get(chr);
		List positions = (List) this.matchedPos.get(chr);
		int newChrPos = -1;
		int finalPos = -1;
		int[] chrPos = { 0, -1 };// 1 if found at all; position, -1 if not
									// found once

		int chrStart = ((Integer) positions.get(0)).intValue();
		int chrEnd = ((Integer) positions.get(1)).intValue();
		int backboneStart = ((Integer) positions.get(2)).intValue();
		int backboneEnd = ((Integer) positions.get(3)).intValue();
		// check this position is between the alignment fragment
		if ((pos.intValue() >= Math.min(backboneStart, backboneEnd))
				&& (pos.intValue() <= Math.max(backboneStart, backboneEnd))) {
			// map target backbone position to chromat position
			newChrPos = calculatePos2(pos.intValue(), chr, chrStart, chrEnd,
					backboneStart, backboneEnd);
		}
		// newChrPos stays at its initial -1 when pos lies outside the backbone span, and
		// calculatePos2 returns -2 when pos falls inside a deletion.
		if (newChrPos <= -1) {
			// still not found, search the target sequence
			chrPos = getSequencePos(refSeqs, direction, chrSeq);
			if (chrPos[0] == 0) {
				// complex search with known positions nearby masked
				chrPos = getSequencePosComplex(refSeqs, direction, chrSeq, pos);
			}
		}
		// validate the position found
		if ((newChrPos <= -1) && (chrPos[1] == -1) && (chrPos[0] == 1)) {
			this.snpPositionLog.add("<WARNING>More than one match for " + chr
					+ " at " + pos + "\n");
			this.log.add("<WARNING>More than one match for " + chr + " at "
					+ pos + "\n");
			return "X/-1/-1/X";
		}
		// When mapping and search disagree, the mapped position wins and the difference is
		// printed.
		if ((newChrPos > -1) && (chrPos[1] > -1)
				&& (Math.abs(newChrPos - chrPos[1]) > 0)) {
			System.out.print("diff at " + pos + " " + chr + " " + chrPos[1]
					+ " " + newChrPos);
			finalPos = newChrPos;
		} else if ((newChrPos > -1) && (chrPos[1] == -1)) {
			finalPos = newChrPos;
		} else if ((newChrPos <= -1) && (chrPos[1] == -1)) {
			return "X/-1/-1/X";
		} else if ((newChrPos <= -1) && (chrPos[1] > -1)) {
			// A search hit inside the chromat's aligned span is rejected when the backbone
			// position lay outside the backbone span, because mapping was never tried there.
			if ((chrPos[1] > chrStart) && (chrPos[1] < chrEnd)
					&& (newChrPos == -1)) {
				System.out.print("wrong pos " + pos + " " + chr + " "
						+ chrPos[1] + "\n");
				return "X/-1/-1/X";
			}
			finalPos = chrPos[1];
		}

		// finalPos is a 0-based index into both the untrimmed sequence and its quality list.
		String allele = chrSeq.substring(finalPos, finalPos + 1);
		String[] chrQuals = ((String) this.qualDic.get(chr)).trim()
				.split("\\s+");
		Integer qual = new Integer(chrQuals[finalPos]);
		return allele + "/" + qual + "/" + finalPos + "/" + direction;
	}

	/**
	 * Maps a backbone position to a 0-based chromat index: chrStart plus distance from
	 * backboneStart, minus deleted and plus inserted bases between backboneStart and bPos. For
	 * example, direction F with chrStart 100, backboneStart 50, bPos 60 and one 2-base deletion at
	 * 55 gives 100-2+0+10-1=107.
	 */
	public int calculatePos2(int bPos, String chr, int chrStart, int chrEnd,
			int backboneStart, int backboneEnd) {
		String direction = (String) this.matched.get(chr);
		Map details = (Map) this.matchedDetails.get(chr);
		Map delDic = (Map) details.get("D");// positions with deletion in C
											// compared to B
		Map insDic = (Map) details.get("I");// positions with insertion in C
											// compared to B
		int totalD = 0;
		int totalI = 0;
		for (Iterator it = delDic.keySet().iterator(); it.hasNext();) {
			int pos = ((Integer) it.next()).intValue();
			String entry = (String) delDic.get(new Integer(pos));
			int num = new Integer(entry.split(",")[0]).intValue();
			int cPos = new Integer(entry.split(",")[1]).intValue();

			if (direction.equals("F")) {
				// For F, a deletion keyed at pos with length num covers backbone pos to pos+num-1,
				// so 55 with num 2 covers 55 and 56; such a position has no chromat base and -2 is
				// returned.
				if ((bPos >= pos) && (bPos - pos < num))
					return -2;
				if ((pos >= backboneStart) && (pos <= bPos))
					totalD += num;
			} else {
				// For R the run extends downward: pos 55 with num 2 covers 54 and 55, and only
				// events between bPos and backboneStart are counted.
				if ((bPos <= pos) && (pos - bPos < num))
					return -2;
				if ((pos <= backboneStart) && (pos >= bPos)) {
					totalD += num;
				}
			}

		}

		for (Iterator it = insDic.keySet().iterator(); it.hasNext();) {
			int pos = ((Integer) it.next()).intValue();
			String entry = (String) insDic.get(new Integer(pos));
			int num = new Integer(entry.split(",")[0]).intValue();
			int cPos = new Integer(entry.split(",")[1]).intValue();
			if (direction.equals("F")) {
				if ((pos >= backboneStart) && (pos <= bPos))
					totalI += num;
			} else if ((pos <= backboneStart) && (pos >= bPos)) {
				totalI += num;
			}

		}

		int ret = chrStart - totalD + totalI
				+ Math.abs(bPos - backboneStart) - 1;
		return ret;
	}

	/**
	 * The base (record index 2) and direction (index 5) come straight from the substitution
	 * record; only the quality is looked up at the mapped index.
	 */
	public String getAlleleData1(String chr, List data, Integer pos) {
		String allele = (String) data.get(2);
		String direction = (String) data.get(5);
		int chrPos = calculatePos1(chr, pos);
		String[] chrQuals = ((String) this.qualDic.get(chr)).trim()
				.split("\\s+");
		Integer qual = new Integer(chrQuals[chrPos]);
		return allele + "/" + qual + "/" + chrPos + "/" + direction;
	}

	/**
	 * Precondition: the S map holds an entry at pos, which recordDiscrepcyData stored for every S
	 * line that recordSnpData later recorded; subtracting 1 gives the 0-based index used for
	 * qualDic.
	 */
	public int calculatePos1(String chr, Integer pos) {
		Map details = (Map) this.matchedDetails.get(chr);
		Map sData = (Map) details.get("S");
		String data = (String) sData.get(pos);
		Integer chrPos = new Integer(data.split(",")[1]);
		return chrPos.intValue() - 1;
	}

	/**
	 * parse cross_match result
	 */
	public void parseCrossMatchResult() throws IOException {
		this.snpPositionLog.enter("<Function ParseCrossMatchResult>\n");
		String fastaTrimFile = FileHelper.fastaTrimFile(this.snpDataDir);
		// The full chromat list comes from the trimmed FASTA file, so a chromat absent from the
		// cross_match log lands in notMatched.
		List allChromats = FileHandler.getAllChromatNames(fastaTrimFile);
		this.snpPositionLog.add(allChromats.size()
				+ " chromats in this batch:\n \t\t\t["
				+ StringUtils.listToString(allChromats) + "]\n");
		this.log
				.add("<INFO>" + allChromats.size() + " chromats in this batch\n");
		this.getSnpPosition();
		this.convertMap();
		this.filterSnpPosition();
		this.getNotMatched(allChromats);
		this.snpPositionLog
				.add(this.matched.keySet().size() + " chromats matched:\n \t\t\t["
						+ StringUtils.ArrayToString(this.matched.keySet().toArray())
						+ "]\n");
		this.snpPositionLog
				.add(this.notMatched.size() + " chromats not matched:\n \t\t\t["
						+ StringUtils.listToString(this.notMatched) + "]\n");

		this.log.add("<INFO>" + this.matched.keySet().size()
				+ " chromats matched\n");
		this.log.add("<INFO>" + this.notMatched.size() + " chromats not matched: ["
				+ StringUtils.listToString(this.notMatched) + "]\n");
		for (Iterator it = this.posDic.keySet().iterator(); it.hasNext();) {
			Integer integer = (Integer) it.next();
		}
		this.snpPositionLog.exit("</Function ParseCrossMatchResult>\n");
	}

	/**
	 * Appends without clearing, so names repeated in allChromats, or a second call, produce
	 * duplicate entries.
	 */
	public void getNotMatched(List allChromats) {
		for (Iterator it = allChromats.iterator(); it.hasNext();) {
			String chr = (String) it.next();
			if (this.matched.containsKey(chr))
				continue;
			this.notMatched.add(chr);
		}
	}

	/**
	 * Each matched chromat offers candidate positions that are kept or counted in untrustMap,
	 * which records per backbone key how many candidates failed the checks.
	 */
	public void addHiddenSnpPosition() throws IOException {
		System.out.println("addHiddenSnpPosition");
		Iterator it = this.matched.keySet().iterator();
		// Must run before validateHiddenPosition, since discrepencyChromat looks up the chromat's
		// group in cellLineMap.
		getCellLineMap();
		Map untrustMap = new HashMap();
		while (it.hasNext()) {
			String chr = (String) it.next();
			Map candidateMap = candidatePosOnChromat(chr);
			validateHiddenPosition(candidateMap, chr, untrustMap);
		}
		if (this.config.isErrorProof()) {
			for (Iterator ait = untrustMap.keySet().iterator(); ait.hasNext();) {
				Integer pos = (Integer) ait.next();
				int num = ((Integer) untrustMap.get(pos)).intValue();
				// A position is dropped only if it holds no cross_match records and failed more
				// than 10 times and more than matched/8 times; with 100 matched chromats, integer
				// division gives 12, so at least 13 failures are needed.
				if ((num > 10) && (num > this.matched.size() / 8)
						&& (this.posDic.containsKey(pos))
						&& (((List) this.posDic.get(pos)).size() == 0)) {
					System.out.print((new StringBuilder("error proof remove "))
							.append(pos).toString());
					this.posDic.remove(pos);
				}
			}
		}
	}

	/**
	 * Groups every chromat in fastaDic, matched or not; the delimiter goes to String.split and is
	 * therefore read as a regular expression.
	 */
	public void getCellLineMap() {
		for (Iterator it = this.fastaDic.keySet().iterator(); it.hasNext();) {
			String chr = (String) it.next();
			String cl = chr.split(this.config.getDelimeter())[this.config
					.getCellLinePos()];
			if (!(this.cellLineMap.containsKey(cl)))
				this.cellLineMap.put(cl, new ArrayList());
			List list = (List) this.cellLineMap.get(cl);
			list.add(chr);
		}
	}

	/**
	 * For each candidate, finds the backbone position and skips it if unmapped or if that key
	 * already holds cross_match records; otherwise it either adds an empty-list key to posDic or
	 * raises its untrust count.
	 */
	public void validateHiddenPosition(Map cMap, String chr, Map untrustMap)
			throws IOException {
		Iterator it = cMap.keySet().iterator();
		while (it.hasNext()) {
			Integer chrPos = (Integer) it.next();
			Integer backbonePos = convertBackbonePos(chrPos.intValue(),
					(String[]) cMap.get(chrPos), chr);
			// convertBackbonePos and calculateBackbonePos yield a value one below the posDic key,
			// hence the +1 in every lookup and insert here.
			if ((backbonePos.intValue() <= -1)
					|| ((this.posDic.containsKey(new Integer(backbonePos
							.intValue() + 1))) && (((List) this.posDic
					.get(new Integer(backbonePos.intValue() + 1))).size() > 0)))
				continue;
			if ((!(discrepencyChromat((String[]) cMap.get(chrPos),
					chrPos.intValue() - 1, chr)))
					&& (passReferenceCheck((String[]) cMap.get(chrPos),
							chrPos.intValue() - 1, chr))) {
				// Another chromat may already have added this key during this pass, so it is not
				// added twice.
				if ((this.posDic.containsKey(new Integer(backbonePos
						.intValue() + 1))))
					continue;
				this.posDic.put(new Integer(backbonePos.intValue() + 1),
						new ArrayList());
				System.out.println((new StringBuilder("add"))
						.append(backbonePos.intValue() + 1).append(" by ")
						.append(chr).append(" ").append(chrPos).toString());
				continue;
			}
			if (!(untrustMap.containsKey(new Integer(
					backbonePos.intValue() + 1))))
				untrustMap.put(new Integer(backbonePos.intValue() + 1),
						new Integer(0));
			int num = (((Integer) untrustMap.get(new Integer(backbonePos
					.intValue() + 1))).intValue()) + 1;
			untrustMap.put(new Integer(backbonePos.intValue() + 1),
					new Integer(num));
		}
	}

	/**
	 * Returns true as soon as another chromat of the same group contains the flank pattern exactly
	 * once and hasDiscrepency reports a conflict there.
	 */
	public boolean discrepencyChromat(String[] refSeqs, int chrPos, String chr)
			throws IOException {
		String direction = (String) this.matched.get(chr);
		String cl = chr.split(this.config.getDelimeter())[this.config
				.getCellLinePos()];
		List list = (List) this.cellLineMap.get(cl);
		for (Iterator it = list.iterator(); it.hasNext();) {
			String thisChr = (String) it.next();
			if (thisChr.equals(chr)) {
				continue;
			}
			// The reference sequences were cut from chr itself, so the search uses F when the
			// other chromat runs the same way and R, which reverse complements the pattern,
			// otherwise.
			String dir = (direction.equals((String) this.matched.get(thisChr)))
					? "F"
					: "R";
			int thisPos = getSequencePos(refSeqs, dir,
					(String) this.fastaDic.get(thisChr))[1];
			if ((thisPos > -1)
					&& (hasDiscrepency(chr, thisChr, chrPos, thisPos,
							direction, (String) this.matched.get(thisChr)))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reports a conflict outright when the other chromat's quality at its position reaches the
	 * QualAssureHomo setting. Otherwise, when the other chromat has both a higher four-neighbour
	 * quality sum and quality of at least 30 there, it compares the primary and secondary peak
	 * bases of both .poly rows in either order. For example, A/G against G/A agrees, while A/G
	 * against A/T is a conflict.
	 */
	public boolean hasDiscrepency(String chr, String thisChr, int chrPos,
			int thisPos, String dir, String thisDir) throws IOException {
		String[] quals = ((String) this.qualDic.get(chr)).trim()
				.split("\\s+");
		String[] thisQuals = ((String) this.qualDic.get(thisChr)).trim()
				.split("\\s+");
		int thisQual = (new Integer(thisQuals[thisPos])).intValue();
		if (thisQual >= this.config.getQualAssureHomo())
			return true;
		// Both positions need two bases on each side for the neighbour sums; near either end no
		// conflict is reported.
		if ((chrPos - 2 < 0) || (chrPos + 2 >= quals.length)
				|| (thisPos - 2 < 0) || (thisPos + 2 >= thisQuals.length))
			return false;
		int overAllQ = (new Integer(quals[(chrPos - 2)])).intValue()
				+ (new Integer(quals[(chrPos - 1)])).intValue()
				+ (new Integer(quals[(chrPos + 1)])).intValue()
				+ (new Integer(quals[(chrPos + 2)])).intValue();
		int thisOverAllQ = (new Integer(thisQuals[(thisPos - 2)])).intValue()
				+ (new Integer(thisQuals[(thisPos - 1)])).intValue()
				+ (new Integer(thisQuals[(thisPos + 1)])).intValue()
				+ (new Integer(thisQuals[(thisPos + 2)])).intValue();
		if ((thisOverAllQ > overAllQ)
				&& ((new Integer(thisQuals[(thisPos)]))).intValue() >= 30) {
			String polyFn = new File(new File(this.polyDir),
					new StringBuilder().append(chr).append(".poly").toString())
					.getAbsolutePath();
			String thisPolyFn = new File(new File(this.polyDir),
					new StringBuilder().append(thisChr).append(".poly")
							.toString()).getAbsolutePath();
			FileHandler handler = new FileHandler();
			List polyData = handler.readFile(polyFn);
			// .poly rows sit one above the sequence index throughout the class, so base i is read
			// from row i+1.
			String[] data = polyData.get(chrPos + 1).toString().trim()
					.split("\\s+");
			String peak1 = data[0];
			String peak2 = data[4];
			List thisPolyData = handler.readFile(thisPolyFn);
			String[] thisData = thisPolyData.get(thisPos + 1).toString()
					.trim().split("\\s+");
			// When directions differ, the other chromat's peak bases are reverse complemented so
			// both refer to the same strand.
			String thisPeak1 = dir.equals(thisDir) ? thisData[0]
					: StringUtils.revCompSeq(thisData[0]);
			String thisPeak2 = dir.equals(thisDir) ? thisData[4]
					: StringUtils.revCompSeq(thisData[4]);
			if (!(((peak1.equals(thisPeak1)) && (peak2.equals(thisPeak2))) || ((peak1
					.equals(thisPeak2)) && (peak2.equals(thisPeak1))))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Picks, among other matched chromats with the same direction, the one where the flank pattern
	 * occurs once, the bases two before and two after equal chr's, and the mean quality over five
	 * bases is highest; it then compares peak areas with chr.
	 */
	public boolean passReferenceCheck(String[] refSeqs, int chrPos, String chr)
			throws IOException {
		String direction = (String) this.matched.get(chr);
		String refChr = "";
		int refQual = -1;
		int refPos = -1;
		// Reads chromat bases at chrPos-2 and chrPos+2, so chrPos must be at least 2 and no more
		// than three short of the sequence end.
		String call1 = ((String) this.fastaDic.get(chr)).substring((chrPos - 2),
				(chrPos - 1));
		String call2 = ((String) this.fastaDic.get(chr)).substring((chrPos + 2),
				(chrPos + 3));

		for (Iterator it = this.matched.keySet().iterator(); it.hasNext();) {
			String thisChr = (String) it.next();
			if ((!(direction.equals((String) this.matched.get(thisChr))))
					|| (thisChr.equals(chr)))
				continue;
			int thisPos = getSequencePos(refSeqs, "F",
					(String) this.fastaDic.get(thisChr))[1];
			if ((thisPos <= -1) || (thisPos - 2 < 0)
					|| (thisPos + 2 >= ((String) this.fastaDic.get(thisChr))
							.length()))
				continue;
			String thisCall1 = ((String) this.fastaDic.get(thisChr)).substring(
					(thisPos - 2), (thisPos - 1));
			String thisCall2 = ((String) this.fastaDic.get(thisChr)).substring(
					(thisPos + 2), (thisPos + 3));
			String[] thisQuals = ((String) this.qualDic.get(thisChr)).trim()
					.split("\\s+");
			int totalQ = 0;
			for (int i = thisPos - 2; i < thisPos + 3; i++) {
				totalQ += (new Integer(thisQuals[i])).intValue();
			}
			// Integer mean of five qualities: 45, 44, 30, 46 and 45 sum to 210, giving 42, which
			// replaces the current best only if larger.
			if ((totalQ / 5 <= refQual) || (!(thisCall1.equals(call1)))
					|| (!(thisCall2.equals(call2))))
				continue;
			refQual = totalQ / 5;
			refChr = thisChr;
			refPos = thisPos;
		}

		// With no reference found, refQual stays -1 and the check fails; index 0 is the normalized
		// primary area and index 3 the secondary area from getPeakAreaRatio.
		if (refQual > 40) {
			float[] chrAreas = getPeakAreaRatio(chr, chrPos);
			float[] refAreas = getPeakAreaRatio(refChr, refPos);
			// Passes when the reference's normalized primary area is over 1.5 times chr's, and
			// chr's secondary area is over 1.5 times the reference's, or the reference's is
			// negative; for example 0.9/0.5=1.8 and 0.4/0.2=2.0 pass.
			if ((refAreas[0] / chrAreas[0] > 1.5D)
					&& ((refAreas[3] < 0.0F) || (chrAreas[3] / refAreas[3] > 1.5D)))
				return true;
			// A weaker 1.3 area ratio also passes if either side's neighbour area is large enough
			// and the reference's height ratio is over 1.3 times chr's.
			if ((refAreas[0] / chrAreas[0] > 1.3D)
					&& ((refAreas[2] > 1.5D) || (chrAreas[2] > 1.0F))
					&& ((refAreas[3] < 0.0F) || (chrAreas[3] / refAreas[3] > 1.5D))) {
				float chrHeightRatio = getPeakHeightRatio(chr, chrPos);
				float refHeightRatio = getPeakHeightRatio(refChr, refPos);
				if (refHeightRatio / chrHeightRatio > 1.3D)
					return true;
			}
		}
		return false;
	}

	/**
	 * Heights sit at the end of each .poly row. getIndexMap gives negative offsets from the row
	 * length (A -4 … T -1, N 0), so the column read depends on the called base. An N has no height
	 * column and counts as zero.
	 */
	public float getPeakHeightRatio(String chr, int chrPos) throws IOException {
		Map atcgMap = getIndexMap();
		String polyFn = new File(new File(this.polyDir),
				new StringBuilder().append(chr).append(".poly").toString())
				.getAbsolutePath();
		FileHandler handler = new FileHandler();
		List polyData = handler.readFile(polyFn);
		int lineNum = chrPos + 1;
		String[] data = polyData.get(lineNum).toString().trim().split("\\s+");
		String[] dataPre = polyData.get(lineNum - 2).toString().trim()
				.split("\\s+");
		String[] dataPos = polyData.get(lineNum + 2).toString().trim()
				.split("\\s+");
		float height = calledHeight(data, atcgMap);
		float heightPre = calledHeight(dataPre, atcgMap);
		float heightPos = calledHeight(dataPos, atcgMap);
		return (height / (heightPre + heightPos));
	}

	/**
	 * For a 12-column row, a called G gives offset -2 and reads column 10.
	 */
	private static float calledHeight(String[] row, Map atcgMap) {
		int idx = ((Integer) atcgMap.get(row[0])).intValue();
		return (idx == 0) ? 0.0F : new Float(row[(row.length + idx)])
				.floatValue();
	}

	/**
	 * Builds a new map on every call, so callers may change it freely.
	 */
	public static Map getIndexMap() {
		Map map = new HashMap();
		map.put("A", new Integer(-4));
		map.put("C", new Integer(-3));
		map.put("G", new Integer(-2));
		map.put("T", new Integer(-1));
		map.put("N", new Integer(0));
		return map;
	}

	/**
	 * Returns [primary area / neighbour area sum, neighbour sum, primary area (column 3),
	 * secondary area (column 7)], with neighbours two rows away; a zero neighbour sum yields
	 * Infinity or NaN under float division.
	 */
	public float[] getPeakAreaRatio(String chr, int chrPos) throws IOException {
		String polyFn = new File(new File(this.polyDir),
				new StringBuilder().append(chr).append(".poly").toString())
				.getAbsolutePath();
		FileHandler handler = new FileHandler();
		List polyData = handler.readFile(polyFn);
		int lineNum = chrPos + 1;
		String[] data = polyData.get(lineNum).toString().trim().split("\\s+");
		String[] dataPre = polyData.get(lineNum - 2).toString().trim()
				.split("\\s+");
		String[] dataPos = polyData.get(lineNum + 2).toString().trim()
				.split("\\s+");
		float area = new Float(data[3]).floatValue();
		float area2 = new Float(data[7]).floatValue();
		float neibourArea = new Float(dataPre[3]).floatValue()
				+ new Float(dataPos[3]).floatValue();
		float[] ret = { area / neibourArea, neibourArea, area, area2 };
		return ret;
	}

	/**
	 * Columns 0 and 4 hold the primary and secondary called bases, the same columns hasDiscrepency
	 * compares.
	 */
	public String[] getPeakCalls(String polyFn, int pos) throws IOException {
		FileHandler handler = new FileHandler();
		List polyData = handler.readFile(polyFn);
		int lineNum = pos + 1;
		String[] data = polyData.get(lineNum).toString().trim().split("\\s+");
		String[] peaks = { data[0], data[4] };
		return peaks;
	}

	/**
	 * Maps a 0-based chromat index through calculateBackbonePos when it lies inside the aligned
	 * chromat span, and otherwise searches the flank patterns in the backbone; -1 means not found
	 * or found more than once.
	 */
	public Integer convertBackbonePos(int chrPos, String[] refSeqs, String chr) {
		List positions = (List) this.matchedPos.get(chr);
		int newBackbonePos = -1;
		int backbonePos = -1;
		int chrStart = ((Integer) positions.get(0)).intValue();
		int chrEnd = ((Integer) positions.get(1)).intValue();
		int backboneStart = ((Integer) positions.get(2)).intValue();
		int backboneEnd = ((Integer) positions.get(3)).intValue();
		if ((chrPos >= chrStart) && (chrPos <= chrEnd)) {
			newBackbonePos = calculateBackbonePos(chrPos, chr, chrStart,
					chrEnd, backboneStart, backboneEnd);
		}
		if (newBackbonePos > -1) {
			return new Integer(newBackbonePos);
		}
		String direction = (String) this.matched.get(chr);
		backbonePos = getSequencePos(refSeqs, direction, this.backboneSeq)[1];
		return new Integer(backbonePos);
	}

	/**
	 * Search position of the first reference sequence, with known positions
	 * nearby masked as wildcards
	 */
	public int[] getSequencePosComplex(String[] refSeqs, String direction,
			String seq, Integer bPos) {
		List list = new ArrayList();
		for (Iterator it = this.posDic.keySet().iterator(); it.hasNext();) {
			int pos = ((Integer) it.next()).intValue();
			if ((pos >= bPos.intValue() - 6)
					&& (pos <= bPos.intValue() + 6)) {
				list.add(new Integer(pos - bPos.intValue() + 6));
			}
		}
		String newSeq = "";
		for (int i = 0; i < refSeqs[0].length(); i++) {
			if (list.contains(new Integer(i))) {
				newSeq = newSeq + ".";
			} else
				newSeq = newSeq + refSeqs[0].substring(i, i + 1);
		}
		Pattern p1 = null;
		// The 13-character window is centred on the target, so the offset of 6 points at the
		// target base in both directions.
		if (direction.equals("F"))
			p1 = Pattern.compile(newSeq);
		else {
			p1 = Pattern.compile(StringUtils.revCompSeq(newSeq));
		}

		int[] ret = matchPosition(p1, seq, 6);
		return ret;
	}

	/**
	 * Tries three patterns in turn until one matches exactly once: the 13-base window with its
	 * centre as wildcard (offset 6), the first L upstream bases followed by a wildcard (offset L),
	 * and a wildcard followed by the downstream bases (offset 0).
	 */
	public int[] getSequencePos(String[] refSeqs, String direction, String seq) {
		Pattern p1;
		Pattern p2;
		Pattern p3;
		if (direction.equals("F")) {
			p1 = Pattern.compile(refSeqs[0].substring(0, 6) + "."
					+ refSeqs[0].substring(7));
			// Here L is getLengthRefSeq; with L 10, a match starting at 200 gives 210, the
			// wildcard position.
			p2 = Pattern.compile(refSeqs[1].substring(0,
					this.config.getLengthRefSeq())
					+ ".");
			p3 = Pattern.compile("." + refSeqs[2].substring(1));
		} else {
			p1 = Pattern
					.compile(StringUtils.revCompSeq(refSeqs[0]
							.substring(0, 6)
							+ "."
							+ refSeqs[0].substring(7)));
			// On the reverse strand the downstream flank comes first, so the second and third
			// patterns are built from reverse complements with their roles swapped.
			p2 = Pattern.compile(StringUtils.revCompSeq(refSeqs[2]
					.substring(1))
					+ ".");
			p3 = Pattern.compile("."
					+ StringUtils.revCompSeq(refSeqs[1].substring(0,
							this.config.getLengthRefSeq())));
		}
		int[] ret = matchPosition(p1, seq, 6);
		if (ret[1] == -1) {
			ret = matchPosition(p2, seq, this.config.getLengthRefSeq());
		}
		if (ret[1] == -1) {
			ret = matchPosition(p3, seq, 0);
		}
		return ret;
	}

	/**
	 * Returns {1, start+offset} only when the pattern is found once; a further match starting at
	 * or after start+1, even overlapping, gives {1,-1}, and no match gives {0,-1}. For example,
	 * pattern ACG in ACGACG matches at 0 and 3, giving {1,-1}.
	 */
	public int[] matchPosition(Pattern p, String seq, int offset) {
		int pos = -1;
		int find = 0;
		int start = 0;
		Matcher m = p.matcher(seq);
		boolean result = m.find();
		if (result) {
			find = 1;
			start += m.start();
			if (!m.find(start + 1)) {
				pos = start + offset;
			}
		}
		int[] ret = { find, pos };
		return ret;
	}

	/**
	 * Inverse of calculatePos2: counts deletions with chromat coordinate in [chrStart, chrPos) and
	 * insertions in [chrStart, chrPos], then adds (F) or subtracts (R) the chromat offset. For F,
	 * backboneStart 50, chrStart 100, chrPos 110 and a 2-base deletion at 105 give 50+2+10-1=61.
	 */
	public int calculateBackbonePos(int chrPos, String chr, int chrStart,
			int chrEnd, int backboneStart, int backboneEnd) {
		Map details = (Map) this.matchedDetails.get(chr);
		Map delDic = (Map) details.get("D");
		Map insDic = (Map) details.get("I");
		int totalD = 0;
		int totalI = 0;
		for (Iterator it = delDic.keySet().iterator(); it.hasNext();) {
			int pos = ((Integer) it.next()).intValue();
			String entry = (String) delDic.get(new Integer(pos));
			int num = new Integer(entry.split(",")[0]).intValue();
			int cPos = new Integer(entry.split(",")[1]).intValue();
			if ((cPos < chrStart) || (cPos >= chrPos))
				continue;
			totalD += num;
		}
		for (Iterator it = insDic.keySet().iterator(); it.hasNext();) {
			int pos = ((Integer) it.next()).intValue();
			String entry = (String) insDic.get(new Integer(pos));
			int num = new Integer(entry.split(",")[0]).intValue();
			int cPos = new Integer(entry.split(",")[1]).intValue();
			// Returns -1 when chrPos and the insertion's chromat coordinate lie within num of each
			// other; callers treat any value <= -1 as unmapped.
			if ((chrPos < cPos + num) && (chrPos > cPos - num))
				return -1;
			if ((cPos < chrStart) || (cPos > chrPos))
				continue;
			totalI += num;
		}

		String direction = (String) this.matched.get(chr);
		int ret = direction.equals("F") ? backboneStart + totalD - totalI
				+ (chrPos - chrStart) - 1 : backboneStart - totalD + totalI
				- (chrPos - chrStart) - 1;

		return ret;
	}

	/**
	 * Columns 3 and 7 of the row hold the primary and secondary peak areas.
	 */
	public float[] getPeakAreas(String polyFn, int pos) throws IOException {
		FileHandler handler = new FileHandler();
		List polyData = handler.readFile(polyFn);
		int lineNum = pos + 1;
		String[] data = polyData.get(lineNum).toString().trim().split("\\s+");
		float peakArea1 = new Float(data[3]).floatValue();
		float peakArea2 = new Float(data[7]).floatValue();
		float[] peakAreas = { peakArea1, peakArea2 };
		return peakAreas;
	}

	/**
	 * Sums primary area over rows lineNum-offset to lineNum+offset-1, skipping row 0 and rows past
	 * the end, and sums secondary area only where column 4 is not N; offset 10 around row 51
	 * covers rows 41 to 60.
	 */
	public float getSignalToNoiseRatial(String polyFn, int pos, int offset)
			throws IOException {
		float total = 0.0F;
		float noise = 0.0F;
		FileHandler handler = new FileHandler();
		List polyData = handler.readFile(polyFn);
		int lineNum = pos + 1;
		int i = lineNum - offset;
		for (; i < lineNum + offset; i++) {
			if ((i <= 0) || (i >= polyData.size()))
				continue;
			String[] temp = polyData.get(i).toString().trim().split("\\s+");
			total += new Float(temp[3]).floatValue();
			if (temp[4].equals("N"))
				continue;
			noise += new Float(temp[7]).floatValue();
		}

		return noise / total;
	}

	/**
	 * Returns false when the secondary call is N, when the primary/secondary area ratio is 0.5 or
	 * less, when the ratio is at least 3 with secondary area at most 0.25, or when the second peak
	 * lies more than a quarter of the mean spacing from the first. Otherwise it is true above 0.18
	 * secondary area, and also above 0.13 when no other row in the five-row window has a secondary
	 * call.
	 */
	public boolean checkDoublePeak(String polyFn, int pos) throws IOException {
		boolean ret = false;
		FileHandler handler = new FileHandler();
		List polyData = handler.readFile(polyFn);
		int lineNum = pos + 1;
		String[] data = polyData.get(lineNum).toString().trim().split("\\s+");
		if (data[4].equals("N")) {
			return false;
		}
		int noise = 0;
		int highNoise = 0;
		int i = lineNum - 2;
		for (; i < lineNum + 3; i++) {
			String[] temp = polyData.get(i).toString().trim().split("\\s+");
			if ((!(temp[4].equals("N")))
					&& (new Float(temp[7]).floatValue() > 0.1D))
				noise++;
			if ((!(temp[4].equals("N")))
					&& (new Float(temp[7]).floatValue() > 0.18D))
				highNoise++;
		}

		float peakArea1 = new Float(data[3]).floatValue();
		float peakArea2 = new Float(data[7]).floatValue();
		String[] dataPre = polyData.get(lineNum - 1).toString().trim()
				.split("\\s+");
		String[] dataPos = polyData.get(lineNum + 1).toString().trim()
				.split("\\s+");
		double posPre = new Double(dataPre[1]).doubleValue();
		double posPos = new Double(dataPos[1]).doubleValue();
		double posMid = new Double(data[1]).doubleValue();
		double posMid2 = new Double(data[5]).doubleValue();
		// Column 1 holds the primary peak location and column 5 the secondary; neighbours at 100
		// and 120 with the middle at 110 give a spacing of 10, so the offset must be at most 2.5.
		double space = (Math.abs(posPos - posMid) + Math
				.abs(posMid - posPre)) / 2.0D;
		double offSpace = Math.abs(posMid - posMid2);
		if ((!(peakArea1 / peakArea2 < 3.0F) && !(peakArea2 > 0.25D))
				|| !(peakArea1 / peakArea2 > 0.5D)
				|| !(offSpace <= space / 4.0D))
			return ret;
		if (peakArea2 > 0.18D) {
			return true;
		}
		if (peakArea2 > 0.13D) {
			i = lineNum - 2;
			for (; i < lineNum + 3; i++) {
				String[] temp = polyData.get(i).toString().trim()
						.split("\\s+");
				if (temp[4].equals("N"))
					continue;
				if (i == lineNum) {
					continue;
				}
				return false;
			}

			return true;
		}
		return false;
	}

	/**
	 * chrPos is 1-based. With chrPos 20 and length 10, the window is substring(13,26), with the
	 * target at index 6, upstream is substring(9,20) and downstream substring(19,30); ranges that
	 * cross the start become N runs, and the downstream piece is cut short at the end.
	 */
	public String[] getThisRefSeq(String chrSeq, int chrPos) {
		String refSeq1;
		if ((chrPos - 7 < 0) || (chrPos + 6 > chrSeq.length())) {
			refSeq1 = "NNNNNNNNNNNNN";
		} else {
			refSeq1 = chrSeq.substring(chrPos - 7, chrPos + 6);
		}
		String refSeq2;
		if (chrPos - this.config.getLengthRefSeq() - 1 < 0) {
			refSeq2 = "NNNNNNNNNNN";
		} else {
			refSeq2 = chrSeq.substring(chrPos - this.config.getLengthRefSeq()
					- 1, chrPos);
		}
		String refSeq3;
		if (chrPos + this.config.getLengthRefSeq() > chrSeq.length())
			refSeq3 = chrSeq.substring(chrPos - 1);
		else {
			refSeq3 = chrSeq.substring(chrPos - 1, chrPos
					+ this.config.getLengthRefSeq());
		}
		String[] ret = { refSeq1, refSeq2, refSeq3 };
		return ret;
	}

	/**
	 * start is the first index beginning three consecutive qualities above 40 and end the last
	 * index ending such a run, searched only above index 3; each stays 0 if no run is found.
	 */
	public int[] getSearchingStartEnd(String[] quals) {
		int start = 0;
		int end = 0;
		for (int i = 0; i < quals.length - 2; i++) {
			if ((!((new Integer(quals[i])).intValue() > 40))
					|| (!((new Integer(quals[(i + 1)])).intValue() > 40))
					|| (!((new Integer(quals[(i + 2)])).intValue() > 40)))
				continue;
			start = i;
			break;
		}
		for (int i = quals.length - 1; i > 3; i--) {
			if ((!((new Integer(quals[i])).intValue() > 40))
					|| (!((new Integer(quals[(i - 1)])).intValue() > 40))
					|| (!((new Integer(quals[(i - 2)])).intValue() > 40)))
				continue;
			end = i;
			break;
		}

		int[] ret = { start, end };
		return ret;
	}

	/**
	 * Copies a raw position into posDic when highQualDiff or passNeighbourCheck accepts its
	 * records, and prints the rest as removed.
	 */
	public void filterSnpPosition() {
		for (Iterator it = this.rawPosDic.keySet().iterator(); it.hasNext();) {
			Integer pos = (Integer) it.next();
			boolean keep = false;
			if (highQualDiff((List) this.rawPosDic.get(pos))) {
				keep = true;
			}

			else if (passNeighbourCheck((List) this.rawPosDic.get(pos))) {
				keep = true;
			}

			if (keep) {
				this.posDic.put(pos, this.rawPosDic.get(pos));
			} else
				System.out.println("remove " + pos);
		}
	}

	/**
	 * Checks records in order: a record passes at once when its surrounding qualities and both
	 * quality checks are good, and also when it fails only the first test. A record that fails
	 * both tests counts only if its own quality is at least 33 and the looser checks hold;
	 * otherwise the next record is tried.
	 */
	private boolean passNeighbourCheck(List list) {
		boolean ret = false;
		for (Iterator it = list.iterator(); it.hasNext();) {
			List aList = (List) it.next();
			String chr = (String) aList.get(0);
			int chrPos = ((Integer) aList.get(1)).intValue() - 1;
			Integer qual = (Integer) aList.get(3);
			String chrQuals = (String) this.qualTrimDic.get(chr);
			String polyFn = new File(new File(this.polyDir),
					new StringBuilder().append(chr).append(".poly").toString())
					.getAbsolutePath();
			int[] quals = SnpCommon.getAveQualAround3(chrPos, chrQuals, 4);
			boolean passCQ = SnpCommon.passContQual(chrPos, chrQuals, 2, 30);

			boolean passRQ = passRegionalQual(chrPos, chrQuals, 10, 28);

			boolean passRQ2 = passRegionalQual(chrPos, chrQuals, 10, 25);

			if ((quals[0] < 30)
					|| (quals[1] < 30)
					|| (!(passCQ)) || (!(passRQ))) {
				if (((quals[0] <= 30) && (quals[1] <= 30))
						|| (quals[0] <= 27) || (quals[1] <= 27)
						|| ((quals[0] + quals[1] + quals[2]) / 3 < 30)
						|| (!(passCQ)) || (!(passRQ))) {
					if ((qual.intValue() < 33)
							|| ((quals[0] < 33) && (quals[1] < 33))
							|| (!(passCQ)) || (!(passRQ2)))
						continue;
					ret = true;
					break;
				}

			}

			return true;
		}

		return ret;
	}

	/**
	 * Counts qualities at or below cutoff in three windows and passes when each stays under its
	 * limit. With offset 10, indexes chrPos-8 to chrPos+8 (17 values) allow at most 7, chrPos-8 to
	 * chrPos+1 at most 6, and chrPos-1 to chrPos+8 at most 6.
	 */
	public boolean passRegionalQual(int chrPos, String chrQuals, int offset,
			int cutoff) {
		boolean ret = false;
		int overall = 0;
		int left = 0;
		int right = 0;
		String[] quals = chrQuals.trim().split("\\s+");
		int i = chrPos - offset + 2;
		for (; i < chrPos + offset - 1; i++) {
			if ((i < 0) || (i >= quals.length))
				continue;
			if ((new Integer(quals[i])).intValue() <= cutoff) {
				overall++;
			}
		}
		i = chrPos - offset + 2;
		for (; i < chrPos + 2; i++) {
			if ((i < 0) || (i >= quals.length))
				continue;
			if ((new Integer(quals[i])).intValue() <= cutoff) {
				left++;
			}
		}
		i = chrPos - 1;
		for (; i < chrPos + offset - 1; i++) {
			if ((i < 0) || (i >= quals.length))
				continue;
			if ((new Integer(quals[i])).intValue() <= cutoff) {
				right++;
			}
		}

		if ((overall < offset * 0.8D) && (left < offset * 0.7D)
				&& (right < offset * 0.7D))
			ret = true;
		return ret;
	}

	/**
	 * True when any record reaches the QualAssure setting or at least two records have quality 30
	 * or more; qualities 35, 28 and 31 return true at the third.
	 */
	public boolean highQualDiff(List list) {
		boolean ret = false;
		int count = 0;
		for (Iterator it = list.iterator(); it.hasNext();) {
			List aList = (List) it.next();
			Integer qual = (Integer) aList.get(3);
			if (qual.intValue() >= this.config.getQualAssure()) {
				return true;
			}
			if (qual.intValue() < 30)
				continue;
			if (count == 0)
				count++;
			else
				return true;
		}

		return ret;
	}

	/**
	 * Convert chromatogram coordinates of the cross match log to the
	 * coordinates of the original fasta files
	 */
	public void convertMap() throws IOException {
		int start = 0;
		int end = 0;
		for (Iterator it = this.fastaTrimDic.keySet().iterator(); it.hasNext();) {
			String chr = (String) it.next();
			if (!(this.matchedPos.containsKey(chr)))
				continue;
			List posList = (List) this.matchedPos.get(chr);
			Integer oldStart = (Integer) posList.get(0);
			Integer oldEnd = (Integer) posList.get(1);
			String seq = (String) this.fastaDic.get(chr);
			String seqTrim = (String) this.fastaTrimDic.get(chr);
			int i = seq.indexOf(seqTrim);
			if (i >= 0) {
				start = i + oldStart.intValue();
				end = start + (oldEnd.intValue() - oldStart.intValue());
			} else {
				System.out.println("exception in convertMap");
			}
			posList.set(0, new Integer(start));
			posList.set(1, new Integer(end));

			Map chrMap = (Map) this.matchedDetails.get(chr);
			convertMatchMap((Map) chrMap.get("S"), i);
			convertMatchMap((Map) chrMap.get("I"), i);
			convertMatchMap((Map) chrMap.get("D"), i);
		}
	}

	/**
	 * Rewrites "count,pos" as "count,pos+start"; replacing values of existing keys is not a
	 * structural change, so iterating the HashMap key set stays valid.
	 */
	public void convertMatchMap(Map map, int start) {
		for (Iterator it = map.keySet().iterator(); it.hasNext();) {
			Integer bPos = (Integer) it.next();
			String info = (String) map.get(bPos);
			Integer oldPos = new Integer(info.split(",")[1]);
			Integer newPos = new Integer(oldPos.intValue() + start);
			info = info.split(",")[0] + "," + newPos;
			map.put(bPos, info);
		}
	}

	/**
	 * Alignment summaries lie between the low-complexity header and the line before the first one
	 * mentioning matching entries; a line with at least 11 fields and a leading digit starts a
	 * chromat block, and the 5-field lines after it are its details.
	 */
	public void getSnpPosition() throws IOException {
		FileHandler handler = new FileHandler();
		List data = handler.readFile(FileHelper.crossMatchLog(this.snpDataDir));
		int start = 0;
		int end = 0;
		int i = 0;
		for (; i < data.size(); i++) {
			String line = data.get(i).toString();
			if (line.trim().equals("Maximal single base matches (low complexity regions):")) {
				start = i + 1;
				continue;
			}
			if (!(line.indexOf("matching entries") > -1))
				continue;
			end = i - 1;
			break;
		}

		int skipped = 0;
		i = start;
		for (; i <= end; i++) {
			String[] item = data.get(i).toString().trim().split("\\s+");
			if ((item.length < 11)
					|| ("0123456789".indexOf(item[0].substring(0, 1)) <= -1))
				continue;
			recordMatchData(item);
			// A chromat with too many detail lines is dropped from matched and matchedPos, so it
			// never contributes positions and later ends up in notMatched.
			boolean processed = recordDiscrepcyData(item[4], data, i + 1, end);
			if (processed)
				recordSnpData(item[4], data, i + 1, end);
			else {
				this.matched.remove(item[4]);
				this.matchedPos.remove(item[4]);
				++skipped;
			}
		}
		// Warns when more than a quarter of parsed chromats were skipped: 3 skipped and 8 kept
		// gives 12 > 11.
		if (skipped * 4 > this.matched.keySet().size() + skipped)
			this.log.add("<WARNING> This folder need manual attention!\n");
	}

	/**
	 * check quality of chromat on the position, record if fits cutoff
	 */
	public void recordSnpData(String chr, List data, int current, int end) {
		for (int i = current; i <= end; ++i) {
			String[] item = data.get(i).toString().trim().split("\\s+");
			if (item.length != 5) {
				break;
			}
			if (!(item[0].equals("S"))) {
				continue;
			}
			int qual = (new Integer(item[2].substring(2,
					item[2].length() - 1))).intValue();
			if (qual <= this.config.getQualCutoff()) {
				continue;
			}
			// Several chromats, or several lines, can record the same backbone position, so each
			// key holds a list of records.
			Integer backbonePos = new Integer(item[3]);
			if (!(this.rawPosDic.containsKey(backbonePos))) {
				this.rawPosDic.put(backbonePos, new ArrayList());
			}
			List tempList = new ArrayList();
			tempList.add(chr);
			tempList.add(new Integer(item[1]));
			tempList.add(item[2].substring(0, 1));
			tempList.add(new Integer(qual));
			tempList.add(item[4]);
			tempList.add(this.matched.get(chr));
			((List) this.rawPosDic.get(backbonePos)).add(tempList);
		}

	}

	/**
	 * process discrepencies in each chromat if discrepencies are less than
	 * SnpConfig.MAX_DISCREPENCY record them and return true, otherwise return
	 * false
	 * 
	 * @return Boolean value represents if this chromat pass the screening of
	 *         discrepencies
	 */
	public boolean recordDiscrepcyData(String chr, List data, int current,
			int end) {
		Map diffMap;
		if (!(this.matchedDetails.containsKey(chr))) {
			diffMap = new HashMap();
			diffMap.put("D", new HashMap());
			diffMap.put("I", new HashMap());
			diffMap.put("S", new HashMap());
			this.matchedDetails.put(chr, diffMap);
		} else {
			diffMap = (Map) this.matchedDetails.get(chr);
			diffMap.put("D", new HashMap());
			diffMap.put("I", new HashMap());
		}

		int diff = 0;
		for (int i = current; (i <= end)
				&& (((String) data.get(i)).trim().split("\\s+").length == 5); ++i) {
			diff++;
		}
		if (diff < SnpConfig.MAX_DISCREPENCY) {
			int i = current;
			for (; i <= end; ++i) {
				String[] item = ((String) data.get(i)).trim().split("\\s+");
				if (item.length != 5) {
					break;
				}
				Integer backbonePos = new Integer(item[3]);
				Integer chrPos = new Integer(item[1]);
				if (item[0].equals("S"))
					((Map) diffMap.get("S")).put(backbonePos, "1,"
							+ chrPos);
				else if (item[0].substring(0, 1).equals("I")) {
					if (item[0].equals("I")) {
						((Map) diffMap.get("I")).put(backbonePos, "1,"
								+ chrPos);
					} else {
						((Map) diffMap.get("I"))
								.put(backbonePos,
										String.valueOf(item[0].split("-")[1])
												+ "," + chrPos);
					}
				} else if (item[0].substring(0, 1).equals("D")) {
					if (item[0].equals("D")) {
						((Map) diffMap.get("D")).put(backbonePos, "1,"
								+ chrPos);
					} else {
						((Map) diffMap.get("D"))
								.put(backbonePos,
										String.valueOf(item[0].split("-")[1])
												+ "," + chrPos);
					}
				} else
					System.out.println("exception entry in cross match log: "
							+ item[0]);
			}
			return true;
		} else {
			this.snpPositionLog.add("Skipped parse cross match result for " + chr
					+ " discrepency: " + diff + " \n");
			return false;
		}
	}

	/**
	 * item[8] equal to C marks a reverse alignment; the backbone start and end are the last two
	 * fields for R or the third- and second-last for F, each shifted one left when a trailing * is
	 * present. A later line for the same chromat overwrites these.
	 */
	public void recordMatchData(String[] item) {
		List posList = new ArrayList();
		Integer chrStart = new Integer(item[5]);
		Integer chrEnd = new Integer(item[6]);
		String direction;
		Integer backboneStart;
		Integer backboneEnd;
		if (item[8].equals("C")) {
			direction = "R";

			if (item[(item.length - 1)].equals("*")) {
				backboneStart = new Integer(item[(item.length - 3)]);
				backboneEnd = new Integer(item[(item.length - 2)]);
			} else {
				backboneStart = new Integer(item[(item.length - 2)]);
				backboneEnd = new Integer(item[(item.length - 1)]);
			}
		} else {
			direction = "F";
			if (item[(item.length - 1)].equals("*")) {
				backboneStart = new Integer(item[(item.length - 4)]);
				backboneEnd = new Integer(item[(item.length - 3)]);
			} else {
				backboneStart = new Integer(item[(item.length - 3)]);
				backboneEnd = new Integer(item[(item.length - 2)]);
			}
		}

		posList.add(chrStart);
		posList.add(chrEnd);
		posList.add(backboneStart);
		posList.add(backboneEnd);
		String chr = item[4];
		this.matched.put(chr, direction);
		this.matchedPos.put(chr, posList);
	}

}
