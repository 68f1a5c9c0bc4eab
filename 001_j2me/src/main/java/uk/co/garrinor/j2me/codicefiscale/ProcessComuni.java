/*
 * Fills the MIDlet's comune list on a new thread with the comuni of one province code, and puts
 * the first one's code in the codiceComune field.
 */
package uk.co.garrinor.j2me.codicefiscale;

import java.io.IOException;

class ProcessComuni implements Runnable {

	/**
	 * Main MIDlet object.
	 */
	private CodiceFiscaleMIDlet midlet;

	private String siglaProvincia;

	public ProcessComuni(final CodiceFiscaleMIDlet m, final String s) {
		midlet = m;
		siglaProvincia = s;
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
		midlet.comune.deleteAll();
		Comune[] v = FileComuniCsvSingleton.getInstance().getElenco(
				siglaProvincia);
		for (int i = 0; i < v.length; ++i) {
			midlet.comune.append(v[i].getName(), null);
		}
		// An empty result makes v[0] throw; run catches and prints it, leaving the list empty.
		midlet.codiceComune.setString(v[0].getCode());
	}

}
