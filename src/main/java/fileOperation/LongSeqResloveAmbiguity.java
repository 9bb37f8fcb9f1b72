/*
 * Assigns HLA types to each sample's contig sequences by aligning them with the external
 * cross_match program against a reduced reference set, then reports per locus the best-scoring
 * type, its mismatches and sibling alleles it cannot tell apart. main reads a raw type report to
 * learn each sample's candidate types, groups the input FASTA and its .qual companion by sample,
 * and for each reported sample calls runTyping and then AnalyzeTypingResult. runTyping writes
 * temporary query and reference FASTA files, runs cross_match, and parses its summary and
 * discrepancy lines into OneMatch objects keyed by contig. AnalyzeTypingResult keeps one best
 * match per contig, filters it by score and mismatch, and uses the per-locus alignment files in
 * alignmentDir to find haplotype ambiguities and name exon/intron regions. All rows go into one
 * shared StringBuilder that main writes out at the end.
 */
package fileOperation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;
import misc.SystemCommand;

public class LongSeqResloveAmbiguity {

    public final static String[] CI_LOCUS = { "A", "B", "C" };
    public final static String[] CII_LOCUS = { "DPB1", "DQB1" };
    
    /**
     * Exclusive lower bound on the alignment score in passQcheck: a score of exactly 2500 is
     * rejected.
     */
    public static int MATCH_MIN_SCORE = 2500;
    /**
     * Upper bound, inclusive, on the summed substitution, deletion and insertion columns of a
     * cross_match summary line, in the same units as those columns.
     */
    public static double PERCENT_MISMATCH = 0.20;
    
    /**
     * Text that marks an alignment summary line in cross_match output; runTyping only accepts it
     * when it appears after the first character of the line.
     */
    static String LABEL = "Barcode";

    /**
     * Arguments in order: input FASTA, full reference rule set FASTA, directory of per-locus
     * alignment files, output table, raw type report.
     */
    public static void main(String[] args) throws Exception {

        File inputFasta = new File(args[0]);
        
        File ruleSetFile = new File(args[1]);
        
        File alignmentDir = new File(args[2]);
        
        File outputFile = new File(args[3]);
        
        File rawTypeReport = new File(args[4]);
        
        Map<String, List<String>> rawTypes = parseRawReport(rawTypeReport);
        
        // Header for the eight tab-separated columns that AnalyzeTypingResult writes for each
        // reported match.
        StringBuilder resultBuilder = new StringBuilder();
        resultBuilder.append("Sample").append("\t");
        resultBuilder.append("Locus").append("\t");
        resultBuilder.append("Contig").append("\t");
        resultBuilder.append("Type").append("\t");
        resultBuilder.append("Score").append("\t");
        resultBuilder.append("%MisMatch").append("\t");
        resultBuilder.append("HaploidAmbiguity").append("\t");
        resultBuilder.append("MismatchDetail").append("\n");
        
        
        // Both maps are keyed by the sample name that getSampleName derives from each read id, so
        // a sample's sequences and qualities share the same keys.
        Map<String, Map<String, String>> inputBySample = getSequenceFromFasta(inputFasta);
        Map<String, Map<String, String>> inputQualityBySample = getSequenceFromFasta(new File(inputFasta.getAbsolutePath()+".qual"));
        
        for(String sample : inputBySample.keySet()){
            // Report names may lack the "_s" suffix, so a sample such as "150_s" also matches a
            // report entry "150" when the exact name is absent.
            String shortName = sample.replace("_s", "");
            if(rawTypes.containsKey(sample)){
                System.out.println("start typing sample "+sample);
                Map<String, List<OneMatch>> SampleResult = runTyping(sample, inputBySample.get(sample), inputQualityBySample.get(sample), ruleSetFile, rawTypes.get(sample), resultBuilder);
                AnalyzeTypingResult(SampleResult, sample, resultBuilder, alignmentDir);
            }else if(rawTypes.containsKey(shortName)){
                System.out.println("start typing sample "+sample);
                Map<String, List<OneMatch>> SampleResult = runTyping(sample, inputBySample.get(sample), inputQualityBySample.get(sample), ruleSetFile, rawTypes.get(shortName), resultBuilder);
                AnalyzeTypingResult(SampleResult, sample, resultBuilder, alignmentDir);
            }else{
                System.out.println("skip "+sample);
            }
        }
        FileManager.writeTextFile(outputFile, resultBuilder.toString(), true);
        
    }
    
    /**
     * Collects candidate types per sample from the rows that follow the "Sample ID" header line.
     * For a row "S12-x A A*01:01 A*02:01" the name is "S12" and both types are added. The second
     * type is skipped if it is already present, but the first is not checked.
     */
    private static Map<String, List<String>> parseRawReport(File rawTypeReport) {
        
        Map<String, List<String>> rawTypes = new HashMap<String, List<String>>();
        
        boolean startRecord = false;
        String[] lines = FileManager.readTextFile(rawTypeReport).split("\n");
        for(String line : lines){
            if(line.indexOf("Sample ID") >= 0){
                startRecord = true;
            }else if(startRecord){
                String[] items = line.split("\\s+");
                // Rows need at least two columns; a row is dropped when its locus column contains
                // "-CIP_" after its first character.
                if(items.length >= 2 && items[1].indexOf("-CIP_") <= 0){
                    String locus = items[1].trim();
                    String name = correctName(items[0].trim());
                    
                    // The sample gets an entry even when none of its rows is an A, B or C row, so
                    // a sample with only other loci still passes main's check with an empty
                    // candidate list.
                    if(!rawTypes.containsKey(name)){
                        System.out.println(" rawTypes "+name);
                        rawTypes.put(name, new ArrayList<String>());
                    }
                    if( (locus.equals("A") || locus.equals("B") || locus.equals("C")) && items.length >= 4){
                        rawTypes.get(name).add(items[2].trim());
                        String type2 = items[3].trim();
                        if(!rawTypes.get(name).contains(type2)){
                            rawTypes.get(name).add(type2);
                        }
                    }
                }
            }
        }

        return rawTypes;
    }
    
    /**
     * Keeps only the part before the first '-', e.g. "S12-x-1" becomes "S12", so report names line
     * up with the FASTA sample names.
     */
    private static String correctName(String fullName) {
        return fullName.split("-")[0];
    }
    /**
     * Works in two passes. First, each contig keeps only its best-scoring match; if that match
     * passes the quality check, its haplotype ambiguities are found and it is filed under its
     * locus. Second, each locus emits one row per match, formatted from whichever strand exists.
     */
    private static void AnalyzeTypingResult(Map<String, List<OneMatch>> sampleResult, String sample, StringBuilder resultBuilder, File alignmentDir) {
        Map<String, List<OneMatch>> SampleResultByLocus = initLocusResultMap();
        
        for(String seqName : sampleResult.keySet()){
            List<OneMatch> matches = sampleResult.get(seqName);
            
            OneMatch bestTargetMatch = getBestTarget(matches);
            if(passQcheck(bestTargetMatch)){
                checkHapAmbiguity(bestTargetMatch, alignmentDir);
                addToResult(bestTargetMatch, SampleResultByLocus);
            }
        }
        
        for(String locus : SampleResultByLocus.keySet()){
            List<OneMatch> matches = SampleResultByLocus.get(locus);
            StringBuilder matchInfo = new StringBuilder();
            for(OneMatch match : matches){
                // Discrepancies are labelled before resetHapAmbiguity can swap the reported type,
                // so exon/intron lookup uses the allele the contig was actually aligned to.
                String discrepencyOutput = logDiscrepencies(match, alignmentDir);
                
                if(match.getHapAmbiguities()!=null){
                    String type = match.isForwardExist()?match.getForwardType():match.getReverseType();
                    resetHapAmbiguity(match, type);
                }
                matchInfo.append(sample).append("\t");
                matchInfo.append(locus).append("\t");
                String contigFullName = match.isForwardExist()? match.getForwardFullName():match.getReverseFullName();
                matchInfo.append(extractContig(contigFullName)).append("\t");
                matchInfo.append(match.isForwardExist()?match.getForwardType():match.getReverseType()).append("\t");
                matchInfo.append(match.isForwardExist()?match.getForwardScore():match.getReverseScore()).append("\t");
                matchInfo.append(match.isForwardExist()?match.getForwardMisMatch():match.getReverseMisMatch()).append("\t");
                matchInfo.append(match.getHapAmbiguities()==null?"":match.getHapAmbiguities()).append("\t");
                matchInfo.append(discrepencyOutput).append("\n");
            }
            // A locus with no passing match still gets two rows holding only the sample and locus.
            if(matches.size()==0){
                resultBuilder.append(sample).append("\t");
                resultBuilder.append(locus).append("\n");
                resultBuilder.append(sample).append("\t");
                resultBuilder.append(locus).append("\n");
            }else if(matches.size()==1){
                resultBuilder.append(matchInfo.toString());
            }else{
                resultBuilder.append(matchInfo.toString());
            }
        }
    }
    

    /**
     * Returns the last underscore-separated field of the contig name, e.g. "151" for
     * "Barcode01--s150_2_c23-17_ins_151".
     */
    private static Object extractContig(String contigFullName) {
        String[] items = contigFullName.split("_");
        return items[items.length-1];
    }

    private static String logDiscrepencies(OneMatch match, File alignmentDir) {
        List<Discrepancy> discrepencies = match.isForwardExist()?match.getForDiscrepencies():match.getRevDiscrepencies();
        
        if(discrepencies == null || discrepencies.size()==0){
            return "";
        }else{
            StringBuilder log = new StringBuilder();
            String type = match.isForwardExist()?match.getForwardType():match.getReverseType();
            File alignmentFile = getLocusAlignmentFile(match, alignmentDir);
            for(Discrepancy d : discrepencies){
                log.append(d.getType());
                log.append("(").append(d.getQueryQuality()).append(")");
                if(d.getCount() > 1){
                    log.append("-").append(d.getCount());
                }
                log.append("@").append(findExonIntron(d.getTargetPosition(), type, alignmentFile));
                log.append("-").append(d.getTargetPosition());
                log.append(",");
            }
            
            return log.toString();
        }
    }
    
    /**
     * Finds the first alignment entry whose header starts with the type, then walks its columns
     * until the ungapped 1-based position equals targetPosition. The number of '|' passed picks
     * the region name. For "AC|GT" and position 3, the walk stops at G with spacerCount 1, which
     * gives "exon1". If the position is never reached, the counts for the whole row are used.
     */
    private static String findExonIntron(int targetPosition, String type, File alignmentFile) {
        Map<String, String> seqs = loadGroupSequences(type, alignmentFile);
        String sequence = null;
        for(String seq : seqs.values()){
            sequence = seq;
            break;
        }
        // '|' separates exon/intron regions, '.' marks alignment padding
        int spacerCount = 0;
        int deletionCount = 0;
        for(int i=0;i<sequence.length(); i++){
            if(sequence.charAt(i) == '|'){
                spacerCount +=1 ;
            }else if (sequence.charAt(i)== '.'){
                deletionCount +=1;
            }
            // Ungapped 1-based position of column i: the column index plus one, minus every
            // separator and padding column seen so far.
            if(i-spacerCount-deletionCount+1 == targetPosition){
                break;
            }
        }
        String exon = "";
        if(isCI(type)){
            exon = getCIexon(spacerCount, type);
        }else{
            exon = getCIIexon(spacerCount, type);
        }
        return exon;
    }

    /**
     * Maps the number of region separators passed to a class II region name. DPB types end at
     * 3'UTR after ten separators; other types continue through intron5 and exon6. Any count above
     * 12 gives an empty string.
     */
    private static String getCIIexon(int spacerCount, String type) {
        
        if (spacerCount == 0){
            return ("5'UTR");
        }
        else if (spacerCount == 1){
            return ("exon1");
        }
        else if (spacerCount == 2){
            return ("intron1");
        }
        else if (spacerCount == 3){
            return ("exon2");
        }
        else if (spacerCount == 4){
            return ("intron2");
        }
        else if (spacerCount == 5){
            return ("exon3");
        }
        else if (spacerCount == 6){
            return ("intron3");
        }
        else if (spacerCount == 7){
            return ("exon4");
        }
        else if (spacerCount == 8){
            return ("intron4");
        }
        else if (spacerCount == 9){
            return ("exon5");
        }
        else if (spacerCount == 10){
            // For DPB types, ten separators already reach the 3'UTR.
            if (type.startsWith("DPB")){
                return ("3'UTR");
            }else{
                return ("intron5");
            }
        }
        else if (spacerCount == 11){
            return ("exon6");
        }
        else if (spacerCount == 12){
            return ("3'UTR");
        }
        else{
            return("");
        }
    }

    private static String getCIexon(int spacerCount, String type) {
        
        if (spacerCount == 0){
            return ("5'UTR");
        }
        else if (spacerCount == 1){
            return ("exon1");
        }
        else if (spacerCount == 2){
            return ("intron1");
        }
        else if (spacerCount == 3){
            return ("exon2");
        }
        else if (spacerCount == 4){
            return ("intron2");
        }
        else if (spacerCount == 5){
            return ("exon3");
        }
        else if (spacerCount == 6){
            return ("intron3");
        }
        else if (spacerCount == 7){
            return ("exon4");
        }
        else if (spacerCount == 8){
            return ("intron4");
        }
        else if (spacerCount == 9){
            return ("exon5");
        }
        else if (spacerCount == 10){
            return ("intron5");
        }
        else if (spacerCount == 11){
            return ("exon6");
        }
        else if (spacerCount == 12){
            return ("intron6");
        }
        else if (spacerCount == 13){
            return ("exon7");
        }
        else if (spacerCount == 14){
            // For B types, fourteen separators already reach the 3'UTR; A and C continue to
            // intron7 and exon8.
            if (type.startsWith("B")){
                return ("3'UTR");
            }else{
                return ("intron7");
            }
        }
        else if (spacerCount == 15){
            return ("exon8");
        }
        else if (spacerCount == 16){
            return ("3'UTR");
        }
        else{
            return("");
        }
    }

    private static boolean isCI(String type) {
        if(type.startsWith("A*") || type.startsWith("B*") || type.startsWith("C*")){
            return true;
        }
        return false;
    }

    /**
     * Maps a type such as "A*01:01" to "A.fa" inside alignmentDir, using the text before the '*'.
     */
    private static File getLocusAlignmentFile(OneMatch match, File alignmentDir) {
        String type = match.isForwardExist()?match.getForwardType():match.getReverseType();
        String[] items = type.split("\\*");
        File alignmentFile = new File(alignmentDir,items[0]+".fa");
        return alignmentFile;
    }

    /**
     * Runs only for four-field names such as "A*01:01:02:02". It loads every alignment entry that
     * shares the first three fields, here "A*01:01:02". A sibling counts as a haplotype ambiguity
     * when none of its differences from the matched allele falls inside the aligned target region
     * and away from a known discrepancy. Each such sibling is appended to a comma-separated list
     * on the match.
     */
    private static void checkHapAmbiguity(OneMatch match, File alignmentDir) {
        String type = match.isForwardExist()?match.getForwardType():match.getReverseType();
        String[] items = type.split("\\*");
        String[] nameFields = items[1].split(":");
        if(nameFields.length == 4){//HLA-A*01:01:02:02NXN
            
            String gName = items[0]+"*"+nameFields[0]+":"+nameFields[1]+":"+nameFields[2];
            File alignmentFile = new File(alignmentDir,items[0]+".fa");
            Map<String, String> seqs = loadGroupSequences(gName, alignmentFile);
            System.out.println("\tcheck ambiguity for "+type + " -- memebers of "+gName +" -- "+seqs.keySet().toString());
            
            // The reported type must appear as an exact header in the group, because every sibling
            // is compared with this row.
            String anchorSeq = seqs.get(type);
            for(String typeName : seqs.keySet()){
                if(typeName.equals(type)){
                    continue;
                }
                
                Map<Integer, String> difference = loadSeqDiff(anchorSeq, seqs.get(typeName));
                System.out.println("\t\t"+typeName+" "+difference.keySet().toString());
                if(!matchRegionShowDifference(match, difference, anchorSeq, seqs.get(typeName))){
                    System.out.println("\t\t find hap ambiguity : "+typeName);
                    if(match.getHapAmbiguities()==null){
                        match.setHapAmbiguities(typeName);
                    }else{
                        match.setHapAmbiguities(match.getHapAmbiguities()+","+typeName);
                    }
                }
            }
        }
        
    }

    /**
     * Makes the character-wise smallest name among the reported type and its ambiguities the
     * reported type. The rest, including the old type, become the sorted ambiguity list. For type
     * "A*01:01:01:02" with "A*01:01:01:01,A*01:01:01:03", the type becomes "A*01:01:01:01" and the
     * list becomes "A*01:01:01:02,A*01:01:01:03". Nothing changes when the reported type is
     * already the smallest.
     */
    private static void resetHapAmbiguity(OneMatch match, String type) {
        
        String minType = type;
        
        String[] ambTypes = match.getHapAmbiguities().split(",");

        
        for(String ambType : ambTypes){
            // String.compareTo orders by character code, not by the numeric value of each field.
            if(ambType.compareTo(minType) < 0){
                minType = ambType;
            }
        }

        if(!minType.equals(type)){
            List<String> newAmbTypes = new ArrayList<String>();

            for(String ambType : ambTypes){
                if(!ambType.equals(minType)){
                    newAmbTypes.add(ambType);
                }
            }
            newAmbTypes.add(type);
            Collections.sort(newAmbTypes);
            
            if(match.isForwardExist()){
                match.setForwardType(minType);
            }else{
                match.setReverseType(minType);
            }
            // The list is cleared first so the loop below can rebuild it with the same
            // null-then-append joining used in checkHapAmbiguity.
            match.setHapAmbiguities(null);
            for(String ambType : newAmbTypes){
                if(match.getHapAmbiguities()==null){
                    match.setHapAmbiguities(ambType);
                }else{
                    match.setHapAmbiguities(match.getHapAmbiguities()+","+ambType);
                }
            }
        }
    }

    /**
     * Returns true on the first alignment column where the sibling differs, whose 1-based ungapped
     * position lies within the match's target start and end, and which is not already a
     * discrepancy of the match. For target 100 to 900 and a difference at column 520 with 20
     * padding columns before it, the real position is 500 and the 1-based position is 501, so it
     * counts unless a discrepancy sits at 501.
     */
    private static boolean matchRegionShowDifference(OneMatch match, Map<Integer, String> difference, String anchorSeq, String seq) {
        int targetStart = match.isForwardExist()?match.getForwardTargetStart():match.getReverseTargetStart();
        int targetEnd =  match.isForwardExist()?match.getForwardTargetEnd():match.getReverseTargetEnd();
        
        List<Discrepancy> discrepencies = match.isForwardExist()?match.getForDiscrepencies():match.getRevDiscrepencies();
        
        System.out.println("\t\ttargetStart="+targetStart+", targetEnd="+targetEnd);
        
        for(Integer pos : difference.keySet()){
            int realPosition = covertToRealPosition(anchorSeq, pos);
            if(realPosition+1 >= targetStart && realPosition+1 <= targetEnd){
                // A position where the contig already disagrees with the anchor cannot separate
                // the anchor from the sibling, so it is ignored.
                if(!inDiscrepancyList(realPosition, discrepencies)){
                    System.out.println("\t\tfindDiff at "+realPosition);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares against realPosition plus one because realPosition is 0-based and discrepancy
     * target positions are 1-based.
     */
    private static boolean inDiscrepancyList(int realPosition,
            List<Discrepancy> discrepencies) {
        
        for(Discrepancy d : discrepencies){
            if(d.getTargetPosition()==realPosition+1){
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the '.' padding before column pos, so column 5 of "AC..GT" becomes position 3. '|'
     * separators are removed as well, as in findExonIntron.
     */
    private static int covertToRealPosition(String anchorSeq, Integer pos) {
        int paddingCount = 0;
        for(int i=0;i<pos; i++){
            if(anchorSeq.charAt(i) == '.' || anchorSeq.charAt(i) == '|'){
                paddingCount += 1;
            }
        }
        return pos - paddingCount;
    }

    /**
     * Records the sibling's character at each column, up to the shorter row, where the two rows
     * differ. A '*' in either row excludes that column. Keys stay in column order because the map
     * is a LinkedHashMap.
     */
    private static Map<Integer, String> loadSeqDiff(String anchorSeq, String seq) {
        Map<Integer, String> difference = new LinkedHashMap<Integer, String>();
        for(int i=0;i<anchorSeq.length() && i<seq.length(); i++){
            if(anchorSeq.charAt(i) != '*' && seq.charAt(i) != '*' && anchorSeq.charAt(i) != seq.charAt(i)){
                difference.put(i, String.valueOf(seq.charAt(i)));
            }
        }
        return difference;
    }

    /**
     * Collects each header that starts with ">" plus gName, together with the line after it, with
     * the '>' removed from the name. Reading stops at the first other header after a match, so
     * group members must be adjacent in the file. The last line is never examined as a header.
     */
    private static Map<String, String> loadGroupSequences(String gName, File ruleSetFile) {
        
        Map<String, String> seqs = new LinkedHashMap<String, String>();
        boolean find = false;
        String[] lines = FileManager.readTextFile(ruleSetFile).split("\n");
        for(int i=0;i<lines.length-1;i++){
            if(lines[i].startsWith(">" + gName)){
                seqs.put(lines[i].trim().substring(1), lines[i+1].trim());
                find = true;
            }
            
            if(lines[i].startsWith(">") && !lines[i].startsWith(">" + gName) && find){
                break;
            }
        }
        return seqs;
    }

    /**
     * The locus is the text before '*'. Types whose locus is not one of the five preset keys, such
     * as a DRB1 type, are silently dropped.
     */
    private static void addToResult(OneMatch bestTargetMatch,
            Map<String, List<OneMatch>> sampleResultByLocus) {
        
        String type = bestTargetMatch.isForwardExist()?bestTargetMatch.getForwardType():bestTargetMatch.getReverseType();
        
        String locus = type.split("\\*")[0];
        
        if(sampleResultByLocus.containsKey(locus)){
            sampleResultByLocus.get(locus).add(bestTargetMatch);
        }
    }

    /**
     * Judges the strand with the higher score; on a tie the reverse strand's mismatch is used. For
     * example, score 3000 with mismatch 0.15 passes, while score 2500 fails because the bound is
     * exclusive.
     */
    private static boolean passQcheck(OneMatch match) {
        
        int score = match.getForwardScore()>match.getReverseScore()?match.getForwardScore():match.getReverseScore();
        
        double mismatch = match.getForwardScore()>match.getReverseScore()?match.getForwardMisMatch():(match.getReverseMisMatch());
        
        if(score > MATCH_MIN_SCORE && mismatch <= PERCENT_MISMATCH){
            return true;
        }else{
            return false;
        }
    
    }

    /**
     * Picks the match with the highest score over both strands, skipping a strand whose exist flag
     * is false. The strict comparison keeps the earlier match on ties. The result is null if the
     * list is empty or no score exceeds zero.
     */
    private static OneMatch getBestTarget(List<OneMatch> matches) {
        OneMatch bestTarget = null;
        int score = 0;
        for(OneMatch match : matches){
            if(match.isForwardExist() && match.getForwardScore()>score){
                score = match.getForwardScore();
                bestTarget = match;
            }
            if(match.isReverseExist() && match.getReverseScore()>score){
                score = match.getReverseScore();
                bestTarget = match;
            }
        }
        return bestTarget;
    }

    private static Map<String, List<OneMatch>> initLocusResultMap() {
        Map<String, List<OneMatch>> SampleResultByLocus = new LinkedHashMap<String, List<OneMatch>>();
        for(String locus : CI_LOCUS){
            SampleResultByLocus.put(locus, new ArrayList<OneMatch>());
        }
        for(String locus : CII_LOCUS){
            SampleResultByLocus.put(locus, new ArrayList<OneMatch>());
        }

        return SampleResultByLocus;
    }

    /**
     * Writes the sample's reads and qualities to temporary files and builds a reference file
     * holding only members of the sample's candidate types. It then runs cross_match twice and
     * builds matches from the first run's output. Each summary line starts a new OneMatch under
     * its query name. The 5-field lines that follow are discrepancies attached to that most recent
     * match.
     */
    private static Map<String, List<OneMatch>> runTyping(String sample, Map<String, String> sequences,  Map<String, String> qualities, File ruleSetFile, List<String> rawTypes, StringBuilder resultBuilder) throws Exception {
        
        
        File tmpFile = createQueryFile(sequences, qualities);

        File subRuleSetFile = createSubRulesetFile(rawTypes, ruleSetFile);
        
        File matchResult = runCrossMatch(tmpFile, subRuleSetFile);
        
        File detailMatchResult = runDetailedCrossMatch(tmpFile, subRuleSetFile);
        
        
        String[] lines = FileManager.readTextFile(matchResult).split("\n");
        boolean startRecord = false;
        
        OneMatch aMatch = null;
        
        String fullName = null;
        
        Map<String, List<OneMatch>> SampleResult = new HashMap<String, List<OneMatch>>();
        for(String line : lines){
            
            if(line.indexOf(LABEL) > 0 && line.trim().split("\\s+").length >= 12){
                String[] items = line.trim().split("\\s+");
                startRecord = true;
                fullName = items[4].trim();
                aMatch = populateAmatch(line);
                if(!SampleResult.containsKey(fullName)){
                    SampleResult.put(fullName, new ArrayList<OneMatch>());
                }
                SampleResult.get(fullName).add(aMatch);

            }else if(startRecord && line.trim().split("\\s+").length == 5){
                populateDiscrepency(aMatch,line, fullName);
            }
        }
        
        // The second run's output is only echoed to the console; it does not change the returned
        // matches.
        String[] lines2 = FileManager.readTextFile(detailMatchResult).split("\n");
        for(String line : lines2){
            if(line.indexOf(LABEL) > 0 && line.trim().split("\\s+").length >= 12){
                System.out.println(line);
            }else if(startRecord && line.trim().split("\\s+").length == 5){
                System.out.println(line);
            }
        }
        
        
        return SampleResult;
    }



    /**
     * Same alignment as runCrossMatch, with an added minimum score of 2500 and a mask level of
     * 101. The command runs through "bash -c" so that the shell's ">" redirection sends
     * cross_match's standard output into the temporary file.
     */
    private static File runDetailedCrossMatch(File fastaFile, File ruleSetFile) throws Exception {
        File tmpFile = File.createTempFile("out", "txt");
        tmpFile.deleteOnExit();
        String cmd = "/genome/bin/cross_match -minmatch 200 -minscore 2500 -masklevel 101 -discrep_lists "+fastaFile.getAbsolutePath()+" "+ruleSetFile.getAbsolutePath()+" > "+tmpFile.getAbsolutePath();
        String[] commandArray = { "bash", "-c", cmd };
        SystemCommand command = new SystemCommand(commandArray, null, false);
        command.makeItSo();
        return tmpFile;
    }

    /**
     * Sequences gathered for several candidate types share one map, so a member reached through
     * two types is written once.
     */
    private static File createSubRulesetFile(List<String> rawTypes, File ruleSetFile) throws Exception {
        Map<String, String> seqences = new LinkedHashMap<String, String>();
        for(String type : rawTypes){
            getAllMemeberSequences(ruleSetFile, type, seqences);
        }
        File tempRuleFile = writeOutSequences(seqences);
        return tempRuleFile;
    }

    private static File writeOutSequences(Map<String, String> seqences) throws Exception {
        StringBuilder builder = new StringBuilder();
        File tmpFile = File.createTempFile("rule", "fa");
        tmpFile.deleteOnExit();
        for(String name : seqences.keySet()){
            builder.append(">").append(name).append("\n");
            builder.append(seqences.get(name)).append("\n");
        }
        
        FileManager.writeTextFile(tmpFile, builder.toString(), true);
        return tmpFile;
    }

    /**
     * Assumes the file alternates strictly between header and sequence lines from the first line,
     * so it steps two lines at a time. It collects every entry whose name starts with the type,
     * e.g. "A*01:01" also collects "A*01:01:01:01". It stops at the first non-matching entry after
     * a match, so members must be adjacent.
     */
    private static void getAllMemeberSequences(File hapFile, String type, Map<String, String> seqences) {
        String[] lines = FileManager.readTextFile(hapFile).split("\n");
        boolean findType = false;
        for(int i=0;i<lines.length;i++,i++){
            String name = lines[i].substring(1);
            if(name.indexOf(type)==0){
                findType = true;
                seqences.put(name, lines[i+1]);
            }else if(findType){
                break;
            }
        }
    }

    /**
     * Parses one discrepancy line of the cross_match output and attaches it to
     * the forward or reverse side of the match whose full name equals fullName.
     * Only substitution (S), insertion (I) and deletion (D) lines are used.
     */
    private static void populateDiscrepency(OneMatch match, String line, String fullName) {
        
        System.out.println("--------"+line);
        
        String[] items = line.trim().split("\\s+");
        
        // Other 5-field lines after a summary line are ignored.
        if(items[0].charAt(0) == 'S' || items[0].charAt(0) == 'I' || items[0].charAt(0) == 'D'){
            Discrepancy dis = generateDiscrepancy(items);
            if(match.getForwardFullName()!=null && match.getForwardFullName().equals(fullName)){
                System.out.println("-------- add to for "+line);
                match.addForDiscrepencies(dis);
            }else if(match.getReverseFullName()!=null && match.getReverseFullName().equals(fullName)){
                System.out.println("-------- add to rev "+line);
                match.addRevDiscrepencies(dis);
            }else{
                System.out.println("error in parsing discrep !!!!!!!!!!!!");
            }
        }
    }
    
    /**
     * Populates a new OneMatch from a cross_match alignment summary line;
     * a "C" in the ninth column marks a reverse-complement match.
     */
    private static OneMatch populateAmatch(String line) {
        
        String[] items = line.trim().split("\\s+");
        
        String fullName = items[4].trim();

        getSampleName(fullName);
        
        // On a complement line the target name moves one column right and the target coordinates
        // are read from different columns: start from the thirteenth field and end from the
        // twelfth.
        boolean isRevComp = items[8].trim().equals("C");
        String type = isRevComp?items[9].trim():items[8].trim();
        
        OneMatch aMatch = new OneMatch();
        aMatch.setName(fullName);
        if(isRevComp){
            aMatch.setReverseExist(true);
            aMatch.setReverseType(type);
            aMatch.setReverseScore(Integer.valueOf(items[0].trim()));
            aMatch.setReverseTargetStart(Integer.valueOf(items[12].trim()));
            aMatch.setReverseTargetEnd(Integer.valueOf(items[11].trim()));
            aMatch.setReverseFullName(fullName);
            aMatch.setReverseStart(Integer.valueOf(items[5].trim()));
            aMatch.setReverseEnd(Integer.valueOf(items[6].trim()));
            // The mismatch value is the sum of the three percentage columns that follow the score,
            // and passQcheck compares it with PERCENT_MISMATCH.
            aMatch.setReverseMisMatch(Double.valueOf(items[1].trim())+Double.valueOf(items[2].trim())+Double.valueOf(items[3].trim()));
        }else{
            aMatch.setForwardExist(true);
            aMatch.setForwardType(type);
            aMatch.setForwardScore(Integer.valueOf(items[0].trim()));
            aMatch.setForwardTargetStart(Integer.valueOf(items[9].trim()));
            aMatch.setForwardTargetEnd(Integer.valueOf(items[10].trim()));
            aMatch.setForwardFullName(fullName);
            aMatch.setForwardStart(Integer.valueOf(items[5].trim()));
            aMatch.setForwardEnd(Integer.valueOf(items[6].trim()));
            aMatch.setForwardMisMatch(Double.valueOf(items[1].trim())+Double.valueOf(items[2].trim())+Double.valueOf(items[3].trim()));
        }
        return aMatch;
    }

    /**
     * Parses fields such as ["D-3", "120", "G(25)", "514", name]. A first field longer than one
     * character carries a count starting at its third character, here 3. The third field gives
     * base "G" and quality 25.
     */
    private static Discrepancy generateDiscrepancy(String[] item) {
        int count = 1;
        if(item[0].trim().length()>1){
            count = new Integer(item[0].trim().substring(2));
        }
        String base = item[2].trim().substring(0, item[2].indexOf("("));
        int qual = new Integer(item[2].trim().substring(item[2].indexOf("(")+1,item[2].indexOf(")")));
        Discrepancy dis = new Discrepancy(item[0].charAt(0), count, new Integer(item[1]), base, qual, new Integer(item[3]), item[4].trim());
        return dis;
    }

    /**
     * Runs cross_match with discrepancy lists and a 200 minimum match length, redirecting standard
     * output through bash into a temporary file that is deleted when the JVM exits.
     */
    private static File runCrossMatch(File fastaFile, File ruleSetFile) throws Exception {
        File tmpFile = File.createTempFile("out", "txt");
        tmpFile.deleteOnExit();
        String cmd = "/genome/bin/cross_match -minmatch 200 -discrep_lists "+fastaFile.getAbsolutePath()+" "+ruleSetFile.getAbsolutePath()+" > "+tmpFile.getAbsolutePath();
        String[] commandArray = { "bash", "-c", cmd };
        SystemCommand command = new SystemCommand(commandArray, null, false);
        command.makeItSo();
        return tmpFile;
    }

    /**
     * Writes single-line FASTA records and a matching quality file named by adding ".qual" to the
     * query path, the same naming main uses to find the input qualities. Both files are marked for
     * deletion when the JVM exits.
     */
    private static File createQueryFile(Map<String, String> sequences, Map<String, String> qualities) throws IOException{
        File tmpFile = File.createTempFile("seq", "fa");
        tmpFile.deleteOnExit();
        StringBuilder builder = new StringBuilder();
        for(String id : sequences.keySet()){
            builder.append(">").append(id).append("\n");
            builder.append(sequences.get(id)).append("\n");
        } 
        FileManager.writeTextFile(tmpFile, builder.toString(), true);
        File tmpQualityFile = new File(tmpFile.getAbsolutePath()+".qual");
        tmpQualityFile.deleteOnExit();
        StringBuilder qbuilder = new StringBuilder();
        for(String id : qualities.keySet()){
            qbuilder.append(">").append(id).append("\n");
            qbuilder.append(qualities.get(id)).append("\n");
        } 
        FileManager.writeTextFile(tmpQualityFile, qbuilder.toString(), true);
        return tmpFile;
    }
    
    /**
     * Expects each sequence on the single line after its header. A header on the last line is not
     * read. Reads are grouped by sample in file order, and a repeated read id keeps the last
     * sequence.
     */
    private static Map<String, Map<String, String>> getSequenceFromFasta(File fastaFile) {
        
        Map<String, Map<String, String>> inputBySample = new LinkedHashMap<String, Map<String, String>>();
        String[] lines = FileManager.readTextFile(fastaFile).split("\n");
        for(int i=0;i<lines.length-1;i++){
            String line = lines[i].trim();
            if(line.startsWith(">")){
                
                String id = line.substring(1);
                String sampleName = getSampleName(id);
                if(!inputBySample.containsKey(sampleName)){
                    inputBySample.put(sampleName, new LinkedHashMap<String, String>());
                }
                inputBySample.get(sampleName).put(id, lines[i+1].trim());
                
            }
        }
        System.out.println("sample size="+inputBySample.size());
        return inputBySample;
    }
    /**
     * >Barcode01--s150_2_c23-17_ins_151
     */
    private static String getSampleName(String id) {
        // For "Barcode01--s150_2_c23-17_ins_151", the text before "--" is "Barcode01"; removing
        // "Barcode" leaves the sample name "01".
        String name = id.split("--")[0].replace("Barcode","");
        return name;
    }

}
