/*
 * Runs a menu-driven phone UI in which an implicit List leads to a verify form, a calculate form,
 * an SMS form and help, info and about screens, and all their commands come back through one
 * commandAction that tells them apart by object identity. The calculate form fills its province
 * and town popups from FileProvinceCsvSingleton and FileComuniCsvSingleton and uses an item-state
 * listener to keep the code fields beside them in step. It writes each result into the
 * codiceFiscale field, which is shared state: the SMS form will not open while that field is
 * blank, and sending reads it along with the other calculate fields. The SMS is sent from run on a
 * separate thread, so the messaging call does not block the event thread.
 */
package uk.co.garrinor.j2me.codicefiscale;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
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

public class CodiceFiscaleMIDlet extends MIDlet implements CommandListener,
            ItemCommandListener, Runnable {

    private Display display;

    private List menu;

    private Form formVerify;

    private Form formCalculate;

    private Form formSendSMS;

    private TextBox messageBox;

    /**
     * Every field label is translated once, at construction, through I18N.getInstance(), so
     * translations must be usable before startApp runs.
     */
    private TextField surname = new TextField(
            I18N.getInstance().translate("calc.surname"), "", 30,
            TextField.ANY);

    private TextField name = new TextField(
            I18N.getInstance().translate("calc.name"), "", 30, TextField.ANY);

    private ChoiceGroup provincia = new ChoiceGroup(
            I18N.getInstance().translate("calc.birth.province"),
            Choice.POPUP);

    /**
     * Holds the code of the province selected in the popup. Both commandAction and the item
     * listener use it as the key for the town lookup, so it must change whenever provincia
     * changes.
     */
    private TextField siglaProvincia = new TextField(
            I18N.getInstance().translate("calc.province.code"), "", 2,
            TextField.UNEDITABLE);

    /**
     * Towns are appended in the same order as the Comune[] returned for the current province,
     * which lets the selected index be used directly on that array.
     */
    private ChoiceGroup comune = new ChoiceGroup(
            I18N.getInstance().translate("calc.birth.city"), Choice.POPUP);

    private TextField codiceComune = new TextField(
            I18N.getInstance().translate("calc.city.code"), "", 4,
            TextField.UNEDITABLE);

    private ChoiceGroup sex = new ChoiceGroup(
            I18N.getInstance().translate("calc.sex"), Choice.POPUP,
            new String[] { "M", "F" }, null);

    /**
     * Holds either the last computed code or the translated error label. displaySendSMS checks
     * this field for blank text, and sendSMS copies it into the message.
     */
    private TextField codiceFiscale = new TextField(
            I18N.getInstance().translate("calc.fiscal.code"), "", 16,
            TextField.UNEDITABLE);

    private DateField dataNascita = new DateField(
            I18N.getInstance().translate("calc.birthday"), DateField.DATE);

    /**
     * A null initial text gives an empty field. The content is checked by isValidPhoneNumber
     * before any send.
     */
    private TextField number = new TextField(I18N.getInstance()
            .translate("number"), null, 256, TextField.PHONENUMBER);

    private Command calcCommandBack = new Command(I18N.getInstance().translate(
            "calc.button.back"), Command.BACK, 0);

    /**
     * Both send commands use the BACK type with the same priority, so only their object identity
     * in commandAction separates them from commandExit and from each other.
     */
    private Command commandSend = new Command(I18N.getInstance().translate(
            "sms.button.send"), Command.BACK, 0);

    private Command commandSendSMS = new Command(I18N.getInstance().translate(
            "sms.button.send.sms"), Command.BACK, 0);

    private Command commandCalculate = new Command(I18N.getInstance()
            .translate("calc.button.calculate"), Command.STOP, 2);

    private final Alert alert = new Alert(
            I18N.getInstance().translate("alert.title"), "", null,
            AlertType.ERROR);
    {
        // After 3000 ms the alert closes by itself and the display returns to the screen that was
        // current when it was shown, so the one alert is reused for every message.
        alert.setTimeout(3000);
    }

    private final Command commandExit = new Command(I18N.getInstance()
            .translate("menu.button.exit"), Command.BACK, 0);

    /**
     * The field accepts at most 16 characters, and the NON_PREDICTIVE flag stops the phone's word
     * prediction from rewriting the typed code.
     */
    private final TextField verifyTextFieldInput = new TextField(I18N
            .getInstance().translate("verify.fiscal.code"), "", 16,
            TextField.NON_PREDICTIVE);

    private Command verifyCommandVerify = new Command(I18N.getInstance()
            .translate("verify.button.verify"), Command.STOP, 2);

    private Command verifyCommandBack = new Command(I18N.getInstance()
            .translate("verify.button.back"), Command.STOP, 0);

    public CodiceFiscaleMIDlet() {
    }

    public void startApp() {
        // Asking for the first province's towns forces province.csv to be parsed and caches that
        // province's town list before any form needs them.
        FileComuniCsvSingleton.getInstance().getElenco(
                FileProvinceCsvSingleton.getInstance().getElenco()[0].getCode());
        display = Display.getDisplay(this);
        mainMenu();
    }

    void mainMenu() {
        // The menu is built only on the first call and later calls just show it again. The order
        // of the appends fixes the indices 0 to 5 that the switch in commandAction relies on.
        if (this.menu == null) {
            this.menu = new List(
                    I18N.getInstance().translate("appl.title"),
                    List.IMPLICIT);
            this.menu.append(
                    I18N.getInstance().translate("menu.verify"), null);
            this.menu.append(I18N.getInstance().translate(
                    "menu.calculate"), null);
            this.menu.append(I18N.getInstance().translate("menu.send.sms"),
                    null);
            this.menu.append(I18N.getInstance().translate("menu.help"),
                    null);
            this.menu.append(I18N.getInstance().translate("menu.info"),
                    null);
            this.menu.append(I18N.getInstance().translate("menu.about"),
                    null);
            menu
                    .setTicker(new Ticker(I18N.getInstance().translate(
                            "appl.title")));
            this.menu.addCommand(commandExit);
            this.menu.setCommandListener(this);
        }
        display.setCurrent(menu);
    }

    /**
     * Item commands are only logged and trigger no action.
     */
    public void commandAction(Command c, Item item) {
        String label = c.getLabel();
        System.out.println("label=" + label);
    }

    /**
     * Commands are compared by reference, so each Command object stands for exactly one action.
     * Anything that matches no branch is treated as a selection on the main menu.
     */
    public void commandAction(Command c, Displayable d) {
        String label = c.getLabel();
        System.out.println("label=" + label);
        if (c == commandExit) {
            destroyApp(true);
        } else if (c == commandCalculate) {
            String result = "";
            // The surname is trimmed before the length check, so a surname made only of spaces is
            // rejected. Returning after showing the alert leaves the form unchanged behind it.
            if (surname.getString().trim().length() == 0) {
                alert.setString(I18N.getInstance().translate(
                        "alert.calc.surname.required"));
                Display.getDisplay(this).setCurrent(alert);
                return;
            }
            result = name.getString();
            if (result.trim().length() == 0) {
                alert.setString(I18N.getInstance().translate(
                        "alert.calc.name.required"));
                Display.getDisplay(this).setCurrent(alert);
                return;
            }
            CodiceFiscale calcolaCodiceFiscale = new CodiceFiscale();
            try {
                // The town list is looked up again with the current province code, and it comes
                // from the cache, so the popup's selected index lines up with this array.
                Comune[] comuni = FileComuniCsvSingleton.getInstance()
                        .getElenco(siglaProvincia.getString());
                calcolaCodiceFiscale.setCognome(surname.getString());
                calcolaCodiceFiscale.setNome(name.getString());
                // The popup holds only "M" and "F", so the sex is always one of those two strings.
                calcolaCodiceFiscale.setSesso(sex.getString(sex
                        .getSelectedIndex()));
                calcolaCodiceFiscale.setDataNascita(dataNascita.getDate());
                calcolaCodiceFiscale.setLuogoNascita(comuni[comune
                        .getSelectedIndex()].getName());
                calcolaCodiceFiscale.setProvinciaLuogoNascita(siglaProvincia
                        .getString());
                calcolaCodiceFiscale.setCodiceLuogoNascita(comuni[comune
                        .getSelectedIndex()].getCode());

                calcolaCodiceFiscale.calcola();
                result = calcolaCodiceFiscale.getCodiceFiscale();
            } catch (Exception e) {
                // Any failure here leaves the error label as the result. For example, an empty
                // town popup makes getSelectedIndex return -1 and the array access throws. The
                // finally block then writes either the code or the label into the field.
                result = I18N.getInstance().translate("error.label");
            } finally {
                codiceFiscale.setString(result);
            }
        } else if (c == verifyCommandVerify) {
            String elem = verifyTextFieldInput.getString();
            // Only a truly empty string hits this check. An input of spaces passes it and is
            // caught by the trimmed-length test below.
            if (elem.length() == 0) {
                alert.setString(I18N.getInstance().translate(
                        "alert.verify.no_arg"));
                Display.getDisplay(this).setCurrent(alert);
                return;
            }
            // Any trimmed length other than 16 shows this message, shorter input included. For
            // example, a 3-character entry gets the too_long alert.
            if (elem.trim().length() != 16) {
                alert.setString(I18N.getInstance().translate(
                        "alert.verify.too_long"));
                Display.getDisplay(this).setCurrent(alert);
                return;
            }
            CodiceFiscale calcolaCodiceFiscale = new CodiceFiscale();
            boolean result = false;
            try {
                // The untrimmed text is passed on. A CodiceFiscaleException leaves result false,
                // so it is reported the same way as a code that fails the check.
                result = calcolaCodiceFiscale.verifica(elem);
            } catch (CodiceFiscaleException e) {
            }
            if (result) {
                alert.setString(I18N.getInstance().translate(
                        "alert.verify.result.ok"));
            } else {
                alert.setString(I18N.getInstance().translate(
                        "alert.verify.result.ko"));
            }
            Display.getDisplay(this).setCurrent(alert);
        } else if (c == commandSendSMS) {
            displaySendSMS();
        } else if (c == commandSend) {
            // An invalid number does nothing and shows no message. A valid one hands the send to
            // run on a new thread.
            if (isValidPhoneNumber(number.getString())) {
                new Thread(this).start();
            }
        } else if (c == verifyCommandBack) {
            mainMenu();
        } else if (c == calcCommandBack) {
            mainMenu();
        } else if (label.equals(I18N.getInstance().translate("info.button.back"))) {
            mainMenu();
        } else {
            // Reaching this branch requires the current screen to be the main menu List, because
            // the cast depends on it.
            List down = (List) display.getCurrent();
            System.out.println("down.getSelectedIndex()="
                    + down.getSelectedIndex());
            switch (down.getSelectedIndex()) {
            case 0:
                displayVerify();
                break;
            case 1:
                displayCalculate();
                break;
            case 2:
                displaySendSMS();
                break;
            case 3:
                displayHelp();
                break;
            case 4:
                displayInfo();
                break;
            case 5:
                displayAbout();
                break;
            default:
                break;
            }
        }
    }

    /**
     * The form is built once, and the input is cleared each time the form is shown.
     */
    public void displayVerify() {
        if (this.formVerify == null) {
            this.formVerify = new Form(
                    I18N.getInstance().translate("verify.title"));
            this.formVerify.append(verifyTextFieldInput);
            this.formVerify.addCommand(verifyCommandBack);
            this.formVerify.addCommand(verifyCommandVerify);
            formVerify.setCommandListener(this);
        }
        verifyTextFieldInput.setString("");
        display.setCurrent(formVerify);
    }

    /**
     * The form is built on the first call, but it is shown only when codiceFiscale is not blank.
     * After a failed calculation the field holds the error label, which passes this check. Its
     * back command is the same object as the calculate form's, so it also returns to the main
     * menu.
     */
    public void displaySendSMS() {
        if (formSendSMS == null) {
            formSendSMS = new Form(I18N.getInstance()
                    .translate("sms.title"));
            formSendSMS.append(number);
            formSendSMS.addCommand(calcCommandBack);
            formSendSMS.addCommand(commandSend);
            formSendSMS.setCommandListener(this);
        }

        if (codiceFiscale.getString().trim().length() == 0) {
            alert.setString(I18N.getInstance().translate(
                    "alert.sms.error"));
            Display.getDisplay(this).setCurrent(alert);
            return;
        }

        display.setCurrent(formSendSMS);
    }

    /**
     * Everything inside this block runs once, so later visits keep the values entered before.
     */
    public void displayCalculate() {
        if (formCalculate == null) {

            formCalculate = new Form(I18N.getInstance().translate(
                    "calc.title"));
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
            formCalculate.addCommand(commandCalculate);
            formCalculate.setItemStateListener(new ItemStateListener() {

                // The listener keeps the code fields in step with the popups. A province change
                // reloads the town popup, and loadComuni resets the town code to the first town.
                public void itemStateChanged(Item item) {
                    if (item instanceof ChoiceGroup) {
                        ChoiceGroup choice = (ChoiceGroup) item;
                        if (choice == provincia) {
                            int index = choice.getSelectedIndex();
                            Provincia[] elenco = FileProvinceCsvSingleton
                                    .getInstance().getElenco();
                            // The province popup was filled in array order by loadProvince, so the
                            // selected index points at the matching Provincia.
                            siglaProvincia.setString(elenco[index].getCode());
                            loadComuni(siglaProvincia.getString());
                        } else if (choice == comune) {
                            int index = choice.getSelectedIndex();
                            Comune[] elenco = FileComuniCsvSingleton
                                    .getInstance().getElenco(
                                            siglaProvincia.getString());
                            codiceComune.setString(elenco[index].getCode());
                        }
                    }
                }
            });

            // A popup starts with index 0 selected, so setting siglaProvincia and the towns from
            // elenco[0] below matches what the user sees.
            loadProvince();

            // The birth date starts as today.
            dataNascita.setDate(new Date());

            provincia.setItemCommandListener(this);
            formCalculate.setCommandListener(this);

            Provincia[] elenco = FileProvinceCsvSingleton.getInstance()
                    .getElenco();
            siglaProvincia.setString(elenco[0].getCode());
            loadComuni(elenco[0].getCode());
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

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * The popup is cleared first so that a second call does not append the provinces twice.
     */
    private void loadProvince() {
        provincia.deleteAll();
        Provincia[] elenco = FileProvinceCsvSingleton.getInstance()
                .getElenco();
        for (int i = 0; i < elenco.length; i++) {
            provincia.append(elenco[i].getName(), null);
        }
    }

    private void loadComuni(String sigla) {
        comune.deleteAll();
        Comune[] elenco = FileComuniCsvSingleton.getInstance().getElenco(
                sigla);
        for (int i = 0; i < elenco.length; i++) {
            comune.append(elenco[i].getName(), null);
        }
        // This requires the province to have at least one town. With an empty list, elenco[0]
        // throws ArrayIndexOutOfBoundsException.
        codiceComune.setString(elenco[0].getCode());
    }

    /**
     * The address is used both to open the connection and as the message destination. Any failure,
     * including a Throwable from the UI reads, is reported through the shared alert.
     */
    private void sendSMS(String address) {
        MessageConnection messageConnection = null;
        try {
            messageConnection = (MessageConnection) Connector.open(address);
            TextMessage textMessage = (TextMessage) messageConnection
                    .newMessage(MessageConnection.TEXT_MESSAGE);
            textMessage.setAddress(address);

            // The payload has five lines: the app title, "SURNAME NAME" in upper case, the date as
            // dd/MM/yyyy, "town (PR)", and the code.
            StringBuffer sb = new StringBuffer();
            sb.append(I18N.getInstance().translate("appl.title"));
            sb.append("\n");
            sb.append(surname.getString().toUpperCase());
            sb.append(" ");
            sb.append(name.getString().toUpperCase());
            sb.append("\n");
            sb.append(formatDate(dataNascita.getDate()));
            sb.append("\n");
            // With no town selected the index is -1, and the throw is caught below.
            sb.append(comune.getString(comune.getSelectedIndex()));
            sb.append(" (");
            sb.append(siglaProvincia.getString());
            sb.append(")");
            sb.append("\n");
            sb.append(codiceFiscale.getString());

            System.out.println("SMS length=" + sb.toString().length());

            textMessage.setPayloadText(sb.toString());
            messageConnection.send(textMessage);
        } catch (Throwable e) {
            e.printStackTrace();
            alert.setString(I18N.getInstance().translate("alert.sms.send_error"));
            Display.getDisplay(this).setCurrent(alert);
        }
        // The close sits after the catch, which catches every Throwable, so it runs after both
        // success and failure.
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

    /**
     * Calendar.MONTH is zero-based, hence the +1. For example, 5 March 2001 gives "05/03/2001".
     */
    private static String formatDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return formatIntTwoDigit(cal.get(Calendar.DAY_OF_MONTH)) + "/"
                + formatIntTwoDigit(cal.get(Calendar.MONTH) + 1) + "/"
                + cal.get(Calendar.YEAR);
    }

    private static String formatIntTwoDigit(int input) {
        // Only values below 10 get a leading zero: 7 gives "07" and 12 stays "12".
        return (input < 10 ? "0" : "") + input;
    }

    /**
     * Accepts an optional leading '+' followed only by digits, at least one. An empty string or a
     * lone '+' is rejected, and "+39 333" fails on the space.
     */
    private static boolean isValidPhoneNumber(String number) {
        final char[] chars = number.toCharArray();

        if (chars.length == 0) {
            return false;
        }

        int start = 0;
        // Only the first character may be '+'. A '+' anywhere else fails the digit test in the
        // loop.
        if (chars[0] == '+') {
            start = 1;
        }

        for (int i = start; i < chars.length; i++) {
            if (!Character.isDigit(chars[i])) {
                return false;
            }
        }

        return chars.length > start;
    }

}
