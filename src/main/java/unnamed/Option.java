package unnamed;

public final class Option {
	public String version = "";
	public String description = "";
	public int id = -1;
	public String url = "";
	public String news = "";
	private int shownNewsId = RecordStore.getLastNewsId();
	public boolean dirty = false;

	/**
	 * Needs a non-empty news text and an id different from the last news id shown, taken at
	 * construction.
	 */
	public final boolean hasUnseenNews() {
		return (news != null && shownNewsId != id && !news.equals(""));
	}
}
