package unnamed;

/**
 * Receives progress from long operations: FileTransfer sets total and value, advances by bytes or
 * pieces, and calls update to show it.
 */
public interface ProgressListener {
    public void setTotal(long total);

    public void setValue(long value);

    public void advance(int amount);

    public void setInfo(String name, String info);

    public void update();

    public long getTotal();

    public String getName();

    public boolean isCancelled();

    public void setIndeterminate(boolean indeterminate);
}
