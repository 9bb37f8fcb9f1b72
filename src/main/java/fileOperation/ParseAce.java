/*
 * Reads the ACE file named by the first argument and, for each read pair whose name starts with
 * "000000", gathers the contig, position and direction of end 1 and end 2. It then prints two
 * reports to standard output. getAllReads builds the map from AF lines, taking the contig from the
 * latest CO line. getAllInfo lists pairs whose ends sit in different contigs, and getAllError
 * flags pairs whose ends share a contig but look inconsistent. Both reports skip any pair with an
 * end in contig zero.
 */
package fileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class ParseAce {
	
	/**
	 * Largest distance allowed between the two positions of a same-contig pair before it is
	 * reported as Code B.
	 */
	static int SIZE = 600;
	/**
	 * Only AF read names beginning with this prefix are collected.
	 */
	static String GENERAL_NAME = "000000";
	
	public static void main(String args[])throws Exception{
		File aceFile = new File(args[0]);
		
		String[] lines = FileManager.readTextFile(aceFile).split("\n");
		

		Map<String, Reads> reads = getAllReads(lines);
		
		
		getAllInfo(reads);
		getAllError(reads);

	}
	
	/**
	 * Groups cross-contig pairs under each contig they touch, so a pair with ends in Contig3 and
	 * Contig7 is printed under both headers. Contigs print in ascending order, and reads within a
	 * contig follow the HashMap's iteration order.
	 */
	private static void getAllInfo(Map<String, Reads> reads){
		System.out.println("-------------info------------");
		List<Integer> contigNum = new ArrayList<Integer>();
		Map<Integer, List<Reads>> info = new HashMap<Integer, List<Reads> >();  
		
		for(String name : reads.keySet()){
			Reads read = reads.get(name);
			
			// Pairs within one contig belong to the error report, not this one.
			if(read.getForwardContigs() == read.getReverseContigs()){
				continue;
			}
			if(read.getForwardContigs() == 0 || read.getReverseContigs() == 0){
				continue;
			}
			
			if(!contigNum.contains(new Integer(read.getForwardContigs()))){
				contigNum.add(read.getForwardContigs());
			}
			
			if(!contigNum.contains(new Integer(read.getReverseContigs()))){
				contigNum.add(read.getReverseContigs());
			}
			
			if(!info.containsKey(new Integer(read.getForwardContigs()))){
				info.put(new Integer(read.getForwardContigs()), new ArrayList<Reads>());
			}
			
			if(!info.containsKey(new Integer(read.getReverseContigs()))){
				info.put(new Integer(read.getReverseContigs()), new ArrayList<Reads>());
			}
			
			info.get(new Integer(read.getForwardContigs())).add(read);
			info.get(new Integer(read.getReverseContigs())).add(read);
		}
		
		Collections.sort(contigNum);
		
		for(Integer num : contigNum){
			System.out.println("\n------Contig"+num+"-------------\n");
			List<Reads> rs = info.get(num);
			
			// Each line names the partner contig first. Under Contig3 the pair above prints
			// "Contig7 name reversePos reverseDir vs forwardPos forwardDir", and under Contig7 it
			// prints the forward end first.
			for(Reads read : rs){
				if(read.getForwardContigs() != num){
					System.out.print("Contig"+ read.getForwardContigs() + " "+ 
							read.getName()+ " " + 
							read.getForwardPos() + " " + 
							read.getForwardDirection() + " vs " + 
							read.getReversePos() + " " + 
							read.getReverseDirection());
				}else{
					System.out.print("Contig"+ read.getReverseContigs() + " " + 
							read.getName()+ " " + 
							read.getReversePos() + " " + 
							read.getReverseDirection() + " vs " + 
							read.getForwardPos() + " " + 
							read.getForwardDirection() );
				}
				System.out.print("\n");
			}
		}
		
	}
	
	/**
	 * Checks only pairs with both ends in the same nonzero contig. Code A means both ends share a
	 * direction. Otherwise, Code B means the positions are more than SIZE apart, for example 100
	 * and 750 differ by 650. Otherwise, Code C means the end marked "U" lies more than 150 past
	 * the other end.
	 */
	private static void getAllError(Map<String, Reads> reads){
		System.out.println("-------------error------------");
		for(String name : reads.keySet()){
			Reads read = reads.get(name);
			
			if(read.getForwardContigs() == 0 || read.getReverseContigs() == 0){
				continue;
			}
			
			if(read.getForwardContigs() != read.getReverseContigs()){
				continue;
			}
			
			//check error
			if( read.getForwardDirection().equals(read.getReverseDirection())){
				System.out.println("Code A :" + name + " 1: Contig" + read.getForwardContigs() + " " + read.getForwardPos() + " " + read.getForwardDirection() +
						", 2: Contig" + read.getReverseContigs() + " " + read.getReversePos() + " " + read.getReverseDirection());
			}else{
				int distance = Math.abs(read.getForwardPos()-read.getReversePos());
				if(distance > SIZE){
					System.out.println("Code B :" + name + " 1: Contig" + read.getForwardContigs() + " " + read.getForwardPos() + " " + read.getForwardDirection() +
							", 2: Contig" + read.getReverseContigs() + " " + read.getReversePos() + " " + read.getReverseDirection());
				}else{
					// Directions differ in this branch, so at most one end is "U" and at most one
					// Code C line prints per pair.
					if(read.getForwardDirection().equals("U") &&  (read.getForwardPos() > read.getReversePos()+150) ){
						System.out.println("Code C :" + name + " 1: Contig" + read.getForwardContigs() + " " + read.getForwardPos() + " " + read.getForwardDirection() +
								", 2: Contig" + read.getReverseContigs() + " " + read.getReversePos() + " " + read.getReverseDirection());
					}
					
					if(read.getReverseDirection().equals("U") &&  (read.getReversePos() > read.getForwardPos() +150) ){
						System.out.println("Code C :" + name + " 1: Contig" + read.getForwardContigs() + " " + read.getForwardPos() + " " + read.getForwardDirection() +
								", 2: Contig" + read.getReverseContigs() + " " + read.getReversePos() + " " + read.getReverseDirection());
					}
				}
			}
		}
	}
	
	/**
	 * Reads AF fields as name, direction and position. The last character of the name is the end
	 * index and the two before it are dropped, so "AF 000000123.1 U 45" gives read "000000123",
	 * end 1, direction "U" and position 45. AF lines before any CO line get contig 0.
	 */
	private static Map<String, Reads> getAllReads(String[] lines){
		Map<String, Reads> reads = new HashMap<String, Reads>();
		
		int contigNum = 0;
		String name = null;
		int index = 0;
		String dir = null;
		
		
		for(String line : lines){
			String[] items = line.split("\\s+");
			
			if(line.startsWith("CO ")){
				// A line such as "CO Contig12 ..." sets the current contig to 12 for the AF lines
				// that follow it.
				contigNum = Integer.valueOf(items[1].replaceAll("Contig", ""));
			}else if(line.startsWith("AF")){
				name = items[1].substring(0, items[1].length()-2);
				
				if(!name.startsWith(GENERAL_NAME))
					continue;
				
				index = Integer.valueOf(items[1].substring(items[1].length()-1));
				dir = items[2];
				if(!reads.containsKey(name)){
					reads.put(name,new Reads());
				}
					
				Reads read = reads.get(name);
				read.setName(name);
				
				if(index == 1){
					read.setForwardContigs(contigNum);
					read.setForwardPos(Integer.valueOf(items[3]));
					read.setForwardDirection(dir);
					
				}else if(index == 2){
					read.setReverseContigs(contigNum);
					read.setReversePos(Integer.valueOf(items[3]));
					read.setReverseDirection(dir);

				}else{
					// An end index other than 1 or 2 is printed and not stored, though the read
					// entry has already been created and named.
					System.out.println("error " + line);
				}
			}
		}
		
		return reads;
	}


}
