/*
 * For each amplicon named one per line in the list file, reads every non-log file in
 * assemblyRoot/<amplicon>/fasta and takes its second line as the sequence. It then builds the SNP
 * caller inputs under snpRoot/<amplicon>. makeSnpDirs runs first for each amplicon so poly_dir and
 * snp_data_dir exist before anything is written into them. Each input file yields its own .poly
 * file at once, while its FASTA and quality records are collected in two builders and written
 * together after all of the amplicon's files are done.
 */
package misc;

import java.io.File;

public class SnpCallerPrepForKir {

  public static void main(String[] args) throws Exception {
    
    // Expects three paths: the amplicon list, the assembly root and the output root; fewer
    // arguments throw ArrayIndexOutOfBoundsException.
    File amp_list = new File(args[0]);
    File assemblyRoot = new File(args[1]);
    File snpRoot = new File(args[2]);

    prepSnpCallerData(amp_list, assemblyRoot, snpRoot);
  }

  private static void prepSnpCallerData(File amp_list, File assemblyRoot, File snpRoot) {
    String[] amplicons = FileManager.readTextFile(amp_list).split("\n");
    File fastaDir = null;
    File[] files = null;
    StringBuilder allfasta = null;
    StringBuilder allfasta_qual = null;
    String sequence = null;

    for (String amplicon: amplicons) {
      makeSnpDirs(amplicon, snpRoot);
      allfasta = new StringBuilder();
      allfasta_qual = new StringBuilder();

      fastaDir = new File(new File(assemblyRoot, amplicon), "fasta");
      files = fastaDir.listFiles();

      for(File file: files) {
        if (!file.getName().endsWith("log")) {
          // A file whose trimmed text is a single line, such as a header alone, gets an empty
          // sequence; otherwise the second line is taken, so a header followed by ACGT gives
          // "ACGT" and any later lines are ignored.
          if (FileManager.readTextFile(file).trim().split("\n").length == 1) {
            sequence = "";
          } else {
            sequence = FileManager.readTextFile(file).split("\n")[1];
          }
          allfasta.append(">").append(file.getName()).append("\n");
          allfasta.append(sequence).append("\n");

          allfasta_qual.append(">").append(file.getName()).append("\n");
          // Every base gets the fixed quality 56, so a four-base sequence gives "56 56 56 56 ".
          for(int k=0; k < sequence.length(); k++) {
            allfasta_qual.append("56 ");
          }
          allfasta_qual.append("\n");
          
          // Re-reads the same file and applies the same one-line rule, so the .poly rows match the
          // sequence just appended to the FASTA builder.
          writePolyFile(file, amplicon, snpRoot);
        }
      }

      writeFastaQualityFile(allfasta, allfasta_qual, amplicon, snpRoot);
    }
  }

  private static void writePolyFile(File file, String amplicon, File snpRoot) {
    String name = file.getName() + ".poly";
    File poly_dir = new File(new File(snpRoot, amplicon), "poly_dir");
    String sequence = null;
    
    if (FileManager.readTextFile(file).trim().split("\n").length == 1) {
      sequence = "";
    } else {
      sequence = FileManager.readTextFile(file).split("\n")[1];
    }

    StringBuilder builder = new StringBuilder();
    builder.append("poly\n");

    for(int i=0; i < sequence.length(); i++) {
      // One row per base, placed at position (i+1)*10, so the third base is listed at 30; the
      // other columns are the same constant text on every row.
      builder.append(sequence.charAt(i)).append(" ")
             .append((i+1)*10).append(" 1000 1.0 N -1 -1.00 -1.00 0 0 0 0\n");
    }
    
    FileManager.writeTextFile(new File(poly_dir, name), builder.toString(), true);
  }

  private static void writeFastaQualityFile(StringBuilder allfasta,
                                            StringBuilder allfasta_qual,
                                            String amplicon,
                                            File snpRoot) {
    // allfasta
    File ampliconDir = new File(snpRoot, amplicon);
    File fasta = new File(new File(ampliconDir, "snp_data_dir"), "allfasta");
    File fasta_trim = new File(new File(ampliconDir, "snp_data_dir"), "allfasta_trim");
    File fasta_qual = new File(new File(ampliconDir, "snp_data_dir"), "allfasta.qual");
    File fasta_trim_qual = new File(new File(ampliconDir, "snp_data_dir"), "allfasta_trim.qual");

    FileManager.writeTextFile(fasta, allfasta.toString(), true);
    // The trimmed and untrimmed files receive identical text; no trimming happens here.
    FileManager.writeTextFile(fasta_trim, allfasta.toString(), true);
    FileManager.writeTextFile(fasta_qual, allfasta_qual.toString(), true);
    FileManager.writeTextFile(fasta_trim_qual, allfasta_qual.toString(), true);
  }

  private static void makeSnpDirs(String amplicon, File snpRoot) {
    File ampliconDir = new File(snpRoot, amplicon);
    
    new File(ampliconDir, "poly_dir").mkdirs();
    new File(ampliconDir, "snp_data_dir").mkdirs();
  }
}
