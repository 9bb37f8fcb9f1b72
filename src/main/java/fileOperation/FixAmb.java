/*
 * Rewrites whitespace-separated lines of pairs as tab-separated lines. Fields containing XXXX are
 * dropped, and lines left with fewer than two fields are dropped too. Any allele missing from a
 * given list is printed. startProcess builds the output, and validate checks each kept field.
 */
package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class FixAmb {

	public static void main(String[] args) throws Exception {
		File inFile = new File(args[0]);
		File outFile = new File(args[1]);
		File alleleFile = new File(args[2]);
		
		StringBuilder builder = new StringBuilder();
		startProcess(inFile, alleleFile, builder);
		FileManager.writeTextFile(outFile, builder.toString(), true);
	}

	private static void startProcess(File inFile, File alleleFile, StringBuilder builder) {
		String[] lines = FileManager.readTextFile(inFile).split("\n");
		String[] names = FileManager.readTextFile(alleleFile).split("\n");
		
		List<String> n = new ArrayList<String>();
		
		for (String name: names) {
			if (name.trim().length() > 0) {
				n.add(name.trim());
			}
		}
		
		for (String data: lines) {
			String[] item = data.trim().split("\\s+");
			int count = 0;
			String thisLine = "";
			for (String p: item) {
				if (p.trim().length() > 0 && p.indexOf("XXXX") < 0) {
					count++;
					thisLine += p.trim() + "\t";
					// A field like "A+B" is checked part by part, so two unlisted alleles print
					// two lines.
					validate(p.trim(), n);
				}
			}
			if (count > 1) builder.append(thisLine.trim()).append("\n");
		}
	}

	private static void validate(String p, List<String> n) {
		String[] t = p.split("\\+");
		for (String l: t) {
			if (!n.contains(l)) System.out.println("no " + l);
		}
	}

	/**
	 * Joins wrapped sequence lines per record, keyed by the first word of the header. The maps are
	 * refreshed after every line, so the last record is stored as well.
	 */
	private static void getFastas(File fastaFile,
			Map<String, String> backboneMap, Map<String, String> nameMap) {
		
		String[] lines = FileManager.readTextFile(fastaFile).split("\n");
		String name = null;
		String fullName = null;
		String sequence = "";
		for (String data: lines) {
			if (data.startsWith(">")) {
				if (sequence.length() == 0) {
					fullName = data.substring(1).trim();	
					name = fullName.split("\\s+")[0];					
				} else {					
					backboneMap.put(name, sequence);
					nameMap.put(name, fullName);
					System.out.println(data + " " + name);
					fullName = data.substring(1).trim();					
					name = fullName.split("\\s+")[0];
					sequence = "";
				}
			} else {	
				if (data.trim().length() > 0) sequence += data.trim();
			}
			
			backboneMap.put(name, sequence);
			nameMap.put(name, fullName);
		}
	}
}
