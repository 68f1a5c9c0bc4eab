/*
 * Drives the 001 MIDlet through Phone inside one emulator that is started once for the class.
 * Before each test, the saved-code and preference record stores are emptied and the MIDlet is
 * restarted, so no test sees another's data. Tests pick menu entries, type into labelled fields
 * and give commands, then check Alert texts, field texts and the printed SMS. A saved record is a
 * semicolon-joined line: code, surname, name, sex, year, month, day, province code, comune, place
 * code, then three more numbers as the MIDlet writes them.
 */
package uk.co.garrinor.j2me.codicefiscale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import uk.co.garrinor.j2me.utils.Store;

/**
 * 001's MIDlet, started in the emulator and worked through its screens.
 */
public class CodiceFiscaleMIDletTest {

	/**
	 * Written straight into the store by some tests, skipping Calculate, in the same layout that
	 * saveSavedAndLoad checks for a record the MIDlet saves itself.
	 */
	private static final String ROSSI = "RSSMRA80C05H501L;ROSSI;MARIO;M;1980;3;5;RM;ROMA;H501;0;2;2";

	private static final String BIANCHI = "BNCMRA80C45I862N;BIANCHI;MARIA;F;1980;3;5;NA;SORRENTO;I862;1;1;2";

	private static Phone phone;

	@BeforeClass
	public static void start() {
		Phone.start(CodiceFiscaleMIDlet.class.getName());
	}

	/**
	 * Empties the saved codes and the preference, then starts the MIDlet again.
	 */
	@Before
	public void restart() throws Exception {
		// Stores are emptied before the restart because Phone.restart keeps record stores, and the
		// restarted MIDlet reads its preference at start, as
		// preferredProvinceIsShownFirstInCalculate relies on.
		clear(CodiceFiscaleMIDlet.RS_LIST);
		clear(CodiceFiscaleMIDlet.RS_PREFS);
		phone = Phone.restart();
	}

	/**
	 * Opens the named store with the same flag the inserting tests use, deletes every record and
	 * closes it again.
	 */
	private static void clear(String name) throws Exception {
		Store store = new Store(name, true);
		store.deleteAll();
		store.close();
	}

	/**
	 * From the menu, calculates the code of the surname, MARIO, M, 5 March 1980, born in comune.
	 */
	private static void calculate(String surname, String province, String comune) {
		phone.select("Calculate");
		phone.type("Surname", surname);
		phone.type("Name", "Mario");
		// Month is 1-based here; Phone.date subtracts one for Calendar.
		phone.date(1980, 3, 5);
		// The province must be chosen before the comune, since choosing a province refills the
		// Place of birth list.
		phone.choose("Province of birth", province);
		phone.choose("Place of birth", comune);
		phone.command("Calculate");
	}

	@Test
	public void menuHasEightEntries() {
		List menu = (List) phone.waitFor(List.class);
		// The menu must hold exactly these entries in this order, as select finds them by text.
		String[] entries = { "Verify", "Calculate", "Send SMS", "Saved", "Preferences", "Help", "Info", "About" };
		assertEquals(entries.length, menu.size());
		for (int i = 0; i < entries.length; i++) {
			assertEquals(entries[i], menu.getString(i));
		}
	}

	@Test
	public void verifyTellsValidInvalidEmptyAndShort() {
		phone.select("Verify");
		phone.type("Fiscal code", "RSSMRA80C05H501L");
		phone.command("Verify");
		assertEquals("The fiscal code is valid.", phone.alert());
		// Lower case and a different last character from the valid code above.
		phone.type("Fiscal code", "rssmra80c05h501m");
		phone.command("Verify");
		assertEquals("The fiscal code is not valid.", phone.alert());
		phone.type("Fiscal code", "");
		phone.command("Verify");
		assertEquals("Type a fiscal code to verify.", phone.alert());
		phone.type("Fiscal code", "RSSMRA80");
		phone.command("Verify");
		assertEquals("A fiscal code has 16 characters.", phone.alert());
	}

	@Test
	public void calculateFillsProvinceCodeAndComuniAndGivesTheCode() {
		phone.select("Calculate");
		// Choosing a province through Phone.choose fires the Form's listener, which sets the
		// province code and reloads the comuni, here four with Civitavecchia first.
		phone.choose("Province of birth", "Roma");
		assertEquals("RM", phone.text("Province code"));
		ChoiceGroup comuni = (ChoiceGroup) phone.item("Place of birth");
		assertEquals("Civitavecchia", comuni.getString(0));
		assertEquals(4, comuni.size());
		phone.command("Back");

		calculate("Rossi", "Roma", "Roma");
		assertEquals("H501", phone.text("Place code"));
		assertEquals("RSSMRA80C05H501L", phone.text("Fiscal code"));

		// A surname of only a space is rejected like an empty one.
		phone.type("Surname", " ");
		phone.command("Calculate");
		assertEquals("Type the surname.", phone.alert());
		phone.type("Surname", "Rossi");
		phone.type("Name", "");
		phone.command("Calculate");
		assertEquals("Type the name.", phone.alert());
		// After Clear no code is held, so Save answers with an alert instead of storing.
		phone.command("Clear");
		assertEquals("", phone.text("Fiscal code"));
		assertEquals("", phone.text("Surname"));
		phone.command("Save");
		assertEquals("Calculate a fiscal code first.", phone.alert());
	}

	@Test
	public void saveSavedAndLoad() {
		calculate("Verdi", "Milano", "Legnano");
		// The name changes after a first calculation and Calculate runs again, so the saved record
		// carries the upper-cased NICOLÒ.
		phone.type("Name", "Nicolò");
		phone.command("Calculate");
		String code = phone.text("Fiscal code");
		phone.command("Save");
		assertEquals("Fiscal code saved.", phone.alert());
		// Saving the same code twice is refused.
		phone.command("Save");
		assertEquals("This fiscal code is already saved.", phone.alert());
		phone.command("Back");

		phone.select("Saved");
		List saved = (List) phone.waitFor(List.class);
		assertEquals("Saved", saved.getTitle());
		String record = saved.getString(0);
		assertEquals(code + ";VERDI;NICOLÒ;M;1980;3;5;MI;LEGNANO;E514;0;0;0", record);
		// Choosing a record loads it into Calculate, as the name read back below shows.
		phone.select(record);
		assertEquals("Saved code read: open Calculate to see it.", phone.alert());
		phone.command("Back");
		phone.select("Calculate");
		assertEquals("NICOLÒ", phone.text("Name"));
		phone.command("Back");
		phone.select("Saved");
		phone.command("Delete all");
		assertEquals(0, ((List) phone.current()).size());
		phone.command("Back");
		phone.select("Saved");
		// With no records, Saved shows this alert instead of an empty List.
		assertEquals("No fiscal code is saved.", phone.alert());
	}

	@Test
	public void deleteLeavesTheOtherCodesListedAndFound() throws Exception {
		Store store = new Store(CodiceFiscaleMIDlet.RS_LIST, true);
		store.insert(ROSSI);
		store.insert(BIANCHI);
		store.close();
		phone.select("Saved");
		// Delete removes the selected entry, here the first one, ROSSI, and the List is updated in
		// place.
		phone.command("Delete");
		assertEquals(BIANCHI, ((List) phone.current()).getString(0));
		phone.command("Back");
		phone.select("Saved");
		List saved = (List) phone.waitFor(List.class);
		assertEquals(1, saved.size());
		phone.select(BIANCHI);
		assertEquals("Saved code read: open Calculate to see it.", phone.alert());
		phone.command("Back");
		phone.select("Calculate");
		// The duplicate check still finds BIANCHI after another record was deleted.
		phone.command("Save");
		assertEquals("This fiscal code is already saved.", phone.alert());
	}

	@Test
	public void preferredProvinceIsShownFirstInCalculate() {
		phone.select("Preferences");
		phone.choose("Preferred province of birth", "Torino");
		phone.command("Save");
		assertEquals("Preferences saved.", phone.alert());
		phone.command("Back");
		// Restarting without clearing keeps the saved preference, so Calculate opens on Torino
		// with TO and place code E379.
		phone = Phone.restart();
		phone.select("Calculate");
		assertEquals("E379", phone.text("Place code"));
		assertEquals("Torino", phone.text("Province of birth"));
		assertEquals("TO", phone.text("Province code"));
		phone.command("Back");
		phone.select("Preferences");
		assertEquals("Torino", phone.text("Preferred province of birth"));
	}

	@Test
	public void verifyThenCalculateOpensCalculate() {
		phone.select("Verify");
		phone.type("Fiscal code", "RSSMRA80C05H501L");
		phone.command("Verify");
		phone.alert();
		phone.command("Back");
		phone.select("Calculate");
		assertEquals("Calculate", phone.current().getTitle());
		assertEquals("", phone.text("Surname"));
		// Verifying fills nothing in Calculate; with no preference it opens on Milano.
		assertEquals("Milano", phone.text("Province of birth"));
	}

	@Test
	public void calculateAgainRestoresTheEntryThatSendSmsWrites() {
		calculate("Rossi", "Roma", "Roma");
		phone.command("Back");
		phone.select("Calculate");
		// Reopening Calculate keeps the last entry, which Send SMS then reads.
		assertEquals("Roma", phone.text("Province of birth"));
		assertEquals("RM", phone.text("Province code"));
		assertEquals("Roma", phone.text("Place of birth"));
		assertEquals("H501", phone.text("Place code"));
		assertEquals("RSSMRA80C05H501L", phone.text("Fiscal code"));
		phone.command("Back");
		phone.select("Send SMS");
		phone.type("Phone number", "+393331234567");
		phone.command("Send");
		// The stub connection prints "SMS to " and the address, then the payload: title, surname
		// and name, date as dd/mm/yyyy, comune with province code, and code.
		String sms = "SMS to sms://+393331234567\nCodice Fiscale\nROSSI MARIO\n05/03/1980\nRoma (RM)\nRSSMRA80C05H501L\n";
		// Phone.output holds everything printed since the class started, so the test checks
		// containment, not equality.
		assertTrue(Phone.output(), Phone.output().indexOf(sms) >= 0);
	}

	@Test
	public void savedCodeChosenAfterAStartIsRestoredInCalculate() throws Exception {
		Store store = new Store(CodiceFiscaleMIDlet.RS_LIST, true);
		store.insert(BIANCHI);
		store.close();
		// The restart comes after the insert, so the MIDlet sees BIANCHI only through the store.
		phone = Phone.restart();
		phone.select("Saved");
		phone.select(BIANCHI);
		assertEquals("Saved code read: open Calculate to see it.", phone.alert());
		phone.command("Back");
		phone.select("Calculate");
		assertEquals("BIANCHI", phone.text("Surname"));
		assertEquals("MARIA", phone.text("Name"));
		assertEquals("F", phone.text("Sex"));
		assertEquals("Napoli", phone.text("Province of birth"));
		assertEquals("NA", phone.text("Province code"));
		assertEquals("Sorrento", phone.text("Place of birth"));
		assertEquals("I862", phone.text("Place code"));
		assertEquals("BNCMRA80C45I862N", phone.text("Fiscal code"));
		// With the code field emptied, Calculate works it out again from the restored fields and
		// gets the same code.
		phone.type("Fiscal code", "");
		phone.command("Calculate");
		assertEquals("BNCMRA80C45I862N", phone.text("Fiscal code"));
	}

	@Test
	public void helpInfoAndAboutReturn() {
		phone.select("Help");
		assertEquals("Help", phone.current().getTitle());
		phone.command("Back");
		phone.select("Info");
		assertEquals("Info", phone.current().getTitle());
		phone.command("Back");
		phone.select("About");
		Alert about = (Alert) phone.waitFor(Alert.class);
		assertTrue(about.getString().startsWith("Version 1.0."));
		// About's Alert times out after 3000 ms, within waitFor's limit of at least 100 × 50 ms,
		// and the display goes back to the menu List.
		assertEquals("Codice Fiscale", ((List) phone.waitFor(List.class)).getTitle());
	}
}
