package unnamed;

/**
 * The files a theme folder holds (App.themeDir), in the order FileBrowser.readThemeBytes reads
 * them: the skin, the icons, the background, the colours, the font and, read as text, the name.
 */
public final class Theme {
	public static String[] fileNames = {"skin.png", "icons.png", "background.png", "colors.col", "font.bin",
			"name.txt"};
}
