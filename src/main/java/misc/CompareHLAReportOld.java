/*
 * Compares two HLA report files row by row at the same line index. In the second file it requires
 * field 16 to be "Y" and field 17 to have at least six characters. It prints the differences in
 * the first 16 fields, accepting "x+y" against "y+x".
 */
package misc;

import java.io.File;

public class CompareHLAReportOld {

	public static void main(String [] args) throws Exception{
		File reportFile1 = new File(args[0]);
		File reportFile2 = new File(args[1]);
		
		String [] data1 = FileManager.readTextFile(reportFile1).split("\n");
		String [] data2 = FileManager.readTextFile(reportFile2).split("\n");
		String [] items1 = null;
		String [] items2 = null;
		for(int i = 0; i < data1.length; i++){
			items1 = data1[i].trim().split("\\t");
			// The second file is read at the same index, so both files must have their rows in the
			// same order.
			items2 = data2[i].trim().split("\\t");
			if(i > 0 && !items2[15].trim().equals("Y")){
				System.out.println("Error replace fieldline " + (i + 1));
			}
			if(i > 0 && items2[16].trim().length() < 6){
				System.out.println("Error replace dateline " + (i + 1));
			}
			for(int j = 0; j < 16; j++){
				if(!items1[j].trim().equals(items2[j].trim())){
					if(!(items1[j].indexOf("+") > 0
							&& items2[j].indexOf("+") > 0
							&& items1[j].trim().split("\\+")[0].equals(items2[j].trim().split("\\+")[1])
							&& items1[j].trim().split("\\+")[1].equals(items2[j].trim().split("\\+")[0]))){
						System.out.println("line " + (i + 1) + ", field " + (j + 1) + ", " + items1[j] + ", " + items2[j]);
					}
				}
			}
		}
		System.out.println("done ");
	}
	
}
