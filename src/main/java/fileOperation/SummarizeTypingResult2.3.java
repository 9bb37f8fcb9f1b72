package fileOperation;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class SummarizeTypingResult2 {
    static String DRB1345 = "DRB1345", DRB1 = "DRB1", DRB345 = "DRB345", EXON23="exon23", 
            NO_RESULT = "No Result", SEPARATOR = "&&";
    
    /**
     * Builds one tab-separated row per sample, keyed by sample in resultMap. The columns are the
     * major exon block, then the minor exon block, then the combined block. For DRB1345 the value
     * holds two lines: a DRB1 row and a DRB345 row. The forWebService flag adds a coverage URL
     * column to each block, so both modes must add cells in step or the columns shift.
     */
    private static void setOutput(Map<String, String> resultMap, String locus, LocusExon majorExon, LocusExon minorExon, Map<String, LocusExonResult> locusExonResultMajor, Map<String, LocusExonResult> locusExonResultMinor, Map<String, LocusExonResult> locusExonResultCombined, boolean forWebService)
    {
        // Rows follow the key order of the major map. The minor and combined maps are looked up by
        // the same sample name.
        for (String sample : locusExonResultMajor.keySet()) {
        	
            String nl = "";
            LocusExonResult major = locusExonResultMajor.get(sample);
            nl = nl + sample + "\t";
            // DRB1345 input is reported as DRB1 on the first line. Its paralog results go on the
            // second, DRB345 line.
            if(locus.equals(DRB1345)){
                nl = nl + DRB1 + "\t";
            }else{
                nl += locus + "\t";
            }
            //major part
            nl = nl + majorExon.getExon() + "\t";
            nl = nl + (major.getType1() == null ? "?" : major.getType1()) + "\t";
            nl = nl + (major.getType2() == null ? "?" : major.getType2()) + "\t";
            if(forWebService){
                nl += (major.getCoverageUrl() == null ? " " : major.getCoverageUrl()) + "\t";
            }
            //other types or paralogs
            if (!majorExon.getLocus().equals(DRB1345))//drb345, combine other types
            {
                nl += (major.getOtherTypes() == null ? " " : major.getOtherTypes()) + "\t";                
            }else{
                nl += "" + "\t";
            }
            nl += major.isFirm() + "\t";
            nl += (major.getLog() == null ? " " : major.getLog()) + "\t";
            // A null minor map means a single-exon locus. The else branch pads the minor and
            // combined blocks with empty cells so the column count matches two-exon rows.
            if (locusExonResultMinor != null) {
                LocusExonResult minor = locusExonResultMinor.get(sample);
                nl = nl + minorExon.getExon() + "\t";
                nl = nl + (minor.getType1() == null ? "?" : minor.getType1()) + "\t";
                nl = nl + (minor.getType2() == null ? "?" : minor.getType2()) + "\t";
                if(forWebService){
                    nl += (minor.getCoverageUrl() == null ? "" : minor.getCoverageUrl()) + "\t";
                }
                //other types or paralogs
                if (!majorExon.getLocus().equals(DRB1345))//drb345, combine other types
                {
                    nl += (minor.getOtherTypes() == null ? "" : minor.getOtherTypes()) + "\t";
                }else{
                    nl += "" + "\t";
                }
                nl += minor.isFirm() + "\t";
                nl += (minor.getLog() == null ? " " : minor.getLog()) + "\t";
                LocusExonResult combined = locusExonResultCombined.get(sample);
                nl = nl + majorExon.getExon() + "+" + minorExon.getExon() + "\t";
                nl = nl + (combined.getType1() == null ? "?" : combined.getType1()) + "\t";
                nl = nl + (combined.getType2() == null ? "?" : combined.getType2()) + "\t";
                if(forWebService){
                    nl += combined.isFirm() + "\t";
                }else{
                    nl += combined.isFirm() + "\t";
                    nl += (combined.getLog() == null ? ""
                        : combined.getLog()) + "\t";
                }
            } else {
                // Six empty cells cover the minor block: exon, type1, type2, other types, firm and
                // log. The web service adds one more for its coverage URL.
                nl += "" + "\t";
                nl += "" + "\t";
                nl += "" + "\t";
                nl += "" + "\t";
                nl += "" + "\t";
                nl += "" + "\t";
                if(forWebService){
                    nl += "" + "\t";
                }
                
                // With no combined result, the web service repeats the major exon call in the
                // combined slot. The file output leaves that slot empty, five cells wide.
                if(forWebService){
                    nl = nl + majorExon.getExon() + "\t";
                    nl = nl + (major.getType1() == null ? "?" : major.getType1()) + "\t";
                    nl = nl + (major.getType2() == null ? "?" : major.getType2()) + "\t";
                    nl += major.isFirm() + "\t";
                }else{
                    nl += "" + "\t";
                    nl += "" + "\t";
                    nl += "" + "\t";
                    nl += "" + "\t";
                    nl += "" + "\t";
                }
                

            }

            // Second line for DRB1345. It lists the DRB3/4/5 paralog calls taken from the
            // other-types fields, using the same column layout.
            if (locus.equals(DRB1345)) //separate results for single loci
            {
                nl += "\n";//for drb345, always generate an additional line!
                nl = nl + sample + "\t";
                nl = nl + DRB345 + "\t";
                nl = nl + majorExon.getExon() + "\t";
                //major
                if(major.getOtherTypes() == null || major.getOtherTypes().length() == 0){
                    nl += "?" + "\t";
                    nl += "?" + "\t";
                    if(forWebService){
                        nl += "" + "\t";
                    }
                    nl += "" + "\t";
                    nl += "" + "\t";
                }else{
                    // Other types here are comma-separated. With two entries, each is one copy. A
                    // single entry is written twice only when isTwoCopy says both copies come from
                    // the same gene. For example, "DRB4*01" with DRB1 types in the DRB4 group
                    // gives "DRB4*01, DRB4*01"; otherwise the second cell is blank.
                    String[] types = major.getOtherTypes().split(",");
                    nl += types[0] + "\t";
                    if (types.length > 1) {
                        nl += types[1] + "\t";
                    } else {
                        if (isTwoCopy(major.getType1(), major.getType2(), types[0])) {
                            nl += types[0] + "\t";
                        } else {
                            nl += "" + "\t";
                        }
                    }
                    if(forWebService){
                        nl += major.getCoverageUrl() + "\t";
                    }
                    nl += "" + "\t";
                    nl += major.isOtherTypeFirm() + "\t";
                }
                nl += (major.getOtherLog() == null ? " " : major.getOtherLog()) + "\t";
                if (locusExonResultMinor != null) {

                    LocusExonResult minor = locusExonResultMinor.get(sample);
                    nl += minorExon.getExon() + "\t";
                    if(minor.getOtherTypes() == null || minor.getOtherTypes().length() == 0){
                        nl += "?" + "\t";
                        nl += "?" + "\t";
                        if(forWebService){
                            nl += "" + "\t";
                        }
                        nl += "" + "\t";
                        nl += "" + "\t";
                    }else{
                        String[] types = minor.getOtherTypes().split(",");
                        nl += types[0] + "\t";
                        if (types.length > 1) {
                            nl += types[1] + "\t";
                        } else {
                            if (isTwoCopy(minor.getType1(), minor.getType2(), types[0])) {
                                nl += types[0] + "\t";
                            } else {
                                nl += "" + "\t";
                            }
                        }
                        if(forWebService){
                            nl += minor.getCoverageUrl() + "\t";
                        }
                        nl += "" + "\t";
                        nl += minor.isOtherTypeFirm() + "\t";
                    }
                    nl += (minor.getOtherLog() == null ? " " : minor.getOtherLog()) + "\t";
                    LocusExonResult combined = locusExonResultCombined.get(sample);
                    nl += majorExon.getExon()+"+"+minorExon.getExon()+"\t";
                    if(combined.getOtherTypes() == null || combined.getOtherTypes().length() == 0){
                        nl += "?" + "\t";
                        nl += "?" + "\t";
                    }else{
                        // Combined other types are joined by "&&". A literal "null" part means
                        // that exon gave no call and is shown as "?".
                        String[] types = combined.getOtherTypes().split(SEPARATOR);
                        nl += (types[0].equals("null") ? "?" : types[0]) + "\t";
                        // Two different parts are written as two copies. Identical parts are
                        // duplicated only if isTwoCopy holds.
                        if (types.length > 1 && !types[0].equals(types[1])) {
                            nl += (types[1].equals("null") ? "?" : types[1]) + "\t";
                        } else {
                            if (types[0].equals(types[1]) && isTwoCopy(combined.getType1(), combined.getType2(), types[0])) {
                                nl += (types[0].equals("null") ? "?" : types[0]) + "\t";
                            } else {
                                nl += "" + "\t";
                            }
                        }
                    }
                    
                    
                    //Consistent column: fill in "true" if no "null" appeared in combined results, "false" otherwise.
                    boolean consistent=true;
                    // The combined DRB345 call is consistent only when both "&&" parts are present
                    // and neither is "null".
                    if(combined.getOtherTypes() == null || combined.getOtherTypes().split(SEPARATOR)[0].equals("null") || combined.getOtherTypes().split(SEPARATOR)[1].equals("null"))
                    {
                    	consistent=false;
                    }
                    if(forWebService){
                       nl += consistent + "\t";
                    }else{
                       nl += consistent + "\t";
                       nl += "" + "\t";
                       nl += "" + "\t";
                    }
                    

                }
            }
            // A later entry for the same sample replaces the earlier one.
            resultMap.put(sample, nl);
        }
    }
    
    /**
     * True when the two DRB1 types are equal, or when otherType names DRB3, DRB4 or DRB5 and both
     * DRB1 types belong to that gene's group. Either case means two copies of that paralog are
     * expected. A null type always gives false.
     */
    private static boolean isTwoCopy(String type1,String type2, String otherType)
    {
    	if(type1!=null && type2!=null)
    		if(type1.equals(type2))
    			return true;
    		else
    		{
    			if(otherType.indexOf("DRB3")>=0)
    				if(isDRB3groupTypes(type1) && isDRB3groupTypes(type2))
    					return true;
    				
    			if(otherType.indexOf("DRB4")>=0)
    				if(isDRB4groupTypes(type1) && isDRB4groupTypes(type2))
    					return true;
    				
    			if(otherType.indexOf("DRB5")>=0)
    				if(isDRB5groupTypes(type1) && isDRB5groupTypes(type2))
    					return true;
    				
    		}
    	return false;
    }

    /**
     * Collects match statistics per sample from report lines that contain representString after
     * the first character, which is where the sample name sits. It also fills details and
     * allRefTypeString as side effects. A sample's maps are created only on its first line, and
     * its detail block is captured only once.
     */
    private static Map<String, Map<String, MatchStatistics>> extractForLocusExon(String[] detailedResult, String representString, Map<String, Map<String, List<String>>> details, Map<String, Map<String, String>> allRefTypeString) {
        
    	
    		Map<String, Map<String, MatchStatistics>> allMajorResult = new LinkedHashMap<>();
    		for (int i = 0; i < detailedResult.length; i++) {
            String line = detailedResult[i];
            if (line.indexOf(representString) > 0) {
                String[] items = line.split("\\s+");
                String sampleName = items[0].trim();
                
                
                
                if (!allMajorResult.containsKey(sampleName)) {
                    allMajorResult.put(sampleName, new LinkedHashMap<String, MatchStatistics>());
                    allRefTypeString.put(sampleName, new HashMap<String, String>());

                    if (!details.containsKey(sampleName)) {
                        details.put(sampleName, new HashMap<String, List<String>>());
                    }
                    if (!details.get(sampleName).containsKey(representString)) {
                        details.get(sampleName).put(representString, getDetailedResult(detailedResult, i, sampleName, representString));
                    }
                }

                // "No Result" lines and lines with fewer than eight fields only register the
                // sample, so it can end up with an empty match map. The third field is the type
                // name, and a repeated type overwrites the earlier one.
                if (line.indexOf(NO_RESULT) < 0 && items.length >= 8) {
                    allMajorResult.get(sampleName).put(items[2].trim(), parseStatistices(items, detailedResult, i));
                    allRefTypeString.get(sampleName).put(representString, parseRefString(items, detailedResult, i));
                   
                }
            }
    		}
        return allMajorResult;
    }

    /**
     * Returns the first line after lineCount with exactly two tab fields whose second field has no
     * "-". That line is taken as the reference string. Returns null if no such line exists.
     */
    private static String parseRefString(String[] items, String[] detailedResult, int lineCount) {
        for (int i = lineCount + 1; i < detailedResult.length; i++) {
            String[] entries = detailedResult[i].split("\t");
            if (entries.length == 2 && entries[1].trim().indexOf("-") < 0) {
                return detailedResult[i];
            }
        }
        return null;
    }

    /**
     * extract detailed results for the sampleName
     * @param detailedResult results
     * @param index current line
     * @param sampleName sample name
     * @param representString locus/exon marker to look for
     */
    private static List<String> getDetailedResult(String[] detailedResult, int index, String sampleName, String representString) {
        List<String> all = new ArrayList<String>();
        // Scans from the sample's first line and keeps matching rows, usage lines, two-field lines
        // and blank lines. It stops after a "No Result" line, which is included, or at a row for
        // another sample or locus, which is excluded.
        for (int i = index; i < detailedResult.length; i++) {
            String line = detailedResult[i].trim();
            if (line.indexOf(NO_RESULT) > 0) {
                all.add(line);
                return all;
            }

            String[] entries = line.split("\t");
            if (entries.length >= 8 && entries[0].trim().equals(sampleName) && entries[1].trim().indexOf(representString) >= 0) {
                all.add(line);
            } else if (line.indexOf("usedTotaldata") >= 0) {
                all.add(line);
            } else if (entries.length == 2) {
                all.add(line);
            } else if (line.length() == 0) {
                all.add(line);
            } else if (entries.length >= 8 && (!entries[0].trim().equals(sampleName) || entries[1].trim().indexOf(representString) < 0)) {
                break;//read all lines for current one
            } else {
                System.out.println("don't know what is it!!! " + line);
            }
        }
        return all;
    }

    /**
     * reads the sequences of a fasta file, ambiguous haplotype names are grouped under their group name
     * @param hapAmbNames
     * @param fastaFile
     */
    public static Map<String, String> organizeSequenceFromFasta(Map<String, String> hapAmbNames, File fastaFile) throws Exception {
        Map<String, String> sequences = new LinkedHashMap<>();
        List<String> existAmbTypes = new ArrayList<>();
        // Each header must be followed directly by its sequence on a single line. A header on the
        // last line would read past the array.
        String[] lines = FileManager.readTextFile(fastaFile).split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().length() == 0) {
                continue;
            }
            if (lines[i].trim().startsWith(">")) {
                String name = lines[i].trim().substring(1);
                String sequence = lines[i + 1].trim();
                // Names listed in hapAmbNames are stored under their group name. Only the first
                // member's sequence is kept for each group.
                if (!hapAmbNames.containsKey(name)) {
                    sequences.put(name, sequence);
                } else {
                    String gname = hapAmbNames.get(name);
                    if (!existAmbTypes.contains(gname)) {
                        sequences.put(gname, sequence);
                        existAmbTypes.add(gname);
                    }
                }
            }
        }
        return sequences;
    }

    /**
     * The per-sample steps run in a fixed order. First the candidates are split, then the
     * exon-specific call is made, then the firmness checks run, then the DRB345 and DRB rules
     * apply, and the nature-order fallback comes last. Sorting runs last so every earlier step
     * sees the unsorted result.
     */
    private static Map<String, LocusExonResult> analyzeResult(Map<String, Map<String, MatchStatistics>> allResult, File hapTypeFile, File hapAmbFile, LocusExon locusExon, boolean useNatureOrderWhenNotSure, File imageDir, Map<String, Map<String, List<String>>> detail, String representString, Map<String, Map<String, String>> allRefTypeString) throws Exception {
        Map<String, LocusExonResult> locusExonResult = new LinkedHashMap<>();

        Map<String, String> hapNames = new HashMap<>();
        // The ambiguity file is optional; without it every FASTA name stands for itself.
        if (hapAmbFile.exists()) {
            ParseFastaByHapType7.populateHapAmbNames(hapNames, hapAmbFile);
        }

        Map<String, String> sequences = organizeSequenceFromFasta(hapNames, hapTypeFile);

        for (String sample : allResult.keySet()) {
            System.out.println("--------------" + sample);
            Map<String, MatchStatistics> matches = allResult.get(sample);
            LocusExonResult sampleExonResult = new LocusExonResult();
            setCanadidateResult(matches, locusExon, sampleExonResult);
            Map<String, MatchStatistics> perfectMatches = filterForGoodMatches(matches, locusExon, true); // perfect matches
            Map<String, MatchStatistics> mainMatches = seperateOtherTypes(locusExon, sampleExonResult, perfectMatches);
            
            if(locusExon.getExon().equals(EXON23))
            	workForCombinedExon(locusExon,sequences,matches,sampleExonResult,mainMatches);
            else
            	workForSingleExon(locusExon,sequences,matches,sampleExonResult,mainMatches, perfectMatches);
            
            
            // Single exons check all matches against the call. Exon 2+3 first narrows the matches
            // to those consistent with the result.
            if(sampleExonResult.isFirm() && !locusExon.getExon().equals(EXON23))
            {
                boolean isOtherAlleleExist = finalCheckOtherAlleleExist(matches, sampleExonResult, sequences, locusExon);
                if(isOtherAlleleExist) sampleExonResult.setFirm(false);
            }
            
            if(sampleExonResult.isFirm() && locusExon.getExon().equals(EXON23))
            {
            	Map<String, MatchStatistics> filteredMatches=filterMatchBasedOnResult(sequences, matches, sampleExonResult);
            	boolean isOtherAlleleExist=finalCheckOtherAlleleExist(filteredMatches, sampleExonResult, sequences, locusExon);
            	
            	if(isOtherAlleleExist) sampleExonResult.setFirm(false);
            }
            
            
           

            // fill in DRB345 for DRB1345
            if (locusExon.getLocus().equals(DRB1345)) {
                determinDRB345types(sampleExonResult, perfectMatches, locusExon);
            }
            if (locusExon.isMajor()) {
                verifyDRBlogic(sampleExonResult);
            }
            // The fallback applies only to unconfirmed calls that have at least one match.
            if (!sampleExonResult.isFirm() && useNatureOrderWhenNotSure && matches.size() > 0) {
                resetResultWithNatureOrder(locusExon, sampleExonResult, matches);
            }
            if (sampleExonResult.getType1() != null) {
                // Keeps type1 no greater than type2 in string order.
                if (sampleExonResult.getType1().compareTo(sampleExonResult.getType2()) > 0) //keep it from smaller to bigger
                {
                    String t = sampleExonResult.getType1();
                    sampleExonResult.setType1(sampleExonResult.getType2());
                    sampleExonResult.setType2(t);
                }
            }

            // Assumes extractForLocusExon recorded a detail block for every sample in allResult.
            setDataUsed(detail.get(sample).get(representString), sampleExonResult);
            locusExonResult.put(sample, sampleExonResult);
            if (imageDir != null && matches.size() > 0) {
                drawImage(new File(imageDir, getImageName(sample, locusExon)), matches, sampleExonResult, allRefTypeString.get(sample).get(representString), locusExon, sample);
            }
        }
        return locusExonResult;
    }

    /**
     * Returns true when some match, other than type1, type2, the paralog calls or another-locus
     * type, differs from type1 at positions that the called alleles cannot explain. Such a match
     * means a further allele may be present. The first such type is logged with "(unique)".
     */
    private static boolean finalCheckOtherAlleleExist(Map<String, MatchStatistics> mainMatches,LocusExonResult sampleExonResult, Map<String, String> sequences, LocusExon locusExon)
    {    	
    	Map<String, Map<Integer, String>> discrepancyPositions = new LinkedHashMap<>();
        String homoType = sampleExonResult.getType1();
        
        //put each type in mainMatches compare with homoType
        for (String type : mainMatches.keySet()) {
            if (type.equals(homoType)) {
                continue;
            }
            discrepancyPositions.put(type, getDiscrepancies(type, homoType, mainMatches));
        }
        
        //other paralogs returned types in mainMatches compare with homoType
        List<String> allOtherTypes = new ArrayList<>();
        if (sampleExonResult.getOtherTypes() != null && sampleExonResult.getOtherTypes().length() > 0) {
            String[] otherTypes = sampleExonResult.getOtherTypes().split(",");
            for (String otherType : otherTypes) {
                allOtherTypes.add(otherType);
                discrepancyPositions.put(otherType, getDiscrepancies(otherType, homoType, mainMatches));
            }
        }
        
        //apart from homoType, type2 and the other types, any type that is not a subset means another allele exists
        for (String type : discrepancyPositions.keySet()) { // if discrepancies for other types are not subsets of this type, it means multiple alleles existed
            if (type.equals(homoType) || type.equals(sampleExonResult.getType2()) || allOtherTypes.contains(type)) {
                continue;
            }
            
            if (isOtherType(locusExon, type)) {
                continue;
            }
            if(!isAnySubsetType(type, sampleExonResult.getType1(), sampleExonResult.getType2(), allOtherTypes, discrepancyPositions, mainMatches.get(type)))
            {
                addToLog(sampleExonResult, type+"(unique)");
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Counts type's differences from type1 that no paralog call, and no distinct type2, shares
     * with the same base. Question positions, positions beyond the coverage string, weak-coverage
     * positions and "*" differences are ignored. Only more than two strong differences make the
     * type not a subset.
     */
    private static boolean isAnySubsetType(String type, String type1, String type2, List<String> allOtherTypes, Map<String, Map<Integer, String>> discrepancyPositions, MatchStatistics matchStatistics) {
        Map<Integer, String> discrepencies = discrepancyPositions.get(type);
        int diffCount = 0;
        int strongCount = 0;
        //if homoType<>type, then it is subset of more than one allele.
        for (Integer pos : discrepencies.keySet()) {
            if (isQuestionPos(pos, matchStatistics.getQuestionPos())) {
                continue;
            }
            if (matchStatistics.getCoverageString().length() <= pos || isWeakPosition(String.valueOf(matchStatistics.getCoverageString().charAt(pos)))) {
                continue;
            }
            if(discrepencies.get(pos).equalsIgnoreCase("*")){
            	continue;
            }
            //who had the same discrepancy at this pos?
            boolean isOK = false;
            for (String otherType : allOtherTypes) {
                Map<Integer, String> otherDiscrepencies = discrepancyPositions.get(otherType);
                if (otherDiscrepencies.containsKey(pos) && discrepencies.get(pos).equals(otherDiscrepencies.get(pos))) {
                    isOK = true;
                }
            }
            if (!isOK && !type1.equals(type2)) {
                Map<Integer, String> otherDiscrepencies = discrepancyPositions.get(type2);
                if (otherDiscrepencies.containsKey(pos) && discrepencies.get(pos).equals(otherDiscrepencies.get(pos))) {
                    isOK = true;
                }
            }
            if (!isOK) {
                diffCount++;
                String coverage= String.valueOf(matchStatistics.getCoverageString().charAt(pos));
                // A strong position has a coverage mark of " " or ".", or a digit of at least 5.
                if(coverage.equals(" ") || coverage.equals(".") || Integer.valueOf(coverage) >= 5) strongCount++;
            }
        }
        if(strongCount > 2) return false; 
        return true;
    }
    

    /**
     * Matches whose gene prefix before "*" is one of the locus's other type names become other
     * candidates. All the rest are main candidates.
     */
    private static void setCanadidateResult(Map<String, MatchStatistics> matches, LocusExon locusExon, LocusExonResult sampleExonResult) {
        List<String> otherTypeNames = locusExon.getOtherTypeNames();
        for (String type : matches.keySet()) {
            if (otherTypeNames.contains(type.split("\\*")[0])) {
                sampleExonResult.addOtherCandidateTypes(type);
            } else {
                sampleExonResult.addCandidateTypes(type);
            }
        }
    }

    /**
     * Draws the chart grid, one row per match in map order, a log line under the chart, and then
     * the ranking and alignment tables.
     */
    private static void drawImage(File outputImage, Map<String, MatchStatistics> matches, LocusExonResult sampleExonResult, String refString, LocusExon locusExon, String sample) {
        BufferedImage bufferedImage = initializeBufferedImage(matches.size(), locusExon, refString);
        Graphics2D graphics2D = initializeGraphics2D(bufferedImage);
        drawGrid(graphics2D, bufferedImage, matches.size(), sample, locusExon);
        int i = 0;
        for (String type : matches.keySet()) {
            drawType(graphics2D, bufferedImage, type, matches.get(type), sampleExonResult, i, matches.size(), matches, locusExon);
            i++;
        }
        //log
        graphics2D.setColor(Color.BLACK);
        int yanchor = getChartHeight(matches.size());
        if (sampleExonResult.getLog() != null) {
            graphics2D.drawString((sampleExonResult.isFirm() ? "Log: Confirmed. " : "Warning: ") + sampleExonResult.getLog() + (sampleExonResult.getDataUsed() == null ? "" : ", " + sampleExonResult.getDataUsed()), 20, yanchor + 40);
        } else {
            graphics2D.drawString((sampleExonResult.isFirm() ? "Log: Confirmed" : "Warning: Unsure") + (sampleExonResult.getDataUsed() == null ? "" : ", " + sampleExonResult.getDataUsed()), 20, yanchor + 40);
        }
        //table and alignment
        drawRankingTable(graphics2D, bufferedImage, matches, sampleExonResult, locusExon);
        drawAlignmentTable(graphics2D, bufferedImage, matches, sampleExonResult, refString, locusExon);
        writeImageToFile(bufferedImage, outputImage);
        // Both URLs store only the image file name, not its directory.
        sampleExonResult.setCoverageUrl(outputImage.getName());
        sampleExonResult.setDetailUrl(outputImage.getName());
    }

}
