package fileOperation;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Calendar;

/**
 * A wrapper class batch process the alleles type
 * **/
public class ParseFastaByHapTypeWraper{
	/**
	 * Expects at least 13 arguments; args[13] (primer size) is optional and stays -1 when absent.
	 */
	public static void main(String[] args) throws Exception {
		File fastaFileRoot = new File(args[0]); //input directory
		File hapTypeRoot = new File(args[1]); //target alleles
		File outputRoot = new File(args[2]);  //output directory
		File outputFile = new File(args[3]);   //stats output
		double mismatchAllowed = new Double(args[4]);
		int misPenalty =  new Integer(args[5]);
		int matchMinScore =  new Integer(args[6]);
		int readSize =  new Integer(args[7]);
		boolean alignType = new Boolean(args[8]); //global alignment or local alignment
		boolean isPrimerMaskOff = new Boolean(args[9]);//whether preserve or mask out the two primer ends
		boolean drawImage = new Boolean(args[10]); //whether to redraw the reference image
		boolean useFastMode = new Boolean(args[11]);//whether use fast mode
		String comment = new String(args[12]);//comment line written before the header
		int primerSize = -1;
		// The length check guards args[13]; without it a 13-argument call would throw
		// ArrayIndexOutOfBoundsException.
		if(args.length>=14&&args[13]!=null)
			primerSize = new Integer(args[13]);//primer size
		StringBuilder result = new StringBuilder();
		result.append(comment).append("\n");
		result.append("Sample\t").append("locus\t").append("Hap Type\t").append("#Pairs Support Match\t").append("#Pairs Perfect Match\t").
		append("#Positions w >=10x Coverage\t").append("Positions w >50% mismatch\t").append("#Pairs Unique for this Type\t").append("#Bridge Reads\t")
		.append("index\n");
		// The header is appended rather than overwriting, so rerunning against an existing stats
		// file adds a second header.
		appendToFile(result, outputFile);
		MatchParameters mp = new MatchParameters();
		mp.setMismatchAllowed(mismatchAllowed);
		mp.setMatchMinScore(matchMinScore);
		mp.setMisPenalty(misPenalty);
		mp.setReadSize(readSize); 
		mp.setAlignType(alignType);
		mp.setPrimerMaskOff(isPrimerMaskOff);
		mp.setDrawImage(drawImage);
		mp.setUseFastMode(useFastMode);
		mp.setPrimerSize(primerSize);
		
		// listFiles returns null if the input path is not a readable directory, and Arrays.sort
		// would then throw.
		File[] fastaFiles = fastaFileRoot.listFiles();
		// Sorting by path makes samples run and appear in the stats file in a stable order.
		Arrays.sort(fastaFiles);
		long iStartTime = System.currentTimeMillis();
		for(File fastaFile: fastaFiles){
			if(!fastaFile.getName().endsWith(".fa"))
				continue;
			System.out.println(">>>>>>>>>>>>>>>>>>>Typing for "+getSampleName(fastaFile)+"<<<<<<<<<<<<<<<<<<");
			long startTime = System.currentTimeMillis();

			// totalMemory is the heap currently reserved, not the part in use; dividing by 1024^3
			// gives GiB.
			System.out.println("memory usage start one fasta: " + (double)(Runtime.getRuntime().totalMemory())/(1024*1024*1024));
			// A fresh builder per sample keeps each sample's rows separate, so the file gets only
			// that sample's rows.
			result = new StringBuilder();
			ParseFastaByHapType10.startType(fastaFile, hapTypeRoot, new File(outputRoot, getSampleName(fastaFile)+".txt"), outputRoot,getSampleName(fastaFile), result,mp);
			// Writing after each sample keeps finished rows on disk even if a later sample fails.
			appendToFile(result, outputFile);
			System.out.println("memory usage finish one fasta: " + (double)(Runtime.getRuntime().totalMemory())/(1024*1024*1024));
			logMethodTime(" Typing time : ", (System.currentTimeMillis()-startTime));
			System.out.println(" Typing time in second :" + (System.currentTimeMillis()-startTime)/1000);
		}
		System.out.println("Typing Done");
		logMethodTime("Total Typing time : ", (System.currentTimeMillis()-iStartTime));
	}
	
	/**
	 * Duration in milliseconds for method
	 */
	private static void logMethodTime(String message, long time) {
	    Calendar deltaCalendar = Calendar.getInstance();
	    deltaCalendar.setTimeInMillis(time);
	    // The duration is read as a date since the epoch in the local zone, and four hours are
	    // subtracted before reading the fields. HOUR is the 12-hour field, so durations of 12
	    // hours or more wrap.
	    deltaCalendar.add(Calendar.HOUR, -4);
	    System.out.println(message + deltaCalendar.get(Calendar.HOUR) + ":" + deltaCalendar.get(Calendar.MINUTE) + ":" + deltaCalendar.get(Calendar.SECOND));
	}
	
	/**
	 * Get the sample name based on the file name, i.e. everything before the last '-'
	 * @param fastaFile
	 * @return
	 */
	private static String getSampleName(File fastaFile){
		// Example: "S01-L001.fa" splits into ["S01","L001.fa"]; dropping the last piece and its
		// dash gives "S01". With no dash the whole name is removed and the result is empty.
		String[] items =  fastaFile.getName().split("-");
		String del = items[items.length-1];
		return fastaFile.getName().substring(0, Math.max(0, fastaFile.getName().length()-del.length()-1));
	}
	
	/**
	 * append the string to the file
	 * @param result
	 * @param toFile
	 * @throws Exception
	 */
	private static void appendToFile(StringBuilder result, File toFile)
			throws Exception {
		// Opened in append mode and closed after each call, so the stats file grows across calls.
		BufferedWriter bw = new BufferedWriter(new FileWriter(toFile, true));
		bw.write(result.toString());
		bw.close();
	}
	
	

}
