/*
 * Writes one FASTA file per locus from full genomic alignments. main takes each file whose name
 * contains "_gen.txt" and derives the locus name from it. loadAllSequence, translateSequences and,
 * optionally, padUnknown then run in that order before writeSeqFiles. Padding fills unknown '*'
 * bases from alleles that share the first three fields, then from the group's padding allele in
 * the pad file, then from the locus anchor given by initAnchorSeq. The arguments are the input
 * directory, output directory, pad file and a true/false padding flag.
 */
package fileOperation;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import misc.FileManager;

public class ExtractFullGenomicSeq {

	public static void main(String[] args) throws Exception {
		File inputDir = new File(args[0]); 
		File outputDir= new File (args[1]);
		File padFile = new File(args[2]);
		// Any text other than "true" (ignoring case) turns padding off.
		boolean doPadding = new Boolean(args[3]).booleanValue();
		
		Map<String,String> pad = getPadInfo(FileManager.readTextFile(padFile).split("\n"));
		
		for (File input : inputDir.listFiles()) {
			if (input.getName().indexOf("_gen.txt") >= 0) {
				Map<String, String> seq = new LinkedHashMap<String,String>();
				String locusName = createLocusName(input.getName());
				loadAllSequence(input, locusName, seq);
				Map<String, String> translatedSeq = translateSequences(seq);
				// Keys are compared with the upper-cased locus name produced by createLocusName.
				Map<String, String> anchorSeqMap = initAnchorSeq();
				if (doPadding) {
					Map<String, String> paddedSeq = padUnknown(translatedSeq,pad,anchorSeqMap,locusName);
					writeSeqFiles(paddedSeq, outputDir, locusName,true);
				} else {
					writeSeqFiles(translatedSeq, outputDir, locusName,false);
				}
			}
		}
	}
	
	

	/**
	 * @return the reference allele used as last-resort padding for each locus
	 */
	private static Map<String, String> initAnchorSeq() {
		Map<String, String> anchorSeqMap = new HashMap<String,String>();
		anchorSeqMap.put("A","A*01:01:01:01");
		anchorSeqMap.put("B","B*07:02:01:01");
		anchorSeqMap.put("C","C*01:02:01:01");
		anchorSeqMap.put("DPA1","DPA1*01:03:01:01");
		anchorSeqMap.put("DPB1","DPB1*01:01:01:01");
		anchorSeqMap.put("DQA1","DQA1*01:01:01:01");
		anchorSeqMap.put("DQB1","DQB1*05:01:01:01");
		anchorSeqMap.put("DRB","DRB1*01:01:01");
		return anchorSeqMap;
	}



	private static void writeSeqFiles(Map<String, String> seq, File outputDir, String locusName, boolean doReplace) {
		StringBuilder builder = new StringBuilder();
		File output = new File(outputDir, locusName + ".fa");
		for (String name:seq.keySet()){
			builder.append(">").append(name).append("\n");
			// '|' exon borders are always removed; alignment dots are removed only when padding
			// was done.
			if (doReplace) {
				String sequence = seq.get(name).replaceAll("\\|", "");
				
				builder.append(sequence.replaceAll("\\.", "")).append("\n");
			} else {
				String sequence = seq.get(name).replaceAll("\\|", "");
				builder.append(sequence).append("\n");
			}
		}
		FileManager.writeTextFile(output, builder.toString(), true);
	}

	/**
	 * Replaces unknown bases ('*') with bases from the padding alleles, falling back to the locus anchor.
	 */
	private static Map<String, String> padUnknown(
			Map<String, String> translatedSeq,
			Map<String, String> pad,
			Map<String, String> anchorSeqMap,
			String locusName
			) {
		Map<String,String> paddedSeq = new LinkedHashMap<String,String>();
		for (String name:translatedSeq.keySet()) {
			String s = translatedSeq.get(name);
			if (s.indexOf("*") >= 0){
				String newseq = "";
				// padSeqs keeps insertion order, which sets the order in which getPadChar tries
				// its sources.
				Map<String, String> padSeqs = findGroupPaddingName(name, translatedSeq,pad);
				if (padSeqs.size() == 0) {
					System.out.println(name + " ???  no padding info ");
				} else {
					System.out.println(name + " padding with " + padSeqs.keySet().toString());
				}
			
				// The anchor's sequence is taken from this same locus file, after translation.
				String anchorSeq = translatedSeq.get(anchorSeqMap.get(locusName));
				for (int i=0; i < s.length(); i++){
					char c = s.charAt(i);
					if (c == '*'){
						c = getPadChar(i,padSeqs,anchorSeq);
					}
					newseq = newseq + c;
				}
				paddedSeq.put(name, newseq);
				
			}else {
				paddedSeq.put(name, s);
			}
		}
		return paddedSeq;
	}
	
	
	


	private static char getPadChar(int i, Map<String, String> padSeqs, String anchorSeq) {
		// Returns the base at i from the first pad sequence, in order, that has a known base
		// there. If every pad sequence has '*' at i, or there are none, the anchor's base is used,
		// even if that is '*' too.
		for (String seq:padSeqs.values()){
			if (seq.charAt(i) != '*'){
				return seq.charAt(i);
			}
		}
		return anchorSeq.charAt(i);
	}
	
	

	/**
	 * Collects the alleles sharing the first three fields of name, plus its group padding allele.
	 */
	private static Map<String, String> findGroupPaddingName(String name,
			Map<String, String> translatedSeq, 
			Map<String, String> pad) {
		Map<String, String> ret = new LinkedHashMap<String,String>();
		String gName = findPaddingName(name,pad);
		
		// If the pad entry is not an allele name in this file, one more ":01" field is tried, so a
		// three-field entry becomes a four-field one.
		if (!translatedSeq.containsKey(gName)) {
			gName = gName + ":01";
		}
		
		String[] items = name.split(":");
		if (items.length < 4) {
			if (translatedSeq.containsKey(gName)) ret.put(gName, translatedSeq.get(gName));
			return ret;
		}
		// basedName is the name without its fourth field. For example, "B*07:02:01:05" gives
		// "B*07:02:01:", and every other allele that starts with it is collected.
		String basedName = name.substring(0,name.length()-items[3].length());
		for (String type : translatedSeq.keySet()){
			if (type.equals(name)) continue;
			if (type.indexOf(basedName) == 0) {
				ret.put(type, translatedSeq.get(type));
			}
		}
		
		// The padding allele is added last unless it was already collected, so group members are
		// tried first.
		if (!ret.containsKey(gName) && translatedSeq.containsKey(gName)) ret.put(gName, translatedSeq.get(gName));
		return ret;
	}

	private static String findPaddingName(String name,
			Map<String, String> pad) {
		String[] items = name.split(":");
		String gName = items[0];
		
		return pad.get(gName);
		
	}

	private static Map<String, String> translateSequences(
			Map<String, String> seqs) {
		Map<String, String> actualSeq = new LinkedHashMap<String,String> ();
		String headerSeq = "";
		String anchorType = "";
		for (String type:seqs.keySet()) {
			String seq = seqs.get(type);
			// The anchor is the first allele whose line does not start with '-' or '*'. Unlike the
			// cDNA loaders, it may start with any other character.
			if (!seq.startsWith("-") && !seq.startsWith("*")) {
				headerSeq = seq;
				anchorType = type;
				break;
			}
		}
		// '-' in an aligned sequence stands for the reference base at that position
		for (String type:seqs.keySet()) {
			if (type.equals(anchorType)) {
				actualSeq.put(type, headerSeq);
			} else {
				String rawSeq = seqs.get(type);
				String translatedSeq = "";
				// The loop stops at the shorter of the two strings, so a shorter allele stays
				// short and a longer one is cut to the anchor's length.
				for (int i = 0; i < headerSeq.length() && i < rawSeq.length(); i++) {
					if (rawSeq.charAt(i) == '-') {
						translatedSeq = translatedSeq + headerSeq.charAt(i);
					} else {
						translatedSeq = translatedSeq + rawSeq.charAt(i);
					}
				}
				
				actualSeq.put(type, translatedSeq);
			}
		}
		return actualSeq;
	}

	private static void loadAllSequence(File input, String header,
			Map<String, String> seq) {
		String[] data = FileManager.readTextFile(input).split("\n");
		for(String line:data){
			// Filtering depends on the header length. One- and four-letter loci need the locus
			// name followed by '*'. Three-letter loci need the prefix and drop DRB2, DRB6, DRB7,
			// DRB8 and DRB9. Other lengths keep every line.
			if (header.length() == 1 && !(line.trim().length() != 0
					&& line.trim().startsWith(header+"*")))  continue;
			
			if (header.length() == 4 && !(line.trim().length() != 0
					&& line.trim().startsWith(header+"*")))  continue;
			
			if (header.length() == 3 && !(line.trim().length() != 0
					&& line.trim().startsWith(header)))  continue;
			
			if (header.length() == 3 && !(line.trim().length() != 0
					&& !line.trim().startsWith("DRB2")
					&& !line.trim().startsWith("DRB6")
					&& !line.trim().startsWith("DRB7")
					&& !line.trim().startsWith("DRB8")
					&& !line.trim().startsWith("DRB9")))  continue;
			
				// Tokens after the name are appended, joining each allele's pieces across
				// alignment blocks.
				String[] info = line.trim().split("\\s+");
				String name = info[0].trim();
				if (!seq.containsKey(name)) {
					seq.put(name, "");
				}
				String thisSeq = seq.get(name);
				for (int j = 1; j < info.length; j++) {
					thisSeq = thisSeq + info[j].trim();
				}
				seq.put(name, thisSeq);
			}
		}
		
	
	
	private static Map<String, String> getPadInfo(String[] data) {
		Map<String, String> pad = new LinkedHashMap<String, String>();
		for(String line:data){
			// Stops at the first blank line; a repeated key keeps its last value.
			if (line.trim().length() == 0 ) break;
			String[] items = line.trim().split("\\s+");
			pad.put(items[0].trim(), items[1].trim());
		}
		return pad;
	}
	
	
	private static String createLocusName(String name) {
		// For example, "drb_gen.txt" gives "DRB".
		return  name.replace("_gen.txt", "").toUpperCase();
	}

}
