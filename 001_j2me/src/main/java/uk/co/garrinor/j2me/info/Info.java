package uk.co.garrinor.j2me.info;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import uk.co.garrinor.j2me.i18n.I18N;

/**
 * A Form that tells what the fiscal code is and how its 16 characters are made. Its back Command
 * goes to the listener handed in, the MIDlet.
 */
public class Info {

	private static Info istanza = null;

	private Display display;

	private final Form form = new Form(I18N.getInstance().translate("info.title"));

	private Info() {
		form.append(I18N.getInstance().translate("info.text"));
		form.addCommand(new Command(I18N.getInstance().translate("back"), Command.BACK, 0));
	}

	public static Info getInstance(Display display, CommandListener listener) {
		if (istanza == null) {
			istanza = new Info();
		}
		istanza.display = display;
		istanza.form.setCommandListener(listener);
		return istanza;
	}

	public void show() {
		display.setCurrent(form);
	}
}
