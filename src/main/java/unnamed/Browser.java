package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starting and pausing go to BrowserController, which is given this MIDlet and its display.
 */
public class Browser extends MIDlet {

	public void pauseApp() {
		BrowserController.pause();
	}

	public void startApp() {
		BrowserController.start(this, Display.getDisplay(this));
	}

	/**
	 * Does nothing here.
	 */
	public void destroyApp(boolean unconditional) { }

}
