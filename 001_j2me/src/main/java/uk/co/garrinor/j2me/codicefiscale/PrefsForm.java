/*
 * Shows a form with a popup list of every province from the province CSV singleton and keeps the
 * chosen position in the record store "CodiceFiscalePrefsRS". The constructor preselects the
 * position held in record 1. Confirm empties the store and inserts the current position, which
 * ProcessProvince also reads back from record 1 to preselect its own province list.
 */
package uk.co.garrinor.j2me.codicefiscale;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import uk.co.garrinor.j2me.i18n.I18N;
import uk.co.garrinor.j2me.utils.Store;

public class PrefsForm extends Form implements CommandListener {

	private Command prefsCommandCancel = new Command(I18N.getInstance()
			.translate("back"), Command.BACK, 1);

	private Command prefsCommandConfirm = new Command(I18N.getInstance()
			.translate("prefs.button.confirm"), Command.STOP, 1);

	private ChoiceGroup provincia = null;

	private Store store = null;

	private final CodiceFiscaleMIDlet parent;

	public PrefsForm(final CodiceFiscaleMIDlet p) {
		super(I18N.getInstance().translate("prefs.title"));
		this.parent = p;
		this.provincia = new ChoiceGroup(I18N.getInstance().translate(
				"prefs.label.province"), Choice.POPUP);
		Provincia[] v = FileProvinceCsvSingleton.getInstance().getElenco();
		this.provincia.deleteAll();
		for (int i = 0; i < v.length; ++i) {
			this.provincia.append(v[i].getName(), null);
		}
		this.append(this.provincia);

		this.addCommand(this.prefsCommandCancel);
		this.addCommand(this.prefsCommandConfirm);
		this.setCommandListener(this);

		try {
			// Failures here are swallowed: a missing, non-numeric or out-of-range value leaves the
			// choice group's default selection. If the constructor throws, store stays null and
			// the close below fails into the empty catch.
			store = new Store("CodiceFiscalePrefsRS", true);
			String data = store.read(1);
			if (data != null) {
				int index = Integer.parseInt(data);
				this.provincia.setSelectedIndex(index, true);
			}
		} catch (Exception e) {
		} finally {
			try {
				store.close();
			} catch (Exception ex) {
			}
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c == this.prefsCommandCancel) {
			this.parent.mainMenu();
		} else if (c == this.prefsCommandConfirm) {
			// delete all records first
			try {
				// Each phase opens and closes its own store, so a failed delete still lets the
				// insert run.
				store = new Store("CodiceFiscalePrefsRS", true);
				store.deleteAll();
			} catch (Exception e) {
			} finally {
				try {
					store.close();
				} catch (Exception ex) {
				}
			}

			// then store values
			try {
				store = new Store("CodiceFiscalePrefsRS", true);
				store.insert(this.provincia.getSelectedIndex());
			} catch (Exception e) {
			} finally {
				try {
					store.close();
				} catch (Exception ex) {
				}
			}

			// Shown whatever the outcome, since both phases swallow their exceptions.
			this.parent.showMessage(I18N.getInstance().translate(
					"alert.prefs_saved"));
		}
	}

}
