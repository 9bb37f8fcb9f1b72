/*
 * Command-line check that each primer resolves ambiguous pairs as expected. Takes the ambiguity,
 * resolving and binding files as its three arguments and builds primer-keyed maps from the last
 * two. For each ambiguity a primer resolves, it prints the pairs where the primer binds both
 * members or neither; pairs where it binds exactly one are not reported.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class CheckPrimerBindingMap {

	public static void main(String[] args) throws Exception{
		File ambiguityFile = new File(args[0]);
		File resolvingFile = new File(args[1]);
		File bindingFile = new File(args[2]);

		String[] ambiguities = FileManager.readTextFile(ambiguityFile)
				.split("\n");
		
		Map<String, List<String>> primerResolvingMap = getResolvingMap(resolvingFile);
		Map<String, List<String>> bindingMap = getBindingMap(bindingFile);
		
		ErrorChecking(ambiguities, primerResolvingMap, bindingMap);
	}

	private static void ErrorChecking(
			String[] ambiguities,Map<String, List<String>> primerResolvingMap,
			Map<String, List<String>> bindingMap) {
		// A primer named in the resolving file but absent from the binding file is reported once
		// and skipped.
		for (String primer : primerResolvingMap.keySet()) {
			if (!bindingMap.containsKey(primer)) {
				System.out.println("error " + primer);
				continue;
			}

			for (String ambiguity : primerResolvingMap.get(primer)) {
				// A null result means the key was not found among the ambiguity lines; it is
				// reported and skipped.
				String thisAmbiguities = TestAmbiguityPrimer0620.findAmbiguity(ambiguities, ambiguity
						.trim());
				if (thisAmbiguities == null) {
					System
							.out
							.println("can not find ambiguities " + ambiguity);
					continue;
				}
				for (String pair : thisAmbiguities.trim().split(",")) {
					// Each pair is written as two names joined by '+'.
					String[] data = pair.trim().split("\\+");
					if (bindingMap.get(primer).contains(data[0])
							&& bindingMap.get(primer).contains(data[1])) {
						System.out
								.println("trouble determin which should bind "
										+ pair + " " + primer);
					} else if ((!bindingMap.get(primer).contains(data[0]))
							&& (!bindingMap.get(primer).contains(data[1]))) {
						System.out.println("None bind " + pair + " " + primer);
					}
				}
			}
		}
	}

	private static Map<String, List<String>> getBindingMap(File bindingFile) {
		String[] lines = FileManager.readTextFile(bindingFile).split("\n");
		Map<String,List<String>> primerMap = new HashMap<String, List<String>>();
		
		for(String line: lines){
			if(line.trim().length()==0)continue;
			// Lines have the form primer=name,name,...; blank names are skipped, so 'P1=' gives P1
			// an empty list, and a repeated primer line replaces the earlier list.
			String primer = line.trim().split("=")[0];
			
			primerMap.put(primer, new ArrayList<String>());
			String[] items = line.trim().split("=", -1)[1].split(",");
			for(int k=0;k<items.length;k++){
				if(items[k].trim().length()==0)continue;
				primerMap.get(primer).add(items[k]);
			}
		}
		
		return primerMap;
	}

	private static Map<String, List<String>> getResolvingMap(File resolvingFile) {
		Map<String, List<String>> primerMap = new HashMap<String, List<String>>();
		String[] lines = FileManager.readTextFile(resolvingFile).split("\n");

		for (String line : lines) {
			if (line.trim().length() == 0)
				continue;
			// The first field is an ambiguity key and every later field is a primer; the map is
			// inverted so each primer lists, in file order, every key it appears with.
			String[] items = line.trim().split(",");
			for (int k = 1; k < items.length; k++) {
				String primer = items[k];
				if (primer.trim().length() == 0)
					continue;
				if (!primerMap.containsKey(primer)) {
					primerMap.put(primer, new ArrayList<String>());
				}
				primerMap.get(primer).add(items[0]);
			}
		}

		return primerMap;
	}
}
