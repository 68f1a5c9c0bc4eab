/*
 * Loads the province list once, on the first getInstance call, from the UTF-8 resource
 * "/data/province.csv", with one "name,code" line per province. getElenco hands out that same
 * array every time; callers index it with choice-list positions and the saved preference, so its
 * order is the file's line order.
 */
package uk.co.garrinor.j2me.codicefiscale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class FileProvinceCsvSingleton {
    
    private static FileProvinceCsvSingleton istanza = null;

    /**
     * Stays null if an IOException occurs before it is assigned.
     */
    private Provincia[] seq;    	
    
    private FileProvinceCsvSingleton() {
    	System.out.println("FileProvinceCsvSingleton()");
    }
    
    public static FileProvinceCsvSingleton getInstance() {
        if (istanza == null) {
            istanza = new FileProvinceCsvSingleton();
        	istanza.init();
        }
        return istanza;
    }

    public Provincia[] getElenco() {
    	// Returns the shared array itself, so a change made by a caller is seen by every other
    	// caller.
    	return seq;
    }
    
    private void init() {        
        System.out.println("FileProvinceCsvSingleton.load(): start");
        InputStream is = this.getClass().getResourceAsStream("/data/province.csv");        
        // Grows one slot at a time, holding each parsed province until the array is sized.
        Vector v = new Vector(0, 1);
        try {
        	StringBuffer sb = new StringBuffer();
            InputStreamReader r = new InputStreamReader(is, "UTF-8");
            int c;
            // Same line format and encoding as the comuni files, "name,code" ending in a line feed.
            while ((c = r.read()) != -1) {
                // A line feed ends each entry, so text after the last line feed is not read as a
                // province.
                if (c == 10) {
                    String s = sb.toString();
                    Provincia provincia = new Provincia();
                    provincia.setName(s.substring(0, s.indexOf(",")));
                    provincia.setCode(s.substring(s.indexOf(",") + 1, s.length()));
                    v.addElement(provincia);
                    sb = new StringBuffer();
                } else {
                    sb.append((char) c);
                }
            }
            int i = v.size();
            // Sized to the number of complete lines parsed.
            seq = new Provincia[i];
            for (int j=0; j<i; j++) {
            	seq[j] = (Provincia) v.elementAt(j);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (is != null) {
                try {
					is.close();
				} catch (IOException e) {
				}
            }
            is = null;
        }
        
    }
    
}
