package uk.co.garrinor.j2me.about;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

import uk.co.garrinor.j2me.i18n.I18N;

/**
 * The application's name, version and what it does, in an Alert that goes back by itself to the
 * screen shown before it.
 */
public class About {

	private static About istanza = null;

	private Display display;

	private final Alert alert = new Alert(I18N.getInstance().translate("appl.title"),
			I18N.getInstance().translate("about.text"), null, AlertType.INFO);

	private About() {
		alert.setTimeout(3000);
	}

	public static About getInstance(Display display) {
		if (istanza == null) {
			istanza = new About();
		}
		istanza.display = display;
		return istanza;
	}

	public void show() {
		display.setCurrent(alert);
	}
}
