/*
 * Runs a MIDP application that verifies a 16-character code, calculates one from surname, name,
 * sex, birth date and birthplace, sends the calculated details by SMS, and saves entries to a
 * record store. A main menu List opens lazily built forms by selected index, and commandAction
 * handles the commands of the menu and of the forms built here: first by command identity, then by
 * the translated "back" label, and otherwise by treating the current screen as the menu. The field
 * cf carries the last calculated or loaded entry between Calculate, Save, Clear and each redisplay
 * of the calculate form. Province and comune choice lists are filled by ProcessProvince and
 * ProcessComuni through start(), except when an entry is restored, where run() is called directly.
 */
package uk.co.garrinor.j2me.codicefiscale;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import uk.co.garrinor.j2me.about.About;
import uk.co.garrinor.j2me.help.Help;
import uk.co.garrinor.j2me.i18n.I18N;
import uk.co.garrinor.j2me.info.Info;
import uk.co.garrinor.j2me.utils.Store;

/**
 * Implements Runnable so that run() can send the SMS on a thread started from commandAction, away
 * from the command callback.
 */
public class CodiceFiscaleMIDlet extends MIDlet implements CommandListener,ItemCommandListener,Runnable{	
	    
	private Display display;
	private SavedForm savedForm;
	private PrefsForm prefsForm;
	/**
	 * Shared by the preference, save and saved-list code; each use opens a record store into it
	 * and closes it in a finally block.
	 */
	private Store store;
	
	private List menu;
	private Form formVerify, formCalculate, formSendSMS;
	private TextBox messageBox;
	
	/**
	 * RS_LIST holds saved entries; RS_PREFS holds the preferences, whose record 1 startApp reads
	 * as a decimal province index.
	 */
	static final String RS_LIST = "CodiceFiscaleListRS";
	static final String RS_PREFS = "CodiceFiscalePrefsRS";
	
	TextField surname = new TextField(I18N.getInstance().translate("calc.surname"), "", 30, TextField.ANY);
	TextField name = new TextField(I18N.getInstance().translate("calc.name"), "", 30, TextField.ANY);
	ChoiceGroup provincia = new ChoiceGroup(I18N.getInstance().translate("calc.birth.province"), ChoiceGroup.POPUP);
    /**
     * Holds the code of the selected province, and is used as the key for the comune list, so it
     * must stay in step with the provincia selection.
     */
    TextField siglaProvincia = new TextField(I18N.getInstance().translate("calc.province.code"), "", 2, TextField.UNEDITABLE);
    ChoiceGroup comune = new ChoiceGroup(I18N.getInstance().translate("calc.birth.city"), ChoiceGroup.POPUP);
    TextField codiceComune = new TextField(I18N.getInstance().translate("calc.city.code"), "", 4, TextField.UNEDITABLE);    
    /**
     * Index 0 is "M" and 1 is "F"; the index itself is also kept in cf and in saved records.
     */
    ChoiceGroup sex = new ChoiceGroup(I18N.getInstance().translate("calc.sex"), ChoiceGroup.POPUP, new String[] {"M", "F" }, null);
    TextField codiceFiscale = new TextField(I18N.getInstance().translate("calc.fiscal.code"), "", 16, TextField.UNEDITABLE);    
    DateField dataNascita = new DateField(I18N.getInstance().translate("calc.birthday"), DateField.DATE);
    private TextField number = new TextField(I18N.getInstance().translate("number"), null, 256, TextField.PHONENUMBER);
    
    /**
     * Commands are matched by identity in commandAction, so their types and priorities only affect
     * how the device places them.
     */
    private Command calcCommandSave = new Command(I18N.getInstance().translate("calc.button.save"), Command.BACK, 0);
    private Command calcCommandClear = new Command(I18N.getInstance().translate("calc.button.clear"), Command.BACK, 0);    
    private Command calcCommandBack = new Command(I18N.getInstance().translate("back"), Command.BACK, 0);
    private Command commandSend = new Command(I18N.getInstance().translate("sms.button.send"), Command.BACK, 0);
    private Command commandSendSMS = new Command(I18N.getInstance().translate("sms.button.send.sms"), Command.BACK, 0);
    private Command commandCalculate = new Command(I18N.getInstance().translate("calc.button.calculate"), Command.STOP, 2);
    
    private final Command commandExit = new Command(I18N.getInstance().translate("menu.button.exit"), Command.BACK, 0);
	
    /**
     * Final, so it is assigned once in the constructor.
     */
    private final TextField verifyTextFieldInput;
    
	private Command verifyCommandVerify = new Command(I18N.getInstance().translate("verify.button.verify"), Command.STOP, 2);
	private Command verifyCommandBack = new Command(I18N.getInstance().translate("back"), Command.STOP, 0);
    
    private final Alert alert = new Alert(
			I18N.getInstance().translate("alert.title"), "", null, AlertType.ERROR);
	
	/**
	 * Null until a calculation succeeds or a saved entry is chosen; null again after Clear or a
	 * failed calculation.
	 */
	CodiceFiscale cf = null;
	
	public CodiceFiscaleMIDlet() {
	    // The first getInstance call reads the province file, so the list is ready before startApp
	    // indexes it.
	    FileProvinceCsvSingleton.getInstance();
		// Three seconds, in milliseconds, for every alert shown by showMessage.
		alert.setTimeout(3000);		
		verifyTextFieldInput = new TextField(I18N.getInstance().translate("verify.fiscal.code"), "", 16, TextField.NON_PREDICTIVE);		
	}
	
	public void startApp() {
		// Stays 0, the first province, when the preference record is absent, unreadable or not a
		// decimal number.
		int c = 0;
		try {
			store = new Store(RS_PREFS, true);
			String pref = store.read(1);
			if (pref!=null) {   
				c = Integer.parseInt(pref,10);
 			}
		} catch (Exception e) {
		} finally {
			try {
				store.close();
			} catch (Exception e) {
			}
		}
		
		// Preloads the comune list of the preferred province into the cache and discards the
		// array; c must be a valid index into the province array, since no catch surrounds this
		// line.
		FileComuniCsvSingleton.getInstance().getElenco(FileProvinceCsvSingleton.getInstance().getElenco()[c].getCode());
		display = Display.getDisplay(this);		
		mainMenu();		
	}
	
	void mainMenu() {
		// The menu is built once; the order of these append calls fixes the indices 0 to 7 used by
		// the switch in commandAction, so adding or reordering entries means changing both.
		if (menu==null) {
			menu = new List(I18N.getInstance().translate("appl.title"), List.IMPLICIT);		
	        menu.append(I18N.getInstance().translate("menu.verify"), null);
	        menu.append(I18N.getInstance().translate("menu.calculate"), null);
	        menu.append(I18N.getInstance().translate("menu.send.sms"), null);
	        menu.append(I18N.getInstance().translate("menu.saved"), null);
	        menu.append(I18N.getInstance().translate("menu.preferences"), null);
	        menu.append(I18N.getInstance().translate("menu.help"), null);
	        menu.append(I18N.getInstance().translate("menu.info"), null);
	        menu.append(I18N.getInstance().translate("menu.about"), null);
	        menu.setTicker(new Ticker(I18N.getInstance().translate("appl.title")));
	        menu.addCommand(this.commandExit);
	        menu.setCommandListener(this);					
		}
		display.setCurrent(menu);
	}
    
    /**
     * Item commands, such as those on provincia, are only logged.
     */
    public void commandAction(Command c, Item i) {
        String label = c.getLabel();
        System.out.println("label="+label);
    }
    
    public void commandAction(Command c, Displayable d) {
    	String label = c.getLabel();
    	System.out.println("label="+label);
    	if (c == commandExit) {
    		destroyApp(true);
    	} else if (c == commandCalculate) {
    		String outcome = "";
    		
    		// Surname and name must both be non-blank after trimming; only then is a new cf
    		// created, so a rejected input leaves the previous cf in place.
    		if (surname.getString().trim().length()==0) {
    			showMessage(I18N.getInstance().translate("alert.calc.surname.required"));
				return;
    		}
    		
    		outcome = name.getString();
    		
    		if (outcome.trim().length()==0) {
    			showMessage(I18N.getInstance().translate("alert.calc.name.required"));
				return;
    		}

    		cf = new CodiceFiscale();
    		try {
    		    // Imposta dati personali.
    		    Comune comuni[] = FileComuniCsvSingleton.getInstance().getElenco(siglaProvincia.getString());
	    		cf.setCognome(surname.getString());
	    		cf.setNome(name.getString());
	    		cf.setSesso(sex.getString(sex.getSelectedIndex()));
	    		cf.setDataNascita(dataNascita.getDate());
	    		cf.setLuogoNascita(comuni[comune.getSelectedIndex()].getName());
	    		cf.setProvinciaLuogoNascita(siglaProvincia.getString());
	    		cf.setCodiceLuogoNascita(comuni[comune.getSelectedIndex()].getCode());
	    		// The three indices are stored so that displayCalculate can restore the same
	    		// selections later.
	    		cf.setIndiceSesso(sex.getSelectedIndex());
	    		cf.setIndiceProvinciaLuogoNascita(provincia.getSelectedIndex());
	    		cf.setIndiceLuogoNascita(comune.getSelectedIndex());
	    		
	    		// Calcola.
	    		cf.calcola();
	    		// getCodiceFiscale is read only after calcola, so it holds the freshly computed
	    		// code.
	    		outcome = cf.getCodiceFiscale();
	    	} catch (Exception e) {
	    		// A code that cannot be calculated is neither saved nor restored.
	    		cf = null;
	    		outcome = I18N.getInstance().translate("error.label");
	    	} finally {
	    		// Runs on both paths, so the field shows either the code or the translated error
	    		// label.
	    		codiceFiscale.setString(outcome);
	    	}
    			                	
    	} else if (c == verifyCommandVerify) {
    		    		
    		String outcome = verifyTextFieldInput.getString(); 
			
			// An empty input and a wrong length get different messages: 15 or 17 characters after
			// trimming both give the too_long message, while the untrimmed text is what verifica
			// receives.
			if (outcome.length()==0) {
				showMessage(I18N.getInstance().translate("alert.verify.no_arg"));
				return;				
			}
			
            if (outcome.trim().length() != 16) {
            	showMessage(I18N.getInstance().translate("alert.verify.too_long"));
				return;				
            }
            
            // A CodiceFiscale of its own: verifying does not replace the entry Calculate restores.
            CodiceFiscale cf = new CodiceFiscale();
            // Stays false when verifica throws CodiceFiscaleException, so an exception shows the
            // same result as a failed check.
            boolean ok = false;
            try {
            	ok = cf.verifica(outcome);
            } catch (CodiceFiscaleException e) {            	
            }
            if (ok) {
            	showMessage(I18N.getInstance().translate("alert.verify.result.ok"));
            } else {
            	showMessage(I18N.getInstance().translate("alert.verify.result.ko"));
            }
                  		    		
    	} else if (c == commandSendSMS) {
    		displaySendSMS();
    	}
    	else if (c == commandSend) {
    		// The SMS goes out on a new thread running run(); an invalid number does nothing and
    		// shows no message.
    		if (isValidPhoneNumber(number.getString())) {
        		new Thread(this).start();
    		}    		
    	} else if (c == calcCommandSave) {
    		// cf is set by Calculate or by choosing a saved code, and cleared by Clear or a failed
    		// Calculate.
    		if (cf==null) { // Nothing calculated yet
				showMessage(I18N.getInstance().translate("alert.sms.error"));				
    		} else {
        		save(cf);
    		}
    	} else if (c == calcCommandClear) {
    		// Clearing cf makes the next displayCalculate start from empty fields, and
    		// loadProvince refills the province and comune lists.
    		cf = null;
    		surname.setString("");
    		name.setString("");
    		codiceFiscale.setString("");
    		dataNascita.setDate(new Date());
    		sex.setSelectedIndex(0, true);
    		loadProvince();
    		
    	} else if (c == verifyCommandBack ) {
    		mainMenu();
    	} else if (c == calcCommandBack ) {
    		mainMenu();            	
    	}
        else if (label.equals(I18N.getInstance().translate("back"))) {
    		mainMenu();		    	                 
        }
    	else {
    		// Any remaining command is taken to come from the implicit menu List, so the cast
    		// assumes the current screen is that List.
    		List down = (List) display.getCurrent();
    		System.out.println("down.getSelectedIndex()="+down.getSelectedIndex());
    		switch (down.getSelectedIndex()) {
    		    case 0: 
    		    	this.displayVerify();
    		    	break;    		    	
	    		case 1:
	    			this.displayCalculate();
	    	    	break;
	    		case 2:
	    			this.displaySendSMS();
	    	    	break;
	    		case 3:
	    			this.displaySaved();
	    			break;
	    		case 4:
	    			this.displayPrefs();
	    	    	break;
	    		case 5:
	    			this.displayHelp();
	    			break;
	    		case 6:
	    			this.displayInfo();
	    			break;
	    		case 7:
	    			this.displayAbout();
	    			break;	    		
    		}
    	}
    }
    
    public void displayVerify() {
    	if (formVerify == null) {
    		formVerify = new Form(I18N.getInstance().translate("verify.title")); 
    		formVerify.append(verifyTextFieldInput);    		
    		formVerify.addCommand(verifyCommandBack);
    		formVerify.addCommand(verifyCommandVerify);    				
    		formVerify.setCommandListener(this);
    	}
    	// The input is cleared on each visit, including the first.
    	verifyTextFieldInput.setString("");
    	display.setCurrent(formVerify);     	
    }
    
    public void displaySendSMS() {
    	if (formSendSMS==null) {
    		formSendSMS = new Form(I18N.getInstance().translate("sms.title")); 
    		formSendSMS.append(number);    		
    		formSendSMS.addCommand(calcCommandBack);
    		formSendSMS.addCommand(commandSend);
    		formSendSMS.setCommandListener(this);    	    		
    	}
    	// The SMS form is shown only once the calculate form holds a code; otherwise an alert is
    	// shown instead.
    	if (codiceFiscale.getString().trim().length()==0) {
    		showMessage(I18N.getInstance().translate("alert.sms.error"));
    		return;
    	}
    	display.setCurrent(formSendSMS);	
    }
    
    public void displayCalculate() {
    	if (formCalculate == null) {
    		formCalculate = new Form(I18N.getInstance().translate("calc.title"));    		
    		formCalculate.append(surname);
    		formCalculate.append(name);
    		formCalculate.append(sex);    		
    		formCalculate.append(dataNascita);    		
    		formCalculate.append(provincia);
    		formCalculate.append(siglaProvincia);
    		formCalculate.append(comune);
    		formCalculate.append(codiceComune);
    		formCalculate.append(codiceFiscale);
    		formCalculate.addCommand(calcCommandBack);
    		formCalculate.addCommand(calcCommandSave);
    		formCalculate.addCommand(calcCommandClear);
    		formCalculate.addCommand(commandCalculate);    		
    		
    		// A province change writes that province's code to siglaProvincia and starts loading
    		// its comunes; a comune change looks up its code in the cached array for the current
    		// province.
    		formCalculate.setItemStateListener(new ItemStateListener() {
    			public void itemStateChanged(Item i) {
    				if (i instanceof ChoiceGroup) {
    					ChoiceGroup cg = (ChoiceGroup) i;
    					if (cg == provincia) {
    						// Assumes the choice entries are in the same order as the province
    						// array, as the restore below appends them.
    						int s = cg.getSelectedIndex();
    	    		    	Provincia province[] = FileProvinceCsvSingleton.getInstance().getElenco();
    	    		    	siglaProvincia.setString(province[s].getCode());
    	    		    	loadComuni(siglaProvincia.getString());
    					} else if (cg == comune) {
    						int s = cg.getSelectedIndex();
    						Comune comuni[] = FileComuniCsvSingleton.getInstance().getElenco(siglaProvincia.getString());
    						codiceComune.setString(comuni[s].getCode());
    					}
					}    				
    			}
    		}); 	    		

    		provincia.setItemCommandListener(this);		
    		formCalculate.setCommandListener(this);
    	}
    	
    	// Restores the last computed or loaded entry. The province and comune lists are filled on
    	// this thread before anything is selected in them, and the comune code is set after the
    	// comune.
    	if (cf!=null) {
    		// Restoring needs the province list rebuilt and selected first, because the comune
    		// list is loaded from siglaProvincia.
    		System.out.println("CodiceFiscale non nullo.");
    		surname.setString(cf.getCognome());
    		name.setString(cf.getNome());
    		codiceFiscale.setString(cf.getCodiceFiscale());
    		dataNascita.setDate(cf.getDataNascita());
    		sex.setSelectedIndex(cf.getIndiceSesso(), true);
    		Provincia province[] = FileProvinceCsvSingleton.getInstance().getElenco();
    		provincia.deleteAll();
    		for (int i = 0; i < province.length; i++) {
    			provincia.append(province[i].getName(), null);
    		}
    		provincia.setSelectedIndex(cf.getIndiceProvinciaLuogoNascita(), true);
    		siglaProvincia.setString(cf.getProvinciaLuogoNascita());
    		// run() is called directly, not started, so the comune list is filled before the
    		// selection on the next line is applied.
    		new ProcessComuni(this, siglaProvincia.getString()).run();
    		comune.setSelectedIndex(cf.getIndiceLuogoNascita(), true);
    		codiceComune.setString(cf.getCodiceLuogoNascita());
    	} else {
    		System.out.println("CodiceFiscale nullo.");
    		// With nothing to restore, the date defaults to today and the lists are loaded afresh.
    		dataNascita.setDate(new Date()); 
    		loadProvince();    		
    	}    	    	    		
    	display.setCurrent(formCalculate); 
    }    
    
	public void displayAbout() {
		About.getInstance(display).show();
	}
	
	public void displayHelp() {
		Help.getInstance(display, this).show();
	}
	
	public void displayInfo() {
		Info.getInstance(display, this).show();
	}
	
	private void displaySaved() {
		// A failure opening the store leaves records at 0, which shows the alert.saved.error
		// message instead of an empty list.
		int records = 0;
		try {
			store = new Store(RS_LIST, true);
			records = store.size();
		} catch (Exception e) {
		} finally {
			try {
				store.close();
			} catch (Exception e) {
			}
		}
		if (records<1) {
			showMessage(I18N.getInstance().translate("alert.saved.error"));
			return;
		}
		// A new SavedForm is built on each visit, after the count above has been checked.
		savedForm = new SavedForm(this);
		Display.getDisplay(this).setCurrent(savedForm);		
	}
	
	private void displayPrefs() {
		// A new PrefsForm is built on each visit.
		prefsForm = new PrefsForm(this);
		Display.getDisplay(this).setCurrent(prefsForm);		
	}
	
    public void destroyApp(boolean unconditional) {    	
    	// Tells the platform the MIDlet is finished; nothing is released first.
    	notifyDestroyed();
    }
    
    public void pauseApp() {
    	
    }
    
	/**
	 * One shared Alert, so each message replaces the previous text; set current this way, the
	 * alert returns to the screen shown before it when dismissed.
	 */
	void showMessage(String message) {
		alert.setString(message);
		Display.getDisplay(this).setCurrent(alert);		
	}
    
	void loadProvince() {
		// Refilling the lists runs apart from the caller, which returns at once.
		ProcessProvince pp = new ProcessProvince(this);
		pp.start();
	}
	
	void loadComuni(String sigla) {
		ProcessComuni pc = new ProcessComuni(this, sigla);
		pc.start();    	
	}
	
	/**
	 * The message is built from the form fields at send time, not from cf: title, upper-cased
	 * surname and name, birth date, comune with province code in parentheses, and the code, one
	 * per line.
	 */
	private void sendSMS(String address) {
		MessageConnection messageConnection = null;
		try {
			messageConnection = (MessageConnection) Connector.open(address);
			TextMessage textMessage = (TextMessage) messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
			textMessage.setAddress(address);
			StringBuffer buffer = new StringBuffer();
			buffer.append(I18N.getInstance().translate("appl.title"));
			buffer.append("\n");
			buffer.append(surname.getString().toUpperCase());
			buffer.append(" ");
			buffer.append(name.getString().toUpperCase());
			buffer.append("\n");
			buffer.append(formatDate(dataNascita.getDate()));			
			buffer.append("\n");
			buffer.append(comune.getString(comune.getSelectedIndex()));
			buffer.append(" (");
			buffer.append(siglaProvincia.getString());
			buffer.append(")");
			buffer.append("\n");
			buffer.append(codiceFiscale.getString());
			System.out.println("SMS length="+buffer.toString().length());
			textMessage.setPayloadText(buffer.toString());
			messageConnection.send(textMessage);
		} catch (Throwable t) {
			t.printStackTrace();
			showMessage(I18N.getInstance().translate("alert.sms.send_error"));
		}
		// The connection is closed after both success and failure, once it has been opened.
		if (messageConnection != null) {
			try {
				messageConnection.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void run() {
		sendSMS("sms://" + number.getString());
	}
	
	private static String formatDate(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		// Calendar.MONTH counts from 0, hence the +1: day 5 and month index 2 give "05/03/"
		// followed by the year.
		return formatIntTwoDigit(c.get(Calendar.DAY_OF_MONTH)) + "/" + formatIntTwoDigit(c.get(Calendar.MONTH)+1) +
			"/" + c.get(Calendar.YEAR);
	}
	
	private static String formatIntTwoDigit(int i) {
		// Pads single digits: 7 gives "07", 12 stays "12".
		return ((i < 10) ? "0" : "")+i;
	}
	
	/**
	 * An empty string is rejected. One leading '+' is allowed, every other character must be a
	 * digit, and there must be at least one digit.
	 */
	private static boolean isValidPhoneNumber(String s) {
		char c[] = s.toCharArray();
		int start = 0;
		if (c.length == 0) {
			return false;
		}
		if (c[0]=='+') {
			start = 1;
		}
		for (int i=start; i<c.length; i++) {
			if (!Character.isDigit(c[i])) {
				return false;
			}
		}
		// For "+" alone the loop checks nothing and start is 1, so this returns false.
		return c.length > start;
	}
	
	private void save(CodiceFiscale cf) {
		// The record is the CSV form of cf followed by the sex, province and comune indices taken
		// from the current selections, separated by ';'.
		String s = 
			cf.toCsvString() + ";" + 
			sex.getSelectedIndex() + ";" +
			provincia.getSelectedIndex() + ";" +
			comune.getSelectedIndex();
		
		try {
			store = new Store(RS_LIST, true);
			// A result of 0 is taken to mean no record holds this code, so a code already stored
			// is not inserted a second time.
			int searchId = store.find(';', cf.getCodiceFiscale(), 0); 
			if (searchId==0) {			
				store.insert(s);				
				showMessage(I18N.getInstance().translate("alert.record_saved"));
			} else {
				showMessage(I18N.getInstance().translate("alert.record_already_saved"));				
			}			
		} catch (Exception e) {
			e.printStackTrace();
			showMessage(I18N.getInstance().translate("alert.record_save_exception"));				
		} finally {
			try {
				store.close();
			} catch (Exception e)  {				
			}
			// Cleared so that the field holds no closed store after saving.
			store = null;						
		}				
	}

}
