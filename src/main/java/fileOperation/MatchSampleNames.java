/*
 * Command-line tool that takes three paths, a name list, a lookup table and an output file. For
 * each name in the first tab column of the list, it writes one output line: the name, a tab, then
 * the second-column values of every table row whose first column matches it ignoring case. For
 * example, with a list line "ABC" and table rows "abc\tX" and "ABC\tY", the output line is
 * "ABC\tX\tY".
 */
package fileOperation;

import java.io.File;

import misc.FileManager;

public class MatchSampleNames {
	public static void main(String[] args){
		File partFile=new File(args[0]);
		File allFile=new File(args[1]);
		File outputFile=new File(args[2]);
		
		StringBuilder builder=new StringBuilder();
		
		String[] part=FileManager.readTextFile(partFile).split("\n");
		String[] all=FileManager.readTextFile(allFile).split("\n");
		
		for(String line: part){
			String name=line.trim().split("\t")[0].trim();
			
			builder.append(name).append("\t");
			
			boolean isFound=findName(name,all,builder);
			
			// An unmatched name starting with "0" is retried without that digit, so "0123" can
			// match a table row "123". Names recovered this way are printed.
			if(isFound==false){
				if(name.startsWith("0")){
					isFound=findName(name.substring(1),all,builder);
					if(isFound){
						System.out.println(name);
					}
				}
			}
			
			builder.append("\n");
		}
		
		FileManager.writeTextFile(outputFile, builder.toString(),true);
		
	}

	/**
	 * Scans every table row rather than stopping at the first hit, so all matches are appended.
	 * Each match after the first also prints a "duplicate" notice.
	 */
	private static boolean findName(String name, String[] all, StringBuilder builder) {
		boolean isFind=false;
		
		for(String line: all){
			if(line.trim().length()==0) continue;
			String sample=line.trim().split("\t")[0].trim();
			
			if(name.equalsIgnoreCase(sample)){
				appendToLog(name,line,builder,isFind);
				if(isFind){
					System.out.println("duplicate "+name);
				}
				isFind=true;
					
			}
		}
		
		return isFind;
	}

	private static void appendToLog(String name, String line, StringBuilder builder, boolean isFind) {
		String[] info=line.trim().split("\t");
		
		// A tab goes before every value except the first, which directly follows the tab written
		// by main. Any table row with fewer than two tab fields throws
		// ArrayIndexOutOfBoundsException.
		if(isFind) builder.append("\t");
		
		builder.append(info[1].trim());
	}
}
