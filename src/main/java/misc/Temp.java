/*
 * main rewrites a tab-separated text file: it reads args[0], trims every field of each non-blank
 * line and writes the lines to args[1]. A line is cut short at its seventh field when that field
 * is longer than two characters and has a dot after its first character. The private helpers are
 * not called from main. They compute rounded sample standard deviations of integers taken from
 * parentheses in comma-separated rows, test allele strings, order two characters, strip name
 * prefixes and join FASTA sequence lines.
 */
package misc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Temp {

	public static void main(String[] args) throws Exception {
		File file = new File (args[0]);
		File out = new File (args[1]);
		// Fields are trimmed below, so a trailing carriage return on a line does not reach the
		// output.
		String[] lines = FileManager.readTextFile(file).split("\n");
		System.out.println(lines.length);
		StringBuilder builder = new StringBuilder ();
		for (String line: lines){
			if (line.trim().length() == 0) continue; 
			String[] items = line.split("\t");
			System.out.println(line + " >>>>>>>> " + items.length);
			for (int i = 0; i < items.length; i++){
				// Index 6 is the seventh field: "1.5" (length 3, dot at index 1) writes two tabs
				// and drops the rest of the line, while "10" is copied like any other field.
				if (i == 6){
					if (items[i].trim().length() > 2 && items[i].indexOf(".") > 0) {
						builder.append("\t").append("\t");
						break;
					}
					
				}
				// Every copied field, the last included, is followed by a tab.
				builder.append(items[i].trim()).append("\t");
			}
			builder.append("\n");
		}
		FileManager.writeTextFile(out, builder.toString(), true);
		
	}
	
	private static String format (String[] folderNames){
		StringBuilder builder = new StringBuilder();
		for (String fn: folderNames){
			// Keeps the part between the first and second underscore: "x_abc_d" gives 'abc'; a
			// name without an underscore throws ArrayIndexOutOfBoundsException, and the result
			// ends with ", ".
			builder.append("'").append(fn.split("_")[1]).append("'").append(", ");
		}
		return builder.toString();
	}
	
	private static char[] orderedCharBases (char b1, char b2){
		char[] orderedBases = new char[2];
		// Compares char codes, so upper-case letters sort before lower-case ones.
		if (b1 > b2){
			orderedBases[0] = b2;
			orderedBases[1] = b1;
		}
		else{
			orderedBases[0] = b1;
			orderedBases[1] = b2;
		}
		return orderedBases;
	}
	
	private static String getNewName (String name){
		String newName = "";
		String[] item = name.split("_");
		// Drops the first underscore-separated token and rejoins the rest: "a_b_c" gives "b_c";
		// with no underscore newName stays empty and substring(0, -1) throws.
		for (int i = 1; i < item.length; i++){
			newName += item[i] + "_";
		}
		return newName.substring(0, newName.length() - 1);
	}
	
	private static String processRatio (int start, int end, String[] data, String[] header, Map<String, Map<String, String>> alleleMap) {
		StringBuilder stringBuilder = new StringBuilder();
		String[] line = null;
		List<Integer> ratio = null;
		String[] info = data[start].split(",");
		// The first 11 fields come from the start row; columns 11 onward each get one deviation
		// computed over rows start to end inclusive.
		for (int i = 0; i < 11; i++)
			stringBuilder.append(info[i]).append(",");
		for (int i = 11; i < header.length; i++){
			ratio = new ArrayList<Integer> ();
			boolean isHomo = checkMajorAlleles(start, end, data, header[i].trim(), alleleMap);
			for (int j = start; j <= end; j++){
				line = data[j].split(",");
				// Missing cells and cells of five characters or fewer are skipped; the others must
				// hold a number in parentheses for formatRatio.
				if (i >= line.length || line[i].trim().length() <= 5) continue;
				ratio.add(formatRatio(line[i].trim()));
			}
			long std = analyzeRatio(ratio);
			if (std >= 10){
				System.out.println((isHomo?"homo ":"hete ") + " std = " + std + " at allele " + info[2] + " primer="+ info[5] + " position=" + header[i]);
			}
			// -1 from analyzeRatio, meaning fewer than two values, is written as N/A.
			stringBuilder.append(std == -1 ? "N/A" : std + "").append(",");
		}
		return stringBuilder.append("\n").toString();
	}
	
	private static boolean checkMajorAlleles (int start, int end, String[] data, String position, Map<String, Map<String, String>> alleleMap){
		// Field 4 of the start row is the key into alleleMap.
		String cellLine = data[start].split(",")[4].trim();
		try {
			String allele = alleleMap.get(cellLine).get(position);
			// Compares the first and third characters; the position counts as homozygous only when
			// they are equal.
			if(allele.charAt(0) != allele.charAt(2)) return false;
		}catch (NullPointerException e){
			// fall back to the "-2" variant of the cell line
			String allele = alleleMap.get(cellLine + "-2").get(position);
			// Reached when the outer or inner key is missing or the allele is null; if the "-2"
			// lookup also misses, this NullPointerException is thrown to the caller.
			if (allele.charAt(0) == allele.charAt(2)) return true;
			return false;
		}
		return true;
	}
	
	private static long analyzeRatio (List<Integer> ratio){
		// Sample deviation with an n - 1 divisor, rounded: {10, 20} has mean 15, squared
		// deviations 25 + 25 = 50, 50 / 1 = 50, sqrt about 7.07, result 7.
		if (ratio.size() < 2) return -1;
		double mean = 0;
		for (Integer value: ratio)
			mean += value;
		mean = mean / ratio.size();
		double sumSquaredDev = 0;
		for(Integer value: ratio)
			sumSquaredDev += Math.pow((value - mean), 2); 
		return Math.round(Math.sqrt(sumSquaredDev / (ratio.size() - 1))); 
	}
	
	private static Integer formatRatio(String value){
		// Takes the integer between the first "(" and the next ")": "ab(42)cd" gives 42.
		String inner = value.split("\\(")[1];
		return new Integer (inner.split("\\)")[0]);
	}
	
	private static String getSequenceFromFasta (File fasta){
		String[] lines = FileManager.readTextFile(fasta).split("\n");
		@SuppressWarnings("unused")
		StringBuilder name = new StringBuilder();
		StringBuilder seq = new StringBuilder();
		for (int i = 1; i < lines.length; i++){
			seq.append(lines[i].trim());
		}
		return seq.toString();
	}
	
}
