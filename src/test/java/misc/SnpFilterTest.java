package misc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnpFilterTest {

	@TempDir
	Path dir;

	/**
	 * Six cell lines are G/G (C1-C3) or A/A (C4-C6) in their reverse reads, but every forward read
	 * shows a G/A double peak. The forward direction is not trusted, so each cell line takes its
	 * reverse call even where the merged cell line row points at the forward read.
	 */
	@Test
	void untrustedDirectionGivesWayToTheOther() throws Exception {
		Path data = Files.createDirectories(dir.resolve("out/amp1/snp_data_dir"));
		StringBuilder raw = new StringBuilder("Backbone_Position\t150\n");
		StringBuilder cellLines = new StringBuilder("BackbonePosition\t150\n");
		StringBuilder analysis = new StringBuilder("BackbonePosition\t150\n");
		StringBuilder fasta = new StringBuilder();
		StringBuilder expected = new StringBuilder("BackbonePosition\t150\n");
		for (int i = 1; i <= 6; i++) {
			String base = i <= 3 ? "G" : "A";
			// Raw entries are call/quality/position/direction. Reverse calls are written on their
			// own strand, so G appears as C.
			raw.append("C" + i + "_F\tG/20/149/F\nC" + i + "_R\t" + StringUtils.revCompSeq(base) + "/40/90/R\n");
			// The merged cell line row names the forward read, yet the reverse call must win.
			cellLines.append("C" + i + "\tG/20/149/F/C" + i + "_F\n");
			analysis.append("C" + i + "_F\tG/A(20)\nC" + i + "_R\t" + base + "(40)\n");
			fasta.append(">C" + i + "_F\nACGT\n>C" + i + "_R\nACGT\n");
			expected.append("C" + i + "\t" + base + "(40)\n");
		}
		Files.writeString(data.resolve("snp_chromat_raw"), raw);
		Files.writeString(data.resolve("snp_cell_line_raw"), cellLines);
		Files.writeString(data.resolve("snp_analysis_data"), analysis);
		Files.writeString(data.resolve("allfasta"), fasta);
		// The quality file mirrors allfasta, with every base at 40.
		Files.writeString(data.resolve("allfasta.qual"), fasta.toString().replace("ACGT", "40 40 40 40"));
		SnpFilter filter = new SnpFilter(dir.resolve("amp1/chromat_dir").toString(), "backbone", dir.resolve("out").toString(),
				new SnpConfig(), new LogUtil(FileHelper.OVERALL_LOG));
		FastaToolsTest.stdout(() -> filter.filter());
		assertEquals(expected.toString(), Files.readString(data.resolve("snp_filtered_data")));
	}
}
