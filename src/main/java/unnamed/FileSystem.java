package unnamed;

import java.io.IOException;

/**
 * Base for path-based file systems; mount and commit may throw IOException.
 */
public abstract class FileSystem {

	public abstract FileHandle openConnection(String path, int mode);
	public abstract void mount(String path) throws IOException;
	public abstract void commit() throws IOException;

}
