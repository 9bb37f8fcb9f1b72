/*
 * Gives tests chromatograms whose base calls are certain. write first builds four channel traces
 * in memory. It then encodes the samples, peak positions, per-base probabilities and bases into a
 * body buffer. Last it puts a 128-byte header in front, with offsets worked out from the sample
 * and base counts, and writes the file in one go.
 */
package misc;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes an SCF version 3 chromatogram of a sequence: one Gaussian peak per base, 12 samples apart.
 * At the base hetPos a second peak of hetBase, 0.9 as high, makes a heterozygous call.
 */
class ScfTrace {

	static final int SPACING = 12;

	static void write(Path file, String seq, int hetPos, char hetBase) throws Exception {
		int n = seq.length();
		// One spacing of margin is left before the first peak and after the last: 240 bases give
		// 242 × 12 = 2904 samples.
		int samples = (n + 2) * SPACING;
		double[][] trace = new double[4][samples];
		for (int i = 0; i < n; i++) {
			int centre = (i + 1) * SPACING;
			// (i*37)%11 runs from 0 to 10, so heights range from 850 to 1150 in steps of 30 and
			// neighbouring peaks differ.
			double height = 1000 * (0.85 + 0.03 * ((i * 37) % 11));
			// Each peak is summed over ±48 samples, clipped to the trace.
			for (int x = Math.max(0, centre - 4 * SPACING); x < Math.min(samples, centre + 4 * SPACING); x++) {
				// The Gaussian has 2σ² = 12.5, so σ = 2.5 samples, narrow against the 12-sample
				// spacing.
				double peak = height * Math.exp(-(x - centre) * (x - centre) / 12.5);
				trace["ACGT".indexOf(seq.charAt(i))][x] += peak;
				if (i == hetPos)
					trace["ACGT".indexOf(hetBase)][x] += 0.9 * peak;
			}
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		for (int c = 0; c < 4; c++) {
			// samples are stored as second differences
			int last = 0, lastDelta = 0;
			for (int x = 0; x < samples; x++) {
				// Adds a baseline of 10.
				int value = (int) Math.round(trace[c][x]) + 10;
				int delta = value - last;
				// Each short is a second difference, value - 2*previous + the one before, and
				// writeShort keeps its low 16 bits.
				out.writeShort(delta - lastDelta);
				last = value;
				lastDelta = delta;
			}
		}
		for (int i = 0; i < n; i++)
			out.writeInt((i + 1) * SPACING);
		for (int c = 0; c < 4; c++)
			for (int i = 0; i < n; i++)
				out.writeByte(seq.charAt(i) == "ACGT".charAt(c) ? 40 : 0);
		out.writeBytes(seq);
		// Three zero spare bytes per base complete the 12 bytes per base that commentsOffset
		// assumes.
		out.write(new byte[3 * n]);
		byte[] comments = "NAME=x\n\0".getBytes();
		// The header takes 128 bytes, and the samples take 4 channels × 2 bytes = 8 bytes each.
		int basesOffset = 128 + samples * 8;
		int commentsOffset = basesOffset + n * 12;
		ByteArrayOutputStream scf = new ByteArrayOutputStream();
		DataOutputStream head = new DataOutputStream(scf);
		head.writeBytes(".scf");
		// The fields are sample count, samples offset 128, base count, zero left and right clips,
		// bases offset, comments size and comments offset.
		for (int v : new int[] { samples, 128, n, 0, 0, basesOffset, comments.length, commentsOffset })
			head.writeInt(v);
		head.writeBytes("3.00");
		// 2 is the sample size in bytes. Code set and private size are 0, and the private offset
		// points just past the comments.
		for (int v : new int[] { 2, 0, 0, commentsOffset + comments.length })
			head.writeInt(v);
		// 56 bytes of fields so far plus 72 spare bytes pad the header to 128.
		head.write(new byte[72]);
		head.write(body.toByteArray());
		head.write(comments);
		Files.write(file, scf.toByteArray());
	}
}
