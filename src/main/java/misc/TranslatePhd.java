/*
 * Reads every PHD file (name ending in the suffix) in a directory and collects each file's base
 * calls and quality values from its DNA block. It writes them as four FASTA-style files: full
 * sequences, full qualities, and the same two cut down to a high-quality stretch. translate drives
 * the run: getSeqQual fills the four insertion-ordered maps, keyed by the file name before the
 * suffix, and writeFastaFile then dumps each map, so output records follow the directory listing
 * order. The maps are instance state and nothing here clears them, so a second getSeqQual call
 * adds to or overwrites earlier entries.
 */
package misc;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TranslatePhd {
	public static String PHD_FILE_SUFFIX =".phd.1" ;
	public static int TRIM_MIN_SEQ_LEN=20;
	private String phdDir;
	private String outputDir;
	private SnpConfig config;
	private LogUtil phredLog;
	private FileHandler handler;
	/**
	 * Full per-file sequence and space-separated quality strings; the next two maps hold the
	 * trimmed versions under the same keys.
	 */
	private Map seqMap , qualMap;
	private Map trimedSeqMap, trimedQualMap;
	
	public TranslatePhd(String chrDir, String outDir, SnpConfig conf) {		
		this.phdDir= FileHelper.phdDir(chrDir);
		this.outputDir=outDir;		
		this.config=conf;		
		this.phredLog =new LogUtil(FileHelper.PHRED_LOG);
		this.handler = new FileHandler();
		this.seqMap = new LinkedHashMap();
		this.qualMap= new LinkedHashMap();	
		this.trimedSeqMap = new LinkedHashMap();
		this.trimedQualMap= new LinkedHashMap();	
	}
	
	public void translate() throws IOException{
		System.out.println("\ttranslate Phds...");	
		phredLog.enter("<Script TranslatePhd>\n");
		
		String  snpDataDir = FileHelper.snpDataDir(outputDir, phdDir);
		FileHelper.polyDir(outputDir, phdDir,config);
		String fastaFile = FileHelper.fastaFile(snpDataDir);
		String qualFile= FileHelper.qualFile(snpDataDir);
	    String fastaTrimFile = FileHelper.fastaTrimFile(snpDataDir);
		String qualTrimFile= FileHelper.qualTrimFile(snpDataDir);
		
		// Must run before the writes below, which only read the maps it fills.
		getSeqQual();
		
		writeFastaFile(seqMap,fastaFile);
		writeFastaFile(qualMap,qualFile);
		writeFastaFile(trimedSeqMap,fastaTrimFile);
		writeFastaFile(trimedQualMap,qualTrimFile);
		
		phredLog.exit("</Script TranslatePhd>\n");
		phredLog.write(snpDataDir);	
		
	}
	
	public void getSeqQual() throws IOException{
		List phdFns = listPhdFile(phdDir,true);
		System.out.println(phdDir+":" + phdFns.size());
		for (Iterator it=phdFns.iterator(); it.hasNext(); ) {
			String  fn = (String)it.next();			
			String chrName =new File(fn).getName().split(PHD_FILE_SUFFIX)[0];
			
			List data = handler.readFile(fn);
			
			//seq Start, End
			int[] pos = getDataStartEnd(data);
			// The returned pair are indexes into data, not base positions, so they can be handed
			// straight to the trimmed pass.
			int[] tpos =populateSeqQualMap(data, pos[0], pos[1],chrName);
			populateTrimedSeqQualMap(data, tpos[0], tpos[1],chrName);
			phredLog.add(chrName +"\n");
						
		}
				
	}
	
	public void populateTrimedSeqQualMap(List data, int start, int end, String chrName){
		String seq="";
		String quals="";
		for(int i=start; i<end; i++){
			String line = ((String)data.get(i)).trim();
			String base=line.split("\\s+")[0];
			String qual=line.split("\\s+")[1];			
			seq +=(base.toUpperCase());
			quals +=(qual +" ");			
		}
		this.trimedSeqMap.put(chrName, seq);
		this.trimedQualMap.put(chrName, quals.trim());				
	}
	 
	
	/**
	 * Each DNA-block line is "base quality". Besides building the full strings, a running score
	 * finds the best stretch by a maximum-subarray scan, where each base adds the cutoff minus its
	 * error probability 10^(-q/10).
	 */
	public int[] populateSeqQualMap(List data, int start, int end, String chrName){
		String seq="";
		String quals="";
		double probScore2=0, probScoreMax2=0,qualScore2=0,qualScoreMax=0;
		int bgStart=start;
		int qualStart=0,qualEnd=0;
		for(int i=start; i<end; i++){
			String line = ((String)data.get(i)).trim();
			String base=line.split("\\s+")[0];
			String qual=line.split("\\s+")[1];						
			seq +=(base.toUpperCase());
			quals +=(qual +" ");
			
			// running score against the trim cutoff; the best-scoring stretch becomes the trimmed region
			probScore2 += (config.getTrimCutoff()- Math.pow(10, (-1*new Double(qual)/10)) );
			qualScore2 += new Double(qual);
			
			// Using >= lets a tie extend the stretch to a later end. Example with a cutoff of
			// 0.05: q=20 adds 0.05-0.01=0.04 and q=10 adds 0.05-0.1=-0.05, so one q10 right after
			// a lone q20 drops the score below zero.
			if(probScore2>=probScoreMax2){
				qualStart=bgStart;
				qualEnd=i;
				probScoreMax2=probScore2; 
				qualScoreMax = qualScore2;
			}			  			
			
			// A negative total can only lower any stretch that includes it, so the scan restarts
			// at the next line.
			if(probScore2<0){
				probScore2 =0;
				qualScore2=0;
				bgStart = i+1;
			} 
		}  //end seq translate
		
		
		// Moves the end one past the best stretch, capped at end-1 so it stays inside the DNA
		// block.
		if ((++qualEnd) >=end )qualEnd=end-1; 	
	
		
		// Stretches under 20 lines collapse to 0..0, so the trimmed pass stores empty strings.
		// Input where every base scores negative also ends here, because nothing reaches the zero
		// maximum and the pair stays 0..1.
		if( (qualEnd-qualStart+1)< TRIM_MIN_SEQ_LEN){
			qualStart=0;
			qualEnd=0;
		}
		
		seqMap.put(chrName,seq);
		qualMap.put(chrName,quals.trim());
		int[] ret = {qualStart,qualEnd};
		
		return ret;		
	}
	 
	
	/**
	 * start is the line after the last BEGIN_DNA seen and end is the END_DNA line itself, a
	 * half-open range; without END_DNA, end stays 0 and the range is empty.
	 */
	public int[] getDataStartEnd(List data){
		int start=0, end=0;
		for(int i=0; i<data.size(); i++){
			String line = ((String)data.get(i)).trim();
			if(line.indexOf("BEGIN_DNA")>-1)start=i+1;
			else if(line.indexOf("END_DNA")>-1){
				end=i;
				break;
			}
		}
		int[] ret = {start, end};
		return ret;
	}
	
	/**
	 * thePath must name an existing directory, as listFiles returns null otherwise; the listing
	 * order is whatever listFiles gives.
	 */
	public List listPhdFile(String thePath, boolean absPath){
		List newList = new ArrayList();
		File theDir = new File(thePath);
		
		FileFilter fileFilter = new FileFilter(){
			public boolean accept(File file){				
				return file.getName().endsWith(PHD_FILE_SUFFIX);
			}
		};
		
		File files[] = theDir.listFiles(fileFilter);
		for(int i=0; i< files.length;i++){
			newList.add(absPath? files[i].getAbsolutePath():files[i].getName());			
		}		
		return newList;		
	}
	
		
	/**
	 * Each entry becomes two lines, a ">" header and its value, so the printed count is twice the
	 * number of entries.
	 */
	public void writeFastaFile(Map dataMap, String fn) throws IOException{
			Iterator it = dataMap.keySet().iterator();			
			List data = new ArrayList();
			while(it.hasNext()){				
				String chrName = (String)it.next();
				data.add(">"+ chrName+"\n");
				data.add((String)dataMap.get(chrName)+"\n");
			}
			System.out.println(fn + " " + data.size() );
			handler.writeFile(fn,data);			
	}	
	
	
}
