package unnamed;

import java.io.IOException;

/**
 * Base for path-based file systems; delete and commit may throw IOException.
 */
public abstract class FileSystem {

	public abstract FileHandle openConnection(String path, int recommendedBufferSize);
	public abstract void delete(String path) throws IOException;
	public abstract void commit() throws IOException;

}
