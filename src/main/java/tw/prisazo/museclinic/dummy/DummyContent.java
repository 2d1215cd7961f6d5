package tw.prisazo.museclinic.dummy;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the list screen. ItemListFragment clears and refills ITEMS in place; its adapter
 * wraps this same list.
 */
public class DummyContent {

	public static List<DummyItem> ITEMS = new ArrayList<DummyItem>();

	public static void addItem(DummyItem item) {
		ITEMS.add(item);
	}

	/**
	 * One row: its id and the text it shows.
	 */
	public static class DummyItem {
		public String id;
		public String content;

		public DummyItem(String id, String content) {
			this.id = id;
			this.content = content;
		}

		@Override
		public String toString() {
			return content;
		}
	}
}
