package uk.co.garrinor.j2me.codicefiscale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 001's MIDlet, started in the emulator and worked through its screens.
 */
public class CodiceFiscaleMIDletTest {

	private static Phone phone;

	@BeforeClass
	public static void start() {
		Phone.start(CodiceFiscaleMIDlet.class.getName());
	}

	@Before
	public void restart() {
		phone = Phone.restart();
	}

	/**
	 * From the menu, calculates the code of the surname, MARIO, M, 5 March 1980, born in comune.
	 */
	static void calculate(Phone phone, String surname, String province, String comune) {
		phone.select("Calculate");
		phone.type("Surname", surname);
		phone.type("Name", "Mario");
		phone.date(1980, 3, 5);
		phone.choose("Province of birth", province);
		phone.choose("Place of birth", comune);
		phone.command("Calculate");
	}

	@Test
	public void menuHasEightEntriesAndExit() {
		List menu = (List) phone.waitFor(List.class);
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
		phone.type("Fiscal code", "rssmra80c05h501m");
		phone.command("Verify");
		assertEquals("The fiscal code is not valid.", phone.alert());
		phone.type("Fiscal code", "");
		phone.command("Verify");
		assertEquals("Type a fiscal code to verify.", phone.alert());
		phone.type("Fiscal code", "RSSMRA80");
		phone.command("Verify");
		assertEquals("A fiscal code has 16 characters.", phone.alert());
		phone.command("Back");
	}

	@Test
	public void calculateFillsProvinceCodeAndComuniAndGivesTheCode() {
		phone.select("Calculate");
		phone.choose("Province of birth", "Roma");
		assertEquals("RM", phone.text("Province code"));
		ChoiceGroup comuni = (ChoiceGroup) phone.item("Place of birth");
		assertEquals("Civitavecchia", comuni.getString(0));
		assertEquals(4, comuni.size());
		phone.command("Back");

		calculate(phone, "Rossi", "Roma", "Roma");
		assertEquals("H501", phone.text("Place code"));
		assertEquals("RSSMRA80C05H501L", phone.text("Fiscal code"));

		phone.type("Surname", " ");
		phone.command("Calculate");
		assertEquals("Type the surname.", phone.alert());
		phone.type("Surname", "Rossi");
		phone.type("Name", "");
		phone.command("Calculate");
		assertEquals("Type the name.", phone.alert());
		phone.command("Clear");
		assertEquals("", phone.text("Fiscal code"));
		assertEquals("", phone.text("Surname"));
		phone.command("Save");
		assertEquals("Calculate a fiscal code first.", phone.alert());
		phone.command("Back");
	}

	@Test
	public void saveSavedAndLoad() {
		calculate(phone, "Verdi", "Milano", "Legnano");
		String code = phone.text("Fiscal code");
		phone.command("Save");
		assertEquals("Fiscal code saved.", phone.alert());
		phone.command("Save");
		assertEquals("This fiscal code is already saved.", phone.alert());
		phone.command("Back");

		phone.select("Saved");
		List saved = (List) phone.waitFor(List.class);
		assertEquals("Saved", saved.getTitle());
		String record = saved.getString(saved.size() - 1);
		assertEquals(code + ";VERDI;MARIO;M;1980;3;5;MI;LEGNANO;E514;0;0;0", record);
		phone.select(record);
		assertEquals("Saved code read: open Calculate to see it.", phone.alert());
		phone.command("Delete all");
		assertEquals(0, saved.size());
		phone.command("Back");
		phone.select("Saved");
		assertEquals("No fiscal code is saved.", phone.alert());
	}

	@Test
	public void preferredProvinceIsShownFirstInCalculate() {
		phone.select("Preferences");
		phone.choose("Preferred province of birth", "Torino");
		phone.command("Save");
		assertEquals("Preferences saved.", phone.alert());
		phone.command("Back");
		phone = Phone.restart();
		phone.select("Calculate");
		assertEquals("E379", phone.text("Place code"));
		assertEquals("Torino", phone.text("Province of birth"));
		assertEquals("TO", phone.text("Province code"));
		phone.command("Back");
		phone.select("Preferences");
		assertEquals("Torino", phone.text("Preferred province of birth"));
		phone.choose("Preferred province of birth", "Milano");
		phone.command("Save");
		phone.alert();
		phone.command("Back");
	}

	@Test
	public void sendSmsPrintsTheFiveLineMessage() {
		calculate(phone, "Rossi", "Roma", "Roma");
		phone.command("Back");
		phone.select("Send SMS");
		phone.type("Phone number", "+393331234567");
		phone.command("Send");
		String sms = "SMS to sms://+393331234567\nCodice Fiscale\nROSSI MARIO\n05/03/1980\nRoma (RM)\nRSSMRA80C05H501L\n";
		assertTrue(Phone.output(), Phone.output().indexOf(sms) >= 0);
		phone.command("Back");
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
		assertEquals("Codice Fiscale", ((List) phone.waitFor(List.class)).getTitle());
	}
}
