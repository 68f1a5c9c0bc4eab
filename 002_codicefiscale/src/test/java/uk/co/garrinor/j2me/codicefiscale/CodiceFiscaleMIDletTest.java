/*
 * Drives the 002 MIDlet through Phone inside one emulator started once for the class. The MIDlet
 * is restarted before each test, and no record stores are cleared. Tests walk the six menu
 * entries, checking Alert texts, field texts and the SMS that the stub connection prints.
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

/**
 * 002's MIDlet, started in the emulator and worked through its six menu entries.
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

	@Test
	public void menuHasSixEntries() {
		List menu = (List) phone.waitFor(List.class);
		String[] entries = { "Verify", "Calculate", "Send SMS", "Help", "Info", "About" };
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
		// Upper case like the valid code, but with a different last character.
		phone.type("Fiscal code", "RSSMRA80C05H501M");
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
	public void calculateThenSendSms() {
		// Before any calculation, Send SMS gives an alert instead of its Form.
		phone.select("Send SMS");
		assertEquals("Calculate a fiscal code first.", phone.alert());
		phone.select("Calculate");
		phone.type("Surname", "Rossi");
		phone.type("Name", "Mario");
		phone.date(1980, 3, 5);
		phone.choose("Province of birth", "Roma");
		assertEquals("RM", phone.text("Province code"));
		// Choosing Roma selects its first comune, Civitavecchia, whose place code C773 shows until
		// Roma is chosen.
		assertEquals("C773", phone.text("Place code"));
		assertEquals("Civitavecchia", ((ChoiceGroup) phone.item("Place of birth")).getString(0));
		phone.choose("Place of birth", "Roma");
		assertEquals("H501", phone.text("Place code"));
		phone.command("Calculate");
		assertEquals("RSSMRA80C05H501L", phone.text("Fiscal code"));
		phone.command("Back");

		phone.select("Send SMS");
		phone.type("Phone number", "3331234567");
		phone.command("Send");
		String sms = "SMS to sms://3331234567\nCodice Fiscale\nROSSI MARIO\n05/03/1980\nRoma (RM)\nRSSMRA80C05H501L\n";
		// Output builds up across tests and is never reset, so only containment is checked.
		assertTrue(Phone.output(), Phone.output().indexOf(sms) >= 0);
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
		// Only checks that an Alert appears, then that the menu List comes back on its own.
		phone.waitFor(Alert.class);
		assertEquals("Codice Fiscale", ((List) phone.waitFor(List.class)).getTitle());
	}
}
