/*
 * Fills the MIDlet's province list on a new thread and preselects the position that PrefsForm
 * saved in record 1 of "CodiceFiscalePrefsRS", or 0 if there is none or it can't be read. It then
 * copies that province's code to siglaProvincia and passes it to loadComuni.
 */
package uk.co.garrinor.j2me.codicefiscale;

import java.io.IOException;

import uk.co.garrinor.j2me.utils.Store;

class ProcessProvince implements Runnable {

	/**
	 * Main MIDlet object.
	 */
	private CodiceFiscaleMIDlet midlet;

	public ProcessProvince(final CodiceFiscaleMIDlet m) {
		midlet = m;
	}

	public void run() {
		try {
			load();
		} catch (Exception e) {
			System.err.println(e.toString());
		}
	}

	public void start() {
		Thread t = new Thread(this);
		try {
			t.start();
		} catch (Exception ex) {
		}
	}

	private void load() throws IOException {
		Store store = null;
		midlet.provincia.deleteAll();
		Provincia[] v = FileProvinceCsvSingleton.getInstance().getElenco();
		for (int i = 0; i < v.length; ++i) {
			midlet.provincia.append(v[i].getName(), null);
		}
		int index = 0;
		try {
			store = new Store("CodiceFiscalePrefsRS", true);
			String data = store.read(1);
			if (data != null) {
				index = Integer.parseInt(data);
			}
		} catch (Exception e) {
		} finally {
			try {
				store.close();
			} catch (Exception ex) {
			}
		}
		// A stored position beyond the list throws here, before siglaProvincia or loadComuni are
		// reached; run only prints it.
		midlet.provincia.setSelectedIndex(index, true);
		midlet.siglaProvincia.setString(v[index].getCode());
		midlet.loadComuni(v[index].getCode());
	}
}
