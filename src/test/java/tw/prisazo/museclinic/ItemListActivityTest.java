/*
 * Robolectric tests of the clinic list screen: the bookmark list read from shared preferences, the
 * 21 fixed lists chosen in the action bar, single-pane and two-pane detail handling, state kept
 * across recreation, and the banner ad. Helpers read the ListView rows through each item's
 * toString, which for DummyItem is its content. They also idle the main looper so that fragment
 * transactions and navigation callbacks take effect before asserting.
 */
package tw.prisazo.museclinic;

import static com.velvozo.ad.AdManageTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ItemListActivityTest {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView listView(ItemListActivity activity) {
        return activity.findViewById(android.R.id.list);
    }

    static List<String> rows(ItemListActivity activity) {
        ListView list = listView(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) rows.add(list.getItemAtPosition(i).toString());
        return rows;
    }

    /** Rows of a fixed list: the string array, then the last row "範例工作室". */
    private static List<String> fixedRows(int array) {
        List<String> rows = new ArrayList<>(Arrays.asList(RuntimeEnvironment.getApplication().getResources().getStringArray(array)));
        rows.add("範例工作室");
        return rows;
    }

    /** Chooses list n in the action bar, as the user does. */
    private static void choose(ItemListActivity activity, int n) {
        // Selecting an entry calls onNavigationItemSelected, which reloads the list fragment with
        // list n; idling applies the result.
        activity.getActionBar().setSelectedNavigationItem(n);
        idle();
    }

    private static String detail(ItemListActivity activity, int container) {
        // ItemDetailFragment's view is the TextView itself, so it can be cast directly.
        return ((TextView) activity.getSupportFragmentManager().findFragmentById(container).getView()).getText().toString();
    }

    private static SharedPreferences bookmarks() {
        // Mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences(ItemListFragment.SETTING_CLINIC, 0);
    }

    @Test
    public void bookmarkList_showsTheSetSlots_withTheKeyForAnUntitledOne() {
        // Cnt is the slot count; slot n is set when Ann is "1", with Tnn as its title. Slot 1
        // shows its title, slot 2 is skipped, and slot 3 has no title, so its key "A03" is shown;
        // Cnt stays 3 while SUM and iniWork become 2.
        bookmarks().edit().putInt("Cnt", 3).putString("A01", "1").putString("T01", "台大醫院")
                .putString("A02", "0").putString("T02", "unset").putString("A03", "1").commit();
        ItemListActivity activity = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        assertEquals(Arrays.asList("台大醫院", "A03"), rows(activity));
        assertEquals(3, bookmarks().getInt("Cnt", -1));
        assertEquals(2, bookmarks().getInt("SUM", -1));
        assertEquals(2, ItemListActivity.iniWork);
    }

    @Test
    public void noBookmarkSet_showsTheOneRowSystemNotes() {
        // iniWork is static, so it is preset here to show that loading resets it to 0.
        ItemListActivity.iniWork = 5;
        bookmarks().edit().putInt("Cnt", 2).putString("A01", "0").commit();
        ItemListActivity activity = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        // With no slot set, a single fixed row replaces the list and Cnt is rewritten to 0.
        assertEquals(Arrays.asList("系統說明"), rows(activity));
        assertEquals(0, bookmarks().getInt("Cnt", -1));
        assertEquals(0, ItemListActivity.iniWork);
    }

    @Test
    public void actionBarChoosesTheFixedLists() {
        ItemListActivity activity = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        // There are 22 entries: position 0 is the bookmark list, and 1 to 21 are the fixed lists.
        assertEquals(22, activity.getActionBar().getNavigationItemCount());
        choose(activity, 1);
        // Positions map to arrays in order: 1 to M00, 8 to A02, 21 to C13.
        assertEquals(fixedRows(R.array.M00), rows(activity));
        choose(activity, 8);
        assertEquals(fixedRows(R.array.A02), rows(activity));
        choose(activity, 21);
        assertEquals(fixedRows(R.array.C13), rows(activity));
        // ShwList reads index 0 as 1
        ((ItemListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.item_list)).ShwList(0);
        assertEquals(fixedRows(R.array.M00), rows(activity));
    }

    @Test
    public void singlePane_tappedRowsDetailTakesTheListsPlace_andBackReturns() {
        ItemListActivity activity = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        choose(activity, 3);
        ListView list = listView(activity);
        // Single pane does not switch on activate-on-click, so no row stays checked.
        assertEquals(ListView.CHOICE_MODE_NONE, list.getChoiceMode());
        shadowOf(list).performItemClick(1);
        idle();
        // The detail replaced the list in its own container and went on the back stack.
        assertEquals(fixedRows(R.array.M02).get(1), detail(activity, R.id.item_list));

        activity.onBackPressed();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.item_list) instanceof ItemListFragment);
        // Back pops the transaction, and the list returns with the same rows.
        assertEquals(fixedRows(R.array.M02), rows(activity));
    }

    @Test
    @Config(qualifiers = "land")
    public void twoPane_showsTheFirstRowAtOnce_andTheTappedRowBeside() {
        // The landscape qualifier selects the two-pane layout, where the first row's detail
        // appears without a tap.
        ItemListActivity activity = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        ListView list = listView(activity);
        assertEquals(ListView.CHOICE_MODE_SINGLE, list.getChoiceMode());
        assertEquals("系統說明", detail(activity, R.id.item_detail_container));
        choose(activity, 2);
        // Changing the list also refreshes the detail to its first row.
        assertEquals(fixedRows(R.array.M01).get(0), detail(activity, R.id.item_detail_container));
        shadowOf(list).performItemClick(2);
        idle();
        assertEquals(fixedRows(R.array.M01).get(2), detail(activity, R.id.item_detail_container));
        // Activate-on-click keeps the tapped row checked.
        assertEquals(2, list.getCheckedItemPosition());
    }

    @Test
    @Config(qualifiers = "land")
    public void rotation_keepsTheActivatedRow() {
        ActivityController<ItemListActivity> controller = Robolectric.buildActivity(ItemListActivity.class).setup();
        choose(controller.get(), 4);
        shadowOf(listView(controller.get())).performItemClick(3);
        idle();
        // Recreation restores the saved navigation index, so list 4 (M03) reloads, and the checked
        // row survives.
        controller.recreate();
        idle();
        assertEquals(fixedRows(R.array.M03), rows(controller.get()));
        assertEquals(3, listView(controller.get()).getCheckedItemPosition());
    }

    @Test
    public void listAd_showsTheBanner_andATapOpensItsLink() throws Exception {
        ItemListActivity activity = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        ImageView ad = activity.findViewById(R.id.ad2);
        assertEquals(View.GONE, ad.getVisibility());
        // The banner starts hidden and becomes visible once the ad has loaded.
        waitFor(() -> ad.getVisibility() == View.VISIBLE);
        assertTrue(ad.getDrawable() != null);

        ad.performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The tap opens the item's bannerUrl, which zone 3783's ad sets, and logs under the "Ad
        // Click" tag.
        assertEquals("https://ad.sdkhost.example/click?z=3783", link.getDataString());
        assertEquals("點擊廣告", ShadowLog.getLogsForTag("Ad Click").get(0).msg);
    }
}
