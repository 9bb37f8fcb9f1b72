import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * <h4>Title: TranslatePhd</h4>
 * <p>
 * Description: translates phd files into sequence and quality fasta files,
 * both full and trimmed.
 * </p>
 */

public class TranslatePhd {

	public static String PHD_FILE_SUFFIX = ".phd.1";

	public static int TRIM_MIN_SEQ_LEN = 20;

	private String phdDir;

	private String outputDir;

	// SnpConfig file
	private SnpConfig config;

	private LogUtil phredLog;

	private FileHandler handler;

	private Map seqMap;

	private Map qualMap;

	private Map trimedSeqMap;

	private Map trimedQualMap;

	public TranslatePhd(String chrDir, String outDir, SnpConfig conf) {

		this.phdDir = FileHelper.phdDir(chrDir);
		this.outputDir = outDir;
		this.config = conf;
		this.phredLog = new LogUtil(FileHelper.PHRED_LOG);

		// Helper class to read/write file
		handler = new FileHandler();

		this.seqMap = new LinkedHashMap();
		this.qualMap = new LinkedHashMap();
		this.trimedSeqMap = new LinkedHashMap();
		this.trimedQualMap = new LinkedHashMap();
	}

	public void translate() throws IOException {

		System.out.println("\ttranslate Phds...");

		this.phredLog.enter("<Script TranslatePhd>\n");

		String snpDataDir = FileHelper.snpDataDir(this.outputDir, this.phdDir);
		FileHelper.polyDir(this.outputDir, this.phdDir, this.config);

		String fastaFile = FileHelper.fastaFile(snpDataDir);
		String qualFile = FileHelper.qualFile(snpDataDir);
		String fastaTrimFile = FileHelper.fastaTrimFile(snpDataDir);
		String qualTrimFile = FileHelper.qualTrimFile(snpDataDir);

		// Populates seqMap, qualMap, trimedSeqMap and trimedQualMap
		this.getSeqQual();

		// Writes the content of these maps to the sequence, quality,
		// trimmed sequence and trimmed quality files respectively
		this.writeFastaFile(this.seqMap, fastaFile);

		this.writeFastaFile(this.qualMap, qualFile);

		this.writeFastaFile(this.trimedSeqMap, fastaTrimFile);

		this.writeFastaFile(this.trimedQualMap, qualTrimFile);

		this.phredLog.exit("</Script TranslatePhd>\n");
		this.phredLog.write(snpDataDir);
	}

	public void getSeqQual() throws IOException {

		// List all the phd files found in the input drt
		List phdFns = this.listPhdFile(phdDir, true);
		System.out.println(this.phdDir + ":" + phdFns.size());
		String fn;
		for (Iterator it = phdFns.iterator(); it.hasNext();) {
			fn = (String) it.next();
			// split takes a regular expression, so each dot in the suffix matches any character.
			String chrName = new File(fn).getName().split(PHD_FILE_SUFFIX)[0];
			List data = this.handler.readFile(fn);

			// Get the start and end points of the ATCG sequence within the file
			int[] pos = this.getDataStartEnd(data);

			// Populate the sequence and score data found in this file to the
			// sequence and score maps respectively
			int[] tpos = this.populateSeqQualMap(data, pos[0], pos[1], chrName);

			// Populate the trimmed sequence and score data found in this file
			// to the sequence and score maps respectively
			this.populateTrimedSeqQualMap(data, tpos[0], tpos[1], chrName);

			// Update the phred log
			this.phredLog.add(chrName + "\n");
		}
	}

	// Add the sequence and score data to the trimmed sequence and score maps
	// respectively by using the given start and end points
	public void populateTrimedSeqQualMap(List data, int start, int end, String chrName) {

		String seq = "";
		String quals = "";
		// Empty when start equals end, which happens when the trimmed region fell under the
		// minimum length.
		for (int i = start; i < end; i++) {
			String line = ((String) data.get(i)).trim();

			String base = line.split("\\s+")[0];
			String qual = line.split("\\s+")[1];

			// sequence data should get concatenated on one line
			seq = seq + base;

			// score data is space delimited
			quals = quals + qual + " ";

		}

		this.trimedSeqMap.put(chrName, seq);
		this.trimedQualMap.put(chrName, quals.trim());
	}

	public int[] populateSeqQualMap(List data, int start, int end, String chrName) {

		String seq = "";
		String quals = "";

		// Keep track of the max contigent score within the sequence as the
		// start and end point of the sequence
		int tStart = 0;
		int tEnd = 0;

		// Keep current contigent score and its possible start point
		int tbg = 0;
		double probScore = 0.0D;
		double maxScore = 0.0D;

		// Keep track of the phred score as a whole
		double qualScore = 0.0D;
		double maxQualScore = 0.0D;

		// Process each line by letter from the start point to the end point
		for (int i = start; i < end; i++) {
			String line = ((String) data.get(i)).trim();

			String base = line.split("\\s+")[0];
			String qual = line.split("\\s+")[1];

			// sequence data should get concatenated on one line
			seq = seq + base;

			// score data is space delimited
			quals = quals + qual + " ";

			// sliding window algorithm for trim
			probScore += this.config.getTrimCutoff() - Math.pow(10.0D, -new Double(qual) / 10.0D);
			qualScore += new Double(qual);

			// Whenever a new max contigent score is obtained as the
			// probScore has a higher value than the max value
			if (probScore >= maxScore) {
				tStart = tbg;
				tEnd = i;

				maxScore = probScore;
				maxQualScore = qualScore;
			}

			// If at any point the running probScore is less than 0, the next
			// base becomes the starting point of a new contiguous subsequence
			if (probScore < 0.0D) {
				probScore = 0.0D;
				qualScore = 0.0D;
				tbg = i + 1;
			}
		}

		// Turns the last kept index into an exclusive end for populateTrimedSeqQualMap.
		tEnd++;

		// Keep the end point inside the actual sequence
		if (tEnd >= end) {
			// This clamp makes the trimmed region drop the final base.
			tEnd = end - 1;
		}

		// If not big enough based on TRIM_MIN_SEQ_LEN
		if (tEnd - tStart + 1 < TRIM_MIN_SEQ_LEN) {
			tStart = 0;
			tEnd = 0;
		}

		// Updates the sequence and score maps respectively
		this.seqMap.put(chrName, seq);
		this.qualMap.put(chrName, quals.trim());

		int[] ret = { tStart, tEnd };
		return ret;
	}

	public int[] getDataStartEnd(List data) {
		int start = 0;
		int end = 0;
		for (int i = 0; i < data.size(); i++) {
			String line = ((String) data.get(i)).trim();
			// Without markers both values stay 0 and no bases are read.
			if (line.indexOf("BEGIN_DNA") > -1) {
				start = i + 1;
			} else if (line.indexOf("END_DNA") > -1) {
				end = i;
				break;
			}
		}
		int[] ret = { start, end };
		return ret;
	}

	// List files under a folder whose names end with PHD_FILE_SUFFIX
	public List listPhdFile(String thePath, boolean absPath) {
		List newList = new ArrayList();
		File theDir = new File(thePath);

		// Accept only files ending with the phd suffix
		FileFilter fileFilter = new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.getName().endsWith(PHD_FILE_SUFFIX);
			}
		};
		File[] files = theDir.listFiles(fileFilter);

		// listFiles gives null when the folder does not exist, which throws here.
		for (int i = 0; i < files.length; i++) {
			newList.add(absPath ? files[i].getAbsolutePath() : files[i].getName());
		}
		return newList;
	}

	public void writeFastaFile(Map dataMap, String fn) throws IOException {
		Iterator it = dataMap.keySet().iterator();
		String chrName;
		List data = new ArrayList();
		while (it.hasNext()) {
			chrName = (String) it.next();
			data.add(">" + chrName + "\n");
			// Each value is written on one line.
			data.add((String) dataMap.get(chrName) + "\n");
		}
		System.out.println(fn + " " + data.size());
		this.handler.writeFile(fn, data);
	}
}
