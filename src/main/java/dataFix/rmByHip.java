/*
 * Drops selected columns from a tab-separated file: main reads all lines, errorChecking reports
 * lines of unexpected width, the second line decides which column indices to remove, and
 * reconstructFile rewrites every line without them.
 */
package dataFix;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import misc.FileManager;

/**
 * Finds which columns of a tab separated file hold the listed UPN values in its second line and
 * writes the file without those columns to the second argument.
 */
public class rmByHip {

	private static final String[] REMOVE_UPN = new String[] {
			"UPN6047-p",
			"UPN7389-p",
			"UPN4625-p",
			"UPN6561-p",
			"UPN9265-p"
	};
	
	public static void main(String[] args) {
		File infile = new File(args[0]);
		File outfile = new File(args[1]);
		
		/******* get column index related to the hip */		
		List<String> list = new ArrayList<String>(); 
		for(String upn: REMOVE_UPN){
			list.add(upn);
		}
		String[] in = FileManager.readTextFile(infile).split("\n");
		
		// Only prints each line whose field count is not 277, with its 1-based line number;
		// processing continues either way.
		errorChecking(in);
		
		String[] data = in[1].split("\t");
		List<Integer> list2 = new ArrayList<Integer>();
		for(int i = 0; i < data.length; i++){
			String item = data[i];
			// Matching uses the trimmed cell text, so a listed value with surrounding spaces still
			// selects its column.
			if(list.contains(item.trim())){
				list2.add(i);
				System.out.println("remove column " + i);
			}
		}
		reconstructFile(in, list2, outfile);
	}

	private static void reconstructFile(String[] in, List<Integer> list2, File outfile) {
		StringBuilder all = new StringBuilder() ;
		StringBuilder stringBuilder  = null;
		for(int i = 0; i < in.length; i++){
			stringBuilder = new StringBuilder();
			String line = in[i];
			// Each line is trimmed before it is split, and each kept field is followed by a tab,
			// so every output line ends in a tab before its newline.
			String[] its = line.trim().split("\t");
			for (int j = 0; j< its.length; j++){
				if(!list2.contains(j)){
					stringBuilder.append(its[j]).append("\t");
				}
			}
			stringBuilder.append("\n");
			all.append(stringBuilder.toString()) ;
		}
		
		FileManager.writeTextFile(outfile, all.toString(), true);
	}

	private static void errorChecking(String[] in) {
		int count = 1;
		for(String line: in){
			String[] its = line.trim().split("\t");
			if(its.length != 277){
				System.out.println("--------" + count + " " +its.length);
			}
			count++;
		}
	}
	
}
