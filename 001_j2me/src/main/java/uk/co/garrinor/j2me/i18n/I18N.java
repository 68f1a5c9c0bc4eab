package uk.co.garrinor.j2me.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The UI text. Reads /i18n/messages.properties once, "key=value" lines each ending in a line feed.
 */
public class I18N {

	private static I18N istanza = null;

	private Hashtable testi = new Hashtable();

	private I18N() {
	}

	public static I18N getInstance() {
		if (istanza == null) {
			istanza = new I18N();
			istanza.init();
		}
		return istanza;
	}

	/**
	 * Returns the text of the key, or the key itself when the file has no such key.
	 */
	public String translate(String key) {
		String testo = (String) testi.get(key);
		return testo == null ? key : testo;
	}

	private void init() {
		InputStream is = this.getClass().getResourceAsStream("/i18n/messages.properties");
		try {
			StringBuffer sb = new StringBuffer();
			byte b[] = new byte[1];
			while (is.read(b) != -1) {
				if (b[0] == 10) {
					String s = sb.toString();
					int i = s.indexOf("=");
					if (i > 0) {
						testi.put(s.substring(0, i), s.substring(i + 1));
					}
					sb = new StringBuffer();
				} else {
					sb.append(new String(b));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}
}
