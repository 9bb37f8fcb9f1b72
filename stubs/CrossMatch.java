/*
 * CrossMatch: a working replacement of the cross_match aligner, written from what the tools in this
 * repository build and parse (the original program is not to be had here). stubs/install compiles
 * it and puts a wrapper at every path the code calls cross_match by.
 *
 * Usage: cross_match <query.fa> <subject.fa> [-minscore N] [-minmatch N] [-masklevel N]
 *        [-penalty N] [-gap_init N] [-gap_ext N] [-discrep_lists]   (options may come anywhere)
 *
 * Each query sequence is aligned locally (Smith-Waterman, affine gaps, match +1, mismatch
 * -penalty, a gap of n bases costs gap_init + (n-1)*gap_ext) against every subject, on both
 * strands. Candidate regions come from exact k-mer seeds (k = minmatch, at most 12); the
 * alignment is then run in a band around the seeds' diagonals. A hit is printed when its score
 * is >= minscore and it holds an exact run of >= minmatch bases. Output (stdout):
 *   header lines, "Maximal single base matches (low complexity regions):", then per query (in
 *   file order) its hits, best score first, each followed by a blank line:
 *   forward:    score %subs %dels %ins query qstart qend (qleft) subject sstart send (sleft)
 *   complement: score %subs %dels %ins query qstart qend (qleft) C subject (sleft) shigh slow
 *   (percentages of the aligned query length; query coordinates are always on the query as
 *   given, 1-based; on a complement hit qstart pairs with shigh). With -discrep_lists each hit
 *   line is directly followed by one 5-field line per difference, in query order:
 *     S     qpos base(qual) spos flank   substitution; base is the query base
 *     I[-n] qpos bases(qual) spos flank  n query bases inserted; qpos = first inserted base,
 *                                        spos = next subject base in query order
 *     D[-n] qpos base(qual) spos flank   n subject bases missing; qpos = query base before the
 *                                        gap, spos = first missing subject base in query order
 *   flank = up to 5 query bases each side, the site in lower case ('-' for a deletion).
 *   Qualities come from "<query>.qual" (FASTA-like, numbers) when present, else 30.
 *   Last: "N matching entries (first file)." with N = queries with at least one printed hit.
 * -masklevel M (default 80): a hit whose query range is covered more than M percent by a single
 * higher-scoring hit of the same query is not printed (101 prints all).
 */
import java.io.*;
import java.util.*;

public class CrossMatch {
	static int minScore = 30, minMatch = 12, maskLevel = 80, penalty = -2, gapInit = -3, gapExt = -1;
	static boolean discrep = false;
	static final int NEG = -1000000000, MARGIN = 10, MAX_DIAG_GAP = 40, DEFAULT_QUAL = 30;

	static class Seq {
		String name;
		byte[] b;
		int[] q;
	}

	static class Hit {
		Seq query, subj;
		boolean rev;
		int score, qs, qe, ss, se, subs, ins, dels, longest;
		List<int[]> ops; // {type 0=match 1=sub 2=ins 3=del, query pos (on the aligned strand), subject pos}
	}

	public static void main(String[] args) throws IOException {
		List<String> files = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			if (a.equals("-discrep_lists")) discrep = true;
			else if (a.startsWith("-") && a.length() > 1 && !Character.isDigit(a.charAt(1))) {
				String v = i + 1 < args.length ? args[i + 1] : null;
				Integer n = null;
				try { if (v != null) n = Integer.valueOf(v); } catch (NumberFormatException e) { }
				if (n != null) i++;
				if (n == null) continue;
				if (a.equals("-minscore")) minScore = n;
				else if (a.equals("-minmatch")) minMatch = n;
				else if (a.equals("-masklevel")) maskLevel = n;
				else if (a.equals("-penalty")) penalty = -Math.abs(n);
				else if (a.equals("-gap_init")) gapInit = -Math.abs(n);
				else if (a.equals("-gap_ext")) gapExt = -Math.abs(n);
			} else files.add(a);
		}
		if (files.size() < 2) {
			System.err.println("usage: cross_match query.fa subject.fa [-minscore N] [-minmatch N] [-masklevel N] [-penalty N] [-gap_init N] [-discrep_lists]");
			System.exit(1);
		}
		List<Seq> queries = readFasta(files.get(0));
		List<Seq> subjects = readFasta(files.get(1));
		readQual(files.get(0) + ".qual", queries);
		StringBuilder out = new StringBuilder();
		out.append("cross_match replacement (stubs/CrossMatch.java)\n");
		out.append("Query file(s): ").append(files.get(0)).append("  sequences: ").append(queries.size()).append('\n');
		out.append("Subject file(s): ").append(files.get(1)).append("  sequences: ").append(subjects.size()).append('\n');
		out.append(String.format("minscore=%d minmatch=%d masklevel=%d penalty=%d gap_init=%d gap_ext=%d%n%n", minScore, minMatch,
			maskLevel, penalty, gapInit, gapExt));
		out.append("Maximal single base matches (low complexity regions):\n\n");
		int k = Math.max(4, Math.min(12, minMatch));
		long[] index = buildIndex(subjects, k);
		int[] starts = new int[subjects.size() + 1];
		for (int i = 0; i < subjects.size(); i++) starts[i + 1] = starts[i] + subjects.get(i).b.length + 1;
		PrintStream ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(FileDescriptor.out)), false);
		ps.print(out);
		// queries are aligned in parallel, printed in file order
		String[] res = new String[queries.size()];
		java.util.stream.IntStream.range(0, res.length).parallel().forEach(i -> {
			Seq q = queries.get(i);
			List<Hit> hits = new ArrayList<>();
			search(q, false, q.b, subjects, index, starts, k, hits);
			search(q, true, revComp(q.b), subjects, index, starts, k, hits);
			StringBuilder sb = new StringBuilder();
			for (Hit h : filter(hits)) sb.append(format(h));
			res[i] = sb.toString();
		});
		int matched = 0;
		for (String r : res) {
			if (!r.isEmpty()) matched++;
			ps.print(r);
		}
		ps.print("\n" + matched + " matching entries (first file).\n");
		ps.flush();
	}

	static List<Seq> readFasta(String path) throws IOException {
		List<Seq> list = new ArrayList<>();
		Seq cur = null;
		StringBuilder sb = new StringBuilder();
		try (BufferedReader r = new BufferedReader(new FileReader(path))) {
			for (String line; (line = r.readLine()) != null; ) {
				if (line.startsWith(">")) {
					if (cur != null) cur.b = clean(sb);
					cur = new Seq();
					String[] t = line.substring(1).trim().split("\\s+");
					cur.name = t[0];
					list.add(cur);
					sb.setLength(0);
				} else if (cur != null) sb.append(line.trim());
			}
		}
		if (cur != null) cur.b = clean(sb);
		return list;
	}

	static byte[] clean(StringBuilder sb) {
		StringBuilder c = new StringBuilder();
		for (int i = 0; i < sb.length(); i++) if (!Character.isWhitespace(sb.charAt(i))) c.append(Character.toUpperCase(sb.charAt(i)));
		return c.toString().getBytes();
	}

	static void readQual(String path, List<Seq> queries) throws IOException {
		File f = new File(path);
		if (!f.isFile()) return;
		Map<String, Seq> byName = new HashMap<>();
		for (Seq s : queries) byName.put(s.name, s);
		Map<String, StringBuilder> quals = new LinkedHashMap<>();
		StringBuilder cur = null;
		try (BufferedReader r = new BufferedReader(new FileReader(f))) {
			for (String line; (line = r.readLine()) != null; ) {
				if (line.startsWith(">")) {
					cur = new StringBuilder();
					quals.put(line.substring(1).trim().split("\\s+")[0], cur);
				} else if (cur != null) cur.append(' ').append(line.trim());
			}
		}
		for (Map.Entry<String, StringBuilder> e : quals.entrySet()) {
			Seq s = byName.get(e.getKey());
			String t = e.getValue().toString().trim();
			if (s == null || t.isEmpty()) continue;
			String[] v = t.split("\\s+");
			s.q = new int[v.length];
			for (int i = 0; i < v.length; i++) s.q[i] = Integer.parseInt(v[i]);
		}
	}

	static int code(byte c) {
		switch (c) {
			case 'A': return 0;
			case 'C': return 1;
			case 'G': return 2;
			case 'T': return 3;
			default: return -1;
		}
	}

	/** Sorted (k-mer code << 32 | global position) for every subject position starting a clean k-mer. */
	static long[] buildIndex(List<Seq> subjects, int k) {
		long total = 0;
		for (Seq s : subjects) total += s.b.length;
		long[] idx = new long[(int) total];
		int n = 0, base = 0;
		long mask = (1L << (2 * k)) - 1;
		for (Seq s : subjects) {
			long c = 0;
			int valid = 0;
			for (int i = 0; i < s.b.length; i++) {
				int x = code(s.b[i]);
				if (x < 0) { valid = 0; c = 0; continue; }
				c = ((c << 2) | x) & mask;
				if (++valid >= k) idx[n++] = (c << 32) | (base + i - k + 1);
			}
			base += s.b.length + 1;
		}
		idx = Arrays.copyOf(idx, n);
		Arrays.sort(idx);
		return idx;
	}

	static void search(Seq query, boolean rev, byte[] q, List<Seq> subjects, long[] index, int[] starts, int k, List<Hit> hits) {
		// seeds: (subject << 32 | diagonal + query length), diagonal = subject pos - query pos;
		// every exact run of minmatch bases holds a k-mer at a sampled query position
		int step = Math.max(1, minMatch - k + 1);
		long[] seeds = new long[64];
		int ns = 0;
		long mask = (1L << (2 * k)) - 1, c = 0;
		int valid = 0;
		for (int i = 0; i < q.length; i++) {
			int x = code(q[i]);
			if (x < 0) { valid = 0; c = 0; continue; }
			c = ((c << 2) | x) & mask;
			if (++valid < k || (i - k + 1) % step != 0) continue;
			int qp = i - k + 1;
			for (int p = lowerBound(index, c << 32); p < index.length && (index[p] >>> 32) == c; p++) {
				int g = (int) index[p];
				int si = Arrays.binarySearch(starts, g);
				if (si < 0) si = -si - 2;
				if (ns == seeds.length) seeds = Arrays.copyOf(seeds, ns * 2);
				seeds[ns++] = ((long) si << 32) | (g - starts[si] - qp + q.length);
			}
		}
		Arrays.sort(seeds, 0, ns);
		int from = 0;
		for (int i = 1; i <= ns; i++) {
			if (i < ns && seeds[i] >>> 32 == seeds[i - 1] >>> 32 && (int) seeds[i] - (int) seeds[i - 1] <= MAX_DIAG_GAP) continue;
			Seq s = subjects.get((int) (seeds[from] >>> 32));
			Hit h = align(q, s.b, (int) seeds[from] - q.length - MARGIN, (int) seeds[i - 1] - q.length + MARGIN);
			if (h != null) {
				h.query = query;
				h.subj = s;
				h.rev = rev;
				hits.add(h);
			}
			from = i;
		}
	}

	static int lowerBound(long[] a, long key) {
		int lo = 0, hi = a.length;
		while (lo < hi) {
			int m = (lo + hi) >>> 1;
			if (a[m] < key) lo = m + 1; else hi = m;
		}
		return lo;
	}

	/** Banded local alignment with affine gaps; diagonal d = j - i (1-based i on q, j on s) in [dlo, dhi]. */
	static Hit align(byte[] q, byte[] s, int dlo, int dhi) {
		int n = q.length, m = s.length, w = dhi - dlo + 1;
		int[] hp = new int[w + 1], ep = new int[w + 1], fp = new int[w + 1];
		int[] hc = new int[w + 1], ec = new int[w + 1], fc = new int[w + 1];
		Arrays.fill(ep, NEG);
		Arrays.fill(fp, NEG);
		// only the rows where the band meets the subject
		int i0 = Math.max(1, 1 - dhi), i1 = Math.min(n, m - dlo);
		if (i1 < i0) return null;
		byte[] tb = new byte[(i1 - i0 + 2) * w];
		int best = 0, bi = 0, bk = 0;
		for (int i = i0; i <= i1; i++) {
			byte qi = q[i - 1];
			for (int kk = 0; kk < w; kk++) {
				int j = i + dlo + kk;
				if (j < 1 || j > m) { hc[kk] = 0; ec[kk] = NEG; fc[kk] = NEG; continue; }
				byte sj = s[j - 1];
				int diag = hp[kk] + (qi == sj && qi != 'N' ? 1 : penalty);
				int bits = 0;
				int hl = kk > 0 ? hc[kk - 1] : 0, el = kk > 0 ? ec[kk - 1] : NEG;
				int e = hl + gapInit;
				if (el + gapExt > e) { e = el + gapExt; bits |= 4; }
				int hu = hp[kk + 1], fu = fp[kk + 1];
				int f = hu + gapInit;
				if (fu + gapExt > f) { f = fu + gapExt; bits |= 8; }
				int h = 0, src = 0;
				if (diag > h) { h = diag; src = 1; }
				if (e > h) { h = e; src = 2; }
				if (f > h) { h = f; src = 3; }
				hc[kk] = h; ec[kk] = e; fc[kk] = f;
				tb[(i - i0 + 1) * w + kk] = (byte) (bits | src);
				if (h > best) { best = h; bi = i; bk = kk; }
			}
			hc[w] = 0; fc[w] = NEG; ec[w] = NEG;
			int[] t = hp; hp = hc; hc = t;
			t = ep; ep = ec; ec = t;
			t = fp; fp = fc; fc = t;
		}
		if (best < minScore) return null;
		Hit h = new Hit();
		h.score = best;
		List<int[]> ops = new ArrayList<>();
		int i = bi, kk = bk, state = 0;
		while (i >= i0) {
			int j = i + dlo + kk;
			int t = tb[(i - i0 + 1) * w + kk];
			if (state == 0) {
				int src = t & 3;
				if (src == 0) break;
				if (src == 1) {
					ops.add(new int[] {q[i - 1] == s[j - 1] && q[i - 1] != 'N' ? 0 : 1, i, j});
					i--;
				} else state = src;
			} else if (state == 2) {
				ops.add(new int[] {3, i, j});
				kk--;
				if ((t & 4) == 0) state = 0;
			} else {
				ops.add(new int[] {2, i, j});
				i--;
				kk++;
				if ((t & 8) == 0) state = 0;
			}
		}
		Collections.reverse(ops);
		h.ops = ops;
		int run = 0;
		for (int[] o : ops) {
			if (o[0] == 0) h.longest = Math.max(h.longest, ++run);
			else run = 0;
			if (o[0] == 1) h.subs++;
			else if (o[0] == 2) h.ins++;
			else if (o[0] == 3) h.dels++;
		}
		if (h.longest < minMatch) return null;
		int[] first = ops.get(0), last = ops.get(ops.size() - 1);
		h.qs = first[1];
		h.qe = last[1];
		h.ss = first[2];
		h.se = last[2];
		return h;
	}

	/** Query range of a hit on the query as given. */
	static int qFrom(Hit h) { return h.rev ? h.query.b.length - h.qe + 1 : h.qs; }
	static int qTo(Hit h) { return h.rev ? h.query.b.length - h.qs + 1 : h.qe; }

	static List<Hit> filter(List<Hit> hits) {
		hits.sort((a, b) -> b.score - a.score);
		List<Hit> kept = new ArrayList<>();
		for (Hit h : hits) {
			boolean drop = false;
			int len = qTo(h) - qFrom(h) + 1;
			for (Hit k : kept) {
				int ov = Math.min(qTo(h), qTo(k)) - Math.max(qFrom(h), qFrom(k)) + 1;
				// the same alignment found from two seed clusters
				if (k.subj == h.subj && k.rev == h.rev && ov > 0 && Math.min(h.se, k.se) >= Math.max(h.ss, k.ss)) drop = true;
				else if (k.score > h.score && ov * 100.0 / len > maskLevel) drop = true;
				if (drop) break;
			}
			if (!drop) kept.add(h);
		}
		return kept;
	}

	static String pct(int x, int len) {
		return String.format(Locale.ROOT, "%.2f", 100.0 * x / len);
	}

	static String format(Hit h) {
		StringBuilder sb = new StringBuilder();
		int qlen = h.query.b.length, slen = h.subj.b.length, len = h.qe - h.qs + 1;
		int qf = qFrom(h), qt = qTo(h);
		sb.append(String.format(Locale.ROOT, "%5d %6s %5s %5s  %s %6d %6d (%d)  ", h.score, pct(h.subs, len), pct(h.dels, len),
			pct(h.ins, len), h.query.name, qf, qt, qlen - qt));
		if (h.rev) sb.append(String.format(Locale.ROOT, "C %s (%d) %6d %6d\n", h.subj.name, slen - h.se, h.se, h.ss));
		else sb.append(String.format(Locale.ROOT, "%s %6d %6d (%d)\n", h.subj.name, h.ss, h.se, slen - h.se));
		if (discrep) discrepancies(h, sb);
		sb.append('\n');
		return sb.toString();
	}

	static void discrepancies(Hit h, StringBuilder sb) {
		List<int[]> ops = new ArrayList<>(h.ops);
		if (h.rev) Collections.reverse(ops);
		byte[] qb = h.query.b;
		int qlen = qb.length, step = h.rev ? -1 : 1;
		int lastQ = 0, lastS = 0;
		for (int p = 0; p < ops.size(); ) {
			int[] o = ops.get(p);
			int qo = h.rev ? qlen - o[1] + 1 : o[1];
			if (o[0] == 0 || o[0] == 1) {
				if (o[0] == 1) line(sb, "S", qo, new String(qb, qo - 1, 1), qual(h.query, qo), o[2], qb, qo - 1, qo);
				lastQ = qo;
				lastS = o[2];
				p++;
				continue;
			}
			int n = 0;
			while (p + n < ops.size() && ops.get(p + n)[0] == o[0]) n++;
			String type = (o[0] == 2 ? "I" : "D") + (n > 1 ? "-" + n : "");
			if (o[0] == 2) {
				line(sb, type, qo, new String(qb, qo - 1, n), qual(h.query, qo), lastS + step, qb, qo - 1, qo - 1 + n);
				lastQ = qo + n - 1;
			} else {
				line(sb, type, lastQ, new String(qb, lastQ - 1, 1), qual(h.query, lastQ), o[2], qb, lastQ, lastQ);
				lastS = o[2] + step * (n - 1);
			}
			p += n;
		}
	}

	static int qual(Seq s, int pos) {
		return s.q != null && pos >= 1 && pos <= s.q.length ? s.q[pos - 1] : DEFAULT_QUAL;
	}

	/** Flank: up to 5 query bases before index a, the site [a, b) in lower case (or '-'), 5 after. */
	static void line(StringBuilder sb, String type, int qpos, String bases, int qual, int spos, byte[] qb, int a, int b) {
		String left = new String(qb, Math.max(0, a - 5), a - Math.max(0, a - 5));
		String site = b > a ? new String(qb, a, b - a).toLowerCase() : "-";
		String right = new String(qb, b, Math.min(qb.length, b + 5) - b);
		sb.append(String.format(Locale.ROOT, "%-5s %6d %s(%d) %6d %s\n", type, qpos, bases, qual, spos, left + site + right));
	}

	static byte[] revComp(byte[] b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++) {
			byte c = b[b.length - 1 - i];
			r[i] = (byte) (c == 'A' ? 'T' : c == 'T' ? 'A' : c == 'C' ? 'G' : c == 'G' ? 'C' : c);
		}
		return r;
	}
}
