/*
 * Lists each saved record of "CodiceFiscaleListRS" as a line of text and lets the user delete one
 * or all of them, or pick one to reload. Both reading and Delete depend on record i+1 matching
 * list position i. Picking a line rebuilds a CodiceFiscale in the MIDlet's shared cf from the
 * line's ';'-separated fields and recomputes it. The result is kept only if it matches the stored
 * code.
 */
package uk.co.garrinor.j2me.codicefiscale;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import uk.co.garrinor.j2me.i18n.I18N;
import uk.co.garrinor.j2me.utils.Store;
import uk.co.garrinor.j2me.utils.Utility;

public class SavedForm extends List implements CommandListener {

	private Command savedCommandBack = new Command(I18N.getInstance().translate("back"), Command.BACK, 1);

	private Command commandDelete = new Command(I18N.getInstance().translate("saved.button.delete"), Command.STOP, 1);

	private Command commandDeleteAll = new Command(I18N.getInstance().translate("saved.button.deleteAll"), Command.STOP,
			1);

	private Store store = null;

	private final CodiceFiscaleMIDlet parent;

	public SavedForm(final CodiceFiscaleMIDlet p) {
		super(I18N.getInstance().translate("saved.title"), Choice.IMPLICIT);
		this.parent = p;

		this.addCommand(this.savedCommandBack);
		this.addCommand(this.commandDelete);
		this.addCommand(this.commandDeleteAll);
		this.setCommandListener(this);

		try {
			store = new Store("CodiceFiscaleListRS", false);
			// Record numbers run from 1 to size() without gaps, as Delete below renumbers the
			// records it leaves, so list position i is record i+1.
			for (int i = 1; i <= store.size(); ++i) {
				String data = store.read(i);
				if (data != null) {
					this.append(data, null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				store.close();
			} catch (Exception ex) {
			}
		}
	}

	public void commandAction(Command c, Displayable d) {
		System.out.println("commandAction(Command, Displayable):" + c.getCommandType());
		if (c == this.savedCommandBack) {
			this.parent.mainMenu();
		} else if (c == this.commandDelete) {
			try {
				store = new Store("CodiceFiscaleListRS", false);
				// The record number is the list position plus one. The list line is removed only
				// after the store delete returns, so a failed delete leaves both unchanged.
				store.delete(this.getSelectedIndex() + 1);
				this.delete(getSelectedIndex());
				// A record store never reuses a deleted record's number. Emptied, it is dropped on
				// close, and the remaining records, added again in list order, are numbered 1 to
				// size().
				store.deleteAll();
				store.close();
				// Reopened with true because the emptied store is gone after the close above; the
				// loop then rewrites the remaining lines in list order.
				store = new Store("CodiceFiscaleListRS", true);
				for (int i = 0; i < this.size(); ++i) {
					store.insert(this.getString(i));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					store.close();
				} catch (Exception ex) {
				}
			}
		} else if (c == this.commandDeleteAll) {
			try {
				store = new Store("CodiceFiscaleListRS", false);
				// The list is cleared only once the store delete succeeds.
				store.deleteAll();
				this.deleteAll();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					store.close();
				} catch (Exception ex) {
				}
			}
		} else {
			// Any other command is the implicit list's select action; the index is -1 on an empty
			// list, so nothing is loaded.
			int index = this.getSelectedIndex();
			if (index >= 0) {
				loadData(index);
			}
		}
	}

	private void loadData(int index) {
		// Field 0 is the stored code and fields 1 to 12 are the inputs in setter order, the last
		// three parsed as integer indices. A line with fewer than 13 fields or a non-numeric index
		// throws, and the catch below clears cf.
		String v[] = Utility.split(this.getString(index), ';');
		if (v == null) {
			parent.showMessage(I18N.getInstance().translate("alert.saved.record_error"));
			return;
		}

		try {
			parent.cf = new CodiceFiscale();

			parent.cf.setCognome(v[1]);
			parent.cf.setNome(v[2]);
			parent.cf.setSesso(v[3]);
			parent.cf.setDataNascita(v[4], v[5], v[6]);
			parent.cf.setProvinciaLuogoNascita(v[7]);
			parent.cf.setLuogoNascita(v[8]);
			parent.cf.setCodiceLuogoNascita(v[9]);
			parent.cf.setIndiceSesso(Integer.parseInt(v[10]));
			parent.cf.setIndiceProvinciaLuogoNascita(Integer.parseInt(v[11]));
			parent.cf.setIndiceLuogoNascita(Integer.parseInt(v[12]));
			parent.cf.calcola();

			// Case is ignored in the comparison. On a mismatch cf is cleared, so the MIDlet keeps
			// no record that recomputes to a different code.
			if (v[0].equalsIgnoreCase(parent.cf.getCodiceFiscale())) {
				parent.showMessage(I18N.getInstance().translate("alert.record_readed"));
			} else {
				parent.cf = null;
				parent.showMessage(I18N.getInstance().translate("alert.saved.codice_fiscale_error"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			parent.cf = null;
			parent.showMessage(I18N.getInstance().translate("alert.saved.codice_fiscale_exception"));
		}

	}

}
