package peldaVo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import misc.FileManager;

/**
 * Concatenates per-sample result files from a directory into one file, keeping only files that end
 * with the suffix and whose name starts with a listed sample.
 */
public class MergeFile {
    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);  // inputDir
        File output = new File(args[1]);
        File sampleFile = new File(args[2]); //sampleList
        String nameSuffix = new String(args[3]);  //e.g. .resolved.allele
        boolean hasHeader = new Boolean(args[4]);
        
        List<String> sampleNames= getSampleNames(sampleFile);
        StringBuilder summary = new StringBuilder();
        File[] files = dir.listFiles();
        int count=0;
        Arrays.sort(files);
        for(File f:files){
            if(!f.getName().endsWith(nameSuffix)||!isInSampleList(f.getName(),sampleNames)) continue;
            String[] lines = FileManager.readTextFile(f).split("\n");
            int startIndex=1;
            // With hasHeader true, only the first accepted file keeps its first line, so one
            // header is left. With false, the first line of every file is kept.
            if(!hasHeader||count==0) startIndex=0;   //keep every first line if no header, otherwise only the first file's
            for(int i=startIndex;i<lines.length;i++){
                summary.append(lines[i].trim()+"\n");
            }
            count++;
        }
        
        FileManager.writeTextFile(output, summary.toString(),true);
        
    }

    private static boolean isInSampleList(String fn, List<String> names) {
        for(String name:names){
            // This is a prefix test, so sample "S1" also accepts files for "S10".
            if(fn.startsWith(name)) return true;
        }
        return false;
    }

    private static List<String> getSampleNames(File sampleFile) {
        List<String> names = new ArrayList<String>();
        // Blank lines become empty names, and every file name starts with an empty string, so a
        // blank line accepts all files.
        String[] lines = FileManager.readTextFile(sampleFile).split("\n");
        for(String line:lines){
            names.add(line.trim());
        }
        return names;
    }
}
