/*
 * Rewrites two primer tables so that their haplotype and diplotype names follow a new naming. Each
 * token in the primer binding table is renamed through the new haplotype map. Each key of the
 * primer ambiguity table is looked up in the old diplotype rows, and each alias in that row is
 * split into two haplotypes, renamed and searched for in the new diplotype rows. The first hit
 * becomes the row's new key, and the remaining columns are copied unchanged.
 */
package garriLio;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

/**
 * 根据新旧HapMap表将旧的gentoypeCall和gentypedMap映射到和新的一致使用
 * 无法配对的情况用log显示出来，应该进一步调查
 */
public class MapNewTypesForAmbPrimer {
	
	public static void main(String[] args) throws Exception {
		File OldHapAmbFile = new File(args[0]);//BTA20_final_Haplotype_Map.version0702.txt
		File NewHapAmbFile = new File(args[1]);//BTA20_final_Haplotype_Map.txt
		new File(args[2]);
		File OldDipAmbFile = new File(args[3]);//BTA20_final_Diplotype_Map.version0702.txt
		File NewDipAmbFile = new File(args[4]);//BTA20_final_Diplotype_Map.txt
		File OldAmbPrimerFile = new File(args[5]);//D0923_Primer_Binding_Map.txt.amb.version0702OHolap
		File NewAmbPrimerFile = new File(args[6]);//D0923_Primer_Binding_Map.txt.amb
		File OldPrimerBindingFile = new File(args[7]);//D0923_Primer_Binding_Map.txt.version0702OHolap
		File NewPrimerBindingFile = new File(args[8]);//D0923_Primer_Binding_Map.txt
		
		
		
		Map<String,List<String>> oldHapAmb = parseHapAmbFile(OldHapAmbFile);
		Map<String,String> newHapAmb = parseNewHapAmbFile(NewHapAmbFile);
		List<List<String>> oldDipAmbs = parseNewDipAmbs(OldDipAmbFile);
		List<List<String>> newDipAmbs = parseNewDipAmbs(NewDipAmbFile);
		
		Map<String,List<String>> oldPrimerMap = parsePrimerAmbFile(OldAmbPrimerFile);
		// The primer binding table is rewritten here, on its own, before any diplotype work
		// starts.
		writePrimerBindingFile(OldPrimerBindingFile,NewPrimerBindingFile,oldHapAmb,newHapAmb);
		
		List<String> allOldtypes ;
		StringBuilder out = new StringBuilder();
		String newDType = null;
		// Iteration follows file order because parsePrimerAmbFile builds a LinkedHashMap, so the
		// output rows keep the input order.
		for(String type: oldPrimerMap.keySet()){
			allOldtypes = getAllOldTypes(type,oldDipAmbs);
			if(allOldtypes == null){
				continue;
			}
			// Aliases are tried in row order, including the row's own first column, and the loop
			// stops at the first alias that maps to a new diplotype.
			for(String oldDType:allOldtypes){
				newDType = getNewDipAmbType(oldDType,oldHapAmb,newHapAmb,newDipAmbs);
				if(newDType != null){
					out.append(newDType).append("\t");
					break;
				}
			}
			
			// The old name keeps the key column when no new diplotype is found.
			if(newDType == null){
				System.out.println("!!!!!!!!!!not found");
				out.append(type).append("\t");
			}
			
			// The primer row's other columns follow the key unchanged.
			for(String thisHap: oldPrimerMap.get(type)){
				out.append(thisHap).append("\t");
			}
			
			out.append("\n");
		}
		
		FileManager.writeTextFile(NewAmbPrimerFile, out.toString(),true);
		
		
	}

	private static void writePrimerBindingFile(File oldPrimerBindingFile,
			File newPrimerBindingFile,Map<String,List<String>> oldHapAmb,Map<String,String> newHapAmb) {
		String input = FileManager.readTextFile(oldPrimerBindingFile);
		StringBuilder out = new StringBuilder();
		String[] items ;
		String type;
		for(String line:input.split("\n")){
			if(line.trim().length()  == 0){
				continue;
			}
			items = line.split("\\s+");
			// The first column is copied as it is. Each other nonempty token is replaced by its
			// new haplotype name, and a token with no name is dropped and reported.
			out.append(items[0].trim()).append("\t");
			for(int i = 1;i<items.length;i++){
				if(items[i].trim().length()>0){
					type = getNewType(items[i].trim(),oldHapAmb,newHapAmb);
					if(type == null){
						System.out.println("Can not find ----- "+items[i].trim());
					}else{
						out.append(type).append("\t");
					}
				}
			}
			out.append("\n");
		}
		
		FileManager.writeTextFile(newPrimerBindingFile, out.toString(),true);
		
	}

	/**
	 * Returns the first old diplotype row that holds the type in any column. It returns null when
	 * no row does, and main then skips that primer row.
	 */
	private static List<String> getAllOldTypes(String type,
			List<List<String>> oldDipAmbs) {
		for(List<String> aList:oldDipAmbs){
			if(aList.contains(type)){
				return aList;
			}
		}
		return null;
	}

	/**
	 * Splits an old diplotype A+B into its two haplotypes and renames each one. It then looks up
	 * the new pair first as A'+B' and then as B'+A', because a row may list either order. A type
	 * with no plus sign throws ArrayIndexOutOfBoundsException. The result is the first column of
	 * the matching new row, or null.
	 */
	private static String getNewDipAmbType(String type,
			Map<String, List<String>> oldHapAmb,
			Map<String, String> newHapAmb, List<List<String>> newDipAmbs) {
		
			String type1 = type.split("\\+")[0];
			String type2 = type.split("\\+")[1];
			
			String newType1 = getNewType(type1, oldHapAmb, newHapAmb);
			String newType2 = getNewType(type2, oldHapAmb, newHapAmb);
	
			if(newType1 == null || newType2 == null){
				return null;
			}
			String rep = getInNewMap(newType1+"+"+newType2,newDipAmbs);
			if(rep!= null){ 
				return rep;
			}
			else
				rep =  getInNewMap(newType2+"+"+newType1,newDipAmbs);
			return rep;
		
	}
	
	/**
	 * Returns the new name when newHapAmb lists the type, and otherwise returns the type itself
	 * unchanged.
	 */
	private static String getNewType(String type,
			Map<String, List<String>> oldHapAmb,
			Map<String, String> newHapAmb) {
		String newType  = type ;
		if(newHapAmb.containsKey(newType)){
			newType = newHapAmb.get(newType);
		}
		return newType;
	}

	/**
	 * Returns the first column of the first new row that contains the pair in any column, or null
	 * when no row does.
	 */
	private static String getInNewMap(String type,
			List<List<String>> newDipAmbs) {
		
		for(List<String> aList:newDipAmbs){
			if(aList.contains(type)){
				return aList.get(0);
			}
		}
		return null;
	}

	/**
	 * Maps each line's first column to its later nonempty columns; a repeated first column
	 * replaces the earlier list.
	 */
	private static Map<String, List<String>> parsePrimerAmbFile(File file) {
		Map<String, List<String>> primerAmb  = new LinkedHashMap<String,List<String>>();
		String input = FileManager.readTextFile(file);
		String[] items;
		for(String line:input.split("\n")){
			if(line.trim().length() == 0){
				continue;
			}
			items = line.split("\\s+");
			primerAmb.put(items[0].trim(), new ArrayList<String>());
			for(int i = 1;i<items.length;i++){
				if(items[i].trim().length()>0){
					primerAmb.get(items[0].trim()).add(items[i].trim());
				}
			}
		}
		return primerAmb;
	}

	/**
	 * Each nonblank line becomes one list of all its tokens in order, so index 0 is the name that
	 * getInNewMap returns.
	 */
	private static List<List<String>> parseNewDipAmbs(File file) {
		List<List<String>> newDipAmbs = new ArrayList<List<String>>();
		String input = FileManager.readTextFile(file);
		String[] items ;
		for(String line:input.split("\n")){
			if(line.trim().length() == 0){
				continue;
			}
			items = line.split("\\s+");
			List<String> aList = new ArrayList<String>();
			for(int i = 0;i<items.length;i++){
				if(items[i].trim().length()>0){
					aList.add(items[i].trim());
				}
			}
			newDipAmbs.add(aList);
		}
		return newDipAmbs;
	}

	private static Map<String, String> parseTranslationFile(File file) {
		Map<String, String> transMap = new HashMap<String,String>();
		String input = FileManager.readTextFile(file)	;
		String[] items;
		for(String line:input.split("\n")){
			if(line.trim().length() == 0){
				continue;
			}
			items = line.split("\\s+");
			transMap.put(items[0].trim(), items[1].trim());
			
		}
		return transMap;
	}

	/**
	 * Inverts the table, so a line H a b maps both a and b to H. A token found on several lines
	 * keeps the last line's first column. The first column is not mapped, so getNewType returns it
	 * unchanged.
	 */
	private static Map<String, String> parseNewHapAmbFile(File file) {
		Map<String, String> hapAmb = new HashMap<String,String>();
		String input = FileManager.readTextFile(file)	;
		String[] items;
		for(String line:input.split("\n")){
			if(line.trim().length() == 0){
				continue;
			}
			items = line.split("\\s+");
			for(int i = 1;i<items.length;i++){
				if(items[i].trim().length()>0){
					hapAmb.put(items[i].trim(), items[0].trim());
				}
			}
		}
		return hapAmb;
	}

	/**
	 * Uses the same layout as parsePrimerAmbFile: each first column maps to its later columns, and
	 * the last of any duplicate lines wins.
	 */
	private static Map<String, List<String>> parseHapAmbFile(File file) {	
			Map<String, List<String>> hapAmb = new HashMap<String,List<String>>();
			String input = FileManager.readTextFile(file)	;
			String[] items;
			for(String line:input.split("\n")){
				if(line.trim().length() == 0){
					continue;
				}
				items = line.split("\\s+");
				hapAmb.put(items[0].trim(), new ArrayList<String>());
				for(int i = 1;i<items.length;i++){
					if(items[i].trim().length()>0){
						hapAmb.get(items[0].trim()).add(items[i].trim());
					}
				}
			}
			return hapAmb;
	}
}
