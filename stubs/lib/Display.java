package lib;

import javax.microedition.lcdui.Displayable;

/**
 * Stand-in for the packaging tool's Display: hands each call on to the MIDP Display of the MIDlet.
 */
public final class Display {
	private final javax.microedition.lcdui.Display display;

	private Display(javax.microedition.lcdui.Display display) {
		this.display = display;
	}

	public static Display getDisplay(MIDlet midlet) {
		return new Display(javax.microedition.lcdui.Display.getDisplay(midlet));
	}

	public final void setCurrent(Displayable displayable) {
		display.setCurrent(displayable);
	}

	public final Displayable getCurrent() {
		return display.getCurrent();
	}
}
