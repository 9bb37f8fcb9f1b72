/*
 * Collapses the exon 2 and exon 3 FASTA files so each haploid ambiguity group is represented by
 * one sequence under the group's name. main first builds, from each ambiguity file, a map from
 * member name to group name. It then passes each map with its FASTA file to organizeFastaByHap and
 * prints the resulting records to standard output, exon 2 before exon 3.
 */
package lannenor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

/**
 * Reads haploid ambiguity groups and folds FASTA entries of each exon file so that every group
 * keeps a single sequence; prints the folded records.
 */
public class FindAmb {

   /**
    * Takes four paths in this order: exon 2 FASTA, exon 2 ambiguity list, exon 3 FASTA, exon 3
    * ambiguity list.
    */
   public static void main(String[] args) throws Exception{
      File exon2File = new File(args[0]);
      File exon2AmbFile = new File(args[1]);
      File exon3File = new File(args[2]);
      File exon3AmbFile = new File(args[3]);
      
      Map<String,String> hap2Names = new HashMap<String,String>();
      Map<String,String> hap3Names = new HashMap<String,String>();
      
      populateHapAmbNames(hap2Names, exon2AmbFile);
      populateHapAmbNames(hap3Names, exon3AmbFile);
      
      
      
      
      // prints the folded exon 2 records, then the folded exon 3 records, as FASTA
      for(Map<String,String> seqs : Arrays.asList(organizeFastaByHap(hap2Names, exon2File), organizeFastaByHap(hap3Names, exon3File))){
         for(String name : seqs.keySet()){
            System.out.println(">" + name + "\n" + seqs.get(name));
         }
      }
      
      
      
   }

   /**
    * Takes the line right after each header as the whole sequence, so each record must span
    * exactly two lines; a header on the last line makes lines[i+1] throw. Names outside any group
    * keep their own entry, and grouped names are stored under the group name. The LinkedHashMap
    * keeps first-insertion order, so output follows the file.
    */
   private static Map<String, String> organizeFastaByHap(Map<String,String> hapAmbNames, File fastaFile ) throws Exception{
      
      
      Map<String,String> exonSeqs = new LinkedHashMap<String,String>();
      List<String> existAmbTypes = new ArrayList<String>();
      String[] lines = FileManager.readTextFile(fastaFile).split("\n");
      // Sequence lines are non-blank but do not start with ">", so the loop passes over them; they
      // are only read through lines[i+1].
      for(int i =0; i < lines.length; i++){
         if(lines[i].trim().length() != 0){
            if(lines[i].trim().startsWith(">")){
               String name = lines[i].trim().substring(1);
               String sequence = lines[i+1].trim();
               if(!hapAmbNames.containsKey(name)){
                  exonSeqs.put(name, sequence);
               }else{
                  // keep only the first sequence of each ambiguity group
                  String gname = hapAmbNames.get(name);
                  // existAmbTypes records which groups already hold a sequence, so later members
                  // are skipped; with A and then B in group G1, B is skipped.
                  if(!existAmbTypes.contains(gname)){
                     exonSeqs.put(gname, sequence);
                     existAmbTypes.add(gname);
                  }
               }
            }
         }
         
      }
      
      
      
      
      return exonSeqs;
         
         
   }

   /**
    * Each non-blank line is a group name followed by its members, separated by whitespace; this is
    * the layout ExtraceRuleSet writes to haploidAmbiguity.txt. The line "G1 A B" maps A and B to
    * G1. A member listed again on a later line is reassigned to that line's group.
    */
   private static void populateHapAmbNames(Map<String,String> hapNames,File hapAmbFile) {
      String[] lines = FileManager.readTextFile(hapAmbFile).split("\n");
      for(String line: lines){
         if(line.trim().length() != 0){
            String[] items = line.trim().split("\\s+");
            String gname = items[0].trim();
            for(int j =1; j <items.length; j++ ){
               hapNames.put(items[j].trim(),gname);
            }
         }
      }
      
      
   }

}
