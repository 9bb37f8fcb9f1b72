/*
 * Merges a FASTA file of sequences and a matching file of quality lines into one FASTQ file,
 * pairing records by header name and writing them in the FASTA file's order.
 */
package dataFix;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import misc.FileManager;

public class ToFastq {

  public static void main(String[] args) throws Exception {
    File fastaFile = new File(args[0]);
    File qualityFile = new File(args[1]);
    File fastqFile = new File(args[2]);

    Map<String, String> sequences = getSequences(fastaFile);
    Map<String, String> qualities = getSequences(qualityFile);
    
    StringBuilder builder = new StringBuilder();
    
    for(String name:sequences.keySet()){
      builder.append("@").append(name).append("\n");
      builder.append(sequences.get(name)).append("\n");
      builder.append("+").append("\n");
      // A name missing from the quality file writes the text null as its quality line.
      builder.append(qualities.get(name)).append("\n");
    }
    
    FileManager.writeTextFile(fastqFile, builder.toString(), true);
   

  }

  /**
   * Reads single-line records: each > header takes the whole next line as its value. A record
   * wrapped over several lines keeps only its first line, and a header on the last line throws. A
   * repeated name keeps its first position but takes the later value.
   */
  private static Map<String, String> getSequences(File fastaFile) {
    Map<String, String> sequences = new LinkedHashMap<String, String>();
    String[] lines = FileManager.readTextFile(fastaFile).split("\n");
    for (int i =0; i< lines.length; i++) {
      if(lines[i].trim().length() == 0)continue;
      if(lines[i].trim().startsWith(">")){
       String  name = lines[i].trim().substring(1);
       String sequence = lines[i+1].trim();
       i++;
       sequences.put(name, sequence);
      }
    }
    return sequences;
  }

}
