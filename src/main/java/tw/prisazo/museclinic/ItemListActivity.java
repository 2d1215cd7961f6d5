package tw.prisazo.museclinic;

import android.app.ActionBar;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.fragment.app.FragmentActivity;

/**
 * Holds ItemListFragment. The action bar chooses the list: 0 is the bookmark list, 1 to 21 the
 * fixed lists. A tapped row's ItemDetailFragment goes beside the list in two-pane mode, and in
 * the list's place otherwise, where Back returns to the list.
 */
public class ItemListActivity extends FragmentActivity
		implements ItemListFragment.Callbacks, ActionBar.OnNavigationListener {

	/**
	 * Number of bookmarks set, written by ItemListFragment.getList(0).
	 */
	public static int iniWork = 0;

	private static final String STATE_LIST = "list";
	private static final String TAG_LIST = "list";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_list);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.item_list, new ItemListFragment(), TAG_LIST).commit();
		}

		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setListNavigationCallbacks(ArrayAdapter.createFromResource(this, R.array.lists,
				android.R.layout.simple_spinner_dropdown_item), this);
		if (savedInstanceState != null) {
			actionBar.setSelectedNavigationItem(savedInstanceState.getInt(STATE_LIST));
		}
	}

	private ItemListFragment getListFragment() {
		return (ItemListFragment) getSupportFragmentManager().findFragmentByTag(TAG_LIST);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The list fragment's view, and so its mTwoPane, exists from here on.
		if (getListFragment().mTwoPane) {
			getListFragment().setActivateOnItemClick(true);
		}
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		getListFragment().getList(itemPosition);
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_LIST, getActionBar().getSelectedNavigationIndex());
	}

	@Override
	public void onItemSelected(String id) {
		Bundle arguments = new Bundle();
		arguments.putString(ItemDetailFragment.ARG_ITEM_ID, id);
		ItemDetailFragment fragment = new ItemDetailFragment();
		fragment.setArguments(arguments);
		if (getListFragment().mTwoPane) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.item_detail_container, fragment).commit();
		} else {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.item_list, fragment).addToBackStack(null).commit();
		}
	}
}
