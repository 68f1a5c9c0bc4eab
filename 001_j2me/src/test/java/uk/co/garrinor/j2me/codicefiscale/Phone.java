package uk.co.garrinor.j2me.codicefiscale;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/**
 * Test helper: starts a MIDlet the way the emulator does (org.microemu.app.Headless with the system
 * class loader) and works its screens as a user would, each command on the UI event thread.
 */
public class Phone {

	private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

	private Display display;

	private Set before = new HashSet();

	/**
	 * Starts the MIDlet in a new headless emulator with in-memory record stores.
	 */
	public static Phone start(String midletClass) {
		if (!(System.out instanceof Tee)) {
			System.setOut(new Tee(System.out));
		}
		Headless.main(new String[] { "--appclassloader", "system", midletClass });
		return attach();
	}

	/**
	 * Closes the running MIDlet and starts it again in the same emulator, record stores kept.
	 */
	public static Phone restart() {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return attach();
	}

	private static Phone attach() {
		Phone p = new Phone();
		p.display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		p.waitFor(List.class);
		return p;
	}

	/**
	 * What the MIDlets printed so far.
	 */
	public static String output() {
		synchronized (OUT) {
			return OUT.toString();
		}
	}

	/**
	 * The current screen once the UI events queued so far, and the MIDlet's own threads that they
	 * started, have run: what a user sees who waits for the screen to be ready.
	 */
	public Displayable current() {
		sync();
		for (int i = 0; i < 100 && appThreadRunning(); i++) {
			sleep(50);
		}
		sync();
		return display.getCurrent();
	}

	private void sync() {
		final boolean[] done = new boolean[1];
		synchronized (done) {
			display.callSerially(new Runnable() {
				public void run() {
					synchronized (done) {
						done[0] = true;
						done.notify();
					}
				}
			});
			try {
				done.wait(5000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			if (!done[0]) {
				throw new AssertionError("The UI event thread does not answer");
			}
		}
	}

	/**
	 * Waits up to 5 s for a screen of the given class and returns it.
	 */
	public Displayable waitFor(Class type) {
		for (int i = 0; i < 100; i++) {
			Displayable d = current();
			if (type.isInstance(d)) {
				return d;
			}
			sleep(50);
		}
		throw new AssertionError("No " + type.getName() + " shown; current: " + display.getCurrent());
	}

	/**
	 * Chooses an entry of the current List, such as a menu entry, by its text.
	 */
	public void select(String entry) {
		List list = (List) waitFor(List.class);
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(entry)) {
				list.setSelectedIndex(i, true);
				fire(List.SELECT_COMMAND, list);
				return;
			}
		}
		throw new AssertionError("No entry " + entry + " in " + list.getTitle());
	}

	/**
	 * Gives the current screen's command with that label.
	 */
	public void command(String label) {
		Displayable d = current();
		Vector commands = (Vector) call(d, "getCommands");
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getLabel().equals(label)) {
				fire(c, d);
				return;
			}
		}
		throw new AssertionError("No command " + label + " on " + d.getTitle());
	}

	/**
	 * The item with that label on the current Form.
	 */
	public Item item(String label) {
		Form f = (Form) waitFor(Form.class);
		for (int i = 0; i < f.size(); i++) {
			if (label.equals(f.get(i).getLabel())) {
				return f.get(i);
			}
		}
		throw new AssertionError("No item " + label + " on " + f.getTitle());
	}

	public String text(String label) {
		Item i = item(label);
		return i instanceof TextField ? ((TextField) i).getString()
				: ((ChoiceGroup) i).getString(((ChoiceGroup) i).getSelectedIndex());
	}

	/**
	 * Sets the current Form's DateField, which has no label under the emulator.
	 */
	public void date(int year, int month, int day) {
		Form f = (Form) waitFor(Form.class);
		for (int i = 0; i < f.size(); i++) {
			if (f.get(i) instanceof DateField) {
				Calendar c = Calendar.getInstance();
				c.set(year, month - 1, day);
				((DateField) f.get(i)).setDate(c.getTime());
				return;
			}
		}
		throw new AssertionError("No date on " + f.getTitle());
	}

	public void type(String label, String text) {
		((TextField) item(label)).setString(text);
	}

	/**
	 * Picks an entry of a ChoiceGroup as a user would, so the Form's listener hears of it.
	 */
	public void choose(String label, String entry) {
		final ChoiceGroup cg = (ChoiceGroup) item(label);
		for (int i = 0; i < cg.size(); i++) {
			if (cg.getString(i).equals(entry)) {
				final int index = i;
				display.callSerially(new Runnable() {
					public void run() {
						cg.setSelectedIndex(index, true);
						cg.notifyStateChanged();
					}
				});
				current();
				return;
			}
		}
		throw new AssertionError("No entry " + entry + " in " + label);
	}

	/**
	 * Waits for an Alert, returns its text and dismisses it.
	 */
	public String alert() {
		Alert a = (Alert) waitFor(Alert.class);
		String text = a.getString();
		fire(Alert.DISMISS_COMMAND, a);
		return text;
	}

	private void fire(final Command c, final Displayable d) {
		final CommandListener l = (CommandListener) call(d, "getCommandListener");
		before = new HashSet(Thread.getAllStackTraces().keySet());
		display.callSerially(new Runnable() {
			public void run() {
				l.commandAction(c, d);
			}
		});
		current();
	}

	/**
	 * Whether a thread runs the MIDlet's code outside the UI event thread, or is new since the last
	 * command and not yet running.
	 */
	private boolean appThreadRunning() {
		Iterator it = Thread.getAllStackTraces().entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			StackTraceElement[] stack = (StackTraceElement[]) e.getValue();
			Thread t = (Thread) e.getKey();
			if (t == Thread.currentThread() || t.getName().equals(EventDispatcher.EVENT_DISPATCHER_NAME)
					|| !t.isAlive() || t.getThreadGroup().getName().equals("system")) {
				continue;
			}
			if (stack.length == 0 && !before.contains(t)) {
				return true;
			}
			for (int i = 0; i < stack.length; i++) {
				if (stack[i].getClassName().startsWith("uk.co.garrinor.j2me.")) {
					return true;
				}
			}
		}
		return false;
	}

	private static Object call(Displayable d, String name) {
		try {
			Method m = Displayable.class.getDeclaredMethod(name);
			m.setAccessible(true);
			return m.invoke(d);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private static class Tee extends PrintStream {
		Tee(PrintStream out) {
			super(out, true);
		}

		public void write(byte[] b, int off, int len) {
			synchronized (OUT) {
				OUT.write(b, off, len);
			}
			super.write(b, off, len);
		}
	}
}
