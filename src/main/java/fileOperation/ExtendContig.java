/*
 * Extends an assembly with extra reads. It aligns a query against a fasta file with cross_match at
 * minimum score 35, picks a stricter score from that output and reruns cross_match at it. The
 * second output goes to ConvertFastaQdataSelect.process with a temp output root. If the temp ace
 * then exists, it is merged into the main assembly's latest ace.
 */
package fileOperation;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import misc.OsHelper;

public class ExtendContig {

	public static void main(String[] args) throws Exception {
		File queryFile = new File(args[0]);
		File fastaFile = new File(args[1]);
		File fastaqFile = new File(args[2]);
		File mainFosmidDir = new File(args[3]);
		File vectorfn = new File(args[4]);
		
		String cmd = "/genome/bin/cross_match -minscore 35 -masklevel 101 "+ queryFile.getAbsolutePath() + " " + fastaFile.getAbsolutePath();
		String data = OsHelper.excuteCommand(cmd);
		// 0 means no score occurs at least five times, and nothing is built.
		int threshHold = parseResult(data);
		if(threshHold==0){
			System.out.println("no reads qualify");
			return;
		}
		
		cmd = "/genome/bin/cross_match -masklevel 101 -minscore "+threshHold+" "+ queryFile.getAbsolutePath() + " " + fastaFile.getAbsolutePath();
		data = OsHelper.excuteCommand(cmd);
		File outputRoot = new File(mainFosmidDir,"temp");
		File existPhdDir = new File(mainFosmidDir,"phd_dir");
		ConvertFastaQdataSelect.process(fastaqFile, outputRoot, data, existPhdDir, vectorfn, true);
		
		File smallFile = new File(outputRoot,"assembly/temp.fasta.screen.ace.1");
		if(!smallFile.exists()){
			System.out.println("temp assembly not exist");
			return;
		}
		
		File mainFile = CheckConsense.getLatestAceFile(new File(mainFosmidDir,"assembly"));
		if(mainFile==null){
			System.out.println("main assembly ace not exist");
			return;
		}
		System.out.println("add to latest ace "+mainFile.getAbsolutePath());
		MergeAceFile.merge(mainFile,smallFile);
	}

	private static int parseResult(String crossmatchout) {
		Map<Integer,Integer> map = new HashMap<Integer,Integer>();
		String[] result = crossmatchout.split("\n");
		boolean in = false;
		// Only lines after "Maximal single base matches" and before the first line containing
		// "matching entries" count, and only those with at least 12 fields, keyed by their first
		// field.
		for(String line:result){
			if(line.trim().startsWith("Maximal single base matches")&&!in){
				in = true;
			}if(line.trim().indexOf("matching entries")>0){
				break;
			}
			if(in){
				String[] data = line.trim().split("\\s+");
				if(data.length>=12){
					int score = Integer.valueOf(data[0].trim());
					if(!map.containsKey(score))map.put(score, 0);
					map.put(score, map.get(score)+1);
				}
			}				
		}
		
		// Scores are scanned from highest down and the first held by at least five rows wins:
		// counts 60 to 2, 55 to 7 and 40 to 10 give 55.
		Object[] num = map.keySet().toArray();
		Arrays.sort(num);
		for(int i=num.length-1;i>=0;i--){
			int c = (Integer)num[i];
			if(map.get(c)>=5){
				System.out.println("optimum score "+c+" count="+map.get(c));
				return c;
			}
		}
		
		return 0;
	}

}
