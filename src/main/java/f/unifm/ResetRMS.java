/*
 * A MIDlet that deletes RMS record stores. Its form shows the stores named in RmsStores.labels as
 * a multiple-choice group. One command deletes the checked stores, another deletes every store the
 * device lists, and a third exits. After a deletion pass it exits unless some deletion failed, in
 * which case the error text stays on the form.
 */
package f.unifm;

import f.Static;
import f.core.rms.RmsStores;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class ResetRMS extends MIDlet implements CommandListener {
	private Form form	= new Form("La\u0300m tr\u00f4\u0301ng RMS");
	private ChoiceGroup recordChoice;

	private static Command clearCommand;

	private static Command deleteAllCommand;

	private static Command returnCommand;

	static {
		Static.regClass(3);
		// Builds the static commands here, before any constructor runs, because the constructor
		// adds them to the form.
		ResetRMS.cinitclone();
	}

	public ResetRMS() {
		form.append("Ph\u00e2\u0300n m\u00ea\u0300m \u0111\u01b0\u01a1\u0323c editor b\u01a1\u0309i MrExample (nick:example_nick,wap.example). Mo\u0323i \u0111o\u0301ng go\u0301p xin g\u01b0\u0309i v\u00ea\u0300 editor@mail.example");
		// Built from RmsStores.labels, so choice index i is the same index that storeName(i) turns
		// back into a store name.
		recordChoice = new ChoiceGroup("Kho RMS", ChoiceGroup.MULTIPLE, RmsStores.labels, null);
		form.append(recordChoice);

		form.addCommand(clearCommand);
		form.addCommand(deleteAllCommand);
		form.addCommand(returnCommand);
		form.setCommandListener(this);
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(form);
	}

	public void pauseApp() {
		notifyPaused();
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public void commandAction(Command command, Displayable displayable) {
		// Stays true unless a deletion throws something other than RecordStoreNotFoundException,
		// so the return command, or any other command, exits at once.
		boolean finished = true;
		if(command == clearCommand) {
			for(int i = 0; i < RmsStores.labels.length; i++)
				if(recordChoice.isSelected(i))
					try {
						// A store that is already gone is ignored; any other failure is shown on
						// the form and keeps the MIDlet open.
						RecordStore.deleteRecordStore(RmsStores.storeName(i));
					} catch(RecordStoreNotFoundException ex) {
					} catch(Exception ex) {
						form.append(ex.toString());
						finished = false;
					}
		} else if(command == deleteAllCommand) {
			String[] stores = lib.RecordStore.listRecordStores();
			for(int i = 0; i < stores.length; i++) {
				try {
					RecordStore.deleteRecordStore(stores[i]);
				} catch(RecordStoreNotFoundException ex) {
				} catch(Exception ex) {
					form.append(ex.toString());
					finished = false;
				}
			}
		}
		if(finished) destroyApp(false);
	}

	static public void cinitclone()  {
		clearCommand =  new Command("Xoa\u0301", Command.OK ,1);
		deleteAllCommand =  new Command("Xoa\u0301 t\u00e2\u0301t ca\u0309", Command.OK ,2);
		returnCommand =  new Command("Tr\u01a1\u0309 v\u00ea\u0300", Command.EXIT ,3);
	}

	/**
	 * After this the commands are null, so cinitclone must run again before another instance is
	 * constructed.
	 */
	static public void clears()  {
		clearCommand =  null;
		deleteAllCommand =  null;
		returnCommand =  null;
	}

}
