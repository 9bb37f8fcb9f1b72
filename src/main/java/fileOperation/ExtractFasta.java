/*
 * Collects aligned sequence lines that start with a given prefix, joining chunks per name, and
 * writes them as FASTA. Each sequence is cleaned by dropping '.' and '|' and turning '*' into N.
 * Remaining Ns are then filled from the pad partner named in the pad file. Names whose raw
 * sequences are identical are printed as groups.
 */
package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class ExtractFasta {

	/**
	 * Arguments in order: alignment text, output FASTA, line prefix and pad table.
	 */
	public static void main(String[] args) throws Exception {
		File input = new File(args[0]);
		File output = new File(args[1]);
		String header = args[2];
		File padFile = new File(args[3]);
		Map<String, String> seq = new LinkedHashMap<String, String>();
		Map<String, String> pad = getPadInfo(FileManager.readTextFile(padFile).split("\n"));
		
		String[] data = FileManager.readTextFile(input).split("\n");
		for(String line : data) {
			// A name that recurs on many lines, as in block-wrapped alignments, has its chunks
			// appended in file order.
			if(line.trim().length() != 0 && line.trim().startsWith(header)) {
				String[] info = line.trim().split("\\s+");
				String name = info[0].trim();
				if(!seq.containsKey(name)) {
					seq.put(name, "");
				}
				String thisSeq = seq.get(name);
				for(int k = 1; k < info.length; k++) {
					thisSeq += info[k].trim();
				}
				seq.put(name, thisSeq);
			}
		}
		StringBuilder builder = new StringBuilder();
		for(String name : seq.keySet()) {
			builder.append(">").append(name).append("\n");
			String s = seq.get(name).replaceAll("\\.", "").replaceAll("\\*", "N").replaceAll("\\|", "");
			if(s.indexOf("N") >= 0) {
				if(pad.containsKey(name)) {
					String newseq = "";
					// The partner's cleaned sequence is read at the same positions, so the partner
					// must be a loaded name at least as long as s. For example, s "ACNT" with
					// partner "ACGT" becomes "ACGT".
					String padSeq = seq.get(pad.get(name)).replaceAll("\\.", "").replaceAll("\\*", "N").replaceAll("\\|", "");
					for(int i = 0; i < s.length(); i++) {
						newseq += (s.charAt(i) == 'N' ? padSeq.charAt(i) : s.charAt(i));
					}
					builder.append(newseq).append("\n");
				} else {
					System.out.println(name + " contains N"); 
					builder.append(s).append("\n");
				}
			} else {
				builder.append(s).append("\n");
			}
		}
		outputAmb(seq);
		FileManager.writeTextFile(output, builder.toString(), true);
	}

	/**
	 * Groups names by their raw, uncleaned sequence and prints each group of two or more. For
	 * example, identical A and B print as "AR\tA\tB".
	 */
	private static void outputAmb(Map<String, String> seq) {
		Map<String, List<String>> seqName = new LinkedHashMap<String, List<String>>();
		for(String name : seq.keySet()) {
			if(!seqName.containsKey(seq.get(name))) {
				seqName.put(seq.get(name), new ArrayList<String>());
			}
			seqName.get(seq.get(name)).add(name);
		}
		for(String sequence : seqName.keySet()) {
			if(seqName.get(sequence).size() > 1) {
				System.out.println(createOutput(seqName.get(sequence)));
			}
		}
	}

	private static String createOutput(List<String> list) {
		String out = list.get(0) + "R";
		for(String n : list) {
			out += "\t" + n;
		}
		return out;
	}

	/**
	 * Reading stops at the first blank line. Each line maps its first field to its partner in the
	 * second field, and a repeated name keeps the later partner.
	 */
	public static Map<String, String> getPadInfo(String[] data) {
		Map<String, String> pad = new LinkedHashMap<String, String>();
		for(String line : data) {
			if(line.trim().length() == 0) break;
			String[] items = line.trim().split("\\s+");
			pad.put(items[0].trim(), items[1].trim());
		}
		return pad;
	}

}
