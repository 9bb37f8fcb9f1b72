package peldaVo;

import java.io.File;

import misc.FileManager;

/**extract primers (name and sequence per line) into fasta file
 * trim off the 4 bases following the 8-base bar code (expected CTAA)
 */
public class PrimerToFasta {

    /**
     * Each non-blank input line needs at least a name and a sequence separated by whitespace.
     */
    public static void main(String[] args) throws Exception{
        File primerFile=new File(args[0]);
        File f = new File(args[1]);
        
        StringBuilder builder = new StringBuilder();
 
        String[] lines = FileManager.readTextFile(primerFile).split("\n");
        for(String line:lines){
            if(line.trim().length()==0) continue;
            String[] items = line.trim().split("\\s+");
            builder.append(">").append(items[0].trim()).append("\n");
            builder.append(trim(items[1].trim())).append("\n");
        }
        
        FileManager.writeTextFile(f, builder.toString(),true);
        
    }

    /**
     * Drops bases 9–12 after the 8-base barcode; for example, "AAAACCCCCTAAGT" gives "AAAACCCCGT".
     * If those bases are not "CTAA", the line is printed but still trimmed. Input shorter than 12
     * bases throws.
     */
    private static String trim(String f) {
        String remove=f.substring(8,12);
        if(!remove.equals("CTAA")) System.out.println("check: "+f);
        return f.substring(0,8)+ f.substring(12);
    }

}
