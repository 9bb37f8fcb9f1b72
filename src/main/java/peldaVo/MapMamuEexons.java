/*
 * Reads transcript sequences from a FASTA file and assigns each one a type by matching it against
 * exon rule sets, one FASTA file per exon. For each exon file, searchExonSeq looks for exact
 * matches of every distinct exon sequence, forward or reverse complemented, and falls back to a
 * cross_match alignment when none match. Hits build up in seqHitMap, keyed by transcript and then
 * by exon name. resolveType takes the type names hit on exon2 (or exon3 when exon2 has no hit) as
 * candidates and narrows them exon by exon, recording exons that contradict every candidate.
 * writeOutput then writes one CSV row per transcript.
 */
package peldaVo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;
import misc.SystemCommand;

/**given 8 exon rule sets, map mamu transcripts to these exons to determine mamu type
 * reverse complemented exon sequences are searched too so that reverse match will be picked up
 * if an exon sequence matches perfectly, just give the matching segment
 * if no perfect match, use crossMatch to find best match.
 */
public class MapMamuEexons {

    /**
     * Prefix for the short names (RH1, RH2, ...) that exon sequences get before alignment.
     * ParseResult also uses it to spot alignment summary lines, but only where it occurs after the
     * first character of a line.
     */
    static String NAME_PREFIX="RH";

    public static void main(String[] args) throws Exception{
        File seqFile = new File (args[0]);  //soapRes.txt.mamuAonly.fa
        File exonDir = new File (args[1]);   //ruleset
        File resultFile = new File (args[2]);  //result file

        Map<String,String> mamuSeqs = FileManager.getSequencesFromFasta(seqFile);
        //Map seqName+exonName -> list<MatchNamePos>
        Map<String, Map<String,List<OneMatch>>> seqHitMap = new LinkedHashMap<String, Map<String,List<OneMatch>>> ();

        
        // args[1] must be a directory; for anything else listFiles returns null and the sort below
        // throws.
        File[] files = exonDir.listFiles(); 
        // Sorting puts exon1..exon8 in name order, so each transcript's inner LinkedHashMap holds
        // its exon keys in that order.
        Arrays.sort(files);
        //exonName -> <Seq,SeqName>
        Map<String,Map<String,String>>  exonSeqMap = new HashMap<String,Map<String,String>>();
        for(File exonFile:files){
            if(exonFile.getName().endsWith("fa")&&exonFile.getName().startsWith("exon")){
                System.out.println("search "+exonFile.getName());
                Map<String,String> exonSeq = FileManager.getSequencesFromFasta(exonFile);  //<name,seq>
                // Drops the last three characters, so "exon2.fa" becomes "exon2". resolveType and
                // writeOutput look up only the names "exon1" to "exon8".
                String mapExonName = exonFile.getName().substring(0,exonFile.getName().length()-3);
                // Keeps the unmerged name-to-sequence map. resolveAnchorType checks single type
                // names against its keys.
                exonSeqMap.put(mapExonName, exonSeq);
                // Identical sequences are searched once, and a hit on one carries all of its names
                // joined by "|".
                Map<String,String> mergedMap = mergeSequences(exonSeq);   //<seq, mergedNameString> in case seq is same
                searchExonSeq(mamuSeqs,mergedMap,mapExonName,seqHitMap);
            }
        }
        
        //main logic
        Map<String,List<String>> noMatchExonMap = new HashMap<String,List<String>>();  //if A2 is found to be A2 or 6, and all target exons do not have A2, throw it out
        // Also fills noMatchExonMap for every transcript, so it must run before writeOutput, which
        // reads that map for each row.
        Map<String,String> primaryTypeMap = resolveType(seqHitMap,exonSeqMap,noMatchExonMap);  //select the primary type and remove sub-type
        
        writeOutput(seqHitMap,primaryTypeMap,noMatchExonMap,mamuSeqs,resultFile);
    }

    //seqName: primaryType
    private static Map<String,String> resolveType(
            Map<String, Map<String, List<OneMatch>>> seqHitMap,
            Map<String, Map<String, String>> exonSeqMap,
            Map<String, List<String>> noMatchExonMap) {
        // Insertion order follows seqHitMap, which follows the order in which searchExonSeq met
        // the transcripts.
        Map<String,String> primaryTypeMap = new LinkedHashMap<String,String>();
        for(String seqName:seqHitMap.keySet()){
            // Every transcript gets a list here, even one with no anchor hit, so writeOutput never
            // finds a missing entry.
            if(!noMatchExonMap.containsKey(seqName)){
                noMatchExonMap.put(seqName,new ArrayList<String>());
            }
            Map<String,List<OneMatch>> oneSeqHitMap = seqHitMap.get(seqName);
            List<String> possibleTypes = getAnchorTypes(oneSeqHitMap); //exon2 if exit, otherwise exon3
            if(possibleTypes.size()==0){    //no anchor match
                // An empty type is written as "-", and the skipped-exon list stays empty.
                primaryTypeMap.put(seqName, "");
                continue;
            }
            // Exons are applied in order 1 to 8, and each can only shrink possibleTypes, so a
            // later exon judges only the candidates that earlier exons left. The anchor exon
            // removes nothing: all of its candidates are among its own hits.
            for(int exonNum=1;exonNum<=8;exonNum++){
                String exonName="exon"+exonNum;
                List<OneMatch> hitList = oneSeqHitMap.get(exonName);
                // An inner key exists only once a hit was added, so every list reaching the lines
                // below is non-empty.
                if(hitList==null) continue;  //no match for this exon
                List<String> allowedTypes = new ArrayList<String>();
                parseTypeNames(allowedTypes,hitList);
                resolveAnchorType(possibleTypes,allowedTypes,exonSeqMap.get(exonName),noMatchExonMap.get(seqName),exonName);
            }
            // resolveAnchorType never empties possibleTypes, so formatName always gets at least
            // one name here.
            primaryTypeMap.put(seqName, formatName(possibleTypes));
        }
        return primaryTypeMap;
    }

    /**
     * Joins with "|" by adding a separator after each name and cutting the last one off. Callers
     * pass only non-empty lists; an empty list would make substring(0,-1) throw.
     */
    private static String formatName(List<String> possibleTypes) {
        String ret="";
        for(String oneType:possibleTypes){
            ret+= oneType+"|";
        }
        return ret.substring(0,ret.length()-1);
    }

    /**
     * Example: candidates [A1,A2,A3]; this exon's rule set names A1 and A2 but not A3; the hits
     * allow A1. matchedList is [A2], so A2 is removed, leaving [A1,A3]. If nothing were allowed
     * and A3 were also in the rule set, matchedList would hold all three, and the exon would be
     * recorded instead of emptying the list.
     */
    private static void resolveAnchorType(List<String> possibleTypes,
            List<String> allowedTypes,
            Map<String, String> ruleSet, List<String> noMatchExonList,String exonName) {
        //if any type under possibleType is not contained within the ruleSet and not in the allowedType, remove it
        List<String> matchedList = new ArrayList<String>();
        for(String possibleType:possibleTypes){
            // A type with no sequence in this exon cannot be confirmed or refuted here, so it is
            // kept.
            if(!ruleSet.containsKey(possibleType)) continue;  //this type no relevant sequences in this exon
            if(allowedTypes.contains(possibleType)) continue;
            else matchedList.add(possibleType);   //not found in hit list
        }
        // Every candidate has a sequence in this exon, yet none was hit. The exon is recorded
        // under SkippedForResolving, and the candidates stay unchanged.
        if(matchedList.size()==possibleTypes.size()){
            noMatchExonList.add(exonName);
        }else{
            System.out.println("exonName "+exonName);
            // Removing through the iterator avoids a ConcurrentModificationException while walking
            // the same list.
            for(Iterator<String> it = possibleTypes.iterator();it.hasNext();){
                String oneType = it.next();
                if(matchedList.contains(oneType)){
                    System.out.println("remove "+oneType);
                    it.remove();
                }
            }
        }
    }

    /**
     * exon3 is consulted only when exon2 has no entry at all; with neither, the list comes back
     * empty.
     */
    private static List<String> getAnchorTypes(Map<String, List<OneMatch>> oneSeqHitMap) {
        List<String> anchorMatchNames = new ArrayList<String>();
        
        if(oneSeqHitMap.containsKey("exon2")){
            List<OneMatch> hitList = oneSeqHitMap.get("exon2");
            parseTypeNames(anchorMatchNames, hitList);
            System.out.println("exon2 "+anchorMatchNames.toString());
        }else if(oneSeqHitMap.containsKey("exon3")){
            List<OneMatch> hitList = oneSeqHitMap.get("exon3");
            parseTypeNames(anchorMatchNames, hitList);
            System.out.println("exon3 "+anchorMatchNames.toString());
        }
        return anchorMatchNames;
    }

    /**
     * Appends to the caller's list without removing duplicates. Merged names are split back on
     * "|", so hits "A1|A5" and "A2" give [A1,A5,A2].
     */
    private static void parseTypeNames(List<String> anchorMatchNames,
            List<OneMatch> hitList) {
        for(OneMatch hit:hitList){
            String[] items=hit.getTargetName().split("\\|");
            for(String splitItem:items){
                anchorMatchNames.add(splitItem);
            }
        }
        
    }

    private static void writeOutput(
            Map<String, Map<String, List<OneMatch>>> seqHitMap,
            Map<String, String> primaryTypeMap,
            Map<String, List<String>> noMatchExonMap,
            Map<String, String> mamuSeqs,File resultFile) {
        
        StringBuilder builder = new StringBuilder();
        //header
        builder.append("Name,").append("Size,").append("Type,").append("SkippedForResolving,");
        for(int i=1;i<=8;i++) builder.append("Exon"+i+",");
        builder.append("\n");
        
        for(String seqName:seqHitMap.keySet()){
            builder.append(seqName).append(",");
            // Every seqHitMap key was taken from mamuSeqs by searchExonSeq, so this lookup finds a
            // sequence.
            builder.append(mamuSeqs.get(seqName).length()).append(",");
            
            if(primaryTypeMap.get(seqName).length()==0) builder.append("-").append(",");  //no anchor match
            else builder.append(primaryTypeMap.get(seqName)).append(",");
            if(noMatchExonMap.get(seqName).size()==0) builder.append("-").append(",");
            else builder.append(formatName(noMatchExonMap.get(seqName))).append(",");
            for(int i=1;i<=8;i++){
                String exonName = "exon"+i;
                if(!seqHitMap.get(seqName).containsKey(exonName)){
                    builder.append("-").append(",");
                }else{
                    List<OneMatch> hitList = seqHitMap.get(seqName).get(exonName);
                    StringBuilder hitName = new StringBuilder();
                    for(OneMatch hit:hitList){
                        // Hits are joined by "&". A hit that has discrepancies is prefixed with
                        // "~" and followed by its list, e.g. "~A2(24S)&~A7(24S#49D)".
                        if(hit.getDiscrepencies().size()>0) hitName.append("~").append(hit.getTargetName()).append(formatDiscrep(hit.getDiscrepencies())).append("&");
                        else hitName.append(hit.getTargetName()).append("&");
                    }
                    // Cuts the trailing "&"; hitList always holds at least one hit, because an
                    // exon key is created only together with its first hit.
                    builder.append(hitName.toString().substring(0,hitName.toString().length()-1)).append(",");
                }
            }
            builder.append("\n");
        }
        
        System.out.println("write "+resultFile.getAbsolutePath());
        FileManager.writeTextFile(resultFile, builder.toString(),true);
        
    }

    //return targetPosition+type per discrepancy, e.g. (24S#49D)
    private static String formatDiscrep(List<Discrepancy> discrepencies) {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        for(Discrepancy d:discrepencies){
            builder.append(d.getTargetPosition()).append(d.getType()).append("#");
        }
        // Cuts the trailing "#" before closing the bracket. Only called with a non-empty list; an
        // empty one would give just ")".
        return  builder.toString().substring(0,builder.toString().length()-1)+")";
    }

    /**
     * For each transcript, each distinct exon sequence (a key of the merged map) is tried forward
     * first, and reverse complemented only if the forward search fails. Positions are 1-based: an
     * exon of 10 bases found at index 4 gives start 5 and end 5+10=15. indexOf reports only the
     * first occurrence.
     */
    private static void searchExonSeq(Map<String, String> mamuSeqs,
            Map<String, String> exonSeq, String mapExonName,
            Map<String, Map<String, List<OneMatch>>> seqHitMap) throws Exception{
        for(String seqName:mamuSeqs.keySet()){
            String seq = mamuSeqs.get(seqName);   //un-reversed seq
            if(!seqHitMap.containsKey(seqName)){
                seqHitMap.put(seqName,new LinkedHashMap<String,List<OneMatch>>());
            }
            // found covers all sequences of this exon file for one transcript. A single exact hit
            // is enough to skip the alignment fallback.
            boolean found=false;
            OneMatch matchInfo = null;
            for(String exonSeqName:exonSeq.keySet()){
                //exon8 is only searched within 100 bases of the sequence end (or of the start when reversed)
                if(mapExonName.equals("exon8")){
                    // Only the last 100 bases are searched for exon8 (or the first 100 for the
                    // reverse complement). A hit position is converted back to a 1-based position
                    // in the full sequence: index 5 in a 300-base sequence gives a start of
                    // 6+200=206. Sequences shorter than 100 bases are searched whole.
                    if(seq.substring(Math.max(0,seq.length()-100)).indexOf(exonSeqName)>=0){
                        found=true;
                        matchInfo = new OneMatch(1,exonSeqName.length(),(seq.substring(Math.max(0,seq.length()-100)).indexOf(exonSeqName)+1)+Math.max(0,seq.length()-100) ,
                                (seq.substring(Math.max(0,seq.length()-100)).indexOf(exonSeqName)+1+exonSeqName.length())+Math.max(0,seq.length()-100),
                                false);
                        collectMatches(exonSeq, mapExonName, seqHitMap, seqName,
                                matchInfo, exonSeqName);
                    }else if(seq.substring(0,Math.min(100,seq.length())).indexOf(FileManager.revCompSeq(exonSeqName))>=0){
                        found =true;
                        matchInfo = new OneMatch(1,exonSeqName.length(),(seq.substring(0,Math.min(100,seq.length())).indexOf(FileManager.revCompSeq(exonSeqName))+1) ,
                                (seq.substring(0,Math.min(100,seq.length())).indexOf(FileManager.revCompSeq(exonSeqName))+1+exonSeqName.length()),
                                true);
                        collectMatches(exonSeq, mapExonName, seqHitMap, seqName,
                                matchInfo, exonSeqName);
                    }
                    // Skips the whole-sequence search below, so exon8 is matched only within the
                    // end windows.
                    continue;
                }
                
                if(seq.indexOf(exonSeqName)>=0){    //matching
                    found =true;
                    matchInfo = new OneMatch(1,exonSeqName.length(),(seq.indexOf(exonSeqName)+1) ,(seq.indexOf(exonSeqName)+1+exonSeqName.length()),false);
                    collectMatches(exonSeq, mapExonName, seqHitMap, seqName,
                            matchInfo, exonSeqName);
                }else if(seq.indexOf(FileManager.revCompSeq(exonSeqName))>=0){
                    found =true;
                    matchInfo = new OneMatch(1,exonSeqName.length(),(seq.indexOf(FileManager.revCompSeq(exonSeqName))+1) ,
                            (seq.indexOf(FileManager.revCompSeq(exonSeqName))+1+exonSeqName.length()),true);
                    collectMatches(exonSeq, mapExonName, seqHitMap, seqName,
                            matchInfo, exonSeqName);
                }
            }
            // The alignment fallback runs once per transcript and exon file, and never for exon8.
            // An empty result leaves no entry for this exon.
            if(!found && !mapExonName.equals("exon8")){  //not found, search for similar using CrossMatch
            System.out.println(mapExonName+" findCloseMatch ");
                // Only the matches tied at the lowest total discrepancy come back.
                List<OneMatch> closeMatches = findCloseMatch(exonSeq,seqName,seq);
                System.out.println("closeMatches.size()="+closeMatches.size());
                for(OneMatch aMatch:closeMatches){
                    if(!seqHitMap.get(seqName).containsKey(mapExonName)){
                        seqHitMap.get(seqName).put(mapExonName, new ArrayList<OneMatch>());
                    }
                    seqHitMap.get(seqName).get(mapExonName).add(aMatch);
                }
            }
        }
        
    }

    /**
     * Exon sequences are written under short names, so the alignment output can be recognised by
     * NAME_PREFIX and mapped back afterwards. Each call writes two input files and one output
     * file; all are deleted only when the JVM exits.
     */
    private static List<OneMatch> findCloseMatch(Map<String, String> exonSeq,String seqName,String seq) throws Exception{
        //create ruleset.fa in ampliconOnly format
        File temp = File.createTempFile("ruleset", "fa");
        temp.deleteOnExit();
        // The map is rebuilt on each call, so short names are unique only within one exon file's
        // alignment.
        Map<String,String> fullName2ShortName = createNameMap(exonSeq);
        createRulesetFile(exonSeq,temp,fullName2ShortName);
        //create sequence file
        File temp2 = File.createTempFile("seq", "fa");
        temp2.deleteOnExit();
        createSeqFile(seqName,seq,temp2);
        //align using crossMatch
        File matchResult = alignByCrossmatch(temp2,temp);

        //parse result
        List<OneMatch> matches = ParseResult(matchResult,fullName2ShortName);
        
        return matches;
    }
    
    private static List<OneMatch> ParseResult(File matchResult, Map<String, String> fullName2ShortName) throws Exception{
        List<OneMatch> matches = new ArrayList<OneMatch>();
        Map<Double,List<OneMatch>> value2Matches = new HashMap<Double,List<OneMatch>>();
        String[] lines = FileManager.readTextFile(matchResult).split("\n");
        boolean startRecord=false;
        OneMatch oneMatch=null;
        String targetName = null;
        for(String line:lines){
            // A summary line is taken as one that contains NAME_PREFIX after its first character
            // and has at least 12 whitespace-separated fields.
            if(line.indexOf(NAME_PREFIX)>0 && line.trim().split("\\s+").length>=12){  //e.g. RH1, RH, 12 items in line "mamuAonly_rep10        4    2    0 RH       96    74     33    C RH             (       0)      1 "
                System.out.println(line);
                String[] items = line.trim().split("\\s+");
                startRecord=true;
                targetName = items[4].trim();
                oneMatch = populateAmatch(line);
                // A null match means the exon did not align end to end. startRecord is cleared, so
                // the discrepancy lines that follow it are ignored.
                if(oneMatch==null){
                    System.out.println("discard ");  //no full match found
                    startRecord=false;
                }else{
                    // Matches are grouped by summed discrepancy percentage, so ties share one
                    // list.
                    if(!value2Matches.containsKey(oneMatch.getPercentDiscrep())){
                        value2Matches.put(oneMatch.getPercentDiscrep(), new ArrayList<OneMatch>());
                    }
                    value2Matches.get(oneMatch.getPercentDiscrep()).add(oneMatch);
                }
            }else if(startRecord && line.trim().split("\\s+").length==5){  //discripentcy line
                populateDiscrepency(oneMatch,line,targetName);
            }
        }
        // No kept summary line means no close match.
        if(value2Matches.size()==0) return matches;
        Object[] valueArray = value2Matches.keySet().toArray();
        // Keys sort ascending, so valueArray[0] is the lowest total. With totals 1.5, 0.0 and 0.0,
        // both matches at 0.0 are returned.
        Arrays.sort(valueArray);
        matches.addAll(value2Matches.get(valueArray[0]));
        //assign full name
        for(OneMatch m:matches){
            String partName = m.getTargetName();
            // Short name back to the merged full name, which may join several names with "|".
            String fullName = getFullName(partName,fullName2ShortName);
            m.setTargetName(fullName);
        }
        
        return matches;
    }

    /**
     * Linear reverse lookup; short names are distinct within a map, so at most one entry matches.
     * Returns null if none does.
     */
    private static String getFullName(String partName,Map<String, String> fullName2ShortName) {
        for(String fullName:fullName2ShortName.keySet()){
            if(fullName2ShortName.get(fullName).equals(partName)) return fullName;
        }
        return null;
    }

    private static void populateDiscrepency(OneMatch oneMatch, String line,String exonName) {   //e.g.      S21 50 A (A    30    34     2) G
        String[] items = line.trim().split("\\s+");
        // Only substitution, insertion and deletion lines are kept. Each line's discrepancies are
        // added to the match's list.
        if(items[0].charAt(0)!='S'&&items[0].charAt(0)!='I'&&items[0].charAt(0)!='D') return;
        List<Discrepancy> dis = generateDiscrepancy(items,exonName,oneMatch.isReverseComp());
        oneMatch.setDiscrepencies(dis);
    }

    private static String DELETION="-";
    /**
     * Fields: items[0] type and run length, items[1] query position, items[2] base followed by
     * "(", items[3] target position, items[4] flanking bases.
     */
    private static List<Discrepancy> generateDiscrepancy(String[] items,String exonName,boolean isReverseComp) {
        int count=1;
        // cross_match writes a run as "D-25", so the count is read from the third character on.
        if(items[0].trim().length()>1) count=new Integer(items[0].trim().substring(2));
        char type = items[0].charAt(0);

        // Takes the text before "(", e.g. "A(0)" gives "A".
        String base = items[2].trim().substring(0,items[2].indexOf("("));
        if(isReverseComp) base=FileManager.revCompSeq(base);    //match reverse, so convert it back does not matter
        int queryPosition = Integer.parseInt(items[1]);
        int targetPosition = Integer.parseInt(items[3]);
        String queryFlanking = items[4].trim();
        
        List<Discrepancy> discrepancies = new ArrayList<Discrepancy>();
        // A deletion run is expanded into one single-base entry per deleted position. For "D-3" at
        // target 50, a forward match gives 50, 51 and 52; a reverse match gives 50, 49 and 48.
        if(type=='D'){   //for deletion, 4    D25   50 (      0    83    80     16) G   -   => gap after 50 till 65
            for(int i=0;i<count;i++){
                if(isReverseComp){
                    Discrepancy dis = new Discrepancy(type,1,queryPosition,DELETION,20,targetPosition-i,queryFlanking);
                    discrepancies.add(dis);
                }else{
                    Discrepancy dis = new Discrepancy(type,1,queryPosition,DELETION,20,targetPosition+i,queryFlanking);
                    discrepancies.add(dis);
                }
            }
           
            return discrepancies;
        }
        // Other kinds stay as a single entry that carries the whole count.
        Discrepancy dis = new Discrepancy(type,count,queryPosition,base,20,targetPosition,queryFlanking);
        discrepancies.add(dis);
        
        return discrepancies;
    }

    /**
     * Builds a match from a summary line only when the exon is covered from its first base to its
     * last. The field for the exon start must be "1", and the bracketed count of bases left beyond
     * the end must be 0. Otherwise it returns null.
     */
    public static OneMatch populateAmatch(String line) {
        /*
              24             through       75    C        
         100  1.76  1.38 11.46   (0)   4    1    C RH10  (       1)       153 
125  0.00  0.00  0.00   (0)  12    1      RH17             (       2)       202 
20  2.86  0.00  1.27  mamuAonly_rep22     11   30 
20     0.00  0.00  0.00  mamuAonly_rep4     4   30 
23   26.90  0.00 11.10  mamuAonly_rep109     3   30 
         46    1      RH21       (       4)        52 
          1               1.375           3% match"*
              normal:
                   8   0.00  0.00  0.00 gi|376880436|gb|JN32C      1    1 
101  1.18  0.00  0.25  gi|263459421|gb|HQ      24   59 
          2 124   31    C gi|RH27|AF529282.1|M (   201)      430 
50 25.00  0.00  5.00 gi|37688044|gb|JN3      1   10 
41.18  0.00  0.00 gi|409555263|gb|KC44351      3   16 
*/
        String[] items = line.trim().split("\\s+");
        // A "C" in field 8 marks a complement alignment. That shifts the exon name and coordinates
        // one field to the right compared with a forward line.
        boolean isRevComp = items[8].trim().equals("C");
        // Sums the three percentage columns into one score; ParseResult keeps only the matches
        // with the lowest score.
        double discrep = Double.valueOf(items[1].trim())+Double.valueOf(items[2].trim())+Double.valueOf(items[3].trim());
        OneMatch aMatch = null;
        if(isRevComp){
            // Strips the surrounding brackets from the count of bases left, e.g. "(0)" gives "0".
            String leftover = items[10].trim().substring(1,items[10].trim().length()-1);
            if(!leftover.equals("0")||!items[12].trim().equals("1")) return null;
            aMatch= new OneMatch(Integer.valueOf(items[5].trim()),Integer.valueOf(items[6].trim()),Integer.valueOf(items[12].trim()),Integer.valueOf(items[11].trim()),true);
            aMatch.setTargetName(items[9].trim());
        }else{
            String leftover = items[11].trim().substring(1,items[11].trim().length()-1);
            if(!leftover.equals("0")||!items[9].trim().equals("1")) return null;
            aMatch = new OneMatch(Integer.valueOf(items[5].trim()),Integer.valueOf(items[6].trim()),Integer.valueOf(items[9].trim()),Integer.valueOf(items[10].trim()),false);
            aMatch.setTargetName(items[8].trim());
        }
        aMatch.setPercentDiscrep(discrep);
        
        return aMatch;
    }

    /**
     * Writes a one-record FASTA file holding this transcript, used as the cross_match query.
     */
    private static void createSeqFile(String seqName, String seq, File temp2) {
        StringBuilder builder = new StringBuilder();
        builder.append(">").append(seqName).append("\n");
        builder.append(seq).append("\n");
        FileManager.writeTextFile(temp2, builder.toString(),true);
    }

    //write each sequence under its short name: >shortName seq
    private static void createRulesetFile(Map<String, String> exonSeq,
            File rulesetFile, Map<String, String> fullName2ShortName) {
        StringBuilder builder = new StringBuilder();
        // Keys of the merged map are sequences and values are names, which is the reverse of the
        // FASTA maps.
        for(String seq:exonSeq.keySet()){
            String fullName = exonSeq.get(seq);
            builder.append(">").append(fullName2ShortName.get(fullName)).append("\n");
            builder.append(seq).append("\n");
        }
        FileManager.writeTextFile(rulesetFile, builder.toString(), true);
        
    }

    /**
     * Numbers the names in the map's iteration order: the first name becomes RH1, the next RH2,
     * and so on.
     */
    private static Map<String, String> createNameMap(Map<String, String> exonSeq) {
        Map<String,String> fullName2Short = new HashMap<String,String>();
        int count=1;
        for(String fullName:exonSeq.values()){
            fullName2Short.put(fullName, NAME_PREFIX+count);
            count++;
        }
        return fullName2Short;
    }

    /**
     * bash -c is needed because the command relies on the shell's ">" redirect to fill the output
     * file. -discrep_lists makes cross_match print the per-discrepancy lines that ParseResult
     * reads.
     */
    public static File alignByCrossmatch(File seqFile, File rulesetFile)
            throws Exception {
        File tempOutputFile = File.createTempFile("out", "txt");
        tempOutputFile.deleteOnExit();
        String cmd = "/home/user/software/phrap/cross_match -masklevel 101 -discrep_lists "+seqFile.getAbsolutePath()+" "+rulesetFile.getAbsolutePath()+" > "+tempOutputFile.getAbsolutePath();
        System.out.println("cmd= "+cmd);
        String[] commandArray= new String[]{"bash", "-c", cmd};
        SystemCommand command = new SystemCommand(commandArray,null,false);
        command.makeItSo();
        return tempOutputFile;
    }


    /**
     * Labels the hit with the merged name for its sequence and appends it. The exon's list is
     * created on the first hit.
     */
    private static void collectMatches(Map<String, String> exonSeq,
            String mapExonName, Map<String, Map<String, List<OneMatch>>> seqHitMap,
            String seqName, OneMatch matchInfo, String exonSeqName) {
        matchInfo.setTargetName(exonSeq.get(exonSeqName));
        if(!seqHitMap.get(seqName).containsKey(mapExonName)){
            seqHitMap.get(seqName).put(mapExonName, new ArrayList<OneMatch>());
        }
        seqHitMap.get(seqName).get(mapExonName).add(matchInfo);
    }


    //return <seq,merged seqName string>
    private static Map<String, String> mergeSequences(
            Map<String, String> exonSequences) {
        Map<String,String> seqNameMap = new HashMap<String,String>();
        for(String seqName:exonSequences.keySet()){
            String seq = exonSequences.get(seqName);
            if(!seqNameMap.containsKey(seq)){
                seqNameMap.put(seq, seqName);
            }else{
                String newName = seqNameMap.get(seq)+"|"+seqName;
                seqNameMap.put(seq, newName);
            }
        }
        
        
        return seqNameMap;
    }

}
