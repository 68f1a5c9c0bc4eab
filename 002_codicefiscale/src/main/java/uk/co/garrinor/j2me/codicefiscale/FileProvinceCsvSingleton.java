/*
 * Reads /data/province.csv once, when the single instance is first requested, into an array of
 * Provincia with one name and code per line. Every getElenco call then returns that same array.
 */
package uk.co.garrinor.j2me.codicefiscale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class FileProvinceCsvSingleton {

    private static FileProvinceCsvSingleton instance = null;

    /**
     * Stays null if init fails before the array is built.
     */
    Provincia seq[];

    private FileProvinceCsvSingleton() {
    }

    public static FileProvinceCsvSingleton getInstance() {
        if (instance == null) {
            try {
                instance = new FileProvinceCsvSingleton();
                // The instance is assigned before init runs, so an exception thrown from init is
                // printed and the instance is still returned, with seq left null.
                instance.init();
            } catch (Exception e) {
                System.out.println(e);
            }
        }
        return instance;
    }

    /**
     * Only IOException is caught here. A missing resource (which leads to a NullPointerException)
     * or a line without a comma (which leads to a StringIndexOutOfBoundsException) propagates to
     * getInstance instead.
     */
    protected void init() throws Exception {
        Vector v = new Vector(0, 1);
        // leggo la lista delle provincie
        System.out
                .println(
                        "AmbienteSingleton.getInstance():Devo leggere l'elenco delle province");
        InputStream is = null;
        try {
            is = this.getClass().getResourceAsStream("/data/province.csv");
            StringBuffer sb = new StringBuffer();
            InputStreamReader r = new InputStreamReader(is, "UTF-8");
            int c;
            while ((c = r.read()) != -1) {
                // Records end only at a line feed. A final line with no trailing line feed is not
                // added.
                if (c == 10) {
                    String tmp = sb.toString();
                    Provincia p = new Provincia();
                    p.setName(tmp.substring(0, tmp.indexOf(",")));
                    p.setCode(tmp.substring(tmp.indexOf(",") + 1, tmp.length()));
                    v.addElement(p);
                    sb = new StringBuffer();
                } else {
                    sb.append((char) c);
                }
            }
            seq = new Provincia[v.size()];
            int count = seq.length;
            for (int i = 0; i < count; i++) {
                seq[i] = (Provincia) v.elementAt(i);
            }
        } catch (IOException e) {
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

    public Provincia[] getElenco() {
        // This is the internal array itself, so any change a caller makes to it is seen by every
        // other caller.
        return seq;

    }
}
