/*
 * Runs cross_match on each FASTA file in a directory against a backbone FASTA and groups the hits
 * by the backbone entry they hit. It then writes one tab-separated row per entry whose hit count
 * passes a threshold, and can optionally assemble the hit reads with phredPhrap. main builds the
 * header and the entry map, then calls crossMatchFasta once per file, and all rows share one
 * StringBuilder. For each file, filterResult and ParseResult turn the raw cross_match text into
 * OneMatch records, and getStatistics, helped by getExon and roundTwoDecimals, summarises them.
 */
package fileOperation;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import misc.FileManager;
import misc.OsHelper;
import misc.SystemCommand;

public class CrossMatchEndSeq4 {
	/**
	 * Passed to cross_match as -minscore, so weaker alignments never reach the parser.
	 */
	static int MIN_SCORE = 35;
	/**
	 * A result line is kept only if this text occurs somewhere after its first character.
	 */
	static String LABEL = "000000";
	/**
	 * Strict lower bound: a type needs a count of 11 or more to be written.
	 */
	private final static int MIN_NUM_PAIRS_OUTPUT=10;

	public static void main(String[] args) throws Exception {
		File backBones = new File(args[0]);
		File miseqDir = new File(args[1]);  //a fasta files dir
		File output = new File(args[2]);   //output file
		File fastaqRoot = new File(args[3]); //fastaq files dir
		File assemblyRoot = new File(args[4]);
		boolean doAssemble =new Boolean(args[5]);
		boolean isPairedReads =new Boolean(args[6]);

		StringBuilder  outputBuilder = new StringBuilder();
		outputBuilder.append("Coord\t").append("prob\t").append("total count\t");
		// Columns as getStatistics writes them: paired rows average all hits, others go by exon.
		if (isPairedReads) outputBuilder.append("average mismatch\t").append("average score\n");
		else outputBuilder.append("exon 2 count(F,R)\t").append("average mismatch\t").
		append("exon 3 count(F,R)\t").append("average mismatch\t").
		append("exon 4 count(F,R)\t").append("average mismatch\n");

		Map<String, String> types = getAllTypes(backBones);
		// Only names ending in "fa" are processed; the other files in the directory are ignored.
		for (File file: miseqDir.listFiles()){
			if (file.getName().endsWith("fa")){

				// The last nine characters of the file name are dropped to get the sample name,
				// which also names the .fq file and the assembly directory, so every processed
				// name must be longer than nine characters.
				System.out.println(file.getName().substring(0, file.getName().length() - 9 ));
				File fastaq = new File(fastaqRoot, file.getName().substring(0, file.getName().length() - 9 )+".fq");
				File assemblyDir = new File(assemblyRoot, file.getName().substring(0, file.getName().length() - 9 ));
				crossMatchFasta(file, backBones, outputBuilder,fastaq,assemblyDir, types, doAssemble,isPairedReads);
			}
		}
		FileManager.writeTextFile(output, outputBuilder.toString(), true);
	}

	/**
	 * Reads a multi-record FASTA and keys each sequence by its first two header tokens joined with
	 * "_", so a header ">A B x" gives key "A_B"; a header with fewer than two tokens throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, String> getAllTypes(File hapFile){
		Map<String, String> types = new HashMap();
		String[] lines = FileManager.readTextFile(hapFile).split("\n");
		String name = null ;
		String seq = null;
		for (String line: lines){
			if (line.startsWith(">")){
				if (name!=null){
					types.put(name, seq);
				}
				String[] items = line.trim().substring(1).split("\\s+");
				name = items[0].trim()+"_"+items[1].trim();
				seq = "";
			}else{
				// Sequence lines are trimmed and concatenated, so line breaks inside a record are
				// lost.
				seq += line.trim();
			}
		}
		// The last record has no following header, so it is stored after the loop; with no header
		// at all this stores a null key and a null value.
		types.put(name, seq);
		return types;
	}

	/**
	 * filter the raw cross_match  result
	 */
	private static List<String> filterResult(String matchResult){
		List<String> results = new ArrayList<String>();
		for(String line: matchResult.split("\n")){
			if (line.indexOf(LABEL)>0&&line.trim().split("\\s+").length>=12)
				results.add(line);
		}
		return results;
	}

	private  static Map<String, Map<String,OneMatch>> ParseResult(List<String> filteredResult){

		Map<String, Map<String,OneMatch>> result = new HashMap();

		for (String  line: filteredResult){
			if (line.indexOf(LABEL)>0&&line.trim().split("\\s+").length>=12){

				String[] items = line.trim().split("\\s+");
				// The last two characters of the read name are cut off, so forward and complement
				// hits of names differing only there share one OneMatch.
				String name = items[4].trim().substring(0, items[4].trim().length()-2);

				// In complement lines column 8 holds "C" and every later field shifts right by
				// one, so the subject name and coordinates are read from different columns.
				boolean isRevComp = items[8].trim().equals("C");
				String type = isRevComp?items[9].trim(): items[8].trim();

				if (!result.containsKey(type)){
					result.put(type, new HashMap<String, OneMatch>());
				}

				Map<String, OneMatch> matches = result.get(type);

				if (!matches.containsKey(name)){
					OneMatch aMatch = new OneMatch();
					aMatch.setName(name);
					matches.put(name, aMatch);
				}

				OneMatch aMatch = matches.get(name);
				if (isRevComp){
					aMatch.setReverseExist(true);
					aMatch.setReverseScore(Integer.valueOf(items[0].trim()));
					// For complement hits the start is read from column 12 and the end from column
					// 11.
					aMatch.setReverseTargetStart(Integer.valueOf(items[12].trim()));
					aMatch.setReverseTargetEnd(Integer.valueOf(items[11].trim()));

					aMatch.setReverseMisMatch(Double.valueOf(items[1].trim()));
				}else{
					aMatch.setForwardExist(true);
					// A later hit of the same read and direction overwrites the earlier score,
					// coordinates and mismatch.
					aMatch.setForwardScore(Integer.valueOf(items[0].trim()));
					aMatch.setForwardTargetStart(Integer.valueOf(items[9].trim()));
					aMatch.setForwardTargetEnd(Integer.valueOf(items[10].trim()));
					aMatch.setForwardMisMatch(Double.valueOf(items[1].trim()));
				}
			}
		}
		return result;
	}

	private static void crossMatchFasta(File fasta, File backBones, StringBuilder builder,
			File fastaq,File assemblyDir,Map<String, String> types,
			boolean doAssemble, boolean isPairedReads) throws Exception{
		String cmd = "/genome/bin/cross_match -minscore "+MIN_SCORE+" "+fasta.getAbsolutePath()+" "+backBones;
		String data = OsHelper.excuteCommand(cmd);
		Map<String, Map<String,OneMatch>> result =ParseResult(filterResult(data));

		Map<Integer, List<String>> orgnizedTypes = new HashMap();
		Map<String, List<OneMatch>> effectiveMatchesByType = new HashMap<String, List<OneMatch>>();
		// roundNum 1 is the unpaired mode and 0 the paired mode; it selects both the counting rule
		// below and the statistics layout.
		int roundNum =1;

		if (isPairedReads){
			roundNum = 0;
		}

		//for paired reads count only pairs that exist in both forward and reverse complement
		for (String type:result.keySet()){
			Map<String, OneMatch> matches = result.get(type);
			List<OneMatch> effectiveMatches = new ArrayList<OneMatch>();

			int count = 0;
			for (OneMatch match: matches.values()){

				// Paired mode counts only reads hit in both directions, one per read; unpaired
				// mode counts each hit direction, so a read hit both ways adds 2. Example: 4
				// forward-only reads plus 4 two-way reads give 12.
				if (roundNum==0&&match.isForwardExist()&&match.isReverseExist()){
					effectiveMatches.add(match);
					count++;
				}else if (roundNum>0&&(match.isForwardExist()||match.isReverseExist())){
					effectiveMatches.add(match);
					count++;
					if (match.isForwardExist()&&match.isReverseExist())
						count++;
				}
			}
			if (count>0){
				effectiveMatchesByType.put(type, effectiveMatches);
				if (!orgnizedTypes.containsKey(count)){
					orgnizedTypes.put(count, new ArrayList<String>());
				}
				// Types with the same count share one list, so types are written in descending
				// count order.
				orgnizedTypes.get(count).add(type);
			}

		}

		Object[] num = orgnizedTypes.keySet().toArray();
		Arrays.sort(num);
		int imageCount = 0;

		for (int i=num.length-1; i>=0; i--){
			int c =(Integer)num[i];
			// Keys are sorted ascending and walked backwards, so the loop visits the largest
			// counts first.
			if (c> MIN_NUM_PAIRS_OUTPUT){

				for (String t: orgnizedTypes.get(c)){

					if (roundNum==0){
						String info = fasta.getName().substring(0, fasta.getName().length() - 9 )+"\t"+t+"\t"+c+"\t";
						builder.append(info);
						builder.append(getStatistics(effectiveMatchesByType.get(t), roundNum));
						builder.append("\n");
						imageCount++;
						if (doAssemble){
							// Assembly converts at most 100 of the type's reads from the .fq file,
							// adds the matching backbone as a phd file, then runs phredPhrap in
							// the "assembly" subdirectory.
							File phdDir = ParseFastaByHapType.makeDirs(assemblyDir);
							ParseFastaByHapType.convert(phdDir, toListOfNames(effectiveMatchesByType.get(t)), fastaq, null);
							writePhdFile(phdDir, t, types);
							BatchConvertFastaQdataMiSeq.runCmd("/genome/bin/phredPhrap ", new File(assemblyDir, "assembly"));
						}
					}else{
						String info = fasta.getName().substring(0, fasta.getName().length() - 9 )+"\t"+t+"\t"+c+"\t";
						builder.append(info);
						builder.append(getStatistics(effectiveMatchesByType.get(t), roundNum));
						builder.append("\n");
						imageCount++;
						if (doAssemble){
							File phdDir = ParseFastaByHapType.makeDirs(assemblyDir);
							ParseFastaByHapType.convert(phdDir, toListOfNames(effectiveMatchesByType.get(t)), fastaq, null);
							writePhdFile(phdDir, t, types);
							BatchConvertFastaQdataMiSeq.runCmd("/genome/bin/phredPhrap ", new File(assemblyDir, "assembly"));
						}

					}
				}
			}
		}
	}

	/**
	 * Takes the first entry key starting with name+"_"; HashMap order decides which one if several
	 * match. If none matches, fullName stays null and createTempFile throws, as it also does for a
	 * prefix shorter than three characters. The return value is always 1.
	 */
	public static int writePhdFile(File phdDir,  String name, Map<String,String> types) throws Exception{
		String seq = null; String fullName = null;
		for (String tn: types.keySet()){
			if (tn.startsWith(name+"_")){
				seq = types.get(tn);
				fullName = tn;
				break;
			}
		}
		File tmpFile = File.createTempFile(fullName, "fa");
		tmpFile.deleteOnExit();
		StringBuilder builder = new StringBuilder();
		builder.append(">").append(fullName).append("\n");
		builder.append(seq);
		FileManager.writeTextFile(tmpFile, builder.toString(), true);

		// The Perl script is expected to write tmpName.phd.1 into phdDir, which is then renamed
		// after the entry.
		SystemCommand command = new  SystemCommand("/usr/bin/perl /genome/bin/fasta2Phd.perl -quality 40 "+tmpFile.getAbsolutePath(),phdDir,false);
		command.makeItSo();

		File phdFile = new File(phdDir, tmpFile.getName()+".phd.1");
		phdFile.renameTo(new File(phdDir, fullName+".phd.1"));
		return 1;
	}

	private static List<String> toListOfNames(List<OneMatch> matches){
		List<String> names = new ArrayList<String>();
		for (OneMatch matche: matches){
			names.add(matche.getName());
			// The list is capped at 100 names, taken in the iteration order of the match list.
			if(names.size()>=100)
				break;
		}
		return names;
	}

	/**
	 * mismatch and score summary; for paired reads only complete pairs are given,
	 * otherwise counts are split by exon
	 */
	private static String getStatistics(List<OneMatch> list, int roundNum){
		double mismatch= 0d, mismatch2 = 0d, mismatch3 = 0d, mismatch4 = 0d;
		int score = 0, score2 = 0, score3 = 0, score4 = 0, forCount2=0,
				revCount2=0, forCount3=0, revCount3=0, forCount4=0, revCount4=0;
		// In paired mode each match contributes a forward and a reverse hit, so the divisor is
		// twice the list size. Example: 12 pairs with a mismatch sum of 6.0 give 6.0/24 = 0.25.
		int total = list.size();
		if (roundNum==0) total = total+total;

		for (OneMatch match: list){
			if (roundNum==0){
				mismatch = mismatch+match.getForwardMisMatch();
				mismatch = mismatch+match.getReverseMisMatch();
				score = score+match.getForwardScore();
				score = score+match.getReverseScore();
			}else{
				// Unpaired mode resets total for each match, and its value is never used for that
				// layout.
				total = 0;
				if (match.isForwardExist()){
					// Hits for which getExon returns 0 add to no counter, so they appear in no
					// column.
					int exon = getExon(match.getForwardTargetStart(), match.getForwardTargetEnd(), false);
					if (exon==2){
						mismatch2 = mismatch2+match.getForwardMisMatch();
						score2 = score2+match.getForwardScore();
						forCount2++;
						total++;
					}
					if (exon==3){
						mismatch3 = mismatch3+match.getForwardMisMatch();
						score3 = score3+match.getForwardScore();
						forCount3++;
						total++;
					}
					if (exon==4){
						mismatch4 = mismatch4+match.getForwardMisMatch();
						score4 = score4+match.getForwardScore();
						forCount4++;
						total++;
					}
				}

				if (match.isReverseExist()){
					int exon = getExon(match.getReverseTargetStart(), match.getReverseTargetEnd(), true);
					if (exon==2){
						mismatch2 = mismatch2+match.getReverseMisMatch();
						score2 = score2+match.getReverseScore();
						revCount2++;
						total++;
					}
					if (exon==3){
						mismatch3 = mismatch3+match.getReverseMisMatch();
						score3 = score3+match.getReverseScore();
						revCount3++;
						total++;
					}
					if (exon==4){
						mismatch4 = mismatch4+match.getReverseMisMatch();
						score4 = score4+match.getReverseScore();
						revCount4++;
						total++;
					}
				}
			}
		}

		String out = "";
		if(roundNum>0){
			if ((forCount2+revCount2)>0){
				// Each cell reads "total(forward,reverse)" followed by the mean mismatch of that
				// exon; an exon with no hits gives "0" and "NA".
				out += (forCount2+revCount2)+"(" + forCount2+"," + revCount2+")\t";
				out+=roundTwoDecimals(mismatch2/new Double((forCount2+revCount2)))+"\t";

			}else{
				out +="0\t";
				out +="NA\t";
			}
			if ((forCount3+revCount3)>0){
				out +=(forCount3+revCount3)+"(" + forCount3+"," + revCount3+")\t";
				out+=roundTwoDecimals(mismatch3/new Double((forCount3+revCount3)))+"\t";
			}else{

				out +="0\t";
				out +="NA\t";
			}
			if ((forCount4+revCount4)>0){
				out +=(forCount4+revCount4)+"(" + forCount4+"," + revCount4+")\t";
				out+=roundTwoDecimals(mismatch4/new Double((forCount4+revCount4)))+"\t";
			}else{

				out +="0\t";
				out +="NA\t";
			}

			return out;
		}
		out +=roundTwoDecimals(mismatch/new Double(total))+"\t";
		// The score average uses integer division, so it is truncated toward zero; an empty list
		// in paired mode divides by zero and throws ArithmeticException.
		return out+=score/(total);

	}
	private static int getExon(int start, int end, boolean isRevComp){
		// Any start below 280 counts as exon 2 whatever the direction; the other ranges are
		// exclusive at both ends.
		if (start<280) return 2;
		if (isRevComp){

			// Complement hits are placed by their end coordinate, forward hits by their start.
			if (end>550&&end<650) return 3;
			if (end>850&&end<950) return 4;
		}else{
			if (start>300&&start<400) return 3;
			if (start>550&&start<650) return 4;
		}

		System.out.println("unknow region "+start+" "+end+" "+isRevComp);
		return 0;
	}

	//return the number with only two decimals
	private static double roundTwoDecimals(double d)
	{
		// DecimalFormat rounds half-even by default, so 0.125 becomes 0.12 and 0.135 becomes 0.14.
		DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
		// The format always writes a dot as the decimal mark, so the text parses back in any
		// default locale.
		return Double.valueOf(twoDForm.format(d));
	}


}
