/*
 * Keeps a list of class IDs and maps each ID to that class's static setup and teardown. regClass
 * appends an ID to a static Vector, and the constructor hands that same Vector to its superclass.
 * cinitclones and clears turn an ID from 0 to 48 into a call to the matching class's cinitclone or
 * clears. Any other ID does nothing.
 */
package unnamed;

import java.util.Vector;

import app.archive.TextLayout;
import lib.Stack;


public final class Static extends Stack { 
	static private Vector staticvector = new Vector();

	/**
	 * Appends in call order, and a repeated ID is appended again.
	 */
	static public void regClass(int classID) {
		staticvector.addElement(new Integer(classID));
	}

	public Static() {
		// Passes the shared Vector itself, so later regClass calls add to the list this instance
		// was given.
		super(staticvector);
	}

	/**
	 * The numbering must match clears and the ID each class passes to regClass. Example: 28 runs
	 * BrowserController.cinitclone. A new class needs the same number in both switches.
	 */
	final public void cinitclones(int classid) {
		switch(classid) {
			case 0: MainScreen.cinitclone(); break;
			case 1: FileBrowser.cinitclone(); break;
			case 2: ImageViewer.cinitclone(); break;
			case 3: TextViewer.cinitclone(); break;
			case 4: FileOpener.cinitclone(); break;
			case 5: Settings.cinitclone(); break;
			case 6: IconStore.cinitclone(); break;
			case 7: Clipboard.cinitclone(); break;
			case 8: InfoScreen.cinitclone(); break;
			case 9: CacheResource.cinitclone(); break;
			case 10: PathUtils.cinitclone(); break;
			case 11: SearchScreen.cinitclone(); break;
			case 12: ZipReader.cinitclone(); break;
			case 13: LineReader.cinitclone(); break;
			case 14: ListScreen.cinitclone(); break;
			case 15: KeyMap.cinitclone(); break;
			case 16: ProgressScreen.cinitclone(); break;
			case 17: ColorScheme.cinitclone(); break;
			case 18: Crc32.cinitclone(); break;
			case 19: HexViewer.cinitclone(); break;
			case 20: TextStore.cinitclone(); break;
			case 21: Bookmarks.cinitclone(); break;
			case 22: FileTransfer.cinitclone(); break;
			case 23: CacheManager.cinitclone(); break;
			case 24: FontStore.cinitclone(); break;
			case 25: InputScreen.cinitclone(); break;
			case 26: MessageScreen.cinitclone(); break;
			case 27: MediaPlayer.cinitclone(); break;
			case 28: BrowserController.cinitclone(); break;
			case 29: FileList.cinitclone(); break;
			case 30: InflaterStream.cinitclone(); break;
			case 31: TaskRunner.cinitclone(); break;
			case 32: MenuScreen.cinitclone(); break;
			case 33: ArchiveFileSystem.cinitclone(); break;
			case 34: ArchiveEntry.cinitclone(); break;
			case 35: FileConnections.cinitclone(); break;
			case 36: MainCanvas.cinitclone(); break;
			case 37: PropertiesScreen.cinitclone(); break;
			case 38: ConfirmScreen.cinitclone(); break;
			case 39: DeviceControl.cinitclone(); break;
			case 40: ScrollBar.cinitclone(); break;
			case 41: ZipWriter.cinitclone(); break;
			case 42: PageCacheWorker.cinitclone(); break;
			case 43: StatusLine.cinitclone(); break;
			case 44: RenameScreen.cinitclone(); break;
			case 45: SortOrder.cinitclone(); break;
			// TextLayout is the one class here that is imported from app.archive. All the others
			// are in this package.
			case 46: TextLayout.cinitclone(); break;
			case 47: PopupMenu.cinitclone(); break;
			case 48: FileConnectionWrapper.cinitclone(); break;
		}
	}

	/**
	 * Mirrors cinitclones case by case: the same ID reaches the same class and calls clears
	 * instead.
	 */
	final public void clears(int classid) {
		switch(classid) {
			case 0: MainScreen.clears(); break;
			case 1: FileBrowser.clears(); break;
			case 2: ImageViewer.clears(); break;
			case 3: TextViewer.clears(); break;
			case 4: FileOpener.clears(); break;
			case 5: Settings.clears(); break;
			case 6: IconStore.clears(); break;
			case 7: Clipboard.clears(); break;
			case 8: InfoScreen.clears(); break;
			case 9: CacheResource.clears(); break;
			case 10: PathUtils.clears(); break;
			case 11: SearchScreen.clears(); break;
			case 12: ZipReader.clears(); break;
			case 13: LineReader.clears(); break;
			case 14: ListScreen.clears(); break;
			case 15: KeyMap.clears(); break;
			case 16: ProgressScreen.clears(); break;
			case 17: ColorScheme.clears(); break;
			case 18: Crc32.clears(); break;
			case 19: HexViewer.clears(); break;
			case 20: TextStore.clears(); break;
			case 21: Bookmarks.clears(); break;
			case 22: FileTransfer.clears(); break;
			case 23: CacheManager.clears(); break;
			case 24: FontStore.clears(); break;
			case 25: InputScreen.clears(); break;
			case 26: MessageScreen.clears(); break;
			case 27: MediaPlayer.clears(); break;
			case 28: BrowserController.clears(); break;
			case 29: FileList.clears(); break;
			case 30: InflaterStream.clears(); break;
			case 31: TaskRunner.clears(); break;
			case 32: MenuScreen.clears(); break;
			case 33: ArchiveFileSystem.clears(); break;
			case 34: ArchiveEntry.clears(); break;
			case 35: FileConnections.clears(); break;
			case 36: MainCanvas.clears(); break;
			case 37: PropertiesScreen.clears(); break;
			case 38: ConfirmScreen.clears(); break;
			case 39: DeviceControl.clears(); break;
			case 40: ScrollBar.clears(); break;
			case 41: ZipWriter.clears(); break;
			case 42: PageCacheWorker.clears(); break;
			case 43: StatusLine.clears(); break;
			case 44: RenameScreen.clears(); break;
			case 45: SortOrder.clears(); break;
			case 46: TextLayout.clears(); break;
			case 47: PopupMenu.clears(); break;
			case 48: FileConnectionWrapper.clears(); break;
		}
	}

}
