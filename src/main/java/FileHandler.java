import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * To handle files using standard Java IO.
 *
 */
public class FileHandler {

    private BufferedWriter m_fileWriter = null;
    private BufferedReader m_fileReader = null;

    /**
     * Read a file into a list, separated by new line. This method uses
     * standard Java IO API to read a file.
     *
     * @param fn String
     * @return List
     * @throws IOException
     */
    public List readFile(String fn) throws IOException{
        // One entry per line, with line terminators removed by readLine.
        List data = new ArrayList();

        // The reader is kept in a field, so one handler should not be shared between threads.
        m_fileReader = new BufferedReader(new FileReader(fn));
        String text;
        while((text = m_fileReader.readLine()) != null) {
            data.add(text);
        }
        // Not reached if readLine throws, which leaves the reader open.
        m_fileReader.close();

        return data;
    }

    /**
     * Write content contained in a list to a file. This method
     * uses standard Java IO API directly.
     *
     * @param fileName String
     * @param dirName String
     * @param theList List
     * @throws IOException
     * @return String
     */
    public String writeFile(String fileName, String dirName,
                            List theList)  throws IOException{
        // Missing parent directories are created before writing.
        File theDir = new File(dirName);
        if(!theDir.exists()) theDir.mkdirs();

        File theFile = new File(theDir, fileName);

        return writeFile(theFile.getAbsolutePath(), theList);

    }

    /**
     * Write content contained in a list to a file. This method
     * uses standard Java IO API directly.
     *
     * @param fn String
     * @param theList List
     * @throws IOException
     * @return String
     */
    public String writeFile(String fn, List theList)  throws IOException{
        m_fileWriter = new BufferedWriter(new FileWriter(fn));
        // Entries are written as they are, so each must already carry its own line ending.
        for(int i = 0; i < theList.size(); i++)
            m_fileWriter.write((String)theList.get(i));

        m_fileWriter.flush();
        m_fileWriter.close();

        return fn;
    }

    /**
     * Rewrite a fasta file so that each sequence is on a single line. This method
     * uses standard Java IO API directly.
     *
     * @param fastaFn String
     * @throws IOException
     */
    public static void fastaCorrect(String fastaFn) throws IOException{
        // Lines before the first header are dropped from the rewritten file.
        List newData = new ArrayList();
        FileHandler handler = new FileHandler();

        List data = handler.readFile(fastaFn);
        for(int i = 0; i < data.size(); i++){
            String line1 = (String)data.get(i);
            String seq;
            // A header is a nonempty line starting with ">"; its sequence lines are joined without
            // separators.
            if(line1.length() > 0 && line1.substring(0, 1).equals(">")){
                newData.add(line1 + "\n");
                seq = "";
                for(int j = i+1; j < data.size(); j++){
                    String line2 = (String)data.get(j);
                    if(line2.length() > 0 && line2.substring(0, 1).equals(">")){
                        break;
                    }
                    // The same lines are visited again by the outer loop but skipped there because
                    // they are not headers.
                    seq += line2.trim();
                }
                newData.add(seq + "\n");
            }
        }
        // Overwrites the input file in place with the collapsed records.
        handler.writeFile(fastaFn, newData);
    }

    /**
     * Rewrite a qual file so that each quality record is on a single line. This method
     * uses standard Java IO API directly.
     *
     * @param qualFn String
     * @throws IOException
     */
    public static void qualCorrect(String qualFn) throws IOException{
        List newData = new ArrayList();
        FileHandler handler = new FileHandler();

        List data = handler.readFile(qualFn);
        for(int i = 0; i < data.size(); i++){
            String line1 = (String)data.get(i);
            String seq;
            // Same layout as fastaCorrect, but quality values are joined with single spaces so
            // numbers from adjacent lines stay separate.
            if(line1.length() > 0 && line1.substring(0, 1).equals(">")){
                newData.add(line1 + "\n");
                seq = "";
                for(int j = i+1; j < data.size(); j++){
                    String line2 = (String)data.get(j);
                    if(line2.length() > 0 && line2.substring(0, 1).equals(">")){
                        break;
                    }
                    // The space is added only between values, so no leading space appears.
                    if(seq.length() > 0){
                        seq += " " + line2.trim();
                    }else{
                        seq += line2.trim();
                    }
                }
                newData.add(seq + "\n");

            }
        }
        handler.writeFile(qualFn, newData);
    }

    /**
     * Read chromat names from a fasta file. This method
     * uses standard Java IO API directly.
     *
     * @param fn String
     * @return List
     * @throws IOException
     */
    public static List getAllChromatNames(String fn) throws IOException{
        List newData = new ArrayList();
        FileHandler handler = new FileHandler();

        List data = handler.readFile(fn);
        for(int i = 0; i < data.size(); i++){
            String line = (String)data.get(i);

            if(line.length() > 0 && line.substring(0, 1).equals(">")){
                // The name is the header text up to the first whitespace, so ">abc 1 2" gives
                // "abc".
                newData.add(line.substring(1).split("\\s")[0]);
            }
        }

        return newData;
    }

    /**
     * Read all sequences from a fasta file. This method
     * uses standard Java IO API directly.
     *
     * @param fn String
     * @return Map
     * @throws IOException
     */
    public static Map getAllFasta(String fn) throws IOException{
        // Keys are chromat names and values the following line, so each sequence must be on one
        // line, as fastaCorrect leaves it.
        Map map = new HashMap();
        FileHandler handler = new FileHandler();

        List data = handler.readFile(fn);
        for(int i = 0; i < data.size(); i++){
            String line = (String)data.get(i);

            if(line.length() > 0 && line.substring(0, 1).equals(">")){
                // A header on the last line throws IndexOutOfBoundsException; a repeated name
                // keeps the later sequence.
                map.put(line.substring(1).split("\\s")[0],
                        ((String)data.get(i+1)).trim());
            }
        }

        return map;
    }
}
