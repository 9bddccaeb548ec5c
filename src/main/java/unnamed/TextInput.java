package unnamed;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A screen for typing a name, a mask or a bookmark.
 */
public final class TextInput extends TextBox {
	public TextInput(String title, String text) {
		super(title, text, App.max(1024, StringUtil.nonNull(text).length()), TextField.ANY);
	}

	/** Drops the screen's commands and listener once its text has been taken. */
	public final void dispose() {
		setCommandListener(null);
		removeCommand(MainScreen.commands[MainScreen.OK]);
		removeCommand(MainScreen.commands[MainScreen.CANCEL]);
	}
}
