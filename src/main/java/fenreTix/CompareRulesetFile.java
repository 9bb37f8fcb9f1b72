/*
 * For every file in the first directory whose name starts with the given prefix, looks for a file
 * of the same name in the second directory and, when one exists, compares the two FASTA files
 * entry by entry, printing its findings to standard output. getSequences reads each file into an
 * ordered name-to-sequence map, loadAnchorMap picks one reference entry per locus from the new
 * file, and compareFasta reports N bases, unexpected lengths, new names, changed sequences and
 * names that disappeared. Separate helpers read whitespace-separated group files into
 * member-to-group maps and flag members whose locus differs from their group's.
 */
package fenreTix;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import misc.FileManager;

public class CompareRulesetFile {
	
	/**
	 * Arguments are the new directory, the old directory and the file name prefix; files present
	 * only in the old directory are never visited.
	 */
	public static void main(String[] args) throws Exception {
		File newFastaDir = new File(args[0]);
		File oldFastaDir = new File(args[1]);
		String gene = args[2];
		
		for(File newFastaFile : newFastaDir.listFiles()) {
			if(newFastaFile.getName().startsWith(gene)) {
				System.out.println(newFastaFile.getName());
				File oldFastaFile = new File(oldFastaDir,newFastaFile.getName());
				System.out.println(oldFastaFile.getAbsolutePath()+" "+oldFastaFile.exists());
				if(oldFastaFile.exists()) {
					System.out.println("comparing "+newFastaFile.getName()+" "+oldFastaFile.getName());
					compareFasta(newFastaFile, oldFastaFile);
				}
			}
		}
	}
	
	/**
	 * Builds member-to-group maps for both files and runs the cross-locus check on the old file
	 * only; the final loop reports old members found in the new map neither under their own name
	 * nor with ":01" appended.
	 */
	private static void compareAmb(File newAmbFile, File oldAmbFile) {
		Map<String, String> newHapNames = populateHapAmbNames(newAmbFile);
		Map<String, String> oldHapNames = populateHapAmbNames(oldAmbFile);
		checkCrossLocus(oldAmbFile);
		
		for(String fullHapName : newHapNames.keySet()) {
			String newAmb = newHapNames.get(fullHapName);
			if(oldHapNames.containsKey(fullHapName)) {
				String oldAmb = oldHapNames.get(fullHapName);
				if(oldAmb.substring(0,oldAmb.length()-1).equals(newAmb.substring(0,newAmb.length()-1))==false) {
				}
			}
		}
		
		for(String fullHapName : oldHapNames.keySet()) {
			String oldAmb = oldHapNames.get(fullHapName);
			// For example, an old member "A*01:01" counts as present if the new file lists
			// "A*01:01:01".
			if(newHapNames.containsKey(fullHapName)==false && newHapNames.containsKey(fullHapName+":01")==false) {// also match the name with an added :01 field
				System.out.println(">>>>>>>>>>>>>>>>>>>>missing amb member "+fullHapName+" -> "+oldAmb);
				
			}
		}
	}

	/**
	 * The locus is the text before the first '*', so a group "A*01:01" containing a member
	 * "B*07:02" prints a cross-locus line; a token with no '*' is compared whole.
	 */
	private static void checkCrossLocus(File oldAmbFile) {
		Map<String, String> oldHapNames = new HashMap<String,String>();
		for(String line : FileManager.readTextFile(oldAmbFile).split("\n")) {
			if(line.trim().length()!=0) {
				String[] items = line.trim().split("\\s+");// split on whitespace
				// the first item is the group name of the members that follow
				String gname = items[0].trim();
				for(int i=1;i<items.length;i++) {
					if(items[i].trim().split("\\*")[0].equals(gname.split("\\*")[0])==false) {
						System.out.println("!!!!!!!!!! cross locus amb "+gname+" "+items[i].trim());
					}
				}
			}
		}
	}

	/**
	 * Each non-blank line holds a group name followed by its members; every member maps to that
	 * group. A member listed on several lines keeps the last group, since put overwrites, and a
	 * line with only a group name adds nothing.
	 */
	public static Map<String, String> populateHapAmbNames(File hapAmbFile) {
		Map<String, String> hapNames = new HashMap<String,String>();
		for(String line : FileManager.readTextFile(hapAmbFile).split("\n")) {
			if(line.trim().length()!=0) {
				String[] items = line.trim().split("\\s+");// split on whitespace
				// the first item is the group name of the members that follow
				String gname = items[0].trim();
				for(int i=1;i<items.length;i++) {
					hapNames.put(items[i].trim(),gname);
				}
			}
		}
		return hapNames;
	}

	private static void compareFasta(File newFastaFile, File oldFastaFile) {
		Map<String, String> newSeq = getSequences(newFastaFile);
		Map<String, String> oldSeq = getSequences(oldFastaFile);
		
		// Because getSequences keeps file order, each locus's anchor is its first entry in the new
		// file, and that entry's length is the expected length for the locus.
		Map<String,String> anchorMap = loadAnchorMap(newSeq);
		
		for(String name : newSeq.keySet()) {
			String locus = name.split("\\*")[0];
			// The lookup always succeeds, since anchorMap was built from the same keys.
			String anchor = newSeq.get(anchorMap.get(locus)).trim();
			int size = (newSeq.get(anchorMap.get(locus))).length();
			if(newSeq.get(name).indexOf("N")>-1) {
				System.out.println(name+" contains N");
				System.out.println(newSeq.get(name).trim());
			}
			// The size check runs only for names absent from the old file; existing names with a
			// changed length are reported by the difference branch below.
			if(newSeq.get(name).trim().length()!=size&&oldSeq.containsKey(name)==false) {
				System.out.println("----diff size new seq "+name+" "+(newSeq.get(name).length()-size));
				System.out.println("this size="+newSeq.get(name).trim().length());
				System.out.println(newSeq.get(name).trim());
				System.out.println("anchor size="+anchor.length());
				System.out.println(anchor);
			}
			if(oldSeq.containsKey(name)==false) {
				System.out.println("----new "+name+" "+newSeq.get(name).trim().length());
			}else if(oldSeq.get(name).equals(newSeq.get(name))==false) {
				// For these three exon-4 files an old length of 113 and a new length of 115 count
				// as a match when the first 113 characters agree; for example old "X" and new
				// "X"+"AB" print nothing, while any other length pair gets the full report.
				if(newFastaFile.getName().equals("DPB1-exon4.fa")||newFastaFile.getName().equals("DQB1-exon4.fa")||
						newFastaFile.getName().equals("DRB1-exon4.fa")) {
					if(oldSeq.get(name).length()==113&&newSeq.get(name).length()==115) {
						if(newSeq.get(name).substring(0, 113).equals(oldSeq.get(name))==false) {
							System.out.println("!!!! diff seq than last ruleset DPB1 "+name);
							System.out.println("new size="+newSeq.get(name).trim().length());
							System.out.println(newSeq.get(name).trim());
							System.out.println("old size="+oldSeq.get(name).trim().length());
							System.out.println(oldSeq.get(name).trim());
						}
					}else {
						System.out.println("!!!! diff seq than last ruleset "+name);
						System.out.println("new size="+newSeq.get(name).trim().length());
						System.out.println(newSeq.get(name).trim());
						System.out.println("old size="+oldSeq.get(name).trim().length());
						System.out.println(oldSeq.get(name).trim());
					}
				}else {
					System.out.println("!!!! diff seq than last ruleset "+name);
					System.out.println("new size="+newSeq.get(name).trim().length());
					System.out.println(newSeq.get(name).trim());
					System.out.println("old size="+oldSeq.get(name).trim().length());
					System.out.println(oldSeq.get(name).trim());
				}
			}
		}
		for(String name : oldSeq.keySet()) {
			// Old names missing from the new file, even with ":01" appended, are printed.
			if(newSeq.containsKey(name)==false && newSeq.containsKey(name+":01")==false) {// also match the name with an added :01 field
				System.out.println("-----------------sudo "+name);
			}
		}
	}

	/**
	 * Keeps the first full name seen for each locus, where the locus is the text before the first
	 * '*'.
	 */
	private static Map<String, String> loadAnchorMap(Map<String, String> newSeq) {
		Map<String, String> anchorMap = new HashMap<String,String>();
		for(String fullname : newSeq.keySet()) {
			String locus = fullname.split("\\*")[0];
			if(anchorMap.containsKey(locus)==false) {
				anchorMap.put(locus, fullname);
			}
		}
		return anchorMap;
	}

	/**
	 * A header line starting with '>' takes only the following line as its sequence, so each
	 * header must be followed by one single-line sequence; a repeated name overwrites the sequence
	 * but keeps its first position in the map.
	 */
	private static Map<String, String> getSequences(File fastaFile) {
		Map<String,String> sequences = new LinkedHashMap<String,String>();
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		for(int i=0;i<lines.length;i++) {
			if(lines[i].trim().length()!=0&&lines[i].trim().startsWith(">")) {
				String name = lines[i].trim().substring(1);
				String sequence = lines[i+1].trim();
				sequences.put(name, sequence);
			}
		}
		return sequences;
	}
	
}
