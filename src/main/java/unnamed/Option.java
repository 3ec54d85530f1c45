package unnamed;

public final class Option {
	public String label = "";
	public String description = "";
	public int id = -1;
	public String url = "";
	public String tag = "";
	private int ownerId = RecordStore.getOwnerId();
	public boolean dirty = false;

	/**
	 * Needs a non-empty tag and an id different from the owner id taken at construction.
	 */
	public final boolean isValid() {
		return (tag != null && ownerId != id && !tag.equals(""));
	}
}
