/*
 * Turns a primer FASTA into probe records by pairing the up and down primers that share an id.
 * Each probe is written as the forward primer followed by the reverse primer as converted by
 * FileManager.revCompSeq, one record per id in first-seen order.
 */
package peldaVo;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import misc.FileManager;

public class makeProbeFastas {

	public static void main (String[] args) throws Exception {
		File inputPrimerFasta = new File(args[0]);
		File outputProbFasta = new File(args[1]);
		Map<String, PrimerPair> primerPairMap = getPrimerSeq (inputPrimerFasta);
		StringBuilder builder = new StringBuilder();
		for (String id: primerPairMap.keySet()) {
			builder.append(">").append(id);
			builder.append("\n");
			builder.append(primerPairMap.get(id).getForwardSeq());
			builder.append(primerPairMap.get(id).getReverseSeq() == null ? null : FileManager.revCompSeq(primerPairMap.get(id).getReverseSeq()));
			builder.append("\n");
		}
		System.out.println(builder.toString());
		FileManager.writeTextFile(outputProbFasta, builder.toString(), true);
	} 
	
	private static Map<String, PrimerPair> getPrimerSeq (File primerFasta) {
		Map<String, PrimerPair> primerPairMap = new LinkedHashMap<String, PrimerPair>();
		String[] lines = FileManager.readTextFile(primerFasta).split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].startsWith(">")) {
				String seqName = lines[i].trim().substring(1);
				// Only the single line after each header is taken as the primer sequence.
				String primerSeq = lines[i+1].trim();
				String id = null;
				// For KIR names the id is the text before the first hyphen, so KIR2DL1-x-up gives
				// KIR2DL1. Other names drop -up and -down, so ABC-up and ABC-down both give ABC.
				if (seqName.startsWith("KIR")) {
					id = seqName.split("-")[0];
				} else {
					id = seqName.replace("-up", "").replace("-down", "");
				}
				if (!primerPairMap.containsKey(id)) {
					primerPairMap.put(id, new PrimerPair());
					primerPairMap.get(id).setId(id);
				}
				// The side is chosen by the name's ending; a name ending in neither is registered
				// but sets no sequence.
				if (seqName.endsWith("up")) {
					primerPairMap.get(id).setForwardName(seqName);
					primerPairMap.get(id).setForwardSeq(primerSeq);
				}
				if (seqName.endsWith("down")) {
					primerPairMap.get(id).setReverseName(seqName);
					primerPairMap.get(id).setReverseSeq(primerSeq);
				}
			}
		}
		return primerPairMap;

	}
}
