/*
 * Builds a per-amplicon SNP table from genotype call files. For each listed amplicon, main reads
 * goodSNPgenotype.txt and contig.out from that amplicon's edit_dir plus the backbone FASTA, and
 * checkDirection decides whether the calls are on the reverse strand. parseOutput fills a position
 * list and a cell-line-to-calls map in backbone coordinates, then drops positions without
 * differing calls. cutFlanking takes 20 bases on either side of each kept position, and
 * writeOutput writes the table to formatedGoodSNPgenotype.txt. The shared position list fixes the
 * column order for both flanks and calls.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FormatSnpDetectorOutput {
	
	public static void main(String[] args) throws Exception {
		
		File amp_list = new File(args[0]);
		File outpuRoot = new File(args[1]);
		File seqDir = new File(args[2]);
		
		String[] amps = FileManager.readTextFile(amp_list).split("\n");
		File output = null;
		File newOutput = null;
		File backbone = null;
		File contigOut = null;
		File editDir = null;
		String backboneSequence = null;
		for(int i = 0; i < amps.length; i++){
			System.out.println(amps[i]);
			
			editDir = new File(new File(outpuRoot, amps[i]), "edit_dir");
			output = new File(editDir, "goodSNPgenotype.txt");
			newOutput = new File(editDir, "formatedGoodSNPgenotype.txt");
			contigOut = new File(editDir, "contig.out");
			// Amplicons without a genotype file are skipped before their backbone is read.
			if(!output.exists()){
				System.out.println("no good snp");
				continue;
			} 
			
			backbone = new File(seqDir, amps[i]);
			backboneSequence = getBackboneSequence(backbone); 
			boolean isRevComp = checkDirection(contigOut,  backboneSequence);
			
			List<Integer> positions = new ArrayList<Integer>();
			Map<String, Map> callMap = new HashMap<String, Map>();
			parseOutput(output, positions, callMap, backboneSequence.length(), isRevComp);
			List<String[]> flankings = cutFlanking(backboneSequence, positions);
			writeOutput(newOutput, positions, flankings, callMap);
		}
	}
	
	/**
	 * Reverses the string and complements A, C, G and T in either case to upper case. N, W and '.'
	 * map to themselves and any other character, such as '/', is kept, so A/G becomes C/T.
	 */
	public static String revCompSeq(String seq){
		String ret = "";
		
		String base = "";
		for(int i = seq.length()-1; i >=0; i--){
			if("Aa".indexOf(seq.charAt(i)) > -1){
				base = "T";
			}else if("Tt".indexOf(seq.charAt(i)) > -1){
				base = "A";
			}else if("Cc".indexOf(seq.charAt(i)) > -1){
				base = "G";
			}else if("Gg".indexOf(seq.charAt(i)) > -1){
				base = "C";
			}else if("Nn".indexOf(seq.charAt(i)) > -1){
				base = "N";
			}else if("Ww".indexOf(seq.charAt(i)) > -1){
				base = "W";
			}else if(".".indexOf(seq.charAt(i)) > -1){
				base = ".";
			}else{
				base = String.valueOf(seq.charAt(i));
			}
			ret += base;
		}		
		return ret;
	}
	
	private static boolean checkDirection(File contigOut, String backboneSequence){
		boolean isRevComp = false;
		String[] data = FileManager.readTextFile(contigOut).split("\n");
		// The flanking sequence is the fifth column of the second line when that line starts with
		// SNP, otherwise the fourth, cut before any '('. A match as given means forward, and a
		// match of only its reverse complement means reverse. With no match, or with fewer than
		// two lines, the result is false.
		int index = 4;
		if(data.length > 1){
			if(!data[1].trim().startsWith("SNP")){
				index = 3;
			}
			String flanking = data[1].trim().split("\\s+")[index].split("\\(")[0];
			if(backboneSequence.indexOf(flanking) > -1){
				return false;
			}else if(backboneSequence.indexOf(revCompSeq(flanking)) > -1){
				return true;
			}else{
				System.out.println("unknow format " + flanking);
			}
		}else{
			System.out.print("uunknow direction");
		}
		System.out.print(isRevComp);
		return isRevComp;
	}
	
	public static void parseOutput(File output, List<Integer> positions, Map<String, Map> callMap, int seqLength, boolean isRevComp){
		String[] data = FileManager.readTextFile(output).split("\n");
		Integer pos = null;
		String cellLine = null;
		String read = null;
		for(int i = 0; i < data.length; i++){
			String[] items = data[i].trim().split("\\s+");
			// A trailing '*' on the position is dropped before it is parsed.
			if(items[1].charAt(items[1].length() -1) == '*'){
				pos = new Integer(items[1].substring(0, items[1].length() -1));
			}else{
				pos = new Integer(items[1]);
			}
			// Reverse-strand positions are mirrored onto the backbone; e.g. length 500 and
			// position 10 give 491.
			pos = isRevComp ? (seqLength - pos + 1) : pos;
			if(!positions.contains(pos)){
				positions.add(pos);
			}
			cellLine = items[2];
			read = formatRead(items[3], isRevComp);
			
			if(!callMap.containsKey(cellLine)){
				callMap.put(cellLine, new HashMap<Integer, String>());
			}
			// A later row for the same cell line and position overwrites the earlier call.
			callMap.get(cellLine).put(pos, read);
		}
		
		//remove mono-variant position
		boolean validSnp = false;
		Map<Integer, String> cMap = null;
		String call = null;
		String acall = null;
		for(Iterator<Integer> it = positions.iterator(); it.hasNext(); ){
			pos = it.next();
			call = null;
			validSnp = false;
			// The first non-N call seen becomes the reference. The position is kept only once
			// another cell line has a non-N call that isSameCall treats as different. Positions
			// whose calls are all N or all the same are removed from positions, while their
			// entries stay in callMap.
			for(Iterator<Map> cit = callMap.values().iterator(); cit.hasNext(); ){
				cMap = cit.next();
				if(!cMap.containsKey(pos)){
					continue;
				}
				acall = cMap.get(pos);
				if(call == null && !acall.equals("N")){
					call = acall;
					continue;
				}
				if(call != null && !acall.equals("N") && !isSameCall(call, acall)){
					validSnp = true;
					break;
				}
			}
			if(!validSnp){
				it.remove();
			}
		}
	}
	
	/**
	 * Calls of different length differ, equal strings match, and two different single bases
	 * differ. Three-character calls also match when reversed, so A/G equals G/A, while A and A/G
	 * differ.
	 */
	public static boolean isSameCall(String first, String second){
		if(first.length() != second.length()){
			return false;
		}
		if(first.equals(second)){
			return true;
		}else if(first.length() == second.length() && first.length() == 1){
			return false;
		}else if(first.length() == second.length() && first.length() == 3 && first.charAt(0) == second.charAt(2) && first.charAt(2) == second.charAt(0)){
			return true;
		}
		return false;
	}
	
	public static String formatRead(String entry, boolean isRevComp){
		// Only the last three characters are used, read as base, separator, base; without a '>'
		// among them the call is N.
		String read = entry.substring(entry.length() -3, entry.length());
		if(read.trim().indexOf(">") == -1){
			return "N";
		}
		// Both ends '-' give N; a single '-' only prints a warning and a call is still built from
		// the two ends.
		if(read.charAt(0) == '-' && read.charAt(2) == '-'){
			return "N";
		}else if(read.charAt(0) == '-' || read.charAt(2) == '-'){
			System.out.println("format this call !!!" + entry);
		}
		// Equal ends give a single base, e.g. C>C gives C, or G on the reverse strand. Different
		// ends give a heterozygous call such as A/G.
		if(read.charAt(0) == read.charAt(2)){
			return isRevComp ? revCompSeq(read.substring(0, 1)) : read.substring(0, 1);
		}else{
			return isRevComp ? revCompSeq(read.charAt(0) + "/" + read.charAt(2)) : read.charAt(0) + "/" + read.charAt(2);
		}
	}
	
	private static String getBackboneSequence(File backbone){
		StringBuilder builder = new StringBuilder();
		String[] data = FileManager.readTextFile(backbone).split("\n");
		for(int i = 1; i < data.length; i++){
			builder.append(data[i].trim());
		}
		return builder.toString();
	}
	
	public static List<String[]> cutFlanking(String seq, List<Integer> positions){
		List<String[]> list = new ArrayList<String[]>();
		
		String leftFlank = null;
		String rightFlank = null;
		for(Iterator<Integer> it = positions.iterator(); it.hasNext();){
			Integer pos = it.next();
			// Positions are 1-based: for position 100 the left flank is bases 80 to 99 and the
			// right flank is bases 101 to 120. Each position therefore needs 20 bases on both
			// sides within the backbone.
			leftFlank = seq.substring((pos.intValue() - 21), (pos.intValue() - 1));
			rightFlank = seq.substring((pos.intValue()), (pos.intValue() + 20));
			String[] flanks = {leftFlank, rightFlank};
			list.add(flanks);
		}
		return list;
	}

	public static void writeOutput(File output, List<Integer> positions, List<String[]> flankings, Map<String, Map> callMap){
		StringBuilder builder = new StringBuilder();
		builder.append("BackbonePosition");
		for(Iterator<Integer> it = positions.iterator(); it.hasNext(); ){
			Integer pos = it.next();
			builder.append("\t").append(pos);
		}
		builder.append("\n");
		
		builder.append("5_end_flanking");
		for(Iterator<String[]> it = flankings.iterator(); it.hasNext(); ){
			String[] flanks = it.next();
			builder.append("\t").append(flanks[0]);
		}
		builder.append("\n");

		builder.append("3_end_flanking");
		for(Iterator<String[]> it = flankings.iterator(); it.hasNext(); ){
			String[] flanks = it.next();
			builder.append("\t").append(flanks[1]);
		}
		builder.append("\n");
		
		String cellLine = null;
		String call = null;
		Map<Integer, String> posCallMap = null;
		// One row is written per cell line, in map order. A cell line without a call at a position
		// gets the text null from StringBuilder.
		for(Iterator<String> it = callMap.keySet().iterator(); it.hasNext(); ){
			cellLine = it.next();
			builder.append(cellLine);
			posCallMap = callMap.get(cellLine); 
			for(Iterator<Integer> pit = positions.iterator(); pit.hasNext(); ){
				call = posCallMap.get(pit.next());
				builder.append("\t").append(call);
			}
			builder.append("\n");
		}
		// Trimming drops the final newline.
		FileManager.writeTextFile(output, builder.toString().trim(), true);
	}

}
