/*
 * Static text helpers: a timestamp, comma-joined renderings of arrays, lists and maps, and the
 * reverse complement of a base sequence. The list and map renderers write out only String, Integer
 * and ArrayList values, recursing into nested lists, so a value of another type adds only its
 * separator.
 */
package misc;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StringUtils {

	public static String timeStamp (){
		// The hh field is the 12-hour clock and the pattern has no AM/PM field, so 1 a.m. and 1
		// p.m. give the same text.
		SimpleDateFormat f = new SimpleDateFormat("yyyy.MM.dd.hh.mm.ss");
		Date currentTime = new Date();
		String dateString = f.format(currentTime);
		return dateString;
	}
	
	public static String ArrayToString(Object[] ary){
		String ret = "";
		Object obj = null;
		for (int i=0;i<ary.length;i++){
			obj = ary[i];
			ret += obj.toString();
			// The separator goes only between elements: {1, 2} gives "1, 2", and an empty array
			// gives "".
			if (i<ary.length-1)
				ret += ", ";
		}
		return ret;
	}
	
	public static String listToString(List list){
		String ret = "";
		Object obj;
		Iterator it = list.iterator();
		while (it.hasNext()){
			obj = it.next();
			// Types are matched by exact class name, so subclasses and other List types such as
			// LinkedList are skipped; a nested ArrayList is wrapped in parentheses, e.g. [a, [b,
			// c]] gives "a, (b, c)".
			if(obj.getClass().getName().equals("java.lang.String") || obj.getClass().getName().equals("java.lang.Integer"))
				ret += obj.toString();
			else if (obj.getClass().getName().equals("java.util.ArrayList"))
				ret += "(" + listToString((List)obj) + ")";
			
			if (it.hasNext())
				ret += ", ";
		}
		return ret;
	}
	
	public static String MapToString(Map map){
		String ret = "";
		Object key;
		Object obj;
		Iterator it = map.keySet().iterator();
		while (it.hasNext()){
			key = it.next();
			obj = map.get(key);
			ret += key.toString() + ": ";
			// List values are wrapped in square brackets here; for any other type the class name
			// is printed to standard output and the result keeps just the key and ": ".
			if(obj.getClass().getName().equals("java.lang.String") || obj.getClass().getName().equals("java.lang.Integer"))
				ret += obj.toString();
			else if (obj.getClass().getName().equals("java.util.ArrayList"))
				ret += "[" + listToString((List)obj) + "]";
			else
				System.out.println(obj.getClass().getName());
			 
			if (it.hasNext())
				ret += ", ";
		}
		return ret;
	}
	
	/**
	 * Characters outside AaTtCcGgNnWw and "." are copied unchanged; the others come out upper
	 * case.
	 */
	public static String revCompSeq (String seq){
		String ret = "";
		String base = "";
		// Reading from the last character backwards reverses and complements in one pass: "acgT"
		// gives "ACGT".
		for (int i=(seq.length()-1);i>=0;i--){
			base = String.valueOf(seq.charAt(i));
			if ("Aa".indexOf(seq.charAt(i))>-1)
				base = "T";
			else if ("Tt".indexOf(seq.charAt(i))>-1)
				base = "A";
			else if ("Cc".indexOf(seq.charAt(i))>-1)
				base = "G";
			else if ("Gg".indexOf(seq.charAt(i))>-1)
				base = "C";
			else if ("Nn".indexOf(seq.charAt(i))>-1)
				base = "N";
			else if ("Ww".indexOf(seq.charAt(i))>-1)
				base = "W";
			else if (".".indexOf(seq.charAt(i))>-1)
				base = ".";
			ret = ret + base;
		}
		return ret;
	}
}
