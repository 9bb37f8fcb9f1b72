/*
 * Reads a tab-separated count table and prints two tab-separated reports built from it. The
 * table's first line is a header, and each later line is one sample that becomes a KirSample with
 * gene presence calls and copy numbers. A first pass handles each row on its own: it reads counts
 * against the n-mer ruleset, calls presence, types the sample from the haploid ruleset, and
 * settles 2DL1/2DS1/2DS4 and then 3DL1/3DS1/3DL2 copies. A second pass uses control samples drawn
 * from the whole list to settle 2DL5, 2DP1/3DP1 and 2DS2 copies. After each copy step the sample
 * is re-typed and its possible copies are reloaded, so the KirSample objects carry state from step
 * to step.
 */
package selroVan;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class KirCountAnalyzer {

	/**
	 * One typer is built and shared by every sample. The loop starts at 1 because lines[0] is the
	 * header that each row's counts are matched against. The second level runs only after every
	 * row is typed, because its control groups come from the full sample list.
	 */
	private static void processInput(File kirCountFile, File kirNmerRulesetFile, File kirHaploidRulesetFile) {
		GeneContentRulesetTyper geneContentRulesetTyper = new GeneContentRulesetTyper(kirHaploidRulesetFile);
		String[] lines = FileManager.readTextFile(kirCountFile).split("\n");
		List<KirSample> samples = new ArrayList<KirSample>();
		for (int i = 1; i < lines.length; i++) {
			KirSample sample = analyzeOneSampleCount1stLevel(geneContentRulesetTyper, kirNmerRulesetFile, lines, i);
			samples.add(sample);
		}
		analyzeOneSampleCount2ndLevel(samples, geneContentRulesetTyper);
		System.out.println(writePNresult(samples));
		System.out.println(writeGeneCopyResult(samples));
	}

	// solve the ambigous gene copies of first level result
	// first level result are based on PN result
	private static void analyzeOneSampleCount2ndLevel(List<KirSample> samples,
			GeneContentRulesetTyper geneContentRulesetTyper) {
		// The control lists are collected again for each sample, after the samples before it in
		// this loop have been updated. The three steps run in a fixed order, 2DL5, then 2DP1/3DP1,
		// then 2DS2, and each one re-types the sample before the next step reads it.
		for (KirSample sample : samples) {
			System.out.println("analyzeOneSampleCount2ndLevel " + sample.getName());


			// control samples for 2DL5 copy
			List<KirSample> control2DL5samples = KirUtils.collect2DL5samples(samples);
			// An empty control list skips that step, so those genes keep the copies the first
			// level gave them.
			if (control2DL5samples.size() > 0) {
				analyzeOneSample2DL5Copy(geneContentRulesetTyper, sample, control2DL5samples);
			}
			// control AA samples for 2DP1 and 3DP1 copy
			List<KirSample> controlAAsamples = KirUtils.collectAAsamples(samples);
			if (controlAAsamples.size() > 0) {
				analyzeOneSample2DP3DPCopy(geneContentRulesetTyper, sample, controlAAsamples);
			}

			// control samples for 2DS2 copy
			List<KirSample> control2DS2samples = KirUtils.collect2DS2samples(samples);
			if (control2DS2samples.size() > 0) {
				analyzeOneSample2DS2Copy(geneContentRulesetTyper, sample, control2DS2samples);
			}
		}

	}

	/**
	 * Writes one row per sample: its name, the ambiguity type's local and official names, the
	 * ambiguity status, the most common type's names, and then one column per gene in KIR_GENES
	 * order. The gene columns in the header are written out by hand, so they must match that
	 * order.
	 */
	public static String writeGeneCopyResult(List<KirSample> samples) {

		// header
		StringBuilder outputb = new StringBuilder();
		outputb.append("CellLine").append("\t").append("TypeLocalName").append("\t").append("TypeOfficalName")
				.append("\t").append("Ambiguity").append("\t").append("MostCommonLocalName").append("\t")
				.append("MostCommonOfficalName").append("\t");
		// gene copy
		outputb.append("2DL1").append("\t").append("2DL2").append("\t").append("2DL3").append("\t").append("2DL4")
				.append("\t").append("2DL5").append("\t").append("2DP1").append("\t");
		outputb.append("2DS1").append("\t").append("2DS2").append("\t").append("2DS3").append("\t").append("2DS4")
				.append("\t").append("2DS5").append("\t");
		outputb.append("3DL1").append("\t").append("3DL2").append("\t").append("3DL3").append("\t").append("3DP1")
				.append("\t").append("3DS1").append("\n");

		for (KirSample sample : samples) {
			outputb.append(sample.getName());
			// if cannot get type
			if (sample.getMostCommonType() == null) {
				outputb.append("\t").append("unknown");
				outputb.append("\n");
				continue;
			}
			outputb.append("\t").append(KirUtils.joinName(sample.getAmbiguityType(), true));
			outputb.append("\t").append(KirUtils.joinName(sample.getAmbiguityType(), false));
			outputb.append("\t").append(KirUtils.getAmbiguityStatus(sample));
			outputb.append("\t").append(KirUtils.joinName(sample.getMostCommonType(), true));
			outputb.append("\t").append(KirUtils.joinName(sample.getMostCommonType(), false));

			for (String gene : KirConstants.KIR_GENES) {
				int count = sample.getGeneResult().get(gene).getCopy();
				// A present gene with copy 0 has no resolved count, so its possible copies are
				// printed as a list, for example "[1, 2]". In every other case the stored count is
				// printed.
				if (sample.getGeneResult().get(gene).isPresent() && count == 0) {
					// copy unresolved, print the possible copies
					outputb.append("\t").append(sample.getGeneResult().get(gene).getPossibleCopies().toString());
				} else {
					outputb.append("\t").append(count);
				}
			}
			outputb.append("\n");
		}

		return outputb.toString();
	}

	/**
	 * Writes "+" or "-" for each gene in KIR_GENES order. This report needs no type, so untyped
	 * samples still get a full row.
	 */
	public static String writePNresult(List<KirSample> samples) {

		// header
		StringBuilder outputb = new StringBuilder();
		outputb.append("CellLine").append("\t");
		outputb.append("2DL1").append("\t").append("2DL2").append("\t").append("2DL3").append("\t").append("2DL4")
				.append("\t").append("2DL5").append("\t").append("2DP1").append("\t");
		outputb.append("2DS1").append("\t").append("2DS2").append("\t").append("2DS3").append("\t").append("2DS4")
				.append("\t").append("2DS5").append("\t");
		outputb.append("3DL1").append("\t").append("3DL2").append("\t").append("3DL3").append("\t").append("3DP1")
				.append("\t").append("3DS1").append("\n");

		for (KirSample sample : samples) {
			outputb.append(sample.getName());
			for (String gene : KirConstants.KIR_GENES) {
				outputb.append("\t").append(sample.getGeneResult().get(gene).isPresent() ? "+" : "-");
			}
			outputb.append("\n");
		}

		return outputb.toString();
	}

	/**
	 * The n-mer ruleset file is parsed again for each row, so every sample fills its own KirCount
	 * objects. The i argument picks the data row, and lines[0] supplies the column names.
	 */
	public static KirSample analyzeOneSampleCount1stLevel(GeneContentRulesetTyper geneContentRulesetTyper,
			File kirRulesetFile, String[] lines, int i) {


		List<KirCount> kirCounts = NmerRulesetParser.readInNmerRulesetFile(kirRulesetFile);

		// find out counts that should be calculated together
		List<KirGeneExonCountPoint> kirCountsPoints = NmerRulesetParser.correlateCountPositions(kirCounts);

		// The sample name is the first tab-separated field of the row.
		String sampleName = lines[i].trim().split("\t")[0].trim();
		KirUtils.readInCount(lines[0].trim(), lines[i].trim(), kirCounts);
		KirUtils.calculateCountPoint(kirCountsPoints);

		// summary the collected count points to gene levels
		List<KirGeneExonCountSummary> geneExonSummaries = KirUtils.summarizeCountPoints(kirCountsPoints);

		// analyze gene presence or absence
		Map<String, KirGeneResult> KirGeneResults = KirUtils.analyzeGenePresence(geneExonSummaries);
		KirSample sample = new KirSample();
		sample.setName(sampleName);
		sample.setGeneResult(KirGeneResults);

		// get Type based on ruleset
		setGeneContentType(sample, geneContentRulesetTyper);
		// An untyped sample is returned with presence calls only. The second-level steps also
		// check for a missing type, so they skip it too.
		if (sample.getMostCommonType() == null) {
			return sample;
		}

		// ======= fix 2DL1 2DS1 2DS4 gene copy
		KirUtils.determint2DL12DS12DS4Copy(sample);
		// The sample is re-typed after each copy step, so the following step and the possible-copy
		// lists see the updated copies.
		resetTypeAndGeneCopy(sample, geneContentRulesetTyper);

		// detemine 3DL1 3DS1 3DL2 copy
		KirUtils.determint3DL13DS13DL2Copy(sample);

		resetTypeAndGeneCopy(sample, geneContentRulesetTyper);

		if (sample.isResolvedCopy()) {
			System.out.println(">>>>>>>>> " + sample.getName() + " "
					+ sample.getMostCommonType().get(0).getLocalName());
		}
		return sample;
	}

	/**
	 * Leaves an untyped sample unchanged. Otherwise determint2DP3DPCopy compares the sample with
	 * the AA controls, and then the type and possible copies are refreshed.
	 */
	public static void analyzeOneSample2DP3DPCopy(GeneContentRulesetTyper geneContentRulesetTyper, KirSample sample,
			List<KirSample> controlAAsamples) {

		if (sample.getMostCommonType() == null) {
			return;
		}

		System.out.println("sample.getMostCommonType() = " + sample.getMostCommonType().get(0).getLocalName());

		KirUtils.determint2DP3DPCopy(sample, controlAAsamples);

		resetTypeAndGeneCopy(sample, geneContentRulesetTyper);
	}

	/**
	 * Callers pass the 2DL5 control list in this parameter.
	 */
	public static void analyzeOneSample2DL5Copy(GeneContentRulesetTyper geneContentRulesetTyper, KirSample sample,
			List<KirSample> control2DS2samples) {

		if (sample.getMostCommonType() == null) {
			return;
		}

		System.out.println("sample.getMostCommonType() = " + sample.getMostCommonType().get(0).getLocalName());

		KirUtils.determint2DL5Copy(sample, control2DS2samples);

		resetTypeAndGeneCopy(sample, geneContentRulesetTyper);
	}

	/**
	 * Follows the same pattern as the other second-level steps, using the 2DS2 controls.
	 */
	public static void analyzeOneSample2DS2Copy(GeneContentRulesetTyper geneContentRulesetTyper, KirSample sample,
			List<KirSample> control2DS2samples) {

		if (sample.getMostCommonType() == null) {
			return;
		}

		System.out.println("sample.getMostCommonType() = " + sample.getMostCommonType().get(0).getLocalName());

		KirUtils.determint2DS2Copy(sample, control2DS2samples);

		resetTypeAndGeneCopy(sample, geneContentRulesetTyper);
	}

	/**
	 * Re-types the sample from its current gene copies and then reloads each gene's possible
	 * copies.
	 */
	public static void resetTypeAndGeneCopy(KirSample sample, GeneContentRulesetTyper geneContentRulesetTyper) {
		// re-type
		geneContentRulesetTyper.typeBasedOnGeneCopy(sample);

		// load Possible Gene Copies
		geneContentRulesetTyper.loadPossibleGeneCopies(sample);

		// This logging calls toString on each gene's possible-copy list, so every list must be
		// non-null by this point.
		for (String gene : sample.getGeneResult().keySet()) {
			System.out.println("\t" + gene + "\t" + sample.getGeneResult().get(gene).getPossibleCopies().toString());
		}
	}

	/**
	 * The first typing uses only the presence calls. When no type is found, the method stops
	 * before loading possible copies.
	 */
	public static void setGeneContentType(KirSample sample, GeneContentRulesetTyper geneContentRulesetTyper) {
		// get Type based on ruleset
		geneContentRulesetTyper.typeBasedOnPNresult(sample);
		System.out.println(sample.getName() + " : "
				+ (sample.getMostCommonType() == null ? null : sample.getMostCommonType().get(0).getLocalName()));

		if (sample.getMostCommonType() == null) {
			return;
		}

		// load Possible Gene Copies
		geneContentRulesetTyper.loadPossibleGeneCopies(sample);

		for (String gene : sample.getGeneResult().keySet()) {
			System.out.println("\t" + gene + "\t" + sample.getGeneResult().get(gene).getPossibleCopies().toString());
		}

	}

	/**
	 * Expects three arguments, in this order: the count table, the n-mer ruleset and the haploid
	 * ruleset. With fewer than three, it throws ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws Exception {
		File kirCountFile = new File(args[0]);
		File kirNmerRulesetFile = new File(args[1]);
		File kirHapRulesetFile = new File(args[2]);

		// process input
		processInput(kirCountFile, kirNmerRulesetFile, kirHapRulesetFile);

	}

}
