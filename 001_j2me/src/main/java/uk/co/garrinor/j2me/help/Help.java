package uk.co.garrinor.j2me.help;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import uk.co.garrinor.j2me.i18n.I18N;

/**
 * A Form that tells what each menu entry does. Its back Command goes to the listener handed in, the MIDlet.
 */
public class Help {

	private static Help istanza = null;

	private Display display;

	private final Form form = new Form(I18N.getInstance().translate("help.title"));

	private Help() {
		form.append(I18N.getInstance().translate("help.text"));
		form.addCommand(new Command(I18N.getInstance().translate("back"), Command.BACK, 0));
	}

	public static Help getInstance(Display display, CommandListener listener) {
		if (istanza == null) {
			istanza = new Help();
		}
		istanza.display = display;
		istanza.form.setCommandListener(listener);
		return istanza;
	}

	public void show() {
		display.setCurrent(form);
	}
}
