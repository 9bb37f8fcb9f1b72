/*
 * Collapses the paired rows of each amplicon's snp_final_data file into one genotype row per cell
 * line and writes them to the amplicon's .txt file under outputRoot. The first three lines are
 * copied unchanged before the merged rows.
 */
import java.io.File;

public class FormatStdSnpCaller {

	public static void main(String[] args) throws Exception {
		
		File amp_list = new File(args[0]);
		File snpRoot = new File(args[1]);
		File outputRoot = new File(args[2]);
		
		String[] amps = FileManager.readTextFile(amp_list).split("\n");
		File output = null;
		File snpFile = null;
		File backbone = null;
		File contigOut = null;
		File editDir = null;
		String[] data = null;
		StringBuilder builder = null;
		String cellLine = null;
		String aCall = null;
		String bCall = null;
		String call = null;
		for(int i = 0; i < amps.length; i++){
			System.out.println(amps[i]);
			output = new File(outputRoot, amps[i] + ".txt");
			snpFile = new File(snpRoot + "/" + amps[i] + "/snp_data_dir/snp_final_data");
			data = FileManager.readTextFile(snpFile).split("\n");
			builder = new StringBuilder();
			builder.append(data[0].trim()).append("\n");
			builder.append(data[1].trim()).append("\n");
			builder.append(data[2].trim()).append("\n");
			// rows come in pairs per cell line
			for(int row=3; row < (data.length - 1); row += 2){
				String[] cols = data[row].trim().split("\t");
				String[] nextCols = data[row+1].trim().split("\t");
				if(!cols[0].split("-")[0].equals(nextCols[0].split("-")[0])){
					System.out.println("wrong !!!" + data[row]);
				}
				cellLine = cols[0].split("-")[0];
				if(cellLine.equals("FH05")){
					cellLine = "FH5";
				}else if(cellLine.equals("LUCE")){
					cellLine = "LUSE";
				}
				
				builder.append(cellLine);
				for(int col =1; col < cols.length; col++){
					aCall = cols[col].trim();
					bCall = nextCols[col].trim();
					// The '?' tests come before the N tests, so ?T with C gives C and ?T with N
					// gives N. N with C gives ?C, A with A gives A, and A with G gives A/G.
					if(aCall.startsWith("?") && bCall.startsWith("?")){
						call = "?";
					}else if(aCall.equals("N") && bCall.equals("N")){
						call = "?";
					}else if(aCall.startsWith("?")){
						call = bCall;
					}else if(bCall.startsWith("?")){
						call = aCall;
					}else if(aCall.equals("N")){
						call = "?" + bCall;
					}else if(bCall.equals("N")){
						call = "?" + aCall;
					}else if(aCall.equals(bCall)){
						call = aCall;
					}else if(!aCall.equals(bCall)){
						call = aCall + "/" + bCall;
					}
					builder.append("\t").append(call);
				}
				builder.append("\n");
			}
			FileManager.writeTextFile(output, builder.toString(), true);
		}
	}
}
