/*
 * Loads a nucleotide alignment and its protein alignment for each listed locus from the input
 * directory. In each row, every '-' is replaced by the reference row's character, and both are
 * written as FASTA files to the output directory. Positions marked '*' in nucleotide rows are
 * filled exon by exon from a closest allele, found by trimming name fields, or else from a fixed
 * anchor allele. Each choice is recorded in a shared map by allele name and 1-based exon number.
 * The protein step must run after the nucleotide step, because it reads those choices and the
 * padded nucleotide exons to fill its own '*' positions.
 */
package fenreTix;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

//extract aligned sequences in a per gene basis and pad unknown characters with closest alleles
public class ExtractFullSeqFromAlignmentFile {
	/**
	 * Only input files whose upper-cased locus name appears here are processed; any other file in
	 * the directory is ignored.
	 */
	public static final String[] LOCUS_NAMES = new String[] {	"A", "B", "C",
																"DPA1", "DPB1",
																"DQA1", "DQB1",
																"DRB"};

	/**
	 * A locus's nucleotide file is its name plus this suffix; its protein file is looked up in the
	 * same directory under the upper-cased locus name plus the protein suffix.
	 */
	public static final String CDNA_File_END = "_nuc.txt";
	public static final String PROTEIN_File_END = "_prot.txt";

	public static final boolean FILL_UNKNOWN = false;


	public static void main(String[] args) throws Exception {
		File inputDir = new File(args[0]);
		File outputDir = new File(args[1]);
		// Boolean parsing gives true only for the text "true" in any letter case; any other text
		// gives false, which strips '.' gap characters from the output.
		boolean keepPadding = new Boolean(args[2]);

		// Shared across every locus in the loop: padUnknown adds an entry for each allele row
		// containing '*', and padUnknownBasedOnMap reads it back, so the two calls for a locus
		// must stay in this order.
		Map<String, Map<String, String>> paddingInfo = new LinkedHashMap<String, Map<String, String>>();

		// listFiles returns null when the input path is not a readable directory, which makes this
		// loop throw NullPointerException; the order of the files is not specified.
		for (File input: inputDir.listFiles() ) {
			if (input.getName().endsWith(CDNA_File_END)) {
				String locusName = createLocusName(input.getName(), CDNA_File_END);

				if (Arrays.asList(LOCUS_NAMES).contains(locusName)) {

					System.out.println("Process "+input.getName());

					Map<String, String> seq = new LinkedHashMap<String, String>();

					Tools.loadAllSequence(input, locusName, seq);

					Map<String, String> translatedSeq = translateSequences(seq);

					// The anchor allele named here is the length yardstick for every row, so it
					// must be present in the loaded file or the length check throws
					// NullPointerException.
					Map<String, String> anchorSeqMap = initAnchorSeq();

					Map<String, String> unknownFilledSeq = padUnknown(translatedSeq, paddingInfo, anchorSeqMap, locusName);

					File proteinFile = new File(inputDir, locusName+PROTEIN_File_END);

					Map<String, String> proteinSeq = new LinkedHashMap<String,String>();
					
					Tools.loadAllSequence(proteinFile, locusName, proteinSeq);

					Map<String, String> translatedProteinSeq = translateSequences(proteinSeq);

					Map<String, String> proteinAnchorSeqMap = initAnchorSeq();

					// The padded nucleotide rows are passed so that each protein column can be
					// mapped back to the exon of its residue.
					padUnknownBasedOnMap(translatedProteinSeq, paddingInfo, proteinAnchorSeqMap, locusName, unknownFilledSeq);

					writeCdnaFiles(translatedSeq, outputDir, locusName, keepPadding);

					writeProteinFiles(translatedProteinSeq, outputDir, locusName, keepPadding);

				}

			}


		}

	}


	/**
	 * The output file is the locus name plus _prot.fa, and keepPadding is passed through
	 * unchanged.
	 */
	private static void writeProteinFiles(Map<String, String> paddedSeq,
			File outputDir, String locusName, boolean keepPadding) {
		if (keepPadding) {
			writeSeqFiles(paddedSeq, new File(outputDir, locusName+"_prot.fa"), locusName, true);
		}else {

			writeSeqFiles(paddedSeq, new File(outputDir, locusName+"_prot.fa"), locusName, false);
		}
	}


	private static void writeCdnaFiles(Map<String, String> paddedSeq,
			File outputDir, String locusName, boolean keepPadding) {
		if (keepPadding) {
			writeSeqFiles(paddedSeq, new File(outputDir, locusName+"_nuc.fa"), locusName, true);
		}else {
			writeSeqFiles(paddedSeq, new File(outputDir, locusName+"_nuc.fa"), locusName, false);
		}
	}


	private static void writePaddingInfo(
			Map<String, Map<String, String>> paddingInfo, File outputDir) {
		StringBuilder paddingLog = new StringBuilder();
		paddingLog.append("AlleleName").append("\t").append("Exon").append("\t").append("PadUnknownBaseWithClosestAllele").append("\n");

		for (String name: paddingInfo.keySet()){
			Map<String, String> exonPadding = paddingInfo.get(name);

			for (String exon: exonPadding.keySet()){
				paddingLog.append(name).append("\t").append(exon).append("\t").append(exonPadding.get(exon)).append("\n");
			}
		}

		FileManager.writeTextFile(new File(outputDir, "unknownPaddingLog.txt"), paddingLog.toString(), true);
	}

	/**
	 * Maps each locus name to one allele used as the fallback padding source and as the length
	 * yardstick; the DRB locus maps to a DRB1 allele, so that allele must be in the DRB file.
	 */
	private static Map<String, String> initAnchorSeq() {
		Map<String, String> anchorSeqMap = new HashMap<String, String>();

		anchorSeqMap.put("A", "A*01:01:01:01");
		anchorSeqMap.put("B", "B*07:02:01:01");
		anchorSeqMap.put("C", "C*01:02:01:01");
		anchorSeqMap.put("DPA1", "DPA1*01:03:01:01");
		anchorSeqMap.put("DPB1", "DPB1*01:01:01:01");
		anchorSeqMap.put("DQA1", "DQA1*01:01:01:01");
		anchorSeqMap.put("DQB1", "DQB1*05:01:01:01");
		anchorSeqMap.put("DRB", "DRB1*01:01:01:01");

		return anchorSeqMap;
	}

	/**
	 * Writes one header line and one sequence line per entry, in map order. Exon separators '|'
	 * are always removed, and '.' only when keepPadding is false, e.g. "AT.G|CC" becomes "AT.GCC"
	 * or "ATGCC".
	 */
	private static void writeSeqFiles(Map<String, String> seq, File output,
			String locusName, boolean keepPadding) {
		StringBuilder builder = new StringBuilder();

		for (String name: seq.keySet()){
			builder.append(">").append(name).append("\n");

			String sequence = seq.get(name).replaceAll("\\|", "");

			if (!keepPadding) {


				builder.append(sequence.replaceAll("\\.", "")).append("\n");
			}else {
				builder.append(sequence).append("\n");
			}

		}

		FileManager.writeTextFile(output, builder.toString(), true);
	}

	/**
	 * Builds a new map in input order, and rows without '*' are copied unchanged. A row with '*'
	 * is split on '|', and each exon containing '*' gets one source allele, whose character at the
	 * same exon index and column replaces every '*' in that exon. The copied character is not
	 * checked, so a '*' in the source stays '*'.
	 */
	private static Map<String, String> padUnknown(Map<String, String> translatedSeq,
			Map<String, Map<String, String>> paddingInfo, Map<String, String> anchorSeqMap, String locusName) {
		Map<String, String> paddedSeq = new LinkedHashMap<String, String>();

		//find closest allele for padding

		for (String name: translatedSeq.keySet()){
			String s = translatedSeq.get(name);

			if (s.indexOf("*")>=0) {
				paddingInfo.put(name, new LinkedHashMap<String, String>());
				String newseq = "";

				// split drops trailing empty strings, so a row ending in '|' such as "AC|*G|"
				// becomes two exons and is rebuilt one character shorter.
				String[] exonSequences = s.split("\\|");

				for (int i = 0; i < exonSequences.length; i++) {
					if (exonSequences[i].indexOf("*")>=0){

						String closestAllele = getClosestPaddingAllele(name, translatedSeq, i);

						if (closestAllele==null){
							closestAllele = anchorSeqMap.get(locusName);
						}

						// Exon numbers are stored 1-based as strings, the form
						// getPaddingAlleleForExon uses to look them up.
						paddingInfo.get(name).put(String.valueOf(i+1), closestAllele);

						for (int j = 0; j < exonSequences[i].length(); j++) {

							char c = exonSequences[i].charAt(j);

							if (c=='*'){
								c = getPadChar(translatedSeq.get(closestAllele), i, j);
							}
							newseq += c;

						}

					}else {
						newseq+=exonSequences[i];
					}

					if (i<exonSequences.length-1) {
						newseq+="|";
					}
				}

				paddedSeq.put(name,newseq);

			}else {
				paddedSeq.put(name,s);
			}

			// A length that differs from the anchor row is only printed, not corrected.
			if (paddedSeq.get(name).length()!=translatedSeq.get(anchorSeqMap.get(locusName)).length()){
				System.out.println("diff cdna length "+name+" "+paddedSeq.get(name).length());
			}
		}

		return paddedSeq;
	}

	/**
	 * Each '*' in a protein row is resolved from the alleles chosen for that row's nucleotide
	 * exons. A protein row with '*' whose nucleotide row had none has no paddingInfo entry, and
	 * getAllPaddingAllele then throws NullPointerException. Rows shorter than the anchor row are
	 * afterwards extended with '.'.
	 */
	private static Map<String, String> padUnknownBasedOnMap(
			Map<String, String> translatedSeq,
			Map<String, Map<String, String>> paddingInfo,
			Map<String, String> anchorSeqMap, String locusName,
			Map<String, String> cdnaPaddedSeq) {

		Map<String, String> paddedSeq = new LinkedHashMap<String, String>();

		for (String name: translatedSeq.keySet()){
			String s = translatedSeq.get(name);

			if (s.indexOf("*")>=0) {
				String newseq = "";

				Map<String, String> exonsPadding = paddingInfo.get(name);

				for (int j = 0; j < s.length(); j++) {

					char c = s.charAt(j);

					if (c=='*'){

						List<String> paddingAlleles = getAllPaddingAllele(s, exonsPadding, cdnaPaddedSeq.get(name));

						// Picks the allele recorded for the exon holding the residue at column j,
						// or null if that exon was not padded.
						String paddingAlleleForExon = getPaddingAlleleForExon(s, exonsPadding, cdnaPaddedSeq.get(name), name, j);

						c = choosePaddingChar(paddingAlleles, translatedSeq, j, name, paddingAlleleForExon);

					}
					newseq += c;

				}

				paddedSeq.put(name,newseq);

			}else {
				paddedSeq.put(name,s);
			}

			if (paddedSeq.get(name).length()<translatedSeq.get(anchorSeqMap.get(locusName)).length()){
					String newSeq = paddedSeq.get(name);

					// The bound stays fixed because paddedSeq is updated only after the loop; for
					// an anchor row of 365 and a row of 360, five dots are appended.
					for (int i = 0; i < translatedSeq.get(anchorSeqMap.get(locusName)).length()-paddedSeq.get(name).length(); i++) {
						newSeq +=".";
					}

					paddedSeq.put(name,newSeq);

			}


			// After the extension, only rows longer than the anchor row can still differ here.
			if (paddedSeq.get(name).length()!=translatedSeq.get(anchorSeqMap.get(locusName)).length()){
				System.out.println("diff protein length "+name+" "+paddedSeq.get(name).length());
			}
		}

		return paddedSeq;
	}


	/**
	 * The character comes from all padding alleles when they agree, ignoring their '*'. If they
	 * conflict, the allele chosen for this position's exon decides, or the first non-'*' one when
	 * that exon has no chosen allele. If no allele has a non-'*'
	 * character there, '*' is returned.
	 */
	private static char choosePaddingChar(List<String> paddingAlleles,
			Map<String, String> translatedSeq, int index, String aname, String paddingAlleleForExon) {
		char padChar = '*';

		boolean consistant = true;

		for (String name: paddingAlleles) {
			// translatedSeq is the protein map here, so each padding allele needs a protein row
			// longer than index, or get or charAt throws.
			char thisChar = translatedSeq.get(name).charAt(index);

			if (thisChar=='*') {
				continue;
			}

			if (padChar =='*') {
				padChar = thisChar;
				continue;
			}else if (padChar!=thisChar){
				System.out.println(aname+" different padding info "+padChar+" "+thisChar+" at "+index);
				System.out.println(paddingAlleles.toString());
				consistant = false;
			}
		}

		if (consistant || paddingAlleleForExon==null){
			return padChar;
		}else {
			System.out.println(paddingAlleleForExon+" "+index);
			return translatedSeq.get(paddingAlleleForExon).charAt(index);
		}
	}


	/**
	 * Returns the distinct allele names in exon order, e.g. exons 2→X, 3→Y, 4→X give [X, Y].
	 */
	private static List<String> getAllPaddingAllele(String proteinSeq,
			Map<String, String> exonsPadding, String cdnaSeq) {
		List<String> alleles = new ArrayList<String>();

		for (String name: exonsPadding.values()){
			if (!alleles.contains(name)){
				alleles.add(name);
			}
		}

		return alleles;
	}

	private static String getPaddingAlleleForExon(String proteinSeq,
			Map<String, String> exonsPadding, String cdnaSeq, String aname,
			int position) {
		// Counts the characters before position, skipping '|' and '.', plus one, giving a 1-based
		// residue number in which '*' counts as a residue; in "MA.|R*" the '*' at column 5 is
		// residue 4.
		int cleanedProteinPosition = proteinSeq.substring(0, position).replaceAll("\\|", "").replaceAll("\\.", "").length()+1;

		String[] exonSeqs = cdnaSeq.split("\\|");

		int counter = 1;
		int index = 0;

		for (String exonSeq: exonSeqs){
			index += exonSeq.replaceAll("\\|", "").replaceAll("\\.", "").length();

			// The counter stops at the first exon whose cumulative ungapped base count reaches
			// that codon end, which gives a 1-based exon number. For example, with exons of 73 and
			// 270 bases, residue 30 ends at base 90, past 73 and within 343: exon 2.
			if (index>=cleanedProteinPosition*3){
				break;
			}

			counter++;
		}

		// A residue past all exons gives one more than the exon count; the lookup returns null
		// when that exon number has no recorded allele.
		return exonsPadding.get(String.valueOf(counter));
	}

	/**
	 * Assumes the source row has the same exon layout; fewer segments or a shorter exon throws an
	 * index exception.
	 */
	private static char getPadChar(String paddingSeq, int exon, int index) {
		String[] exons = paddingSeq.split("\\|");

		return exons[exon].charAt(index);
	}


	/**
	 * Drops name fields from the right one at a time and returns the first allele, in map order,
	 * whose name starts with the remaining prefix plus ':' and whose exon at exonIndex has no '*'.
	 * For fields f1:f2:f3 the prefixes tried are f1:f2, then f1. A name without ':' tries nothing
	 * and returns null.
	 */
	public static String getClosestPaddingAllele(String alleleName, Map<String, String> allSeq, int exonIndex) {

		String[] nameElements = alleleName.split(":");

		String baseName = alleleName.split(":")[0];

		for (int fieldCount = 1; fieldCount < nameElements.length; fieldCount++) {
			String searchName = "";
			for (int i = 0; i < nameElements.length-fieldCount; i++) {
				if (searchName.length()>0){
					searchName += ":"+nameElements[i];
				}else {
					searchName = nameElements[i];
				}
			}

			for (String type: allSeq.keySet()){
				if (type.startsWith(searchName+":")){

					String seq = allSeq.get(type);

					String exonSeq = seq.split("\\|")[exonIndex];

					if (exonSeq.indexOf("*")<0){
						return type;
					}

				}
			}
		}

		return null;
	}





	/**
	 * The first row, in map order, that does not start with '-' is the reference and is copied as
	 * it is. In every other row, each '-' takes the reference character in the same column, and
	 * the result is as long as the shorter of the row and the reference. E.g. reference "ATGC"
	 * with row "--C-" gives "ATCC". If every row starts with '-', the reference is empty and every
	 * row becomes empty.
	 */
	public static Map<String, String> translateSequences(Map<String, String> seqs) {
		Map<String, String> actualSeq = new LinkedHashMap<String, String>();

		String headerSeq = "";
		String anchorType = "";

		for (String type: seqs.keySet()){
			String seq = seqs.get(type);

			if (!seq.startsWith("-")){
				headerSeq = seq;
				anchorType = type;
				break;
			}
		}

		for (String type: seqs.keySet()){
			if (type.equals(anchorType)){
				actualSeq.put(type, headerSeq);
			}else {
				String rawSeq = seqs.get(type);

				String translatedSeq = "";


				for (int i = 0; i < headerSeq.length(); i++) {
					if (i<rawSeq.length()){
						if (rawSeq.charAt(i)=='-'){
							translatedSeq+=headerSeq.charAt(i);
						}else {
							translatedSeq+=rawSeq.charAt(i);
						}
					}else {
						break;
					}
				}

				actualSeq.put(type, translatedSeq);
			}
		}
		return actualSeq;
	}

	private static Map<String, String> getPadInfo(String[] data) {
		Map<String, String> pad = new LinkedHashMap<String, String>();

		for (String line: data) {
			if (line.trim().length()==0){
				break;
			}

			String[] items = line.trim().split("\\s+");

			pad.put(items[0].trim(), items[1].trim());
		}

		return pad;
	}

	/**
	 * Removes every occurrence of the suffix and upper-cases the rest, e.g. "dqa1_nuc.txt" gives
	 * "DQA1".
	 */
	private static String createLocusName(String name, String end) {
		return name.replace(end, "").toUpperCase();
	}


}
