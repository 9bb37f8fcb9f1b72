package fileOperation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

/**
 * Builds tab-separated summary rows per sample, plus image links and detail links for the
 * web-service variant.
 */
public class SummarizeTypingResult {
	static String DRB1345="DRB1345";
	static String DRB1="DRB1";
	static String DRB345="DRB345";
	static String EXON23="exon23";
	static String NO_RESULT="No Result";
	static String SEPARATOR="&&";
	static String IMAGE_URL_PREFIX="https://dl.dropboxusercontent.com/u/00000000/";
	static String COVERAGE="Coverage";
	static String ALIGNMENT="Alignment";
	/**
	 * Writes one row per sample into resultMap, in three blocks: major exon, minor exon, then
	 * combined. Every branch appends the same number of columns for a given forWebService value,
	 * so placeholders are needed wherever a value is absent. For DRB1345 a second, DRB345 row is
	 * added after a newline. Minor and combined maps must hold every sample key of the major map
	 * whenever minor is non-null.
	 */
	private static void setOutput(Map<String, String> resultMap, String locus,
			LocusExon majorExon,LocusExon minorExon,
			Map<String, LocusExonResult> locusExonResultMajor,
			Map<String, LocusExonResult> locusExonResultMinor, Map<String, LocusExonResult> locusExonResultCombined,
			boolean forWebService) {
		
		for (String sample : locusExonResultMajor.keySet()){
			StringBuilder result= new StringBuilder();
			LocusExonResult major=locusExonResultMajor.get(sample);
			
			result.append(sample).append("\t");
			
			if (locus.equals(DRB1345))
				result.append(DRB1).append("\t");
			else 
				result.append(locus).append("\t");
			result.append(majorExon.getExon()).append("\t");
			
			result.append(major.getType1()==null?"?":major.getType1()).append("\t");
			result.append(major.getType2()==null?"?":major.getType2()).append("\t");
			
			if (forWebService){
				result.append(major.getCoverageUrl()==null?" ":major.getCoverageUrl()).append("\t");
				result.append(major.getDetailUrl()==null?" ":major.getDetailUrl()).append("\t");
			}
			
			// For DRB1345 the other types go on the separate DRB345 row, so this column stays
			// empty here.
			if (!majorExon.getLocus().equals(DRB1345)){
				result.append(major.getOtherTypes()==null?" ":major.getOtherTypes()).append("\t");
			}else{
				result.append("").append("\t");
			}
			
			result.append(major.isFirm()).append("\t");
			result.append(major.getLog()==null? " " : major.getLog()).append("\t");
			
			if (locusExonResultMinor!=null){
				LocusExonResult minor=locusExonResultMinor.get(sample);
				
				result.append(minorExon.getExon()).append("\t");
				result.append(minor.getType1()==null?"?":minor.getType1()).append("\t");
				result.append(minor.getType2()==null?"?":minor.getType2()).append("\t");
			
				if (forWebService){
					result.append(minor.getCoverageUrl()==null?"":minor.getCoverageUrl()).append("\t");
					result.append(minor.getDetailUrl()==null?"":minor.getDetailUrl()).append("\t");
				}
				
				if (!majorExon.getLocus().equals(DRB1345)){
					result.append(minor.getOtherTypes()==null?"":minor.getOtherTypes()).append("\t");
				}else{
					result.append("").append("\t");
				}
				
				result.append(minor.isFirm()).append("\t");
				result.append(minor.getLog()==null?" ":minor.getLog()).append("\t");
				
				
				LocusExonResult combined=locusExonResultCombined.get(sample);
				
				result.append(majorExon.getExon()).append("+").append(minorExon.getExon()).append("\t");
				result.append(combined.getType1()==null?"?":combined.getType1()).append("\t");
				result.append(combined.getType2()==null?"?":combined.getType2()).append("\t");
				
				if (forWebService){
					result.append(combined.isFirm()).append("\t");
					result.append(generateDetailURL(sample, locus)).append("\t");
				}else{
					result.append(combined.isFirm()).append("\t");
					result.append(combined.getLog()==null?"":combined.getLog()).append("\t");
				}
				
			}else{
				// With no minor exon, the minor block is filled with blanks: six columns, plus two
				// URL columns for the web service.
				result.append("").append("\t");
				result.append("").append("\t");
				result.append("").append("\t");
				result.append("").append("\t");
				result.append("").append("\t");
				result.append("").append("\t");
				if (forWebService){
					result.append("").append("\t");
					result.append("").append("\t");
				}
				
				// The web-service row repeats the major result in the combined block, so that
				// block is never blank there.
				if (forWebService){
					result.append(majorExon.getExon()).append("\t");
					result.append(major.getType1()==null?"?":major.getType1()).append("\t");
					result.append(major.getType2()==null?"?":major.getType2()).append("\t");
					result.append(major.isFirm()).append("\t");
					result.append(generateDetailURL(sample,locus)).append("\t");
				}else{
					result.append("").append("\t");
					result.append("").append("\t");
					result.append("").append("\t");
					result.append("").append("\t");
					result.append("").append("\t");
				}
			}
			
			// The DRB345 row reuses the major result's other types, which are comma separated,
			// e.g. "DRB4*01,DRB4*01" gives two columns.
			if (locus.equals(DRB1345)){
				result.append("\n");
								
				result.append(sample).append("\t");
				result.append(DRB345).append("\t");
				result.append(majorExon.getExon()).append("\t");
				
				if (major.getOtherTypes()!=null && major.getOtherTypes().length()!=0){
					String[] types=major.getOtherTypes().split(",");
					
					result.append(types[0]).append("\t");
					
					// A single other type is printed twice only when isTwoCopy treats the sample
					// as carrying two copies; otherwise the second column is blank.
					if (types.length>1){
						result.append(types[1]).append("\t");
					}else{
						if (isTwoCopy(major.getType1(), major.getType2(), types[0]))
							result.append(types[0]).append("\t");
						else
							result.append("").append("\t");
					}
					
					if (forWebService){
						result.append(major.getCoverageUrl()).append("\t");
						result.append(major.getDetailUrl()).append("\t");
					}
					
					result.append("").append("\t");
					result.append(major.isOtherTypeFirm()).append("\t");
					
				}else{
					result.append("?").append("\t");
					result.append("?").append("\t");
					if (forWebService){
						result.append("").append("\t");						
						result.append("").append("\t");
					}
					result.append("").append("\t");
					result.append("").append("\t");
				}
				result.append(major.getOtherLog()==null?" ":major.getOtherLog()).append("\t");
				
				if (locusExonResultMinor!=null){
					
					LocusExonResult minor=locusExonResultMinor.get(sample);					
					
					result.append(minorExon.getExon()).append("\t");
					
					if (minor.getOtherTypes()!=null && minor.getOtherTypes().length()!=0){
						String[] types=minor.getOtherTypes().split(",");
						
						result.append(types[0]).append("\t");
						
						if (types.length>1){
							result.append(types[1]).append("\t");
						}else{
							if (isTwoCopy(minor.getType1(), minor.getType2(), types[0]))
								result.append(types[0]).append("\t");
							else
								result.append("").append("\t");
						}
						if (forWebService){
							result.append(minor.getCoverageUrl()).append("\t");
							result.append(minor.getDetailUrl()).append("\t");
						}
						result.append("").append("\t");
						result.append(minor.isOtherTypeFirm()).append("\t");
					}else{
						result.append("?").append("\t");
						result.append("?").append("\t");
						if (forWebService){
							result.append("").append("\t");						
							result.append("").append("\t");
						}
						result.append("").append("\t");
						result.append("").append("\t");
					}
					result.append(minor.getOtherLog()==null?" ":minor.getOtherLog()).append("\t");
					
					LocusExonResult combined=locusExonResultCombined.get(sample);
					
					result.append(majorExon.getExon()).append("+").append(minorExon.getExon()).append("\t");
					
					if (combined.getOtherTypes()!=null && combined.getOtherTypes().length()!=0){
						// Combined other types are joined by SEPARATOR ("&&"). A half equal to the
						// text "null" is shown as "?".
						String[] types=combined.getOtherTypes().split(SEPARATOR);
						
						result.append(types[0].equals("null")?"?":types[0]).append("\t");
						
						if (types.length>1 && !types[0].equals(types[1])){
							result.append(types[1].equals("null")?"?":types[1]).append("\t");
						}else{
							if (types[0].equals(types[1]) && isTwoCopy(combined.getType1(), combined.getType2(), types[0]))
								result.append(types[0].equals("null")?"?":types[0]).append("\t");
							else
								result.append("").append("\t");
						}
					}else{
						result.append("?").append("\t");
						result.append("?").append("\t");
					}
					
					// Consistent only when both halves of the combined other type are present and
					// neither half is "null".
					boolean consistent=true;
					if (combined.getOtherTypes()==null || combined.getOtherTypes().split(SEPARATOR)[0].equals("null")||combined.getOtherTypes().split(SEPARATOR)[1].equals("null"))
						consistent=false;
					if (forWebService){
						result.append(consistent).append("\t");
						result.append(generateDetailURL(sample, locus)).append("\t");
					}else{
						result.append(consistent).append("\t");
						result.append("").append("\t");
						result.append("").append("\t");
					}
				}
			}
						
			resultMap.put(sample, result.toString());
		}
	}
	/**
	 * Two copies are assumed when both types are equal, or when both belong to the DRB3, DRB4 or
	 * DRB5 group named in otherType. A null type always gives false.
	 */
	private static boolean isTwoCopy(String type1, String type2, String otherType) {
		if (type1 == null || type2==null)
			return false;
		
		if (type1.equals(type2))
			return true;
		
		if (otherType.indexOf("DRB3")>=0 && isDRB3groupTypes(type1) && isDRB3groupTypes(type2))
			return true;
		if (otherType.indexOf("DRB4")>=0	 && isDRB4groupTypes(type1) && isDRB4groupTypes(type2))
			return true;
		if (otherType.indexOf("DRB5")>=0 && isDRB5groupTypes(type1) && isDRB5groupTypes(type2))
			return true;
		
		return false;
	}
	/**
	 * Returns an HTML link. Only the sample is URL-encoded; the locus is appended as is. If
	 * encoding fails, the partial text built so far is returned.
	 */
	private static Object generateDetailURL(String sample, String locus) {
		StringBuilder builder=new StringBuilder();
		
		try {
			builder.append("<a href='https://creator.zoho.com/sampleowner/hla-typing/#View:Details_View?Sample=");
			builder.append(URLEncoder.encode(sample,"UTF-8"));
			builder.append("&Locus=");
			builder.append(locus);
			builder.append("' target='_blank'>Details</a>");
		} catch (UnsupportedEncodingException e) {			
			e.printStackTrace();
		}
		
		
		return builder.toString();
	}
	
	/**
	 * Scans the report for lines containing representString after the first character (the sample
	 * name comes first). The first hit per sample registers empty maps and captures that sample's
	 * detail block. Later hits add statistics keyed by the third field. Lines with NO_RESULT
	 * register the sample but add no statistics, so an empty inner map means no result.
	 */
	private static Map<String, Map<String, MatchStatistics>> extractForLocusExon( String[] detailedResult, String representString, Map<String, Map<String, List<String>>> details, Map<String, Map<String, String>> allRefTypeString){
		Map<String, Map<String, MatchStatistics>> allMajorResult = new LinkedHashMap<String, Map<String, MatchStatistics>>();
		
		for (int i=0; i<detailedResult.length; i++){
			String line = detailedResult[i];
			if (line.indexOf(representString)>0){
				String[] items = line.split("\\s+");
				String sampleName = items[0].trim();
				
				if (!allMajorResult.containsKey(sampleName)){
					allMajorResult.put(sampleName, new LinkedHashMap<>());
					allRefTypeString.put(sampleName, new HashMap<>());
					
					if (!details.containsKey(sampleName))
						details.put(sampleName, new HashMap<>());
					
					details.get(sampleName).put(representString,getDetailedResult(detailedResult, i, sampleName, representString));
				}
				
				if (line.indexOf(NO_RESULT)>=0)
					continue;			
				
				// Statistic lines need at least eight whitespace-separated fields.
				if (items.length>=8){
					allMajorResult.get(sampleName).put(items[2].trim(), parseStatistices(items, detailedResult, i));
					allRefTypeString.get(sampleName).put(representString, parseRefString(items, detailedResult, i));
				}
			}
		}
		
		return allMajorResult;
	}
	/**
	 * Returns the first following line with exactly two tab fields whose second field has no "-".
	 * Returns null if none is found.
	 */
	private static String parseRefString(String[] items, String[] detailedResult, int lineCount){
		for (int i=lineCount+1; i<detailedResult.length; i++){
			String[] entries = detailedResult[i].split("\t");
			if (entries.length==2 && entries[1].trim().indexOf("-")<0){
				return detailedResult[i];
			}
		}
		return null;
	}
	/**
	 * Collects the block starting at index: matching rows, "usedTotaldata" lines, two-field lines
	 * and blank lines. A NO_RESULT line is kept and ends the block. A row for another sample or
	 * another representString also ends it, without being kept.
	 */
	private static List<String> getDetailedResult(String[] detailedResult, int index, String sampleName, String representString){
		List<String> results = new ArrayList<>();
		for (int i=index; i<detailedResult.length;i++){
			
			String line=detailedResult[i].trim();
			
			if (line.indexOf(NO_RESULT)>0){
				results.add(line);
				break;
			}
			
			String[] entries = line.split("\t");
			if (entries.length>=8 && entries[0].trim().equals(sampleName) && entries[1].trim().indexOf(representString)>=0){
				results.add(line);
			}else if (line.indexOf("usedTotaldata")>=0){
				results.add(line);	
			}else if(entries.length==2){
				results.add(line);
			}else if (line.length()==0){
				results.add(line);
			}else if (entries.length>=8 && (!entries[0].trim().equals(sampleName) || entries[1].trim().indexOf(representString)<0)){
				break;
			}else{
				System.out.println("don't know what is it!!! " + line);
			}
		}
		
		return results;
	}
	/**
	 * Each header line must be followed by its sequence on one single line. Names in hapAmbNames
	 * are replaced by their group name, and only the first sequence of each group is kept.
	 * Insertion order follows the file.
	 */
	public static Map<String, String> organizeSequenceFromFasta(
			Map<String, String> hapAmbNames, File fastaFile) throws Exception{
		Map<String, String> sequences = new LinkedHashMap<>();
		List<String> existAmbTypes = new ArrayList<>();
		
		String[] lines=FileManager.readTextFile(fastaFile).split("\n");
		for (int i=0; i<lines.length; i++){
			if (lines[i].trim().length()==0)
				continue;
			
			if (lines[i].trim().startsWith(">")){
				String name=lines[i].trim().substring(1);
				String sequence=lines[i+1].trim();
				
				if (!hapAmbNames.containsKey(name)){					
					sequences.put(name, sequence);
				}else{
					String gname=hapAmbNames.get(name);
					if (!existAmbTypes.contains(gname)){
						sequences.put(gname, sequence);
						existAmbTypes.add(gname);
					}
				}
				
			}
		}

		return sequences;
	}
	/**
	 * Per sample, the steps run in this order: candidates, perfect-match filtering, separating out
	 * other types, exon-specific typing, DRB345 typing, DRB check for the major exon, then the
	 * fallback. Later steps read what earlier ones set.
	 */
	private static Map<String, LocusExonResult> analyzeResult(
			Map<String, Map<String, MatchStatistics>> allResult, File hapTypeFile, File hapAmbFile,
			LocusExon locusExon, boolean useNatureOrderWhenNotSure,
			File imageDir, Map<String, Map<String, List<String>>> detail, String representString, 
			Map<String, Map<String, String>> allRefTypeString) throws Exception {
		Map<String , LocusExonResult> locusExonResult = new LinkedHashMap<>();
		
		Map<String, String>hapNames=new HashMap<>();
		if(hapAmbFile.exists())
			ParseFastaByHapType7.populateHapAmbNames(hapNames, hapAmbFile);
		
		Map<String, String>sequences=organizeSequenceFromFasta(hapNames, hapTypeFile);
		
		for (String sample:allResult.keySet()){
			
			System.out.println("--------------" + sample);
			
			Map<String, MatchStatistics> matches=allResult.get(sample);
			
			LocusExonResult sampleExonResult= new LocusExonResult();
			
			setCanadidateResult(matches, locusExon, sampleExonResult);
			
			//keep the perfect matches first
			Map<String, MatchStatistics> perfectMatches=filterForGoodMatches(matches, locusExon, true);
						
			Map<String, MatchStatistics> mainMatches = seperateOtherTypes(locusExon, sampleExonResult, perfectMatches);
			
			// EXON23 is the combined exon and is handled apart from single exons.
			if (locusExon.getExon().equals(EXON23)){				
				workForCombinedExon(locusExon, sequences, matches, sampleExonResult, mainMatches);
			}else{
				workForSingleExon(locusExon, sequences, matches, sampleExonResult, mainMatches, perfectMatches);
			}
			
			if (locusExon.getLocus().equals(DRB1345))
				determinDRB345types(sampleExonResult, perfectMatches, locusExon);
			
			if(locusExon.isMajor)
				verifyDRBlogic(sampleExonResult);
			
			// The natural-order fallback replaces the result only when it is not firm and there is
			// at least one match.
			if (sampleExonResult.isFirm()==false && useNatureOrderWhenNotSure && matches.size()>0)	{
				resetResultWithNatureOrder(locusExon, sampleExonResult, matches);
			}
			
			// Types are stored in ascending order, e.g. "B*07" before "B*44", so output columns
			// compare across samples.
			if (sampleExonResult.getType1()!=null && sampleExonResult.getType1().compareTo(sampleExonResult.getType2())>0){
				String t=sampleExonResult.getType1();
				sampleExonResult.setType1(sampleExonResult.getType2());
				sampleExonResult.setType2(t);
			}
			
			// detail has an entry for every sample, because extractForLocusExon registers the
			// detail block on each sample's first line.
			setDataUsed(detail.get(sample).get(representString),sampleExonResult);
			
			locusExonResult.put(sample, sampleExonResult);
			
			//draw
			if (imageDir!=null && matches.size()>0){
				File outputImage=new File(imageDir, getImageName(sample, locusExon));
				drawImage(outputImage, matches, sampleExonResult,allRefTypeString.get(sample).get(representString),locusExon, sample );
			}
		}
		return locusExonResult;
	}
	/**
	 * A type goes to the other candidates when its prefix before "*" is one of the locus exon's
	 * other type names, e.g. "DRB4*01" when "DRB4" is listed.
	 */
	private static void setCanadidateResult(
			Map<String, MatchStatistics> matches, LocusExon locusExon,
			LocusExonResult sampleExonResult) {
		
		List<String> otherTypeNames=locusExon.getOtherTypeNames();
		
		for (String type: matches.keySet()){
			
			if(otherTypeNames.contains(type.split("\\*")[0]))
				sampleExonResult.addOtherCandidateTypes(type);
			else
				sampleExonResult.addCandidateTypes(type);
		}
	}
	private static void drawImage(File outputImage,
			Map<String, MatchStatistics> matches,
			LocusExonResult sampleExonResult, String refString,
			LocusExon locusExon, String sample) {
		//draw
		BufferedImage bufferedImage =initializeBufferedImage(matches.size(),locusExon,refString);
		//Graphics object to modify the image
		Graphics2D graphics2D= initializeGraphics2D(bufferedImage);
		//draw xy grid plane to visualize more easily
		drawGrid(graphics2D, bufferedImage, matches.size(), sample, locusExon);
		
		int i=0;
		for (String type:matches.keySet()){
			drawType(graphics2D, bufferedImage, type, matches.get(type),sampleExonResult, i++, matches.size());
		}
				
		graphics2D.setColor(Color.BLACK);
		// The log text is placed 40 pixels below the chart, whose height depends on the match
		// count.
		int yanchor=getChartHeight(matches.size());
		if (sampleExonResult.getLog()!=null)
			graphics2D.drawString((sampleExonResult.isFirm()?"Log: Confirmed. ":"Warning: ")+sampleExonResult.getLog()+(sampleExonResult.getDataUsed()==null?"":", " + sampleExonResult.getDataUsed()), 20, yanchor+40);
		else
			graphics2D.drawString((sampleExonResult.isFirm()?"Log: Confirmed":"Warning: Unsure")+(sampleExonResult.getDataUsed()==null?"":", " + sampleExonResult.getDataUsed()), 20, yanchor+40);
		
		drawRankingTable(graphics2D, bufferedImage, matches, sampleExonResult,locusExon);
		
		drawAlignmentTable(graphics2D, bufferedImage, matches, sampleExonResult, refString, locusExon);
		writeImageToFile(bufferedImage, outputImage);
		// The coverage and alignment links share one file name under different folders, so both
		// images must be uploaded under the same name.
		sampleExonResult.setCoverageUrl("<a href='"+IMAGE_URL_PREFIX+COVERAGE+"/"+outputImage.getName()+"' target='_blank'>"+COVERAGE+"</a>");
		sampleExonResult.setDetailUrl("<a href='"+IMAGE_URL_PREFIX+ALIGNMENT+"/"+outputImage.getName()+"' target='_blank'>" + ALIGNMENT+"</a>");
	}

}
