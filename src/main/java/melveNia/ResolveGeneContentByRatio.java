/*
 * Decides, for each cell line, which candidate genotypes (pairs of haplotypes joined by "+") agree
 * with measured gene copy values, and writes a tab-separated table of the chosen type and per-gene
 * copy numbers. main reads the inputs and handles each cell-line row by one of three paths: rows
 * of type Unknown are copied unchanged, rows flagged FALSE print the given type's copies directly,
 * and other rows go through constructGeneCopiesByRatio. That method takes the type's candidate
 * list from the ambiguity file and expands each candidate into gene counts. It keeps only
 * candidates that pass every isPossible check against the cell line's value from each ratio file
 * in the gene-copy directory. appendToOutput then reduces the survivors to an ambiguity code, a
 * most-common choice and copy columns. A per-row map of 2DS3/2DS5 copies is filled by the 2DS3/5
 * check and read back when the copy columns are printed.
 */
package melveNia;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class ResolveGeneContentByRatio {

	/**
	 * Keys into the map built by parseGeneCopies, which are bare file names from the gene-copy
	 * directory. A check runs only when a file with exactly this name is present; any other file
	 * is loaded but never read.
	 */
	private static final String _2DS35_005_2DS1_2DS3_CSV = "2DS35-005-2DS1-2DS3.txt";
	private static final String _2DS35_005_2DS3_2DS5_CSV = "2DS35-005-2DS3-2DS5.txt";
	private static final String _2DS3="2DS3";
	private static final String _2DS5="2DS5";
	private static final String KIR_2DL2_N1_CSV = "KIR-2DL2-N1.txt";
	private static final String _2DL3_006_CSV = "2DL3-006.txt";
	private static final String _2DL2_001_2DP1_CSV = "2DL2-001-2DP1.txt";
	private static final String _2DP1_CSV = "2DP1.txt";
	private static final String _2DS2_3DL2_CSV = "2DS2-3DL2.txt";
	private static final String _2DL5_CSV = "2DL5.txt";
	private static final String _2DS23_2DP1_CSV = "2DS23-2DP1.txt";
	private static final String _2DL2_001_2DS2_CSV = "2DL2-001-2DS2.txt";
	private static final String _2DS1_4_002_CSV = "2DS1-4-002.txt";
	private static final String _3DL1_005_CSV = "3DL1-005.txt";
	private static final String _2DL23_CSV = "2DL23.txt";
	/**
	 * Marks an unmeasured field in a ratio file, where it matches any candidate. It is also the
	 * output for a row with no surviving candidate and for a copy column with no types to draw
	 * from.
	 */
	private static final String UNKNOWN_RESULT="?";

	/**
	 * Sets the order of the gene columns in the header and in every data row. "2DS3/5" is a column
	 * of its own, separate from "2DS3" and "2DS5".
	 */
	private static final String[] 
	GENES={"2DL1","2DL2","2DL3","2DL4","2DL5","2DP1","2DS1","2DS2","2DS4","2DS3","2DS5","2DS3/5","3DL1","3DS1","3DP1","3DL2","3DL3"};
	
	/**
	 * Arguments in order: cell-line type file, gene content file, ambiguity file, symbol file,
	 * gene-copy directory, result file, filterMutation flag, merge flag. At least eight are
	 * needed, or the array access throws.
	 */
	public static void main(String[] args) throws Exception {
		File cellLineTypeFile=new File(args[0]);
		File geneContentFile=new File(args[1]);
		File ambiguityFile=new File(args[2]);
		File symbolFile=new File(args[3]);
		File geneCopyDir=new File(args[4]);
		File resultFile=new File(args[5]);
		// A Boolean built from a String is true only for "true", ignoring case; any other text,
		// such as "yes", gives false.
		boolean filterMutation=new Boolean(args[6]);
		boolean merge=new Boolean(args[7]);
		
		Map<String,String> geneContentMap=ResolveGeneContent.parseGeneContent(geneContentFile);
		Map<String,String> geneSymbolMap=ResolveGeneContent.parseGeneSymbol(symbolFile);
		String[] ambiguities=FileManager.readTextFile(ambiguityFile).split("\n");
		String[] cellLineTypes=FileManager.readTextFile(cellLineTypeFile).split("\n");
		// Maps each ratio file name to its cell line to value table, where each value is a
		// colon-joined string such as "2:1".
		Map<String,Map<String,String>> geneCopies=parseGeneCopies(geneCopyDir);
		StringBuilder builder=new StringBuilder();
		constructHeader(builder);
		for(String line:cellLineTypes){
			// Each row is expected as cell line, type and a TRUE/FALSE flag, separated by tabs.
			// Rows of type Unknown need only the first two fields.
			String[] items=line.trim().split("\t");
			System.out.println("------------"+items[0].trim());
			// Unknown rows keep their original text plus a trailing tab; no gene columns are
			// filled.
			if(items[1].trim().equalsIgnoreCase("Unknown")){
				builder.append(line.trim()).append("\t").append("\n");
				continue;
			}
			// FALSE skips the ratio checks: the given type is written as Type and as MostCommon,
			// with ambiguity code 0 and its own copy numbers.
			if(items[2].trim().equalsIgnoreCase("FALSE")){
				builder.append(items[0].trim()).append("\t").append(items[1].trim()).append("\t").append("0").append("\t")
					   .append(items[1].trim()).append("\t");
				// Left empty, so 2DS3 and 2DS5 columns fall back to 0 when the type has no count
				// for them.
				Map<String,GeneCopy> copy2DS35=new HashMap<String,GeneCopy>();
				constructGeneCopies(items[1].trim(),geneContentMap,geneSymbolMap,builder,copy2DS35);
				builder.append("\n");
				
				continue;
			}
			
			// Only the cell line is written here; the Type, Ambiguity, MostCommon and gene columns
			// are all appended by the called method.
			builder.append(items[0].trim()).append("\t");
			constructGeneCopiesByRatio(items[0].trim(),items[1].trim(),geneContentMap,geneSymbolMap,geneCopies,ambiguities,merge,filterMutation,builder);
			builder.append("\n");
		}
		
		FileManager.writeTextFile(resultFile, builder.toString(), true);
		
	}

	/**
	 * Loads this cell line's value from each available ratio file and filters the type's
	 * candidates through every check. It then hands the survivors to appendToOutput. A null value,
	 * meaning the file is absent or the cell line is not listed in it, makes the matching check
	 * return true. A missing ratio file therefore never removes a candidate.
	 */
	@SuppressWarnings("unused")
	private static void constructGeneCopiesByRatio(String cellLine,String type, Map<String, String> geneContentMap,
			                                       Map<String, String> geneSymbolMap,Map<String, Map<String, String>> geneCopies,
			                                       String[] ambiguities,boolean merge,boolean filterMutation,StringBuilder builder) {
		
		String level2DL12DS12DS4Info=null;
		String level2Info=null;
		String level3Info=null;
		String level2DL232DP1Info=null;
		String level2DP1Info=null;
		String level2DL23Info=null;
		String level2DS23DL2Info=null;
		String level2DS232DP1Info=null;
		String level2DL232DS2Info=null;
		String level2DS352DL3Info=null;
		String level2DS22DP1Info=null;
		String level2DS12DS3Info=null;
		String level2DS32DS5Info=null;
		String level3DL13DS1Info=null;
		
		
		// Files are looked up one by one, so any subset of them may be present; each check depends
		// only on its own file.
		if(geneCopies.containsKey(_2DS1_4_002_CSV)){
			System.out.println("using 2DS1-4-002 info");
			level2DL12DS12DS4Info=geneCopies.get(_2DS1_4_002_CSV).get(cellLine);
		}
		if(geneCopies.containsKey(_3DL1_005_CSV)){
			System.out.println("using 3DL1-005 info");
			level3DL13DS1Info=geneCopies.get(_3DL1_005_CSV).get(cellLine);
		}
		if(geneCopies.containsKey(_2DL5_CSV)){
			System.out.println("using 2DL5 info");
			level2Info=geneCopies.get(_2DL5_CSV).get(cellLine);
		}
		
		// The 2DS3/5 check reads two files, and both must be present before either value is
		// loaded.
		if(geneCopies.containsKey(_2DS35_005_2DS1_2DS3_CSV)&&geneCopies.containsKey(_2DS35_005_2DS3_2DS5_CSV)){
			System.out.println("using 2DS35 info");
			level2DS12DS3Info=geneCopies.get(_2DS35_005_2DS1_2DS3_CSV).get(cellLine);
			level2DS32DS5Info=geneCopies.get(_2DS35_005_2DS3_2DS5_CSV).get(cellLine);
		}
		if(geneCopies.containsKey(_2DL2_001_2DP1_CSV)){
			level2DL232DP1Info=geneCopies.get(_2DL2_001_2DP1_CSV).get(cellLine);
		}
		
		if(geneCopies.containsKey(_2DP1_CSV)){
			System.out.println("using 2DP1 info");
			level2DP1Info=geneCopies.get(_2DP1_CSV).get(cellLine);
		}
		if(geneCopies.containsKey(_2DS2_3DL2_CSV)){
			System.out.println("using 2DS2:3DL2 info");
			level2DS23DL2Info=geneCopies.get(_2DS2_3DL2_CSV).get(cellLine);
		}
		if(geneCopies.containsKey(_2DL23_CSV)){
			System.out.println("using 2DL23 info");
			level2DL23Info=geneCopies.get(_2DL23_CSV).get(cellLine);
		}
		if(geneCopies.containsKey(_2DS23_2DP1_CSV)){
			level2DS232DP1Info=geneCopies.get(_2DS23_2DP1_CSV).get(cellLine);
		}
		if(geneCopies.containsKey(_2DL2_001_2DS2_CSV)){
			level2DL232DS2Info=geneCopies.get(_2DL2_001_2DS2_CSV).get(cellLine);
		}
		if(geneCopies.containsKey(_2DL3_006_CSV)){
			level2DS352DL3Info=geneCopies.get(_2DL3_006_CSV).get(cellLine);
		}
		if(geneCopies.containsKey(KIR_2DL2_N1_CSV)){
			level2DS22DP1Info=geneCopies.get(KIR_2DL2_N1_CSV).get(cellLine);
		}
		
		// The type is expected to appear as a whole field in some line of the ambiguity file. That
		// line's tab-separated fields, including the type itself, are the candidates.
		String ambiguity=getThisAmbiguity(type, ambiguities);
		System.out.println(">>>>"+ambiguity);
		String[] pairs=ambiguity.trim().split("\t");
		// Shared by all candidates of this row. The 2DS3/5 check fills it from the cell line's
		// values alone, so every candidate writes the same entries.
		Map<String,GeneCopy> copy2DS35=new HashMap<String,GeneCopy>();;
		List<String> possibleTypes=new ArrayList<String>();
		for(int i=0;i<pairs.length;i++){
			String pair1=pairs[i];
			// The candidate becomes gene name to copy count: haplotype codes are counted first,
			// then renamed through the symbol map.
			Map<String,Integer> map1=getGeneCopyMap(pair1,geneContentMap);
			Map<String,Integer> map2=covertKey(map1,geneSymbolMap);
			boolean isPossible2DL12DS12DS4=isPossibleByLevel1(map2,level2DL12DS12DS4Info);
			boolean isPossible3DL13DS1=isPossibleByLevel3DL13DS1(map2,level3DL13DS1Info);
			boolean isPossible2=isPossibleByLevel2(map2,level2Info);
			boolean isPossible3=isPossibleByLevel3(map2,level3Info);
			boolean isPossible2DS35=isPossibleByLevel2DS35(map2,level2DS12DS3Info,level2DS32DS5Info,level2DS352DL3Info,copy2DS35);
			boolean isPossible2DL232DP1=isPossibleBy2DL232DP1(map2,level2DL232DP1Info);
			boolean isPossible2DP1=isPossibleBy2DP1(map2,level2DP1Info);
			boolean isPossible2DS23DL2=isPossibleBy2DS23DL2(map2,level2DS23DL2Info);
			boolean isPossible2DL23=isPossibleBy2DL23(map2,level2DL23Info);
			boolean isPossible2DS232DP1=isPossibleBy2DS232DP1(map2,level2DS232DP1Info);
			boolean isPossible2DL232DS2=isPossibleBy2DL232DS2(map2,level2DL232DS2Info);
			boolean isPossible2DS352DL3=isPossibleBy2DS352DL3(map2,level2DS352DL3Info);
			boolean isPossible2DS22DP1=isPossibleBy2DS22DP1(map2,level2DS22DP1Info);
			
			System.out.println(pair1+" "+isPossible2DL12DS12DS4+" "+isPossible2+" "+isPossible3+" "+isPossible2DS35+" "+isPossible2DL232DP1
					+" "+isPossible2DL232DS2+" "+isPossible2DS352DL3+" "+isPossible2DS22DP1+" "+isPossible3DL13DS1);
			// A candidate survives only if every check accepts it. The printed line above leaves
			// out a few of the results.
			if(isPossible2DL12DS12DS4&&isPossible2&&isPossible3&&isPossible2DS35&&isPossible2DL232DP1
					&&isPossible2DL232DS2&&isPossible2DS352DL3
					&&isPossible2DS22DP1&&isPossible3DL13DS1&&isPossible2DP1&&isPossible2DS23DL2&&isPossible2DL23&&isPossible2DS232DP1){
				possibleTypes.add(pair1);
			}
			
		}
		
		appendToOutput(possibleTypes,geneContentMap,geneSymbolMap,merge,filterMutation,copy2DS35,builder);
	}

	/**
	 * Compares 2DS2:2DP1 between the candidate and the info string "a:b". If 2DP1 is zero on
	 * either side, both counts must match exactly. Otherwise the check accepts equal ratios, equal
	 * counts, or two ratios that are both at least 2. Example: info "3:1" gives 3.0 and a
	 * candidate with 2DS2=2, 2DP1=1 gives 2.0; they differ but both are at least 2, so it is
	 * accepted.
	 */
	private static boolean isPossibleBy2DS22DP1(Map<String, Integer> map2, String info) {
		if(info==null) return true;
		//same as the ratio of 2DS2:2DP1
		int num2dS2=map2.get("2DS2")==null?0:map2.get("2DS2");
		int num2dP1=map2.get("2DP1")==null?0:map2.get("2DP1");
		String[] ratio=info.trim().split(":");
		String this2ds2=ratio[0];
		String this2dP1=ratio[1];
		if(this2ds2.equals(UNKNOWN_RESULT)||this2ds2.equals("n")||this2dP1.equals(UNKNOWN_RESULT)||this2dP1.equals("n")) 
			return true;
		
		// Checked before dividing, so a zero denominator never reaches the ratio test. Example:
		// info "1:0" against a candidate with 1 and 0 is accepted; the same info against 2 and 0
		// is rejected.
		if(this2dP1.equals("0")||num2dP1==0){
			if(Integer.valueOf(this2ds2)==num2dS2&&Integer.valueOf(this2dP1)==num2dP1){
				return true;
			}else{
				System.out.println("2DS2/2DP1 diff "+info.trim()+" != "+num2dS2+":"+num2dP1);
				return false;
			}
		}
		
		double ratio1=(double)num2dS2/num2dP1;
		double ratio2=Double.valueOf(this2ds2)/Double.valueOf(this2dP1);
		
		// Exact double equality works here because both sides come from small integer quotients.
		// Example: 2:2 and 1:1 both give 1.0.
		if(ratio1 ==ratio2||(num2dS2==Integer.valueOf(this2ds2)&&num2dP1==Integer.valueOf(this2dP1))){
			System.out.println("2DS2/2DP1 same "+info.trim()+" == "+num2dS2+":"+num2dP1);
			return true;
		}else{
			if(ratio1 >=2 &&ratio2 >=2){
				System.out.println("2DS2/2DP1 same "+info.trim()+" == "+num2dS2+":"+num2dP1);
				return true;
			}else{
				System.out.println("2DS2/2DP1 diff "+info.trim()+" != "+num2dS2+":"+num2dP1);
				return false;
			}
		}
	}

	/**
	 * Compares 2DS3/5:2DL3. A zero on either side, for either gene, accepts the candidate before
	 * any unknown marker is examined.
	 */
	private static boolean isPossibleBy2DS352DL3(Map<String,Integer> map2,String info) {
		if(info==null) return true;
		//same as the ratio of 2DS3/5:2DL3
		int num2dS35=map2.get("2DS3/5")==null?0:map2.get("2DS3/5");
		int num2dl3=map2.get("2DL3")==null?0:map2.get("2DL3");
		String[] ratio=info.trim().split(":");
		String this2ds35=ratio[0];
		String this2dl3=ratio[1];
		if(num2dS35==0||num2dl3==0||this2ds35.equals("0")||this2dl3.equals("0")){
			return true;
		}
		
		if(this2ds35.equals(UNKNOWN_RESULT)||this2ds35.equals("n")||this2dl3.equals(UNKNOWN_RESULT)||this2dl3.equals("n")) 
			return true;
		// Both denominators are non-zero here because of the zero guard above. Example: info "2:1"
		// with a candidate of 2DS3/5=1 and 2DL3=1 gives 2.0 against 1.0, which is rejected.
		double ratio1=(double)num2dS35/num2dl3;
		double ratio2=Double.valueOf(this2ds35)/Double.valueOf(this2dl3);
		
		if(ratio1 ==ratio2||(num2dS35==Integer.valueOf(this2ds35)&&num2dl3==Integer.valueOf(this2dl3))){
			System.out.println("aaaa same "+info.trim()+" == "+num2dS35+":"+num2dl3);
			return true;
		}else{
			System.out.println("2DS3/5:2DL3 diff "+info.trim()+" != "+num2dS35+":"+num2dl3);
			return false;
		}
	}

	/**
	 * Compares (2DL2+2DL3):2DS2. Example: a candidate with 2DL2=1, 2DL3=1, 2DS2=1 has a sum of 2
	 * and ratio 2.0; info "4:2" also gives 2.0, so it is accepted.
	 */
	private static boolean isPossibleBy2DL232DS2(Map<String, Integer> map2, String info) {
		if(info==null) return true;
		//same as the ratio of (2DL2+2DL3):2DS2
		int num2ds2=map2.get("2DS2")==null?0:map2.get("2DS2");
		int num2dl2=map2.get("2DL2")==null?0:map2.get("2DL2");
		int num2dl3=map2.get("2DL3")==null?0:map2.get("2DL3");
		int numTotal=num2dl2+num2dl3;
		String[] ratio=info.trim().split(":");
		String thisSum=ratio[0];
		String this2ds2=ratio[1];
		// Runs before the unknown-marker test, so an "n" or "?" in the 2DS2 field lands here
		// whenever the candidate has no 2DS2. The candidate is accepted either way.
		if(num2ds2==0||this2ds2.equals("0")){
			// no ratio without 2DS2; a mismatch is only reported as a possible false negative
			if(this2ds2.equals(String.valueOf(num2ds2))){
				return true;
			}else{
				System.out.println("false negative site in 2DL2-001 for 2ds2 ");
				return true;
			}
		}
		
		if(thisSum.equals(UNKNOWN_RESULT)||thisSum.equals("n")||this2ds2.equals(UNKNOWN_RESULT)||this2ds2.equals("n")) 
			return true;
		// num2ds2 is non-zero here, so ratio1 is finite.
		double ratio1=(double)numTotal/num2ds2;
		double ratio2=Double.valueOf(thisSum)/Double.valueOf(this2ds2);
		
		if(ratio1 ==ratio2||(numTotal==Integer.valueOf(thisSum)&&num2ds2==Integer.valueOf(this2ds2))){
			System.out.println("(2DL2+2DL3):2DS2 same "+info.trim()+" == "+numTotal+":"+num2ds2);
			return true;
		}else{
			System.out.println("2DL2+2DL3):2DS2 diff "+info.trim()+" != "+numTotal+":"+num2ds2);
			return false;
		}
	}

	/**
	 * Requires exact equality of the 2DS2 and 3DL2 counts, with no ratio comparison; only an "n"
	 * or "?" field makes it accept everything.
	 */
	private static boolean isPossibleBy2DS23DL2(Map<String, Integer> map2, String info) {
		if(info==null) return true;
		int num2DS2=map2.get("2DS2")==null?0:map2.get("2DS2");
		int num3DL2=map2.get("3DL2")==null?0:map2.get("3DL2");
		String[] ratio=info.trim().split(":");
		String this2ds2=ratio[0];
		String this3dl2=ratio[1];
		
		if(this2ds2.equals(UNKNOWN_RESULT)||this2ds2.equals("n")||this3dl2.equals(UNKNOWN_RESULT)||this3dl2.equals("n")) 
			return true;
		
		if(num2DS2==Integer.valueOf(this2ds2) && num3DL2==Integer.valueOf(this3dl2))
			return true;
		return false;
	}

	/**
	 * Compares 2DP1:3DP1 by ratio or exact counts; there is no zero guard, and double division
	 * does not throw. A candidate without 3DP1 gives Infinity or, when both counts are 0, NaN. NaN
	 * equals nothing, so 0:0 passes only through the exact-count test.
	 */
	private static boolean isPossibleBy2DP1(Map<String, Integer> map2, String info) {
		if(info==null) return true;
		int num2DP1=map2.get("2DP1")==null?0:map2.get("2DP1");
		int num3DP1=map2.get("3DP1")==null?0:map2.get("3DP1");
		String[] ratio=info.trim().split(":");
		String this2dp1=ratio[0];
		String this3dp1=ratio[1];
		
		if(this2dp1.equals(UNKNOWN_RESULT)||this2dp1.equals("n")||this3dp1.equals(UNKNOWN_RESULT)||this3dp1.equals("n")) 
			return true;
		
		double ratio1=(double)num2DP1/num3DP1;
		double ratio2=Double.valueOf(this2dp1)/Double.valueOf(this3dp1);
		
		if(ratio1 ==ratio2||(num2DP1==Integer.valueOf(this2dp1)&&num3DP1==Integer.valueOf(this3dp1)))
			return true;
		return false;
	}

	/**
	 * Requires the 2DL2 and 2DL3 counts to equal the two info fields exactly.
	 */
	private static boolean isPossibleBy2DL23(Map<String, Integer> map2, String info) {
		if(info==null) return true;
		int num2DL2=map2.get("2DL2")==null?0:map2.get("2DL2");
		int num2DL3=map2.get("2DL3")==null?0:map2.get("2DL3");
		String[] ratio=info.trim().split(":");
		String this2dl2=ratio[0];
		String this2dl3=ratio[1];
		
		if(this2dl2.equals(UNKNOWN_RESULT)||this2dl2.equals("n")||this2dl3.equals(UNKNOWN_RESULT)||this2dl3.equals("n")) 
			return true;
		
		if(num2DL2==Integer.valueOf(this2dl2) && num2DL3==Integer.valueOf(this2dl3))
			return true;
		return false;
	}

	/**
	 * Despite the file it is paired with, the numerator summed here is 2DL2+2DL3; 2DS2 is not
	 * included. Example: a candidate with 2DL2=1, 2DL3=1, 2DP1=1 gives 2.0, and info "2:1" is
	 * accepted.
	 */
	private static boolean isPossibleBy2DS232DP1(Map<String, Integer> map2, String info) {
		if(info==null) return true;
		//same as the ratio of (2dl2+2dl3)/2dp1
		int num2dl2=map2.get("2DL2")==null?0:map2.get("2DL2");
		int num2dl3=map2.get("2DL3")==null?0:map2.get("2DL3");
		int num2dp1=map2.get("2DP1")==null?0:map2.get("2DP1");
		int numTotal=num2dl2+num2dl3;
		String[] ratio=info.trim().split(":");
		String thisSum=ratio[0];
		String this2dp1=ratio[1];
		
		// A zero 2DP1 on either side accepts the candidate; a mismatch is only printed.
		if(num2dp1==0||this2dp1.equals("0")){
			// no ratio without 2DP1; a mismatch is only reported as a possible false negative
			if(this2dp1.equals(String.valueOf(num2dp1))){
				return true;
			}else{
				System.out.println("false negative site in 2DL2-001 for 2dp1 ");
				return true;
			}
		}
		
		if(thisSum.equals(UNKNOWN_RESULT)||thisSum.equals("n")||this2dp1.equals(UNKNOWN_RESULT)||this2dp1.equals("n")) 
			return true;
		double ratio1=(double)numTotal/num2dp1;
		double ratio2=Double.valueOf(thisSum)/Double.valueOf(this2dp1);
		
		if(ratio1 ==ratio2||(numTotal==Integer.valueOf(thisSum)&&num2dp1==Integer.valueOf(this2dp1))){
			System.out.println("(2DL2+2DL3):2DP1 same "+info.trim()+" == "+numTotal+":"+num2dp1);
			return true;
		}else{
			System.out.println("(2DL2+2DL3):2DP1 diff "+info.trim()+" != "+numTotal+":"+num2dp1);
			return false;
		}
	}

	/**
	 * Compares (2DL2+2DL3+2DS2):2DP1. Example: a candidate with 2DL2=1, 2DL3=1, 2DS2=1, 2DP1=1 has
	 * a sum of 3 and ratio 3.0; info "3:1" is accepted and "2:1" is rejected.
	 */
	private static boolean isPossibleBy2DL232DP1(Map<String, Integer> map2, String info) {
		if(info==null) return true;
		//same as the ratio of (2dl2+2dl3+2ds2)/2dp1
		int num2dl2=map2.get("2DL2")==null?0:map2.get("2DL2");
		int num2dl3=map2.get("2DL3")==null?0:map2.get("2DL3");
		int num2ds2=map2.get("2DS2")==null?0:map2.get("2DS2");
		int num2dp1=map2.get("2DP1")==null?0:map2.get("2DP1");
		int numTotal=num2dl2+num2dl3+num2ds2;
		String[] ratio=info.trim().split(":");
		String thisSum=ratio[0];
		String this2dp1=ratio[1];
		
		// Same zero rule as the 2DL2+2DL3 check, so a zero 2DP1 never removes a candidate.
		if(num2dp1==0||this2dp1.equals("0")){
			// no ratio without 2DP1; a mismatch is only reported as a possible false negative
			if(this2dp1.equals(String.valueOf(num2dp1))){
				return true;
			}else{
				System.out.println("false negative site in 2DL2-001 for 2dp1 ");
				return true;
			}
		}
		
		if(thisSum.equals(UNKNOWN_RESULT)||thisSum.equals("n")||this2dp1.equals(UNKNOWN_RESULT)||this2dp1.equals("n")) 
			return true;
		double ratio1=(double)numTotal/num2dp1;
		double ratio2=Double.valueOf(thisSum)/Double.valueOf(this2dp1);
		
		if(ratio1 ==ratio2||(numTotal==Integer.valueOf(thisSum)&&num2dp1==Integer.valueOf(this2dp1))){
			System.out.println("(2DL2+2DL3+2DS2):2DP1 same "+info.trim()+" == "+numTotal+":"+num2dp1);		
			return true;
		}else {
			System.out.println("(2DL2+2DL3+2DS2):2DP1 diff "+info.trim()+" != "+numTotal+":"+num2dp1);
			return false;
		}
	}

	/**
	 * Records the cell line's 2DS3 and 2DS5 copies in copy2DS35 for the copy columns, then checks
	 * the candidate's 2DS3/5 count against their sum. Only the second ratio file's two fields,
	 * "2DS3:2DS5", decide the outcome.
	 */
	private static boolean isPossibleByLevel2DS35(Map<String, Integer> map2,
			String level2DS12DS3Info, String level2DS32DS5Info,String level2DS352DL3Info,Map<String,GeneCopy> copy2DS35) {
		// Both files' values are needed; without either one nothing is recorded and the candidate
		// is accepted.
		if(level2DS12DS3Info==null||level2DS32DS5Info==null) return true;
		
		level2DS12DS3Info=level2DS12DS3Info.trim();
		level2DS32DS5Info=level2DS32DS5Info.trim();
		int num2ds35=map2.get("2DS3/5")==null?0:map2.get("2DS3/5");
		int num2ds1=map2.get("2DS1")==null?0:map2.get("2DS1");
		int num2dl3=map2.get("2DL3")==null?0:map2.get("2DL3");
		
		String[] ratio2DS12DS3=level2DS12DS3Info.trim().split(":");
		String[] ratio2DS32DS5=level2DS32DS5Info.trim().split(":");
		
		String this2ds1=ratio2DS12DS3[0];
		String this2ds3=ratio2DS12DS3[1];
		String that2ds3=ratio2DS32DS5[0];
		String that2ds5=ratio2DS32DS5[1];
		String this2ds35="n";
		String this2dl3="n";
		int firm3=-1;
		int firm5=-1;
		
		GeneCopy geneCopy=null;
		if(level2DS352DL3Info!=null){
			this2ds35=level2DS352DL3Info.trim().split(":")[0];
			this2dl3=level2DS352DL3Info.trim().split(":")[1];
		}
		
		// "n" records one copy, marked not firm, and sets no firm count, so it does not take part
		// in the sum test.
		if(that2ds3.equals("n")){
			geneCopy=new GeneCopy(_2DS3);
			geneCopy.setNumCopy(1);
			geneCopy.setFirm(false);
			copy2DS35.put(_2DS3, geneCopy);
		}
		
		if(that2ds5.equals("n")){
			geneCopy=new GeneCopy(_2DS5);
			geneCopy.setNumCopy(1);
			geneCopy.setFirm(false);
			copy2DS35.put(_2DS5, geneCopy);
		}
		
		// A numeric field records that copy count as firm and takes part in the sum test; "?"
		// records nothing, so the gene's column comes from the candidates instead.
		if(!that2ds3.equals(UNKNOWN_RESULT)&&!that2ds3.equals("n")){
			geneCopy=new GeneCopy(_2DS3);
			geneCopy.setNumCopy(Integer.valueOf(that2ds3));
			geneCopy.setFirm(true);
			copy2DS35.put(_2DS3, geneCopy);
			firm3=Integer.valueOf(that2ds3);
		}
		if(!that2ds5.equals(UNKNOWN_RESULT)&&!that2ds5.equals("n")){
			geneCopy=new GeneCopy(_2DS5);
			geneCopy.setNumCopy(Integer.valueOf(that2ds5));
			geneCopy.setFirm(true);
			copy2DS35.put(_2DS5, geneCopy);
			firm5=Integer.valueOf(that2ds5);
		}
		
		// Non-short-circuit "&" on two booleans gives the same result as "&&" here. The sum test
		// runs only when both genes are numeric.
		boolean isPossible2DS35=firm3>=0 & firm5>=0;
		
		// with both copy numbers known, their sum must match 2DS3/5
		if(isPossible2DS35){
			// Example: info "1:0" gives 2DS3=1 and 2DS5=0, so only candidates whose 2DS3/5 count
			// is 1 pass.
			if(num2ds35==firm3+firm5){
				System.out.println("same 2DS35 2DS3="+firm3+" 2DS5="+firm5+" same as "+num2ds35);
			}else{
				System.out.println("different 2DS35 2DS3="+firm3+" 2DS5="+firm5+" different than "+num2ds35);
				return false;
			}
		}
		
		return true;
		
	}

	/**
	 * Writes the Type, Ambiguity, MostCommon and gene columns for a ratio-checked row. The
	 * Ambiguity column is 0 for one candidate, 1 for several candidates with the same copies in
	 * every gene, and 2 when some gene's copies differ.
	 */
	private static void appendToOutput(List<String> possibleTypes, Map<String, String> geneContentMap, 
			                           Map<String, String> geneSymbolMap, boolean merge, boolean filterMutation, Map<String, GeneCopy> copy2DS35, StringBuilder builder) {
		String copies=null;
		
		//filterMutation types
		if(filterMutation&&possibleTypes.size()>0){
			filterMutationTypes(possibleTypes);
		}
		int ambiguity=-1;
		
		
		// With no survivor the row ends after "?" and a tab, leaving the remaining columns empty.
		if(possibleTypes.size()==0){
			builder.append(UNKNOWN_RESULT).append("\t");
			return;
		}
				
		// Each candidate is followed by "/", so a list such as "X+Y/Z+W/" keeps a trailing slash.
		if(possibleTypes.size()!=1){
			for(String type: possibleTypes){
				builder.append(type).append("/");
			}
			builder.append("\t");
		}else{
			builder.append(possibleTypes.get(0)).append("\t");
			ambiguity=0;
		}
		
		boolean isAmbCopy=false;
		StringBuilder copyBuilder=new StringBuilder();
		for(String gene:GENES){
			copies=getPossibleCopies(possibleTypes,geneContentMap,geneSymbolMap,gene,copy2DS35);
			copyBuilder.append(copies).append("\t");
			// getPossibleCopies puts every alternative after the first value in parentheses. A "("
			// at any position past the start therefore means the candidates disagree on that gene.
			if(copies.indexOf("(")>0) isAmbCopy=true;
		}
		
		if(ambiguity==0){
			builder.append(ambiguity).append("\t").append(possibleTypes.get(0)).append("\t")
				   .append(copyBuilder.toString().trim());
		}else{
			// Unlike the single-candidate case, MostCommon may itself be several types joined by
			// "/" when more than one candidate has two common haplotypes.
			String mostCommonType=getCommonType(possibleTypes);
			if(!isAmbCopy){
				builder.append(1).append("\t").append(mostCommonType).append("\t").append(copyBuilder.toString().trim());
			}else{
				// With merge, the copy columns are recomputed from the MostCommon type or types
				// only; without it they cover all candidates. The merged text keeps its trailing
				// tab, while the other branches are trimmed.
				builder.append(2).append("\t").append(mostCommonType).append("\t")
				.append(merge?buildCopyNumber(mostCommonType,geneContentMap,geneSymbolMap,copy2DS35):
					copyBuilder.toString().trim());
			}
			
		}
		
	}

	/**
	 * Removes in place every candidate that has neither haplotype in the common list. This is
	 * skipped when the most-common choice is a single type with neither half common. A candidate
	 * with at least one common haplotype is never removed.
	 */
	private static void filterMutationTypes(List<String> possibleTypes) {
		String mostCommonType=getCommonType(possibleTypes);
		String[] types=mostCommonType.split("/");
		
		List<String> commonTypes=getCommonTypes();
		boolean filterAnyMutation=true;
		// Each type is expected in the form "hap1+hap2"; without a "+", the index 1 access throws.
		if(types.length==1){
			String type=types[0];
			String one=type.split("\\+")[0];
			String two=type.split("\\+")[1];
			if(!commonTypes.contains(one)&&!commonTypes.contains(two)){
				filterAnyMutation=false;
			}
		}
		
		if(!filterAnyMutation) return;
		
		// Iterator.remove is used so the list can shrink while it is being walked.
		for(Iterator<String> i=possibleTypes.iterator();i.hasNext();){
			String type=i.next();
			String one=type.split("\\+")[0];
			String two=type.split("\\+")[1];
			if(commonTypes.contains(one)||commonTypes.contains(two)){
				
			}else{
				i.remove();
			}
		}
		
		
		
	}

	/**
	 * Splits a "/"-joined type string back into a list and builds the tab-joined copy columns for
	 * just those types. 2DS3 and 2DS5 are still taken from copy2DS35 when recorded there.
	 */
	private static String buildCopyNumber(String type, Map<String, String> geneContentMap,
			                              Map<String, String> geneSymbolMap, Map<String, GeneCopy> copy2DS35) {
		List<String> possibleTypes=new ArrayList<String>();
		String[] typeParts=type.split("/");
		for(String t: typeParts){
			possibleTypes.add(t);
		}
		StringBuilder copyBuilder=new StringBuilder();;
		for(String gene:GENES){
			copyBuilder.append(getPossibleCopies(possibleTypes,geneContentMap,geneSymbolMap,gene,copy2DS35)).append("\t");
		}
		
		return copyBuilder.toString();
	}

	/**
	 * Order is priority: a lower index ranks as more common in getCommonType.
	 */
	private static List<String> getCommonTypes(){
		List<String> commonTypes=new ArrayList<String>();
		commonTypes.add("A");
		commonTypes.add("AB");
		commonTypes.add("BA1");
		commonTypes.add("BA2");
		commonTypes.add("B");
		commonTypes.add("Bdel");
		return commonTypes;
	}
	
	/**
	 * Picks the candidate to report as most common. All candidates whose two halves are both
	 * common win together, joined by "/". Failing that, the candidate with one common half of
	 * lowest priority index wins, ties going to the earliest. Failing that, the first candidate is
	 * returned. Example: "X+BA1" and "B+Y" give "X+BA1", because BA1 ranks before B.
	 */
	private static String getCommonType(List<String> possibleTypes) {
		List<String> commonTypes=getCommonTypes();
		
		int order=100;
		String current=null;
		String finalTypes=null;
		
		for(String type: possibleTypes){
			String one=type.split("\\+")[0];
			String two=type.split("\\+")[1];
			
			if(commonTypes.contains(one)&&commonTypes.contains(two)){
				if(finalTypes==null)
					finalTypes=type;
				else 
				finalTypes+="/"+type;
				continue;
			}
			// The continue skips the second half only when the first half has already improved the
			// best rank. Otherwise the second half gets its own chance.
			if(commonTypes.contains(one)){
				if(commonTypes.indexOf(one)<order){
					order=commonTypes.indexOf(one);
					current=type;
					continue;
				}
			}
			
			if(commonTypes.contains(two)){
				if(commonTypes.indexOf(two)<order){
					order=commonTypes.indexOf(two);
					current=type;
				}
			}
			
		}
		
		if(finalTypes!=null) return finalTypes;
		
		if(current==null){
			return possibleTypes.get(0);
		}else{
			return current;
		}
	}

	/**
	 * Gives one gene's copy text over all candidates: the distinct counts, sorted, with the lowest
	 * first and the rest in parentheses. Example: counts 2, 1, 2 give "1(2)", and 0, 1, 2 give
	 * "0(1)(2)". A count recorded in copy2DS35 for 2DS3 or 2DS5 replaces the candidates' counts.
	 */
	private static String getPossibleCopies(List<String> possibleTypes,Map<String, String> geneContentMap, 
			                                Map<String, String> geneSymbolMap,String gene, Map<String, GeneCopy> copy2DS35){
		if(gene.equals(_2DS3)&&copy2DS35.containsKey(_2DS3)){
			return String.valueOf(copy2DS35.get(_2DS3).getNumCopy());
		}
		if(gene.equals(_2DS5)&&copy2DS35.containsKey(_2DS5)){
			return String.valueOf(copy2DS35.get(_2DS5).getNumCopy());
		}
		
		
		
		List<Integer> list=new ArrayList<Integer>();
		for(String type: possibleTypes){
			Map<String, Integer> map1=getGeneCopyMap(type, geneContentMap);
			Map<String, Integer> map2=covertKey(map1,geneSymbolMap);
			// A gene missing from a candidate counts as 0, so a mix of present and absent gives
			// "0(n)".
			int copy=0;
			if(map2.containsKey(gene)){
				copy=map2.get(gene);
			}
			if(!list.contains(copy))
				list.add(copy);
		}
		
		Collections.sort(list);
		// Reached only with an empty candidate list; each caller passes at least one type.
		if(list.size()==0) return UNKNOWN_RESULT;
		if(list.size()==1) return String.valueOf(list.get(0));
		
		// lowest copy number first, alternatives in parentheses
		StringBuilder copies=new StringBuilder();
		copies.append(list.get(0));
		for(int i=1;i<list.size();i++){
			copies.append("(");
			copies.append(list.get(i));
			copies.append(")");
		}
		return copies.toString();
	}

	/**
	 * The info is a single count. A value of 2 or more requires at least two 2DS4 copies in the
	 * candidate, while lower values accept any candidate.
	 */
	private static boolean isPossibleByLevel3(Map<String, Integer> map2,
			String info) {
		if(info==null) return true;
		info=info.trim();
		int num2ds4=map2.get("2DS4")==null?0:map2.get("2DS4");
		
		if(info.equalsIgnoreCase("n")||info.equalsIgnoreCase(UNKNOWN_RESULT)) return true;
		// two or more copies reported require at least two 2DS4 in the type
		if(Integer.valueOf(info)>=2&&num2ds4<2){
			System.out.println("2ds4 -4-4 diff "+info.trim()+" != "+num2ds4);
			return false;
		}
		
		System.out.println("2ds4 666 same "+info.trim()+" == "+num2ds4);
		return true;
	}
	/**
	 * The info holds three fields, "3DL1:3DS1:3DL2". An unknown 3DL1 or 3DS1 accepts the
	 * candidate. An unknown 3DL2 narrows the test to exact 3DL1 and 3DS1 counts; otherwise all
	 * three must match.
	 */
	private static boolean isPossibleByLevel3DL13DS1(Map<String, Integer> map2,
			String info) {
		if(info==null) return true;
		int num3DL1=map2.get("3DL1")==null?0:map2.get("3DL1");
		int num3DS1=map2.get("3DS1")==null?0:map2.get("3DS1");
		int num3DL2=map2.get("3DL2")==null?0:map2.get("3DL2");
		
		String[] ratio=info.trim().split(":");
		String this3dl1=ratio[0];
		String this3ds1=ratio[1];
		String this3dl2=ratio[2];
		if(this3dl1.equals("n")||this3dl1.equals(UNKNOWN_RESULT)||this3ds1.equals("n")||this3ds1.equals(UNKNOWN_RESULT)) 
			return true;
		
		if(this3dl2.equals("n")||this3dl2.equals(UNKNOWN_RESULT)){
			if(num3DL1==Integer.valueOf(this3dl1)&&num3DS1==Integer.valueOf(this3ds1)) 
				return true;
			else 
				return false;
		}
		if(num3DL1==Integer.valueOf(this3dl1)&&num3DS1==Integer.valueOf(this3ds1)&&num3DL2==Integer.valueOf(this3dl2)) 
			return true;
		else 
			return false;
	}

	/**
	 * Compares 2DL4:2DL5 by ratio or exact counts. Example: info "2:2" gives 1.0, so a candidate
	 * with 1 and 1 passes while one with 2 and 1 fails.
	 */
	private static boolean isPossibleByLevel2(Map<String, Integer> map2, String info) {
		if(info==null) return true;
		//same as the ratio of 2dl4:2dl5
		int num2DL4=map2.get("2DL4")==null?0:map2.get("2DL4");
		int num3DL5=map2.get("2DL5")==null?0:map2.get("2DL5");
		String[] ratio=info.trim().split(":");
		String this2dl4=ratio[0];
		String this2dl5=ratio[1];
		
		// A zero in either info field accepts the candidate, so the division below always has a
		// non-zero info denominator.
		if(this2dl4.equals("n")||this2dl4.equals(UNKNOWN_RESULT)||this2dl5.equals("n")||this2dl5.equals(UNKNOWN_RESULT)||this2dl4.equals("0")||this2dl5.equals("0")) 
			return true;
		
		// A candidate with no 2DL5 gives Infinity or NaN here, which never equals the finite info
		// ratio. Its counts also differ from the non-zero info counts, so it is rejected.
		double ratio1=(double)num2DL4/num3DL5;
		double ratio2=Double.valueOf(this2dl4)/Double.valueOf(this2dl5);
		if(ratio1 ==ratio2||(num2DL4==Integer.valueOf(this2dl4)&&num3DL5==Integer.valueOf(this2dl5)))
			return true;
		return false;
	}

	/**
	 * The info holds three fields, "2DL1:2DS1:2DS4", each compared on its own through isSame.
	 * Example: "2:n:1" accepts any candidate with two 2DL1 and one 2DS4, whatever its 2DS1.
	 */
	private static boolean isPossibleByLevel1(Map<String, Integer> map2,
			String info) {
		if(info==null) return true;
		int num2dl1=map2.get("2DL1")==null?0:map2.get("2DL1");
		int num2ds1=map2.get("2DS1")==null?0:map2.get("2DS1");
		int num2ds4=map2.get("2DS4")==null?0:map2.get("2DS4");
		
		String[] ratio=info.trim().split(":");
		String this2dl1=ratio[0];
		String this2ds1=ratio[1];
		String this2ds4=ratio[2];
		
		boolean isSame1= isSame(num2dl1,this2dl1);
		boolean isSame2= isSame(num2ds1,this2ds1);
		boolean isSame3= isSame(num2ds4,this2ds4);
		
		if(isSame1&&isSame2&&isSame3){
			System.out.println("2DL1/2DS1/2DS4 same "+info.trim()+" == "+num2dl1+":"+num2ds1+":"+num2ds4);
			return true;
		}else{
			System.out.println("2DL1/2DS1/2DS4 diff "+info.trim()+" != "+num2dl1+":"+num2ds1+":"+num2ds4);
			return false;
		}
	}

	/**
	 * "n" and "?" act as wildcards; any other field must parse as an integer equal to the count,
	 * or Integer.valueOf throws.
	 */
	private static boolean isSame(int num2dl1, String this2dl1) {
		if(this2dl1.equals("n")||this2dl1.equals(UNKNOWN_RESULT)) 
			return true;
		if(Integer.valueOf(this2dl1)==num2dl1)
				return true;
		return false;
	}

	/**
	 * Matches the type only as a whole tab-delimited field: first on the line, between tabs, last
	 * on the line, or alone on it. Returns null when no line contains it.
	 */
	private static String getThisAmbiguity(String type, String[] ambiguities2) {
		for(String ambiguity: ambiguities2){
			if(ambiguity.indexOf(type+"\t")==0||ambiguity.indexOf("\t"+type+"\t")>-1) return ambiguity;
			// The end-of-line tests use the trimmed line, so a trailing newline or carriage return
			// does not hide a last field.
			String trimmed=ambiguity.trim();
			if(trimmed.equals(type)||trimmed.endsWith("\t"+type)) return ambiguity;
		}
		return null;
	}
	
	/**
	 * Builds file name to (cell line to colon-joined values) for every file in the directory.
	 * Later rows for the same cell line replace earlier ones.
	 */
	private static Map<String, Map<String, String>> parseGeneCopies(File geneCopyDir) {
		Map<String, Map<String, String>> geneCopies=new HashMap<String, Map<String, String>>();
		String[] data=null; 
		for(File file:geneCopyDir.listFiles()){
			Map<String, String> cellLineGenes=new HashMap<String, String>();
			data=FileManager.readTextFile(file).split("\n");
			// first line is the header
			for(int i=1;i<data.length;i++){
				String[] items=data[i].split("\\s+");
				// Stops at the first row whose first field is empty: a blank line, or one that
				// starts with whitespace, since splitting on "\\s+" then yields a leading empty
				// field.
				if(items[0].trim().length()==0) break;
				System.out.println(items[0].trim());
				cellLineGenes.put(items[0].trim(), formatValue(items));
			}
			geneCopies.put(file.getName(), cellLineGenes);
		}
		return geneCopies;
	}

	/**
	 * Joins the fields after the cell line with ":". Example: the row "CL1 2 0 1" becomes "2:0:1",
	 * which is the form the isPossible checks split on.
	 */
	private static String formatValue(String[] items) {
		String info=items[1];
		if(items.length==2) return info;
		for(int i=2;i<items.length;i++){
			if(items[i].trim().length()>0){
				info+=":"+items[i];
			}
		}
		
		
		return info;
	}

	/**
	 * Header columns: CellLine, Type, Ambiguity and MostCommon, then one column per GENES entry,
	 * in order.
	 */
	private static void constructHeader(StringBuilder builder){
		builder.append("CellLine").append("\t").append("Type").append("\t")
		.append("Ambiguity").append("\t").append("MostCommon").append("\t");
		
		for(String gene: GENES){
			builder.append(gene).append("\t");
		}
		
		builder.append("\n");
	}
	
	/**
	 * Writes one count per GENES entry for a single type. The 2DS3 and 2DS5 entries from copy2DS35
	 * are used only when the type itself has no count for that gene; otherwise the count is 0.
	 */
	private static void constructGeneCopies(String pair,Map<String, String> geneContentMap,Map<String, String> geneSymbolMap, StringBuilder builder, Map<String, GeneCopy> copy2DS35){
		
			Map<String, Integer> map1=getGeneCopyMap(pair, geneContentMap);
			Map<String, Integer> map2=covertKey(map1,geneSymbolMap);
			for(String gene: GENES){
				if(map2.containsKey(gene)){
					builder.append(map2.get(gene)).append("\t");
				}else{
					if(gene.equals(_2DS3)&&copy2DS35.containsKey(_2DS3)){
						builder.append(copy2DS35.get(_2DS3).getNumCopy());
					}else if(gene.equals(_2DS5)&&copy2DS35.containsKey(_2DS5)){
						builder.append(copy2DS35.get(_2DS5).getNumCopy());
					}else{
						builder.append(0);
					}
					
					
					builder.append("\t");
				}
				
			}
	}

	/**
	 * Renames each haplotype-code key through the symbol map so that counts can be looked up by
	 * gene name.
	 */
	private static Map<String, Integer> covertKey(
			Map<String, Integer> map1, Map<String, String> geneSymbolMap) {
		Map<String, Integer> map=new HashMap<String, Integer>();
		for(String key: map1.keySet()){
			map.put(geneSymbolMap.get(key), map1.get(key));
		}
		return map;
	}

	/**
	 * Only the part before the first "/" is used, split on "+" into two haplotype codes. Each
	 * code's content string is counted into one map, so a homozygous pair counts every gene twice.
	 */
	private static Map<String, Integer> getGeneCopyMap(String pair, Map<String, String> geneContentMap) {
		Map<String,Integer> map=new HashMap<String,Integer>();
		String[] haps=pair.trim().split("/")[0].split("\\+");
		String hap1=geneContentMap.get(haps[0]);
		String hap2=geneContentMap.get(haps[1]);
		collect(hap1,map);
		collect(hap2,map);
		return map;
	}

	// each character of the haplotype content is one gene symbol
	private static void collect(String hap, Map<String, Integer> map) {
		String gene;
		for(int i=0;i<hap.length();i++){
			gene=String.valueOf(hap.charAt(i));
			
			if(!map.containsKey(gene)){
				map.put(gene,1);
			}else{
				map.put(gene, map.get(gene)+1);
			}
		}
	}
	

}
