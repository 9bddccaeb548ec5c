/*
 * A named list entry that can carry a FileHandle, an index and a modification time. Hashing and
 * equality use only the class and the name, so entries with equal names match regardless of their
 * index or handle.
 */
package unnamed;

public class FileItem {
	protected String name = "";
	/**
	 * -1 here and in lastModified means the value has not been set.
	 */
	protected int index = -1;
	private long lastModified = -1;
	public FileHandle connection;
	public boolean hidden;

	public FileItem() {
	}

	public FileItem(String name) {
		setName(name);
	}

	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}

	public void setIndex(int i) {
		index = i;
	}

	public int getIndex() {
		return index;
	}

	public void setLastModified(long l) {
		lastModified = l;
	}

	/**
	 * @return получает время изменения файла.
	 */
	public long getLastModified() {
		return lastModified;
	}

	public String toString() {
		// Includes Object's identity hash, so two items that are equal still print differently.
		return StringUtil.concat("[", Integer.toHexString(super.hashCode()).toUpperCase(), "][", getClass().getName(), "] ", name);
	}

	public int hashCode() {
		return name.hashCode();
	}

	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final FileItem other = (FileItem) obj;
		if (name == null ? other.name != null : !name.equals(other.name)) {
			return false;
		}
		return true;
	}
}
