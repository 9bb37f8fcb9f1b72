/*
 * Lists the names from the locus's "-exon23.fa" headers that end in "N" and also appear in that
 * exon's haplotype ambiguity file. For each such name, it records which other exon files hold the
 * same name without it being ambiguous there: exon4 of the locus, and the fixed "ABC" files for
 * exons 1, 5, 6 and 7. Each of those FASTA and ambiguity pairs goes through checkUniqueAndExist,
 * which chains getAllNnames and getUniqueNames, and getUniqueNames in turn calls
 * getNambiguityNames. The result is one tab-separated line per name, written to the output file.
 */
package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class NalleleRule {
	/**
	 * Takes three arguments: the rule directory, the output file, and the locus prefix used only
	 * for the exon23 and exon4 file names.
	 */
	public static void main(String args[])throws Exception{
		File RuleDir = new File(args[0]);
		File outputFile = new File(args[1]);
		String locus = new String(args[2]);
		
		File majorFile = new File(RuleDir, locus+"-exon23.fa");
		File majorAmbFile = new File(RuleDir, locus+"-exon23-hap-amb.txt");
		List<String> nNames = getAllNnames(majorFile);
		// For exon23 the ambiguous names are the ones kept, the opposite of the other exons, where
		// ambiguous names are removed.
		List<String> nNamesWithAmb = getNambiguityNames(nNames, majorAmbFile);
		
		File exon4File = new File(RuleDir, locus+"-exon4.fa");
		File exon4AmbFile = new File(RuleDir, locus+"-exon4-hap-amb.txt");
		
		File exon1File = new File(RuleDir, "ABC-exon1.fa");
		File exon1AmbFile = new File(RuleDir, "ABC-exon1-hap-amb.txt");
		
		File exon5File = new File(RuleDir, "ABC-exon5.fa");
		
		File exon5AmbFile = new File(RuleDir, "ABC-exon5-hap-amb.txt");
		
		File exon6File = new File(RuleDir, "ABC-exon6.fa");
		File exon6AmbFile = new File(RuleDir, "ABC-exon6-hap-amb.txt");

		
		File exon7File = new File(RuleDir, "ABC-exon7.fa");
		File exon7AmbFile = new File(RuleDir, "ABC-exon7-hap-amb.txt");

		

		
		List<String> nNamesUniqueExon4 = checkUniqueAndExist(exon4File, exon4AmbFile);
		List<String> nNamesUniqueExon1 = checkUniqueAndExist(exon1File, exon1AmbFile);
		List<String> nNamesUniqueExon5 = checkUniqueAndExist(exon5File, exon5AmbFile);
		List<String> nNamesUniqueExon6 = checkUniqueAndExist(exon6File, exon6AmbFile);
		List<String> nNamesUniqueExon7 = checkUniqueAndExist(exon7File, exon7AmbFile);
		
		StringBuilder builder = new StringBuilder();
		// A name found unambiguous in exon4 and exon6 gives "NAME\texon4\texon6\t" followed by a
		// newline, and a name found in none gives just the name and a tab; every row ends with a
		// tab before its newline.
		for(String name: nNamesWithAmb){
			builder.append(name).append("\t");
			if(nNamesUniqueExon4.contains(name)){
				builder.append("exon4").append("\t");
			}
			
			if(nNamesUniqueExon1.contains(name)){
				builder.append("exon1").append("\t");
			}

			if(nNamesUniqueExon5.contains(name)){
				builder.append("exon5").append("\t");
			}
			
			if(nNamesUniqueExon6.contains(name)){
				builder.append("exon6").append("\t");
			}
			if(nNamesUniqueExon7.contains(name)){
				builder.append("exon7").append("\t");
			}
			builder.append("\n");
		}
		
		
		FileManager.writeTextFile(outputFile, builder.toString(), true);
		
		
	}
	
	/**
	 * Returns the N-ending names of exonFile that do not occur in exonAmbFile, so a name counts
	 * for an exon only if it exists there and is not ambiguous.
	 */
	private static List<String> checkUniqueAndExist(File exonFile, File exonAmbFile){
		List<String> nNamesExon = getAllNnames(exonFile);
		List<String> nNamesUnique = getUniqueNames(nNamesExon, exonAmbFile);
		return nNamesUnique;
	}
	
	private static List<String> getUniqueNames(List<String> nNames, File hapAmbFile){
		List<String> ambNnames = getNambiguityNames(nNames, hapAmbFile);
		List<String> uniquNames = new ArrayList<String>();
		
		// Keeps the input order and any duplicates of nNames.
		for(String nName : nNames){
			if(!ambNnames.contains(nName)){
				uniquNames.add(nName);
			}
		}
		return uniquNames;
	}
	
	
	/**
	 * Each non-blank line is a group name followed by whitespace-separated haplotype names, and
	 * every haplotype name is mapped to its group. Returns, in nNames order, each name that occurs
	 * as a haplotype. The first token alone never matches, so a group name counts only if it also
	 * appears later on some line.
	 */
	private static List<String> getNambiguityNames(List<String> nNames, File hapAmbFile){
		Map<String, String> hapNames = new LinkedHashMap<String, String>();
		
		String[] lines = FileManager.readTextFile(hapAmbFile).split("\n");
		for(String line: lines){
			if(line.trim().length() == 0)
				continue;
			String[] items = line.trim().split("\\s+");
			String gname = items[0].trim();
			for(int i = 1; i < items.length; i++){
				hapNames.put(items[i].trim(), gname);
			}
		}
		
		List<String> ambNnames = new ArrayList<String>();
		
		for(String nName : nNames){
			for(String hapName: hapNames.keySet()){
				if(nName.equals(hapName)){
					ambNnames.add(nName);
					break;
				}
			}
		}
		
		return ambNnames;
	}
	
	
	/**
	 * Only trimmed lines starting with ">" are read, and the name is everything after ">". So
	 * ">X1N" yields "X1N", while ">X1N extra" does not end in N and is dropped.
	 */
	private static List<String> getAllNnames(File fastaFile){
		List<String> nNames = new ArrayList<String>();
		
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		for(int i = 0; i < lines.length; i++){
			if(lines[i].trim().length() == 0 || (!lines[i].trim().startsWith(">")))
				continue;
			String name = lines[i].trim().substring(1);
			if(name.endsWith("N"))
				nNames.add(name);
		}
		return nNames;
	}
}
