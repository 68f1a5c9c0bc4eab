/*
 * Reads and caches town lists per province code from bundled resources named /data/<code>.csv,
 * where each line holds a name and a code separated by a comma. The single instance is created
 * lazily by getInstance, and init does no work, so each file is read the first time getElenco is
 * called for its code. Each call returns a new array built from the cached Vector.
 */
package uk.co.garrinor.j2me.codicefiscale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

public class FileComuniCsvSingleton {

    private static FileComuniCsvSingleton instance = null;

    /**
     * Maps a province code to a Vector of Comune. An entry is stored only after a file has been
     * read completely.
     */
    private Hashtable elencoComuni = new Hashtable();

    private FileComuniCsvSingleton() {
    }

    public static FileComuniCsvSingleton getInstance() {
        if (instance == null) {
            try {
                instance = new FileComuniCsvSingleton();
                instance.init();
            } catch (Exception e) {
                System.out.println(e);
            }
        }
        return instance;
    }

    protected void init() throws Exception {
    }

    public Comune[] getElenco(String provincia) {
        Vector seq = new Vector();
        // A cached code skips all file reading.
        if (elencoComuni.containsKey(provincia)) {
            seq = (Vector) elencoComuni.get(provincia);
        } else {
            // leggo i comuni della provincia
            System.out
                    .println(
                            "AmbienteSingleton.getInstance():Devo leggere i comuni della provincia "
                                    + provincia);
            InputStream is = null;
            try {
                is = this.getClass().getResourceAsStream("/data/" + provincia + ".csv");
                StringBuffer sb = new StringBuffer();
                InputStreamReader r = new InputStreamReader(is, "UTF-8");
                int c;
                while ((c = r.read()) != -1) {
                    // Only a line feed (10) ends a record. A carriage return before it stays at
                    // the end of the code, and a last line with no trailing line feed is dropped.
                    // For example, "Alpha,A123\n" gives the name "Alpha" and the code "A123".
                    if (c == 10) {
                        String tmp = sb.toString();
                        Comune p = new Comune();
                        // A line with no comma makes indexOf return -1 and substring throw. The
                        // partly read list is then discarded and not cached.
                        p.setName(tmp.substring(0, tmp.indexOf(",")));
                        p.setCode(tmp.substring(tmp.indexOf(",") + 1, tmp.length()));
                        seq.addElement(p);
                        sb = new StringBuffer();
                    } else {
                        sb.append((char) c);
                    }
                }
                elencoComuni.put(provincia, seq);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        // The array is new on each call, but the Comune objects in it are the cached ones.
        Comune[] elenco = new Comune[seq.size()];
        int count = elenco.length;
        for (int i = 0; i < count; i++) {
            elenco[i] = (Comune) seq.elementAt(i);
        }
        return elenco;
    }
}
