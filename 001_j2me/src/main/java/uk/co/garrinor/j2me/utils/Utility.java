package uk.co.garrinor.j2me.utils;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Generic methods to process string
 */
public class Utility {
	/**
	 * Example: split "10.10.10.20" at '.' gives array([10][10][10][20]);
	 * 
	 * @param str
	 *            String to split
	 * @param sep
	 *            Separator used for splitting
	 * @return Strings array
	 */
	public static String[] split(String str, char sep) {
		if (str == null)
			return null;
		
		char rec[] = str.toCharArray();
		Vector v = new Vector();
		StringBuffer sb = new StringBuffer("");
		char c;
		for (int i = 0; i < rec.length; i++) {
			c = rec[i];
			if (c == sep) {
				v.addElement(sb.toString());
				sb = new StringBuffer("");
			} else {
				sb.append(c);
			}
		}
		// The last field is always added. An empty string gives one empty element, and a trailing
		// separator gives an empty last element.
		v.addElement(sb.toString());
		String result[] = new String[v.size()];
		int i = 0;
		for (Enumeration e = v.elements(); e.hasMoreElements();) {
			result[i] = (String) e.nextElement();
			i++;
		}
		return result;
	}
}
