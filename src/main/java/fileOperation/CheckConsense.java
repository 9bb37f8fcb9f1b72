/*
 * Reads each listed assembly's largest contig from its newest numbered ace file and re-examines
 * every padded consensus column against the reads aligned there. It then writes a corrected
 * consensus as FASTA and a comma-separated log of doubtful columns and weak regions. For each
 * column, performChecking tallies bases from reads that locally agree with the consensus. It then
 * either adds the column to a weak region or passes the tally to checkThisPosition, which stores a
 * Position in the ConsensusSeq question map. performFixingLogging runs last: it applies changed
 * positions to the upper-cased padded sequence and strips '*' and 'X' to form the output sequence.
 * Reads named NODE act as a reference whose base can override the vote.
 */
package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class CheckConsense {
	
	/**
	 * Columns with fewer than this many counted reads are reported as weak instead of being
	 * checked, unless a NODE read there shows X.
	 */
	private static final int WEAK_REGION_COVERAGE_CUTOFF = 3;

	public static void main(String[] args) throws Exception {
		File input = new File(args[0]);
		File assemblyRoot = new File(args[1]);
		File seqFile = new File(args[2]);
		StringBuilder seqOut = new StringBuilder();
		StringBuilder logOut = new StringBuilder();
		// Question positions fill these four columns; per-assembly lines, the ace-less row and the
		// WeakRegion section share the same log with their own layouts.
		logOut.append("index").append(",").append("Alleles").append(",").append("Flanking").append(",").append("ReportAllele").append("\n");
		// As CheckConsenseWraper, with the log printed instead of written.
		for (String line : FileManager.readTextFile(input).split("\n")) {
			if (line.trim().length() == 0) continue;
			// Fields one and two locate root/<first>/temAssemblies/<second>, and field five
			// becomes the FASTA record name; other fields are not read.
			String[] items = line.trim().split("\\s+");
			File fosmidDir = new File(new File(new File(assemblyRoot, items[0]), "temAssemblies"), items[1]);
			if (fosmidDir.exists() && fosmidDir.isDirectory()) {
				parseConsense(fosmidDir, seqOut, logOut, items[4]);
			} else {
				System.out.println("skip " + line + " " + fosmidDir.getAbsolutePath());
			}
		}
		// Written once after all assemblies are processed, so records follow input order.
		FileManager.writeTextFile(seqFile, seqOut.toString(), true);
		System.out.print(logOut);
	}

	public static void parseConsense(File assemblyTopDir, StringBuilder seqOut, StringBuilder logOut, String name) {
		File assemblyDir = new File(assemblyTopDir, "assembly");
		File phdDir = new File(assemblyTopDir, "phd_dir");
		File aceFile = getLatestAceFile(assemblyDir);
		// Without an ace file an empty FASTA record and a "No Ace File" row are still written, so
		// every existing directory yields one record.
		if (aceFile == null) {
			seqOut.append(">").append(name).append("\n");
			seqOut.append("\n");
			logOut.append(assemblyTopDir.getName()).append(",").append("No Ace File").append("\n");
			seqOut.append("\n");
			return;
		}
		ConsensusSeq consensusSeq = readAceFile(aceFile, phdDir);
		File problemFile = getLatestProblemFile(assemblyDir);
		List<String> problemNames = parseProblemReads(problemFile);
		// Progress line: directory name, padded consensus length and number of reads in the chosen
		// contig.
		System.out.println(assemblyTopDir.getName() + " " + consensusSeq.getSequence().getPadded().length() + " " + consensusSeq.getReadSequences().size());
		logOut.append(assemblyTopDir.getName()).append(",").append(aceFile.getName()).append(",").append(name);
		logOut.append(",").append("longestContigPaddedSize=").append(consensusSeq.getSequence().getPadded().length()).append("\n");
		performChecking(consensusSeq, seqOut, logOut, name, problemNames);		
	}

	/**
	 * Collects the text after '>' on header lines of the problem file.
	 */
	private static List<String> parseProblemReads(File problemFile) {
		List<String> names = new ArrayList<String>();
		String[] lines = FileManager.readTextFile(problemFile).split("\n");
		for (String line : lines) {
			if (line.trim().startsWith(">")) {
				names.add(line.trim().substring(1));
			}
		}
		return names;
	}

	private static void performChecking(ConsensusSeq consensusSeq, StringBuilder seqOut, StringBuilder logOut, String name, List<String> problemNames) {
		for (int i = 0; i < consensusSeq.getSequence().getPadded().length(); i++) {
			char cChar = consensusSeq.getSequence().getPadded().toUpperCase().charAt(i);
			int consistantCount = 0;
			int coverageCount = 0;
			int inConsistantCount = 0;
			char nodeBase = 'N';
			Map<String, Integer> baseCount = new HashMap<String, Integer>();
			for (ReadSequence readSequence : consensusSeq.getReadSequences().values()) {
				// AF starts are 1-based, so a read covers 0-based columns start-1 through
				// start+paddedLength-2; e.g. start 3 and length 5 cover i = 2..6, which the next
				// line maps to read index 0..4.
				if (readSequence.getConsensusStart() - 1 <= i && readSequence.getConsensusStart() + readSequence.getPaddedLength() - 2 >= i) {
					int index = i - readSequence.getConsensusStart() + 1;
					char thisBase = readSequence.getSequence().getPadded().toUpperCase().charAt(index);
					char orgBase = readSequence.getSequence().getPadded().charAt(index);
					int matchcount = matchedRegion(readSequence.getSequence().getPadded(), index, consensusSeq.getSequence().getPadded(), i);
					// A read is ignored at this column if its base is not X and fewer than 8 of
					// the 11 bases around it match the consensus, or if its base is X more than
					// 500 columns from both ends.
					if ((thisBase != 'X' && matchcount <= 7) || (thisBase == 'X' && i > 500 && i < consensusSeq.getSequence().getPadded().length() - 500)) continue;
					// Coverage counts reads whose base was stored in upper case (and is not X), or
					// whose base equals the consensus base.
					if ((orgBase == thisBase && thisBase != 'X') || (thisBase == cChar)) {
						coverageCount++;	
					}
					// A base joins the vote if it was stored in upper case, if at least 5
					// characters in its 11-wide window are upper case, or if it is X.
					if (orgBase == thisBase || isGoodRegion(readSequence.getSequence().getPadded(), index) || thisBase == 'X') {
						addToMap(String.valueOf(thisBase), baseCount);
						if (thisBase != 'X') {
							if (thisBase == cChar) {
								consistantCount++;
							} else {
								inConsistantCount++;
							}
						}
						// When several NODE reads are counted here, the last one visited in the
						// read map decides nodeBase; 'N' remains when none supplied a base.
						if (readSequence.isNode()) {
							nodeBase = thisBase;
						}
					}
				}
			}
			// Low coverage sends the column to the weak-region list instead of the vote, but a
			// NODE read showing X still forces a check.
			if (coverageCount < WEAK_REGION_COVERAGE_CUTOFF && nodeBase != 'X') {
				logWeakRegion(i, consensusSeq);
			} else {
				checkThisPosition(i, cChar, nodeBase, baseCount, consensusSeq);
			}
		}
		performFixingLogging(consensusSeq, seqOut, logOut, name);
	}

	/**
	 * Case-insensitive count of equal characters over offsets -5..+5 around both indices, skipping
	 * offsets outside either string, so the result ranges from 0 to 11.
	 */
	private static int matchedRegion(String padded, int index, String cpadded, int cindex) {
		String uper = padded.toUpperCase();
		String cuper = cpadded.toUpperCase();
		int count = 0;
		for (int i = -5; i < 6; i++) {
			if (index + i < 0) continue;
			if (cindex + i < 0) continue;
			if (index + i >= padded.length()) continue;
			if (cindex + i >= cpadded.length()) continue;
			if (uper.charAt(index + i) == cuper.charAt(cindex + i)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Counts characters that upper-casing leaves unchanged (upper-case letters and symbols such as
	 * '*') in an 11-character window, returning true from 5 up.
	 */
	private static boolean isGoodRegion(String padded, int index) {
		String uper = padded.toUpperCase();
		int start = index - 5;
		int end = index + 6;
		// Near the start the window becomes [0, 11); e.g. index 2 would otherwise begin at -3.
		if (start < 0){
			start = 0;
			end = start + 11;
		}
		// Near the end the window becomes [length-12, length-1), leaving out the last character.
		if(end >= padded.length()){
			end = padded.length() - 1;
			start = end - 11;
		}
		int count = 0;
		for (int i = start; i < end; i++) {
			if (uper.charAt(i) == padded.charAt(i)) {
				count++;
			}
		}
		if (count >= 5) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Edits replace one character at a time on an upper-cased copy, so the length never changes
	 * and every stored index still points at its own column.
	 */
	private static void performFixingLogging(ConsensusSeq consensusSeq, StringBuilder seqOut, StringBuilder logOut, String name) {
		String newSeq = consensusSeq.getSequence().getPadded().toUpperCase();
		Map<Integer, Position> qPos = consensusSeq.getQuestionPositions();
		for(Integer index : qPos.keySet()) {
			// Row: 1-based column, alleles, flanking context, then the base reported for the
			// column.
			logOut.append(index + 1).append(",").append(formatAlleles(qPos.get(index)));
			logOut.append(",").append(getFlankingSeq(consensusSeq.getSequence().getPadded() ,index));
			// A changed position writes its major base into the sequence; an X major base is
			// stripped later, which deletes that column.
			if (qPos.get(index).isChanged()) {
				logOut.append(",").append(qPos.get(index).getMajorBase());
				newSeq = newSeq.substring(0, index) + qPos.get(index).getMajorBase() + newSeq.substring(index + 1);
			} else {
				logOut.append(",").append(consensusSeq.getSequence().getPadded().toUpperCase().charAt(index));
			}
			logOut.append("\n");
		}

		logOut.append("WeakRegion").append("\n");
		for (Region region : consensusSeq.getWeakRegion()) {
			// Region bounds are stored 0-based and logged 1-based, inclusive at both ends.
			String out = (region.getStart() + 1) + "-" + (region.getEnd() + 1);
			logOut.append(out).append(",");
			logOut.append(region.getLeftFlanking()).append(",");
			logOut.append(region.getRightFlanking()).append("\n");
		}
		// Removing the '*' pads and X markers turns the edited padded sequence into the output
		// sequence.
		consensusSeq.getSequence().setUnpadded(newSeq.replaceAll("\\*", "").replaceAll("X", ""));
		
		seqOut.append(">").append(name).append("\n");
		seqOut.append(consensusSeq.getSequence().getUnpadded()).append("\n");
	}

	/**
	 * Gives up to 10 lower-case bases on each side of the upper-cased centre, clipped at the ends;
	 * e.g. index 3 has only 3 left bases.
	 */
	private static String getFlankingSeq(String padded, Integer index) {
		String ret = String.valueOf(padded.charAt(index)).toUpperCase();
		
		String left = padded.substring(Math.max(index - 10, 0), index).toLowerCase();
		String right = padded.substring(index + 1, Math.min(index + 11, padded.length())).toLowerCase();
		return left + ret + right;
	}

	/**
	 * Formats as major=count/minor=count, e.g. A=7/G=3, omitting the minor part when it is N.
	 */
	private static Object formatAlleles(Position position) {
		String alleles = position.getMajorBase() + "=" + position.getMajorBaseCount();
		if (position.getMinorBase() != 'N') {
			alleles += "/";
			alleles += position.getMinorBase() + "=" + position.getMinorBaseCount();
		}
		return alleles;
	}

	/**
	 * Columns arrive in ascending order, so a weak column right after a region's end extends it
	 * and refreshes its right flank; otherwise a one-column region starts with both flanks.
	 */
	private static void logWeakRegion(int i, ConsensusSeq consensusSeq) {
		List<Region> regions = consensusSeq.getWeakRegion();
		String padded = consensusSeq.getSequence().getPadded();
		boolean merged = false;
		for(Region region : regions) {
			if (region.getEnd() + 1 == i) {
				region.setEnd(region.getEnd() + 1);
				String right = padded.substring(i + 1, Math.min(i + 11, padded.length())).toLowerCase();
				region.setRightFlanking(right);
				merged = true;
				continue;
			}
		}
		if (!merged) {
			Region region = new Region();
			region.setStart(i);
			region.setEnd(i);
			String left = padded.substring(Math.max(i - 10, 0), i).toLowerCase();
			String right = padded.substring(i + 1, Math.min(i + 11, padded.length())).toLowerCase();
			region.setLeftFlanking(left);
			region.setRightFlanking(right);
			regions.add(region);
		}
		return;
	}

	private static void checkThisPosition(int index, char cChar, char nodeBase, Map<String, Integer> baseCount, ConsensusSeq consensusSeq) {
		final Map<String, Integer> counts = baseCount;
		// Bases are sorted by their counts, so bases with tied counts are all kept.
		String[] num = baseCount.keySet().toArray(new String[0]);
		Arrays.sort(num, new Comparator<String>() {
			public int compare(String a, String b) {
				return counts.get(a).compareTo(counts.get(b));
			}
		});
		String majorBase = "N";
		String minorBase = "N";
		// Scans from the highest count, taking the first two bases other than N and X as major and
		// minor ('*' can be either); unfilled slots stay N.
		for (int i = num.length - 1;i >= 0; i--) {
			String b = num[i];
			if (!b.equals("N") && !b.equals("X")) { // skip N and X
				if (majorBase.equals("N")) {
					majorBase = b;
				} else if (minorBase.equals("N")) {
					minorBase = b;
				} 
			}
			if (!(majorBase.equals("N") || minorBase.equals("N"))) break;
		}
		Position position = new Position();
		position.setIndex(index);
		position.setMajorBase(majorBase.charAt(0));
		if (baseCount.containsKey(majorBase)) {
			position.setMajorBaseCount(baseCount.get(majorBase));
		}
		position.setMinorBase(minorBase.charAt(0));
		if (baseCount.containsKey(minorBase)) {
			position.setMinorBaseCount(baseCount.get(minorBase));
		}
		// Only consensus A, C, G, T and '*' are judged; any other consensus character is recorded
		// as a question without change.
		if (cChar == '*' || cChar == 'A' || cChar == 'C' || cChar == 'T' || cChar == 'G') {
			if (nodeBase == 'N') {
				// The consensus matches the majority, so it is flagged but never changed when
				// support is thin: under 3 votes, or major below 1.5 times minor (e.g. 4 vs 3,
				// since 4 < 4.5). Otherwise nothing is recorded.
				if (cChar == majorBase.charAt(0)) {
					if (baseCount.get(majorBase) < 3) {
						position.setChanged(false);
						consensusSeq.getQuestionPositions().put(index, position);
						System.out.println(index + " " + "1111111" + " " + majorBase);						
					}
					else if (Double.valueOf(position.getMajorBaseCount()) < 1.5 * Double.valueOf(position.getMinorBaseCount())) {
						position.setChanged(false);
						consensusSeq.getQuestionPositions().put(index, position);
						System.out.println(index + " " + "2222222" + " " + majorBase);						
					}
				} else if (majorBase.equals("N") || minorBase.equals("N")) {
					if (!majorBase.equals("N")) {
						position.setChanged(true);
						consensusSeq.getQuestionPositions().put(index, position);
						System.out.println(index + " " + "5555555555" + " " + cChar + " -> " + majorBase.charAt(0));
					} else {
						position.setChanged(false);
						consensusSeq.getQuestionPositions().put(index, position);
						System.out.println(index + " " + "999999" + " " + majorBase + " ??? " + cChar);
					}
				} else if (baseCount.get(majorBase) < 3 || baseCount.get(majorBase) <= baseCount.get(minorBase) * 1.5f) {
					position.setChanged(false);
					consensusSeq.getQuestionPositions().put(index, position);
					System.out.println(index + " " + "444444444" + " " + majorBase);
				} else {
					position.setChanged(true);
					consensusSeq.getQuestionPositions().put(index, position);
					System.out.println(index + " " + "33333333" + " " + cChar + " -> " + majorBase.charAt(0));
				}
			} else if (nodeBase == cChar) {
				if ((!baseCount.containsKey(String.valueOf(nodeBase)) || baseCount.get(String.valueOf(nodeBase)) < 5) && nodeBase != majorBase.charAt(0) && nodeBase != 'X' && baseCount.containsKey(majorBase) && baseCount.get(majorBase) >= 6) {
					position.setChanged(true);
					consensusSeq.getQuestionPositions().put(index, position);
					System.out.println(index + " " + "666666" + " " + cChar + " -> " + majorBase.charAt(0));
				}
			} else if (nodeBase == 'X') {
				position.setMinorBase(position.getMajorBase());
				position.setMinorBaseCount(position.getMajorBaseCount());
				position.setMajorBase('X');
				position.setMajorBaseCount(baseCount.get(String.valueOf(nodeBase)));
				position.setChanged(true);
				consensusSeq.getQuestionPositions().put(index, position);
				System.out.println(index + " " + "7777" + " " + majorBase + " -> " + 'X');				
			} else if (nodeBase == majorBase.charAt(0) || (baseCount.containsKey(String.valueOf(nodeBase)) && baseCount.get(String.valueOf(nodeBase)) >= 3)) {
				position.setChanged(true);
				if (position.getMajorBase() != nodeBase) {
					position.setMinorBase(position.getMajorBase());
					position.setMinorBaseCount(position.getMajorBaseCount());
					position.setMajorBase(nodeBase);
					position.setMajorBaseCount(baseCount.get(String.valueOf(nodeBase)));
				}
				consensusSeq.getQuestionPositions().put(index, position);
				System.out.println(index + " " + "888888" + " " + cChar + " -> " + nodeBase);
			}			
		} else {
			position.setChanged(false);
			consensusSeq.getQuestionPositions().put(index, position);
			System.out.println(index + " " + "0000000" + " " + cChar);
		}
	}

	private static void addToMap(String thisBase, Map<String, Integer> baseCount) {
		if (!baseCount.containsKey(thisBase)) {
			baseCount.put(thisBase, 1);
		} else {
			baseCount.put(thisBase, baseCount.get(thisBase) + 1);
		}
	}

	/**
	 * The first pass picks the contig with the most bases from the CO lines (third field), with
	 * ties going to the later contig; the second pass parses only that contig's block.
	 */
	private static ConsensusSeq readAceFile(File aceFile, File phdDir) {
		ConsensusSeq consensusSeq = new ConsensusSeq();
		String[] lines = FileManager.readTextFile(aceFile).split("\n");
		int size = 0;
		String contig = null;
		for (String line : lines) {
			if (line.startsWith("CO Contig")) {
				String[] items = line.trim().split("\\s+");				
				if (Integer.valueOf(items[2]) >= size) {
					size = Integer.valueOf(items[2]);
					contig = items[1].trim();
				}
				
			}
		}
		StringBuilder seq = new StringBuilder();
		StringBuilder qualSeq = new StringBuilder();
		boolean inParsingBlock = false;
		for (int i = 0; i < lines.length; i++) {
			// The trailing space keeps Contig1 from matching Contig10. Consensus lines are joined
			// up to the BQ line, and i is set so the loop resumes on that line.
			if (lines[i].startsWith("CO "+ contig + " ") && !inParsingBlock) {
				System.out.println("> " + contig);
				inParsingBlock = true;
				for (int j = i + 1; j < lines.length; j++) {
					if (lines[j].trim().startsWith("BQ")) {
						i = j - 1;
						break;
					}
					seq.append(lines[j].trim());
				}
				consensusSeq.getSequence().setPadded(seq.toString());
			} else if (lines[i].trim().startsWith("BQ") && inParsingBlock) {
				// Quality values are joined with spaces up to the first AF line.
				for (int j = i + 1; j < lines.length; j++) {
					if (lines[j].trim().startsWith("AF")) {
						i = j - 1;
						break;
					}
					qualSeq.append(" ").append(lines[j].trim());
				}
				consensusSeq.getSequence().setQual(qualSeq.toString().trim().split("\\s+"));
			} else if (lines[i].trim().startsWith("AF") && inParsingBlock) {
				// AF fields: read name, U or C orientation, then the 1-based padded start in the
				// consensus.
				String[] items = lines[i].trim().split("\\s+");
				ReadSequence readSequence = new ReadSequence();
				readSequence.setName(items[1].trim());
				readSequence.setRevComp(items[2].trim().equals("C"));
				readSequence.setConsensusStart(Integer.valueOf(items[3].trim()));
				consensusSeq.getReadSequences().put(readSequence.getName(), readSequence);
				if (readSequence.getName().startsWith("NODE")) {
					readSequence.setNode(true);
				}
			} else if (lines[i].trim().startsWith("RD") && inParsingBlock) {
				// RD fields: read name, then padded length; sequence lines run to the next blank
				// line. The name must already have been registered by its AF line.
				String[] items = lines[i].trim().split("\\s+");
				String name = items[1].trim();
				int paddedLength = Integer.valueOf(items[2].trim());
				StringBuilder readSeq = new StringBuilder();
				for (int j = i + 1; j < lines.length; j++) {
					if (lines[j].trim().length() == 0) {
						i = j - 1;
						break;
					}
					readSeq.append(lines[j].trim());
				}
				consensusSeq.getReadSequences().get(name).getSequence().setPadded(readSeq.toString());
				consensusSeq.getReadSequences().get(name).setPaddedLength(paddedLength);
			} else if (lines[i].startsWith("CO ") && inParsingBlock) {
				break;
			}
		}

		return consensusSeq;
	}

	/**
	 * Returns the second field of each line between the BEGIN_DNA and END_DNA markers; without the
	 * markers both indices stay 0 and the result is empty.
	 */
	private static String[] parsePhdFile(File phdFile) {
		int beginDNA = 0, endDNA = 0;
		String[] data = FileManager.readTextFile(phdFile).split("\n");
		List<String> qualities = new ArrayList<String>();
		for (int i = 0; i < data.length; i++) {
			if (data[i].indexOf("BEGIN_DNA") >= 0) {
				beginDNA = i;
			}
			if (data[i].indexOf("END_DNA") >= 0) {
				endDNA = i;
			}
		}
		for (int i = beginDNA + 1; i < endDNA; i++) {
			String[] info = data[i].trim().split("\\s+");
			qualities.add(info[1].trim());
		}
		String[] qual = new String[qualities.size()];
		return qualities.toArray(qual);
	}

	/**
	 * Returns the first listed entry ending in fasta.screen.problems, or null; listFiles defines
	 * no order.
	 */
	private static File getLatestProblemFile(File assemblyDir) {
		File[] afns = assemblyDir.listFiles();
		for (File afn : afns) {
			if (afn.getName().trim().endsWith("fasta.screen.problems")) {
				return afn;
			}
		}
		return null;
	}

	/**
	 * Picks the highest numeric suffix of at most two characters among names containing
	 * .fasta.screen.ace., e.g. ace.12 over ace.2, and rebuilds the path from the text before the
	 * first dot. Returns null when listing fails or nothing above 0 qualifies.
	 */
	public static File getLatestAceFile(File assemblyDir) {
		File[] afns = assemblyDir.listFiles();
		if (afns == null) return null;
		int index = 0;
		String name = null;
		for (File afn : afns) {
			if (afn.getName().indexOf(".fasta.screen.ace.") > -1) {
				String[] items = afn.getName().split("\\.");
				if (items[items.length - 1].length() <= 2) {
					int thisIndex = Integer.valueOf(items[items.length - 1]);
					if (thisIndex > index) {
						index = thisIndex;
						name = items[0];
					}
				}
			}
		}
		if (index == 0) return null;
		File lastestAce = new File(assemblyDir, name + ".fasta.screen.ace." + index);
		return lastestAce;
	}
}
