/*
 * Compares two tab-separated reports line by line, printing any of the first sixteen fields that
 * differ and, past the header, any second-file line whose sixteenth field is not Y or whose
 * seventeenth is under six characters.
 */
import java.io.File;

public class CompareHLAReportOld {

	
	public static void main(String[] args) throws Exception{
		File reportFile1    = new File(args[0]);
		File reportFile2    = new File(args[1]);
		
		String[] data1 = FileManager.readTextFile(reportFile1).split("\n");
		String[] data2 = FileManager.readTextFile(reportFile2).split("\n");
		
		String[] items1, items2;
		// Walks the first file's lines, so the second needs at least as many; printed line and
		// field numbers are 1-based.
		for( int i=0; i<data1.length; i++ ){
			items1 = data1[i].trim().split("\\t");
			items2 = data2[i].trim().split("\\t");
			
			if( i>0 && !items2[15].trim().equals("Y")){
				System.out.println("Error replace fieldline "+(i+1));
			}
			if( i>0 && !(items2[16].trim().length()>=6) ){
				System.out.println("Error replace dateline "+(i+1));
			}
			for( int j=0; j<16; j++ ){
				if( !items1[j].trim().equals(items2[j].trim()) ){
					// A pair written X+Y in one file and Y+X in the other is not reported, e.g.
					// "A*01+A*02" against "A*02+A*01".
					if(!( items1[j].indexOf("+")>0 && items2[j].indexOf("+")>0 
									&& items1[j].trim().split("\\+")[0].equals(items2[j].trim().split("\\+")[1])
									&& items1[j].trim().split("\\+")[1].equals(items2[j].trim().split("\\+")[0]))){
						System.out.println("line "+(i+1)+", field "+(j+1)+", "+items1[j]+", "+items2[j]);
					}
				}
			}
		}
		
		System.out.println("done ");
	}
	
	
}
