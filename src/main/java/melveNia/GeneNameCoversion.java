/*
 * Reads a whitespace-separated table and a comma-separated name lookup, and writes the table again
 * with two converted name columns added to each row. The header line is copied unchanged. main
 * loads the lookup with parseLookupNames before any row is read, and convertName then rewrites
 * columns 1 and 3 of each data row.
 */
package melveNia;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import misc.FileManager;

public class GeneNameCoversion {
	
	public static void main(String[] args) throws Exception {
		File file = new File(args[0]);
		File gfile = new File(args[1]);
		File ofile = new File(args[2]);
		Map<String,String> names = parseLookupNames(gfile);
		StringBuilder out = new StringBuilder();
		String dataText = FileManager.readTextFile(file);
		String[] data = dataText.split("\n");
		out.append(data[0]).append("\n");
		String[] items;
		for (int i = 1; i < data.length; i++) {
			// Each converted row needs at least four whitespace-separated columns.
			items = data[i].trim().split("\\s+");
			items[1] = items[1].trim();
			// Rows with 'Unknown' or '?' in column 1 are copied as they are, with no added
			// columns.
			if(!items[1].equals("Unknown")&&!items[1].equals("?")){
				out.append(data[i].trim()).append("\t");
				out.append(convertName(items[1], names)).append("\t");
				out.append(convertName(items[3].trim(), names)).append("\n");
			}else{
				out.append(data[i].trim()).append("\n");	
			}
		}
		FileManager.writeTextFile(ofile, out.toString(), true);
	}
	
	/**
	 * Each '/'-separated part must contain '+', e.g. 'x+y/z+w' becomes
	 * names(x)+names(y)/names(z)+names(w); an unmapped name prints a warning and appears as
	 * 'null'.
	 */
	private static String convertName(String type, Map<String, String> names){
		StringBuilder t = new StringBuilder();
		String[] typePairs = type.split("/");
		String[] types;
		String type1;
		String type2;
		for (String typePair : typePairs) {
			types = typePair.split("\\+");
			type1 = names.get(types[0]);
			type2 = names.get(types[1]);
			if(type1 == null|| type2 == null){
				System.out.println(typePair +" ??? ");
			}
			t.append(type1).append("+").append(type2).append("/");
			
		}
		String r = t.toString();
		// Drops the trailing '/' added after the last pair.
		return r.substring(0,r.length()-1);
		
	}
	
	private static Map<String, String> parseLookupNames(File file){
		Map<String, String> names = new LinkedHashMap<String, String>();
		String geneListText = FileManager.readTextFile(file);
		String[] data = geneListText.split("\n");
		String[] items;
		for (String line : data) {
			items = line.split(",");
			// Every line needs a comma; a repeated first column overwrites the earlier mapping.
			names.put(items[0].trim(),items[1].trim());
		}
		return names;
	}
}
