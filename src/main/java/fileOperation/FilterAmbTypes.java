/*
 * Reads two tab-separated summaries of per-sample typing results, one for a major exon and one for
 * a minor exon, and merges them per locus into a single table. main walks the loci from
 * SummarizeTypingResult.initLocusMap and, for each locus with at least two exons, builds the
 * haplotype-type and ambiguity file paths from its first two exons. getMajorResult and
 * getMinorResult turn the matching rows into sample-keyed maps, combineResult runs
 * generateCombinedResult for each sample, and setOutput appends rows to one shared StringBuilder.
 * That builder is written to the output file once, after every locus is done.
 */
package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class FilterAmbTypes 
{
	static String DPA1 = "DPA1";
	static String DPB1 = "DPB1";
	static String DQA1 = "DQA1";
	static String DQB1 = "DQB1";
	static String HLAA = "A";
	static String HLAB = "B";
	static String HLAC = "C";
	/**
	 * When main meets this locus, it runs two passes: one filtered by DRB1 and one by DRB345, both
	 * using the same exon files.
	 */
	static String DRB1345 = "DRB1345"; //use for special consideration;
	static String DRB1 = "DRB1";
	/**
	 * Used as the locus value to match in the input files during the second DRB1345 pass.
	 */
	static String DRB345 = "DRB345"; //use for special consideration;
	static String DRB3 = "DRB3";
	static String DRB4 = "DRB4";
	static String DRB5 = "DRB5";
	static String EXON2 = "exon2";
	static String EXON3 = "exon3";
	static String EXON4 = "exon4";
	static String EXON23 = "exon23";
	/**
	 * Replaces the 3-character ".fa" suffix of a haplotype-type file name; for example,
	 * DQB1-exon2.fa gives DQB1-exon2-hap-amb.txt.
	 */
	static String HAP_AMB_TXT = "-hap-amb.txt";
	public static void main(String[] args) throws Exception
	{
		File majorFile = new File (args[0]); //summarized result
		File minorFile = new File (args[1]); //summarized result
		File outputFile = new File (args[2]); //result in one
		File hapTypeRoot = new File (args[3]); //folder of haplotype type and ambiguity files
		
		Map<String,List<LocusExon>> allLocus =  SummarizeTypingResult.initLocusMap();
		Map<String,Map<String,String>> summaryMap = new HashMap<String,Map<String,String>> ();
		
		StringBuilder out = new StringBuilder ();
		// The header lists the first exon's two types, then the second exon's two types, then the
		// combined types, the firm flag and the log, matching the column order that setOutput
		// writes.
		out.append ("name\t").append ("locue\t").append ("exon\t")
		   .append ("type1\t").append ("type2\t")
		   .append ("exon\t").append ("type1\t").append ("type2\t");
		out.append ("CombinedExon\t").append ("type1\t").append ("type2\t").append ("isConsistent\t").append ("log\n");
		
		for (String locus: allLocus.keySet())
		{	
			System.out.println ("--------------process " + locus);
			summaryMap.put(locus, new HashMap<String,String>());
			List<LocusExon> locusExons = allLocus.get(locus); 
			// A locus with one exon is skipped because the paths below read the exon at index 1;
			// its empty summaryMap entry is still added.
			if (locusExons.size() == 1) continue;
			
			File hapTypeFile1 = new File (hapTypeRoot, locus + "-" + locusExons.get(0).getExon() + ".fa");
			// Removes the 3-character ".fa" suffix before adding the ambiguity suffix, so each
			// type file is paired with an ambiguity file of the same stem.
			File hapAmbFile1 = new File (hapTypeRoot, hapTypeFile1.getName().substring(0, hapTypeFile1.getName().length()-3) + HAP_AMB_TXT);
			File hapTypeFile2 = new File (hapTypeRoot, locus + "-" + locusExons.get(1).getExon() + ".fa");
			File hapAmbFile2 = new File (hapTypeRoot, hapTypeFile2.getName().substring(0, hapTypeFile2.getName().length()-3) + HAP_AMB_TXT);
			
			// Rows from both passes go under the DRB1345 label in the locus column, because
			// setOutput receives the loop locus rather than the filter string.
			if (locus.equals(DRB1345) )
			{
				//consider locus DRB1 first, and then DRB345
				Map<String,LocusExonResult> locusExonResultMajor = getMajorResult (majorFile, DRB1);
				Map<String,LocusExonResult> locusExonResultMinor = getMinorResult (minorFile, DRB1);
				Map<String,LocusExonResult> locusExonResultCombine = combineResult (locusExonResultMajor, locusExonResultMinor, 
						                                  hapTypeFile1, hapAmbFile1, hapTypeFile2, hapAmbFile2);
				setOutput (out, locus, locusExons, locusExonResultMajor, locusExonResultMinor, locusExonResultCombine);
				
				locusExonResultMajor = getMajorResult (majorFile, DRB345);
				locusExonResultMinor = getMinorResult (minorFile, DRB345);
				
				locusExonResultCombine = combineResult (locusExonResultMajor, locusExonResultMinor, 
											  hapTypeFile1, hapAmbFile1, hapTypeFile2, hapAmbFile2);
				setOutput (out, locus, locusExons, locusExonResultMajor, locusExonResultMinor, locusExonResultCombine);
			}
			else
			{
				Map<String,LocusExonResult> locusExonResultMajor = getMajorResult (majorFile, locus);
				Map<String,LocusExonResult> locusExonResultMinor = getMinorResult (minorFile, locus);
				
				Map<String,LocusExonResult> locusExonResultCombine = combineResult (locusExonResultMajor, locusExonResultMinor, 
										                  hapTypeFile1, hapAmbFile1, hapTypeFile2, hapAmbFile2);
				setOutput (out, locus, locusExons, locusExonResultMajor, locusExonResultMinor, locusExonResultCombine);
				
				
			}
		}
		FileManager.writeTextFile (outputFile, out.toString(), true);
		
	}
	/**
	 * Writes one row per sample, in the major map's order, so a sample found only in the minor
	 * file produces no row.
	 */
	private static void setOutput (StringBuilder out, String locus, List<LocusExon> locusExons, 
			                       Map<String,LocusExonResult> locusExonResultMajor,
			                       Map<String,LocusExonResult> locusExonResultMinor,
			                       Map<String,LocusExonResult> locusExonResultCombine)
	{
		for (String name: locusExonResultMajor.keySet())
		{
			out.append (name).append("\t");
			out.append (locus).append("\t");
			
			out.append (locusExons.get(0).getExon()).append("\t");
			out.append (locusExonResultMajor.get(name).getType1()).append("\t");
			out.append (locusExonResultMajor.get(name).getType2()).append("\t");
			
			out.append (locusExons.get(1).getExon()).append("\t");
			// A sample missing from the minor file gets "?" in both minor columns.
			if (locusExonResultMinor.get(name) == null) 
			{
				out.append ("?").append("\t");
				out.append ("?").append("\t");
			}
			else
			{
				out.append (locusExonResultMinor.get(name).getType1()).append("\t");
				out.append (locusExonResultMinor.get(name).getType2()).append("\t");
			}
			out.append (locusExons.get(0).getExon() + "+" + locusExons.get(1).getExon()).append("\t");
			
			// combineResult builds an entry for every major key, so this lookup finds a result; a
			// null combined type is printed as "?".
			out.append (locusExonResultCombine.get(name).getType1() == null? "?": locusExonResultCombine.get(name).getType1()).append("\t");
			out.append (locusExonResultCombine.get(name).getType2() == null? "?": locusExonResultCombine.get(name).getType2()).append("\t");
			out.append (locusExonResultCombine.get(name).isFirm()).append("\t");
			if ( locusExonResultCombine.get(name).getLog() == null) 
				out.append("").append("\n");
			else out.append (locusExonResultCombine.get(name).getLog()).append("\n");
		}
		
	}
	
	/**
	 * Iterates the major samples in file order, keeping that order in a LinkedHashMap; minor stays
	 * null when the sample has no minor row.
	 */
	private static Map<String,LocusExonResult> combineResult (	
			Map<String,LocusExonResult> locusExonResultMajor, Map<String,LocusExonResult> locusExonResultMinor,
			File hapTypeFile1, File hapAmbFile1, File hapTypeFile2, File hapAmbFile2)
	{
		Map<String,LocusExonResult> locusExonResults = new LinkedHashMap<String,LocusExonResult> ();

		for (String name: locusExonResultMajor.keySet())
		{
			LocusExonResult major = locusExonResultMajor.get(name);
			LocusExonResult minor = null;
			if (locusExonResultMinor.containsKey (name)) minor = locusExonResultMinor.get(name); 
			LocusExonResult combined = generateCombinedResult(major, minor, hapTypeFile1, hapAmbFile1, hapTypeFile2, hapAmbFile2,name);
			locusExonResults.put(name,  combined);
		}
		return locusExonResults;
		
	}
	
	
	/**
	 * Reads the four haplotype files again on each call, so once per sample. The early returns
	 * cover a missing, "?" or empty major result, and when there is no minor result the expanded
	 * major types are formatted directly. Otherwise the four overlaps between the two major groups
	 * and the two minor groups decide how the minor groups are paired with the major groups before
	 * filtering. The firm flag is set only at the end of this path.
	 */
	private static LocusExonResult generateCombinedResult (
			LocusExonResult major, LocusExonResult minor,
			File hapTypeFile1, File hapAmbFile1, File hapTypeFile2, File hapAmbFile2, String name)
	{
		List<String> allMajorHapTypes = SummarizeTypingResult.getAllTypes(hapTypeFile1);
		List<String> allMinorHapTypes = SummarizeTypingResult.getAllTypes(hapTypeFile2);
		List<String> minorMissingTypes = SummarizeTypingResult.getMissTypes (allMajorHapTypes, allMinorHapTypes);
		
		Map<String, List<String>> majorAmbTypes = SummarizeTypingResult.getAmbTypes(hapAmbFile1);
		Map<String, List<String>> minorAmbTypes = SummarizeTypingResult.getAmbTypes(hapAmbFile2);
		
		LocusExonResult sampleCombineExonResult = new LocusExonResult();
		
		String majorType1 = major.getType1();
		String majorType2 = major.getType2();
		String minorType1 = null;
		String minorType2 = null;
		if (minor != null) 
		{
			minorType1 = minor.getType1();
			minorType2 = minor.getType2();
		}
		
		// A null major type reaches here only if a major row stored one; the "?" result is printed
		// with the sample name.
		if (majorType1 == null || majorType2 == null) 
		{
			sampleCombineExonResult.setType1("?");
			sampleCombineExonResult.setType2("?");
			System.out.println ("no major result + " +  name);
			return sampleCombineExonResult;
			
		}
		else if (majorType1.equals("?") && majorType2.equals("?")) 
		{
			// Both types "?" means the major exon was untyped, so the combined result is "?" as
			// well.
			sampleCombineExonResult.setType1("?");
			sampleCombineExonResult.setType2("?");
			return sampleCombineExonResult;
			
		}
		else if (majorType1.equals("") && majorType2.equals("")) 
		{
			// Only both types empty returns early; an empty type1 with a non-empty type2 goes on
			// to expansion.
			sampleCombineExonResult.setType1("");
			sampleCombineExonResult.setType2("");
			return sampleCombineExonResult;
			
		}
		
		//expand the major types with their ambiguous types
		List<String> majorHapTypeGroup1 = SummarizeTypingResult.getExpandedHapType (majorType1, majorAmbTypes);
		List<String> majorHapTypeGroup2 = new ArrayList<String>();
		
		// An empty second major type leaves group 2 as an empty list rather than expanding "".
		if (!majorType2.equals("")) majorHapTypeGroup2 = SummarizeTypingResult.getExpandedHapType (majorType2, majorAmbTypes);
		
		
		// getMinorResult stores "" rather than null, so a null here means the sample has no minor
		// row at all.
		if (minorType1 == null || minorType2 == null) // no minor result
		{
			sampleCombineExonResult.setType1( SummarizeTypingResult.format(majorHapTypeGroup1, majorType1));
			sampleCombineExonResult.setType2( SummarizeTypingResult.format(majorHapTypeGroup2, majorType2));
			return sampleCombineExonResult;
		}
		
		//when both major and minor results exist
		List<String> minorHapTypeGroup1 = new ArrayList<String>();
		if (!minorType1.equals("")) minorHapTypeGroup1 = SummarizeTypingResult.getExpandedHapType (minorType1, minorAmbTypes);
		
		List<String> minorHapTypeGroup2 = new ArrayList<String>();
		if (!minorType2.equals("")) minorHapTypeGroup2 = SummarizeTypingResult.getExpandedHapType (minorType2, minorAmbTypes);
		
		boolean common11 = SummarizeTypingResult.checkCommon(majorHapTypeGroup1, minorHapTypeGroup1);
		boolean common12 = SummarizeTypingResult.checkCommon(majorHapTypeGroup1, minorHapTypeGroup2);
		boolean common21 = SummarizeTypingResult.checkCommon(majorHapTypeGroup2, minorHapTypeGroup1);
		boolean common22 = SummarizeTypingResult.checkCommon(majorHapTypeGroup2, minorHapTypeGroup2);
	
		List<String> fileteredName1 = null;
		List<String> fileteredName2 = null;
		
		// Homozygosity is judged on the raw major types before they are expanded.
		boolean isMajorHomo = major.getType1().equals(major.getType2()); 
		
		if ((common11 && !common12)    //the same group --0101/0102 +  0101 or 0102
			|| (common22 && !common21) //the same group --0201/0202 +  0201 0r 0202
		)                              // ------------------------------------
		{   //minor assign one allele to group 1 major alleles, the other group are missing
			// Straight pairing: a minor group overlaps only its own major group (for example,
			// 0101/0102 with 0101), so each major group is filtered by the minor group with the
			// same index.
			fileteredName1 = SummarizeTypingResult.filterWithMinorType (majorHapTypeGroup1, minorHapTypeGroup1, minorHapTypeGroup1, minorMissingTypes, sampleCombineExonResult); 
		    fileteredName2 = SummarizeTypingResult.filterWithMinorType (majorHapTypeGroup2, minorHapTypeGroup2, minorHapTypeGroup2, minorMissingTypes, sampleCombineExonResult); 
		}
		else if ((common12 && !common11) //the same group --0101/0102 +  0101 and 0102
			    || (common21 && !common22)  //the same group --0201/0202 +  0201 and 0202
		)                                //-----------------------------------	
		{ 
			// Crossed pairing: minor group 2 overlaps major group 1 but not minor group 1, so each
			// major group is filtered by the other minor group.
			fileteredName1 = SummarizeTypingResult.filterWithMinorType (majorHapTypeGroup1, minorHapTypeGroup2, minorHapTypeGroup2, minorMissingTypes, sampleCombineExonResult); 
		    fileteredName2 = SummarizeTypingResult.filterWithMinorType (majorHapTypeGroup2, minorHapTypeGroup1, minorHapTypeGroup1, minorMissingTypes, sampleCombineExonResult); 
		}
		else if (isMajorHomo)            //consider the whole homo major alleles is equal to 
		{                                // one of Hetero minor alleles.
		    // With no one-sided overlap and identical major types, the straight pairing is used,
		    // with each homozygous copy treated as matching one minor allele.
		    fileteredName1 = SummarizeTypingResult.filterWithMinorType (majorHapTypeGroup1, minorHapTypeGroup1, minorHapTypeGroup1, minorMissingTypes, sampleCombineExonResult); 
		    fileteredName2 = SummarizeTypingResult.filterWithMinorType (majorHapTypeGroup2, minorHapTypeGroup2, minorHapTypeGroup2, minorMissingTypes, sampleCombineExonResult); 
		}
		else                                //-----------------------------------	
		{
			// No pairing can be decided, so each major group is filtered against both minor groups
			// together.
			fileteredName1 = SummarizeTypingResult.filterWithMinorType (majorHapTypeGroup1, minorHapTypeGroup1,  minorHapTypeGroup2, minorMissingTypes, sampleCombineExonResult); 
		    fileteredName2 = SummarizeTypingResult.filterWithMinorType (majorHapTypeGroup2, minorHapTypeGroup1,  minorHapTypeGroup2, minorMissingTypes, sampleCombineExonResult); 
		    
		    // Ambiguities are logged only when the two minor types differ; identical minor types
		    // give no choice to log.
		    if (!minor.getType1().equals(minor.getType2())) // no two minor alleles are the same. 
		    {
		    	SummarizeTypingResult.logForAmbiguities (fileteredName1, minorHapTypeGroup1, minorHapTypeGroup2, sampleCombineExonResult, false);
		    	SummarizeTypingResult.logForAmbiguities (fileteredName2, minorHapTypeGroup1, minorHapTypeGroup2, sampleCombineExonResult, false);
		    }
		}
		// format receives the filtered list along with the original major type for that allele.
		sampleCombineExonResult.setType1( SummarizeTypingResult.format(fileteredName1, majorType1));
		sampleCombineExonResult.setType2( SummarizeTypingResult.format(fileteredName2, majorType2));
		
		// When both formatted types are equal, only the first filtered list is checked for
		// unknowns, so the same result is not logged twice.
		if (sampleCombineExonResult.getType1() != null 
			&& sampleCombineExonResult.getType2() != null
			&& sampleCombineExonResult.getType1().equals ( sampleCombineExonResult.getType2())
		)
		{
			SummarizeTypingResult.logForUnknowns(fileteredName1, minorMissingTypes, sampleCombineExonResult, false);
		}
		else
		{
			SummarizeTypingResult.logForUnknowns(fileteredName1, minorMissingTypes, sampleCombineExonResult, false);
			SummarizeTypingResult.logForUnknowns(fileteredName2, minorMissingTypes, sampleCombineExonResult, false);
		}
		
		// The result is firm only when filtering left at least one type for both alleles; an empty
		// list on either side leaves the flag unset.
		if (fileteredName1.size() > 0 && fileteredName2.size() > 0)
		{
			sampleCombineExonResult.setFirm(true);
		}
		return sampleCombineExonResult;
	}
	
	/**
	 * Takes the sample name from column 0 and the locus from column 1, and keeps rows whose locus
	 * equals representString. A later row for the same sample replaces an earlier one.
	 */
	private static Map<String,LocusExonResult> getMinorResult (File minorFile, String representString)
	{
		
		String [] lines = FileManager.readTextFile(minorFile).split("\n");
		Map<String,LocusExonResult> locusExonResults = new LinkedHashMap<String,LocusExonResult> ();
		for (String line: lines)
		{
			if (line.trim().length() == 0) continue;
			String [] fields = line.trim().split("\t");
			if (fields[1].trim().equals(representString)) //DPA1
			{
				String name = fields[0].trim();
				LocusExonResult locusExonResult = new LocusExonResult ();
				// Type 1 comes from column 6 and type 2 from column 7. A short or blank column
				// gives "", never null.
				if (fields.length > 6 && fields[6].trim().length() !=0) locusExonResult.setType1(fields[6].trim());
				else locusExonResult.setType1("");
				
				if (fields.length > 7 && fields[7].trim().length() !=0) locusExonResult.setType2(fields[7].trim());
				else locusExonResult.setType2("");
				
				locusExonResults.put(name, locusExonResult);
			}
		}
		return locusExonResults; 
	}
	
	
	/**
	 * Uses the same row selection as getMinorResult, but reads type 1 from column 3 and type 2
	 * from column 4. Each selected row therefore needs at least five fields.
	 */
	private static Map<String,LocusExonResult> getMajorResult (File majorFile, String representString)
	{
		
		String [] lines = FileManager.readTextFile(majorFile).split("\n");
		
		Map<String,LocusExonResult> locusExonResults = new LinkedHashMap<String,LocusExonResult> ();
		for (String line: lines)
		{
			if (line.trim().length() == 0) continue;
			String [] fields = line.trim().split("\t");
			if (fields[1].trim().equals(representString)) //DPA1
			{
				String name = fields[0].trim();
				
				LocusExonResult locusExonResult = new LocusExonResult ();
				// Type 1 is stored as trimmed, so a blank column gives "" here as well.
				locusExonResult.setType1(fields[3].trim());
				
				if (fields[4].trim().length() ==0) locusExonResult.setType2("");
				else locusExonResult.setType2(fields[4].trim());
				
				locusExonResults.put(name, locusExonResult);
				
			}
		}
		return locusExonResults; 
	}
		

}
