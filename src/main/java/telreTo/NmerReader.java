/*
 * Loads n-mer rules from a comma-separated text file into nmerList, one Nmer per usable line, each
 * carrying its slash-separated destinations.
 */
package telreTo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;
import ruleset.Nmer;

public class NmerReader {
	public static final String CLUSTER = "-cluster";
	public static final String NONE = "NONE";
	
	Map<String, List<String>> destMap;
	
	List<Nmer> nmerList = new ArrayList<Nmer>();
	
	
	public NmerReader(){
		destMap = new LinkedHashMap<String, List<String>>();
	}
	
	public void nmerRead(File file) throws IOException{
		parseNmerFile(file);
	}
	
	
	private void parseNmerFile(File file) throws IOException{
		String[] nmerInfo = FileManager.readTextFile(file).split("\n");
		
		for(String line : nmerInfo){
			String[] items = line.trim().split(",");
			// Lines that are blank, have fewer than four fields or an empty first field are
			// skipped.
			if(line.trim().length()==0 || items.length<4 || items[0].trim().length()==0) 
				continue;
			
			// The second field is not trimmed, so a value such as " 12" makes Integer.valueOf
			// throw and ends the whole load.
			Nmer nmer = new Nmer(items[0].trim(), items[2].trim(), Integer.valueOf(items[1]));
			
			// For example, "A-2/A-3" gives two destinations, so a matching pair is filed under
			// both.
			for(String dest : items[3].trim().split("/")){
				nmer.getDestination().add(dest);
			}
			
			nmerList.add(nmer);
		}
	}
}
