/*
 * Reads and caches, per province code, the list of comunes stored in the UTF-8 resource
 * "/data/<code>.csv", one "name,code" line each. getInstance creates the single instance lazily,
 * and getElenco parses a province's file on its first request and reuses the parsed Vector
 * afterwards, copying it into a new array on every call.
 */
package uk.co.garrinor.j2me.codicefiscale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

public class FileComuniCsvSingleton {
    
    private static FileComuniCsvSingleton istanza = null;
    
    /**
     * Maps a province code to its Vector of Comune; an entry is added only when the whole file was
     * read without an exception.
     */
    private Hashtable elencoComuni = new Hashtable();

    private FileComuniCsvSingleton() {
    }
    
    public static FileComuniCsvSingleton getInstance() {
        if (istanza == null) {
            try {
                istanza = new FileComuniCsvSingleton();
                istanza.init();
            }
            catch (Exception e) {System.out.println(e);}
        }
        return istanza;
    }
    
    /**
     * Does nothing, so getInstance only creates the instance and each list is read on first
     * demand.
     */
    protected void init() throws Exception { }

    public Comune[] getElenco(String sigla) {
    	Vector v = new Vector();
    	// A cached code skips all file reading.
    	if (elencoComuni.containsKey(sigla)) {
    		v = (Vector) elencoComuni.get(sigla);
    	} else {
       	    System.out.println("FileComuniCsvSingleton.getInstance():Devo leggere i comuni della provincia " + sigla);	
            InputStream is = null;
            try {
            	is = this.getClass().getResourceAsStream("/data/" + sigla + ".csv");
                StringBuffer sb = new StringBuffer();
                // The files are UTF-8, so a name may hold accented letters.
                InputStreamReader r = new InputStreamReader(is, "UTF-8");
                int c;
                while ((c = r.read()) != -1) {
                    // A line feed ends each entry: "X,Y" gives name "X" and code "Y". Text after
                    // the last line feed is dropped, a carriage return would stay in the code, and
                    // a line with no comma throws, ending the parse.
                    if (c == 10) {
                        String s = sb.toString();
                        Comune comune = new Comune();
                        comune.setName(s.substring(0, s.indexOf(",")));
                        comune.setCode(s.substring(s.indexOf(",") + 1, s.length()));
                        v.addElement(comune);
                        sb = new StringBuffer();
                    } else {
                        sb.append((char) c);
                    }
                }           
                elencoComuni.put(sigla, v);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (is != null) {
                    try {
                    	is.close();
                    }
                    catch (IOException e) { }
                }
            }                                 		
    	}
        // Copies into a fresh array, so callers cannot change the cached Vector through the
        // result.
        int i = v.size();
        Comune elenco[] = new Comune[i];
        for (int j=0; j<i; j++) {
        	elenco[j] = (Comune) v.elementAt(j);
        }
        return elenco;		
    }
    
}
