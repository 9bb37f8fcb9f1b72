/*
 * Compares two sets of per-read peak call files for every amplicon named in a list file, one set
 * under the phred root and one under the caller root, and prints difference counts per amplicon
 * and overall. For each amplicon, main loads trim positions from each side's allfasta and
 * allfasta_trim files and quality strings from allfasta.qual. It then hands each matching pair of
 * .poly files to comparePoly. comparePoly aligns the two files by the position in column 1,
 * classifies each aligned pair through compareMatchedLine, and records unaligned lines as
 * insertions or deletions. Results come back as a fixed-order twelve-element int array that main
 * sums.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import misc.FileManager;

public class ComplarePoly {
	/**
	 * Expects three arguments: the amplicon list file, the phred root and the caller root. Each
	 * amplicon's data lies under root/amp/poly_dir and root/amp/snp_data_dir.
	 */
	public static void main(String[] args) throws Exception {
		File amp_list = new File(args[0]);
		File phredSnpDir = new File(args[1]);
		File snpDir = new File(args[2]);
		String data = readTextFile(amp_list);
		String[] amps = data.split("\n");
		File phredPolyOutputDir = null;
		File polyOutputDir = null;
		File phredAllFastaDir = null;
		File allFastaDir = null;
		Map phredTrims = null;
		Map trims = null;
		int allcomparedBaseCount = 0;
		int allfpCount = 0;
		int allfnCount = 0;
		int allinsertionCount = 0;
		int alldeletionCount = 0;
		int alltotalDiffCount = 0;
		int alldiffPrimaryCount = 0;
		// The four Q percent sums are reset for every amplicon and are only printed as
		// per-amplicon averages, unlike the other all totals.
		int diffQ10Parcent = 0;
		int diffQ20Parcent = 0;
		int diffQ40Parcent = 0;
		int diffQ55Parcent = 0;

		for (int index = 0; index < amps.length; index++) {
			// Each list line is trimmed, so spaces or carriage returns around a name do not end up
			// in the directory paths.
			String amp = amps[index].trim();
			System.out.println(index + " " + amp);
			phredPolyOutputDir = new File(phredSnpDir + "/" + amp + "/" + "poly_dir/");
			polyOutputDir = new File(snpDir + "/" + amp + "/" + "poly_dir/");
			phredAllFastaDir = new File(phredSnpDir + "/" + amp + "/" + "snp_data_dir/");
			allFastaDir = new File(snpDir + "/" + amp + "/" + "snp_data_dir/");
			phredTrims = getTrimPositions(phredAllFastaDir);
			trims = getTrimPositions(allFastaDir);
			Map phredQuality = getQuality(phredAllFastaDir);
			Map quality = getQuality(allFastaDir);

			File[] phredPolyFiles = phredPolyOutputDir.listFiles();
			polyOutputDir.listFiles();
			File phredPoly = null;
			File poly = null;
			int comparedBaseCount = 0;
			int fpCount = 0;
			int fnCount = 0;
			int totalDiffCount = 0;
			int insertionCount = 0;
			int deletionCount = 0;
			int diffPrimaryCount = 0;
			int diffSecondaryCount = 0;
			diffQ10Parcent = 0;
			diffQ20Parcent = 0;
			diffQ40Parcent = 0;
			diffQ55Parcent = 0;
			int[] stats;
			int polyFileCount = 0;
			for (int i = 0; i < phredPolyFiles.length; i++) {
				phredPoly = phredPolyFiles[i];
				// A pair is compared only when the phred file name contains poly and a file of the
				// same name exists in the caller's poly_dir.
				if (!phredPoly.getName().contains("poly")) {
					continue;
				}

				poly = new File(polyOutputDir, phredPoly.getName());
				if (!poly.exists()) {
					continue;
				}
				
				// Dropping the last five characters turns a name such as A01.poly into A01, which
				// is the key used by the trim and quality maps built from the FASTA headers.
				String name = phredPoly.getName().substring(0, phredPoly.getName().length() - 5);
				stats = comparePoly(phredPoly, poly, (String) phredQuality.get(name), (String) quality.get(name),
						(int[]) phredTrims.get(name), (int[]) trims.get(name));
				// Indices follow the order of the array that comparePoly returns; the Q
				// differences at 8 to 11 are already percentages.
				comparedBaseCount += stats[0];
				fpCount += stats[1];
				fnCount += stats[2];
				totalDiffCount += stats[3];
				insertionCount += stats[4];
				deletionCount += stats[5];
				diffPrimaryCount += stats[6];
				diffSecondaryCount += stats[7];
				diffQ10Parcent += stats[8];
				diffQ20Parcent += stats[9];
				diffQ40Parcent += stats[10];
				diffQ55Parcent += stats[11];
				polyFileCount++;
			}
			allcomparedBaseCount += comparedBaseCount;
			allfpCount += fpCount;
			allfnCount += fnCount;
			allinsertionCount += insertionCount;
			alldeletionCount += deletionCount;
			alldiffPrimaryCount += diffPrimaryCount;
			alltotalDiffCount += totalDiffCount;
			System.out.println("\n\n**************Summary**************\n");

			System.out.println("Total bases " + comparedBaseCount);
			System.out.println("False Positives " + fpCount);
			System.out.println("False Negatives " + fnCount);
			System.out.println("Phred Insertions " + insertionCount);
			System.out.println("Phred Deletions " + deletionCount);
			System.out.println("Primary peak difference " + diffPrimaryCount);
			System.out.println("Total difference " + totalDiffCount);
			// The division uses only the files that were compared, and it is
			// integer division, so the average is truncated.
			System.out.println("Average Q10 Diff " + diffQ10Parcent / Math.max(polyFileCount, 1));
			System.out.println("Average Q20 Diff " + diffQ20Parcent / Math.max(polyFileCount, 1));
			System.out.println("Average Q40 Diff " + diffQ40Parcent / Math.max(polyFileCount, 1));
			System.out.println("Average Q55 Diff " + diffQ55Parcent / Math.max(polyFileCount, 1));

			System.out.println("\n\n");
		}
		System.out.println("\n\n**************Overall Summary**************\n");
		System.out.println("Total bases " + allcomparedBaseCount);
		System.out.println("False Positives " + allfpCount);
		System.out.println("False Negatives " + allfnCount);
		System.out.println("Total Phred Insertions " + allinsertionCount);
		System.out.println("Total Phred Deletions " + alldeletionCount);
		System.out.println("Total Primary peak difference " + alldiffPrimaryCount);
		System.out.println("Total difference " + alltotalDiffCount);
	}

	private static Map getQuality(File dir) throws IOException {
		System.out.println(dir.getAbsolutePath());
		File allQuality = new File(dir, "allfasta.qual");
		Map qMap = getQualityMap(allQuality);
		return qMap;
	}

	private static Map getQualityMap(File file) throws IOException {
		// The normalised copy is written beside the input as name.tmp and then parsed, so the
		// input's directory must be writable.
		File dataCorrected = new File(file + ".tmp");
		qualityCorrect(file, dataCorrected);
		String data = FileManager.readTextFile(dataCorrected);

		Map<String, String> map = new HashMap<String, String>();
		String[] dataItems = data.split("\n");

		// The loop stops one line short of the end because each header takes its value from the
		// following line. For duplicate record names, the later record wins.
		for (int i = 0; i < dataItems.length - 1; i++) {
			if (dataItems[i].trim().startsWith(">")) {
				// The key is the header's first whitespace token without the leading >, so the
				// header >A01 extra words maps to A01.
				map.put(dataItems[i].split("\\s+")[0].substring(1), dataItems[i + 1].trim());
			}
		}

		return map;
	}

	/**
	 * Rewrites a multi-line quality file as two lines per record: the header, then the following
	 * data lines trimmed and joined with single spaces. Collection stops at the next header or at
	 * the first blank line, so data lines after a blank line inside a record are dropped. The
	 * outer loop revisits lines already consumed, but skips them because they are not headers.
	 */
	public static void qualityCorrect(File fasta, File out) throws IOException {
		StringBuffer newData = new StringBuffer();
		String data = FileManager.readTextFile(fasta);
		String[] dataItems = data.split("\n");
		String line1 = null;
		String line2 = null;
		int j;
		for (int i = 0; i < dataItems.length; i++) {
			line1 = dataItems[i];

			if (line1.trim().length() > 0) {
				// The header test looks at the untrimmed line, so a header indented by whitespace
				// is not recognised.
				if (line1.substring(0, 1).equals(">")) {
					newData.append(line1 + "\n");

					String seq = "";
					for (j = i + 1; j < dataItems.length; j++) {
						line2 = dataItems[j];
						if (line2.trim().length() > 0 && !line2.substring(0, 1).equals(">")) {
							seq += line2.trim() + " ";
						} else
							break;
					}

					newData.append(seq.trim() + "\n");
				}
			}
		}
		FileManager.writeTextFile(out, newData.toString(), true);
	}

	/**
	 * Maps each record name to {start, end}, where start is the 1-based index of the trimmed
	 * sequence within the full one and end is start plus the trimmed length. For full ACGTACGT and
	 * trimmed GTAC, indexOf gives 2, so the result is {3, 7}. A record without a trimmed entry
	 * keeps {0, 0}, and a trimmed text not found in the full one also gives start 0, which
	 * comparePoly treats as nothing to compare.
	 */
	private static Map getTrimPositions(File dir) throws IOException {
		System.out.println(dir.getAbsolutePath());
		File allFasta = new File(dir, "allfasta");
		File allFastaTrim = new File(dir, "allfasta_trim");

		Map fastaMap = getFastaMap(allFasta);
		Map trimedMap = getFastaMap(allFastaTrim);

		Map map = new HashMap();

		Iterator it = fastaMap.keySet().iterator();
		String name = null;
		String fasta = null;
		String trimedfasta = null;
		while (it.hasNext()) {
			name = (String) it.next();
			fasta = (String) fastaMap.get(name);
			trimedfasta = (String) trimedMap.get(name);

			int[] position = new int[2];

			if (trimedfasta != null) {
				position[0] = fasta.indexOf(trimedfasta) + 1;
				position[1] = position[0] + trimedfasta.length();
			}
			map.put(name, position);
		}

		return map;
	}

	/**
	 * Performs the same two-lines-per-record rewrite as qualityCorrect, except that lines are
	 * trimmed before the header test and sequence lines are joined with no separator. This leaves
	 * one unbroken string that indexOf can search.
	 */
	public static void fastaCorrect(File fasta, File out) throws IOException {
		StringBuffer newData = new StringBuffer();

		String data = readTextFile(fasta);
		String[] dataItems = data.split("\n");
		String line1 = null;
		String line2 = null;
		int j;
		for (int i = 0; i < dataItems.length; i++) {
			line1 = dataItems[i].trim();

			if (line1.length() > 0) {
				if (line1.substring(0, 1).equals(">")) {
					newData.append(line1 + "\n");

					String seq = "";
					for (j = i + 1; j < dataItems.length; j++) {
						line2 = dataItems[j].trim();
						if (line2.length() > 0 && !line2.substring(0, 1).equals(">")) {
							seq += line2.trim();
						} else
							break;
					}

					newData.append(seq + "\n");
				}
			}
		}
		writeTextFile(out, newData.toString());
	}

	private static Map getFastaMap(File file) throws IOException {
		File correctedData = new File(file + ".tmp");
		fastaCorrect(file, correctedData);
		String data = readTextFile(correctedData);

		Map<String, String> map = new HashMap<String, String>();
		String[] dataItems = data.split("\n");

		for (int i = 0; i < dataItems.length - 1; i++) {
			if (dataItems[i].trim().startsWith(">")) {
				map.put(dataItems[i].split("\\s+")[0].substring(1), dataItems[i + 1].trim());
			}
		}

		return map;
	}

	/**
	 * Classifies one aligned pair of call lines, where column 0 holds the primary base, column 4
	 * the secondary base or N, and column 7 a number tested against PEAK_CUTOFF. Each line needs
	 * at least eight columns, with column 7 numeric. Returns {false positives, false negatives,
	 * inconsistencies, primary differences}. Inconsistencies can reach 2 because the first check
	 * is independent of the else-if chain; i only appears in the printed messages.
	 */
	private static int[] compareMatchedLine(String phredInfo, String info, int i) {
		int fps = 0;
		int fns = 0;
		int diffMajor = 0;
		int inconsistant = 0;

		String[] phredLine = phredInfo.split("\\s+");
		String[] line = info.split("\\s+");

		if (!phredLine[0].trim().equals("N") && line[0].trim().equals("N")) {
			System.out.println("!!!!!! N call at line " + (i));
			inconsistant++;
		}
		// A side is single-peaked when its secondary is N or its column 7 value is below the
		// cutoff. Two single-peaked sides with different primaries count as a primary difference.
		// A value exactly equal to 0.20 is neither below the cutoff here nor above it in the
		// branches below.
		if (!phredLine[0].trim().equals("N") && (phredLine[4].trim().equals("N") || new Float(phredLine[7]) < PEAK_CUTOFF)
				&& !line[0].trim().equals("N") && (line[4].trim().equals("N") || new Float(line[7]) < PEAK_CUTOFF)
				&& !phredLine[0].trim().equals(line[0].trim())) {
			System.out.println("!!!!!!!!!!!!!!! Inconsistant major peak at line " + (i));
			diffMajor++;
			System.out.println(phredInfo);
			System.out.println(info);
		} else if (phredLine[4].trim().equals("N") && !line[4].trim().equals("N") && (new Float(line[7]) > PEAK_CUTOFF)) {
			System.out.println("+++++++++++ False positive at line " + (i));
			fps++;
			System.out.println(phredInfo);
			System.out.println(info);

		} else if (!phredLine[4].trim().equals("N") && line[4].trim().equals("N")
				&& (new Float(phredLine[7]) > PEAK_CUTOFF)) {
			// False negative: phred reports a secondary peak above the cutoff that the caller
			// marks N.
			System.out.println("----------- False negative at line " + (i));
			fns++;
			System.out.println(phredInfo);
			System.out.println(info);
		} else if (!phredLine[4].trim().equals("N") && new Float(phredLine[7]) > PEAK_CUTOFF
				&& ((!phredLine[0].equals(line[0]) || !phredLine[4].equals(line[4]))
						&& (!phredLine[0].equals(line[4]) || !phredLine[4].equals(line[0])))) {
			// Reached when phred has a qualifying double peak and the caller's primary/secondary
			// pair matches it neither in the same order nor swapped. For example, phred A/G
			// against caller G/A passes, while A/G against A/T is counted.
			System.out.println("xxxxxxxxxxx Inconsistant double peak at line " + (i));
			inconsistant++;
			System.out.println(phredInfo);
			System.out.println(info);
		}

		int[] ret = { fps, fns, inconsistant, diffMajor };
		return ret;
	}

	/**
	 * Return codes of testInsertionDeletion, which comparePoly compares with ==.
	 */
	public static int INSERTION = 1;
	public static int DELETION = -1;
	public static int MATCH = 0;

	/**
	 * Compares the column 1 positions of two lines with a tolerance of SHIFT. Phred 120 against
	 * caller 112 differs by 8 and gives DELETION, and caller 127 against phred 120 gives
	 * INSERTION. Any gap of 5 or less gives MATCH.
	 */
	private static int testInsertionDeletion(String[] phredInfo, String[] info) {
		int phredPos = new Integer(phredInfo[1]);
		int pos = new Integer(info[1]);
		if (phredPos - pos > SHIFT) {
			return DELETION;
		} else if (pos - phredPos > SHIFT) {
			return INSERTION;
		} else {
			return MATCH;
		}
	}

	/**
	 * SHIFT is the largest position gap still treated as the same peak, used here and by both
	 * position searches. PEAK_CUTOFF is the column 7 threshold for a secondary peak.
	 */
	public static int SHIFT = 5;
	public static final double PEAK_CUTOFF = .20;

	/**
	 * All counts stay 0 unless phred has a nonzero trim start, the caller has a trim entry and a
	 * start anchor is found.
	 */
	private static int[] comparePoly(File phredPoly, File poly, String phredQuality, String quality,
			int[] phredTrimPositions, int[] trimPositions) throws IOException {
		System.out.println("\n\n------------------------------\n" + phredPoly.getName());

		int comparedBaseCount = 0;
		int fpCount = 0;
		int fnCount = 0;
		int diffPrimary = 0;
		int diffSecondary = 0;
		int insertionCount = 0;
		int deletionCount = 0;
		int totalDiffCount = 0;
		Map insertionMap = new LinkedHashMap();
		Map deletionMap = new LinkedHashMap();
		String[] phredData = FileManager.readTextFile(phredPoly).split("\n");
		String[] data = FileManager.readTextFile(poly).split("\n");

		int phredQ10 = countQ(phredQuality, 10);
		int phredQ20 = countQ(phredQuality, 20);
		int phredQ40 = countQ(phredQuality, 40);
		int phredQ55 = countQ(phredQuality, 55);

		int q10 = countQ(quality, 10);
		int q20 = countQ(quality, 20);
		int q40 = countQ(quality, 40);
		int q55 = countQ(quality, 55);

		if (phredTrimPositions[0] != 0 && trimPositions != null)
		{
			// Anchors are searched from the caller's trim bounds. Each anchor holds {phred line
			// index, caller line index} for the first or last non-N caller line that has a phred
			// line within SHIFT of its position.
			int[] startPoints = findStartComparePoint(phredData, data, trimPositions[0]);
			int[] endPoints = findEndComparePoint(phredData, data, trimPositions[1]);

			if (startPoints[0] == 0)
				return new int[] { comparedBaseCount, fpCount, fnCount, totalDiffCount, insertionCount, deletionCount,
						diffPrimary, diffSecondary, 0, 0, 0, 0 };

			System.out.println("PHRED_Trim : " + phredTrimPositions[0] + " " + phredTrimPositions[1]);
			System.out.println("CALLER_Trim: " + trimPositions[0] + " " + trimPositions[1]);

			System.out.println("PHRED Q10: " + phredQ10 + " PHRED Q20: " + phredQ20 + " Q40: " + phredQ40 + " Q55: "
					+ phredQ55);
			System.out.println("CALLER Q10: " + q10 + " CALLER Q20: " + q20 + " Q40: " + q40 + " Q55: " + q55);

			int baseCallerOffset;
			String[] phredInfo = null;
			String[] info = null;

			comparedBaseCount = endPoints[0] - startPoints[0] + 1;

			// Percent change of the caller's count relative to phred's, computed in integer
			// arithmetic, so Math.round receives an already truncated value. Phred 150 against
			// caller 120 gives 30 * 100 / 150 = 20. A phred count of 0 yields 0 rather than
			// dividing by zero.
			int q10Diff = phredQ10 > 0 ? Math.round(Math.abs(phredQ10 - q10) * 100 / phredQ10) : 0;
			int q20Diff = phredQ20 > 0 ? Math.round(Math.abs(phredQ20 - q20) * 100 / phredQ20) : 0;
			int q40Diff = phredQ40 > 0 ? Math.round(Math.abs(phredQ40 - q40) * 100 / phredQ40) : 0;
			int q55Diff = phredQ55 > 0 ? Math.round(Math.abs(phredQ55 - q55) * 100 / phredQ55) : 0;

			// Recomputed as the inclusive overlap of the anchor range with phred's trim range,
			// replacing the value above. Anchors 10 to 300 with a trim of 25 to 280 give 280 - 25
			// + 1 = 256.
			comparedBaseCount = Math.min(endPoints[0], phredTrimPositions[1])
					- Math.max(startPoints[0], phredTrimPositions[0]) + 1;
			baseCallerOffset = startPoints[1];
			// i walks phred lines and baseCallerOffset walks caller lines. Each step advances one
			// or both, and the loop also ends when the caller lines run out.
			for (int i = Math.max(startPoints[0], phredTrimPositions[0]); i <= Math.min(endPoints[0],
					phredTrimPositions[1]) && baseCallerOffset < data.length; i++) {
				phredInfo = phredData[i].split("\\s+");
				info = data[baseCallerOffset].split("\\s+");

				int test = testInsertionDeletion(phredInfo, info);
				// Insertion: the caller's line sits more than SHIFT past phred's, so the phred
				// line is recorded under its 1-based number and only i advances.
				if (test == INSERTION) {
					insertionMap.put(new Integer(i + 1), phredData[i]);
				} else if (test == DELETION) {
					// A second deletion at the same phred line would overwrite the map entry, so
					// the earlier one is counted here before the put.
					if (deletionMap.containsKey(new Integer(i + 1))) {
						deletionCount++;
						totalDiffCount++;
					}
					deletionMap.put(new Integer(i + 1), data[baseCallerOffset]);
					// Deletion: the caller line lags, so i-- cancels the loop's increment and the
					// same phred line is retried against the next caller line.
					i--;
					baseCallerOffset++;
				} else {
					int[] diffs = compareMatchedLine(phredData[i], data[baseCallerOffset], i + 1);
					fpCount += diffs[0];
					fnCount += diffs[1];
					diffSecondary += diffs[2];
					diffPrimary += diffs[3];
					totalDiffCount += diffs[0] + diffs[1] + diffs[2] + diffs[3];

					baseCallerOffset++;
				}
			}

			Iterator it;

			Integer pos = null;
			String base1 = null;
			String base2 = null;
			// An insertion and a deletion with the same primary base, either at the same 1-based
			// line or with the deletion one line later, are taken as one shifted call, and both
			// are dropped. Removal goes through the iterator, so the keySet walk stays valid.
			it = insertionMap.keySet().iterator();
			while (it.hasNext()) {
				pos = (Integer) it.next();
				base1 = ((String) insertionMap.get(pos)).split("\\s+")[0].trim();
				if (deletionMap.containsKey(pos)) {
					base2 = ((String) deletionMap.get(pos)).split("\\s+")[0].trim();
					if (base1.equals(base2)) {
						it.remove(); 
						deletionMap.remove(pos);
					}
				} else if (deletionMap.containsKey(new Integer(pos.intValue() + 1))) {
					base2 = ((String) deletionMap.get(new Integer(pos.intValue() + 1))).split("\\s+")[0].trim();
					if (base1.equals(base2)) {
						it.remove(); 
						deletionMap.remove(new Integer(pos.intValue() + 1));
					}
				}
			}

			// Only unpaired insertions and deletions remain here, and each one adds to its own
			// count and to the total.
			it = insertionMap.keySet().iterator();
			while (it.hasNext()) {
				pos = (Integer) it.next();
				System.out.println(">>>>>>>>>> phred has insertion at : " + pos.intValue());
				System.out.println(insertionMap.get(pos));
				insertionCount++;
				totalDiffCount++;
			}

			it = deletionMap.keySet().iterator();
			while (it.hasNext()) {
				pos = (Integer) it.next();
				System.out.println("<<<<<<<<<< phred has deletion at : " + pos.intValue());
				System.out.println(deletionMap.get(pos));
				deletionCount++;
				totalDiffCount++;
			}

			return new int[] { comparedBaseCount, fpCount, fnCount, totalDiffCount, insertionCount, deletionCount,
					diffPrimary, diffSecondary, q10Diff, q20Diff, q40Diff, q55Diff };
		}

		return new int[] { comparedBaseCount, fpCount, fnCount, totalDiffCount, insertionCount, deletionCount,
				diffPrimary, diffSecondary, 0, 0, 0, 0 };
	}

	/**
	 * Counts whitespace-separated quality values at or above cutoff. A null or empty string, as
	 * for a read missing from the quality map, gives 0, and a non-integer token throws
	 * NumberFormatException.
	 */
	private static int countQ(String quality, int cutoff) {
		int count = 0;
		if (quality == null || quality.length() == 0) {
			return 0;
		}

		String[] qualities = quality.split("\\s+");
		int q;
		for (int i = 0; i < qualities.length; i++) {
			q = new Integer(qualities[i]);
			if (q >= cutoff) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Scans caller lines backward from callerEnd, capped at the last line, down to index 2,
	 * skipping lines whose primary is N. Returns {phred line, caller line} for the first caller
	 * line whose position has a match in the phred lines searched from the end, or {0, 0} if there
	 * is none.
	 */
	private static int[] findEndComparePoint(String[] phredData, String[] data, int callerEnd) {
		int phredPos = 0;
		int[] ends = new int[2];
		for (int i = Math.min(callerEnd, data.length - 1), thisPos = 0; i > 1; i--) {
			String[] info = data[i].split("\\s+");
			if (!info[0].equals("N")) {
				thisPos = new Integer(info[1]);
				phredPos = findThisPosFromEnd(thisPos, phredData);
				if (phredPos > 0) {
					ends[0] = phredPos;
					ends[1] = i;
					return ends;
				}
			}
		}
		return ends;
	}

	/**
	 * Forward counterpart of findEndComparePoint, starting at callerStart and returning {0, 0}
	 * when no caller line finds a phred match.
	 */
	private static int[] findStartComparePoint(String[] phredData, String[] data, int callerStart) {
		int[] starts = new int[2];
		int phredPos = 0;
		int thisPos;
		for (int i = callerStart; i < data.length; i++) {
			String[] info = data[i].split("\\s+");
			if (!info[0].equals("N")) {
				thisPos = new Integer(info[1]);
				phredPos = findThisPos(thisPos, phredData);
				if (phredPos > 0) {
					starts[0] = phredPos;
					starts[1] = i;
					return starts;
				}
			}
		}
		return starts;
	}

	private static void resetPos(int[] pos) {
		for (int j = 0; j < 5; j++) {
			pos[j] = 0;
		}
	}

	/**
	 * Forward scan from index 1 for the first non-N line whose column 1 is within SHIFT of the
	 * target. It gives up with 0 once a line lies more than 6 past the target, so lines must be
	 * ordered by position. A line exactly 6 past the target neither matches nor stops the scan.
	 */
	private static int findThisPos(int phredPos, String[] data) {

		for (int i = 1; i < data.length; i++) {
			String[] info = data[i].split("\\s+");
			if (!info[0].equals("N")) {
				int pos = new Integer(info[1]);
				if (Math.abs(pos - phredPos) <= SHIFT) {
					return i;
				}
				if (pos - phredPos > 6) {
					return 0;
				}
			}
		}
		return 0;
	}

	/**
	 * Mirror scan from the last line down to index 6, stopping with 0 once a line is more than
	 * SHIFT below the target. As in findThisPos, 0 doubles as the not-found value.
	 */
	private static int findThisPosFromEnd(int phredPos, String[] data) {

		for (int i = data.length - 1; i > 5; i--) {
			String[] info = data[i].split("\\s+");
			if (!info[0].equals("N")) {
				int pos = new Integer(info[1]);
				if (Math.abs(pos - phredPos) <= SHIFT) {
					return i;
				}
				if (pos - phredPos < 6) {
					return 0;
				}
			}
		}
		return 0;
	}

	private static final String UTF_8 = "UTF-8";

	/**
	 * Writes the string as UTF-8, replacing any existing content, and the finally block closes the
	 * channel whether or not the write fails.
	 */
	private static boolean writeTextFile(File dest, String srcData) throws IOException {
		FileChannel destFileChannel = null;
		try {
			destFileChannel = new FileOutputStream(dest).getChannel();
			destFileChannel.write(ByteBuffer.wrap(srcData.getBytes(UTF_8)));
		} catch (IOException e) {
			e.printStackTrace();
			return true;
		} finally {
			if (destFileChannel != null)
				destFileChannel.close();
		}
		return true;
	}

	/**
	 * Reads the whole file into a buffer sized to the file and decodes it as UTF-8. On an
	 * IOException it prints the trace and returns null.
	 */
	private static String readTextFile(File src) throws IOException {
		FileChannel srcFileChannel = null;
		ByteBuffer byteBuffer = null;
		String data = null;
		try {
			srcFileChannel = new FileInputStream(src).getChannel();
			byteBuffer = ByteBuffer.allocate((int) srcFileChannel.size());
			srcFileChannel.read(byteBuffer);
			data = new String(byteBuffer.array(), UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (srcFileChannel != null)
				srcFileChannel.close();
		}
		return data;
	}
}
