/*
 * Shows a selectable list whose entries live in the shared DummyContent.ITEMS list, which the
 * adapter set up in onCreate wraps. Every rebuild therefore clears and refills ITEMS and then
 * calls notifyDataSetChanged. getList picks the source: with 0 it lists the saved bookmarks from
 * the SETTING_CLINIC preferences, using chkSUM to recount and store them; otherwise ShwList fills
 * it from one of the bundled string-array resources. Clicks pass the clicked entry's id to the
 * hosting activity through Callbacks, which onAttach requires and onDetach swaps for a do-nothing
 * stub. In two-pane mode, which is set when the screen is not taller than wide, each rebuild also
 * selects the first entry.
 */
package tw.prisazo.museclinic;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.velvozo.ad.AdSize;
import com.velvozo.ad.AdView;
import com.velvozo.ad.Listener.AdViewListener;

import tw.prisazo.museclinic.dummy.DummyContent;
import tw.prisazo.museclinic.dummy.DummyContent.DummyItem;

/**
 * A list fragment representing a list of Items. This fragment
 * also supports tablet devices by allowing list items to be given an
 * 'activated' state upon selection.
 * <p />
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class ItemListFragment extends ListFragment {

	/**
	 * Slot count last read from the Cnt preference in getList; chkSUM scans that many bookmark
	 * slots.
	 */
	int xCnt=0;

	/**
	 * Hold the last preference keys built in chkSUM and getList. The A, T and M keys of one slot
	 * share a two-digit suffix, so slot 3 gives A03, T03 and M03.
	 */
	String  BookMark =null;
	String  Book_Mark =null;
	/**
	 * Name of the preferences file holding the bookmark slots, the slot count under Cnt and the
	 * count of set slots under SUM.
	 */
	public static final String SETTING_CLINIC = "SETTING_CLINIC";
	public static final String CNT   = "Cnt";
	
	String  BM_MAP =null;
	String  strHSP="台大醫院";
	/**
	 * getList overwrites this with the M-key value of every slot it scans, before it checks
	 * whether the slot is set, so after a bookmark rebuild it holds the value of the last slot
	 * read.
	 */
	String  urlMAP="N=25.041574&E=121.517158";
	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * The current activated item position.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;

	/**
	 * Set to 1 in onViewCreated when the screen is taller than wide, and left at 0 otherwise.
	 */
	int xHeight=0;
	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(String id);
	}
	
	int screenHeight,screenWidth;
	ActionBar actionBar;
	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(String id) {
		}
	};
	
	/**
	 * Banner taken from the inflated layout; it is null when the layout has no ad2 view, which
	 * onViewCreated checks before using it.
	 */
	private AdView ad;

	private static final String MY_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public ItemListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Large and extra-large screens get the two-line activated row layout and others get the
		// one-line one; both bind each item's toString to text1. The adapter keeps
		// DummyContent.ITEMS itself, which is why later rebuilds of that list appear after
		// notifyDataSetChanged.
		if (isTablet(getActivity())){

			setListAdapter(new ArrayAdapter<DummyContent.DummyItem>(getActivity(),
				android.R.layout.simple_list_item_activated_2,
				android.R.id.text1, DummyContent.ITEMS));

		}else{
			setListAdapter(new ArrayAdapter<DummyContent.DummyItem>(getActivity(),
				android.R.layout.simple_list_item_activated_1,
				android.R.id.text1, DummyContent.ITEMS));
		}
		
	}

	/**
	 * Masks out the size bits of screenLayout, so large and xlarge screens both count as tablets
	 * while small and normal screens do not.
	 */
	public static boolean isTablet(Context context)
	{
	    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The list with the ad banner ad2 below it.
		return inflater.inflate(R.layout.fragment_item_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState
					.getInt(STATE_ACTIVATED_POSITION));
		}

		// Example: on a 1080x1920 display the reduced height 1895 exceeds the width, so the screen
		// counts as portrait; on a 1920x1080 display, 1055 is not above 1920, so mTwoPane turns
		// true.
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		screenHeight = display.getHeight()-25;
		screenWidth  = display.getWidth();
		if(screenHeight > screenWidth){
			xHeight=1;

		}else{
			
			 // Nothing in this class sets mTwoPane back to false, so once this branch runs it
			 // stays on for this instance.
			 mTwoPane = true;			
		}

        // The ad request is made only when the layout has the ad2 view. On success the banner is
        // shown, while failures and clicks are only logged.
        ad = (AdView) view.findViewById(R.id.ad2);
	      if( ad !=null){
	          ad.getAd(3783, AdSize.MA320X50, true);
	          ad.setOnAdViewLoaded(new AdViewListener() {
	
	              @Override
	              public void OnAdViewLoadSuccess() {
	                  // 收到廣告在此寫你的客製化
	                  Log.d("Ad Response Result" ,  "成功請求廣告");
	                  ad.show();
	              }
	
	              @Override
	              public void OnAdViewLoadFail() {
	                  Log.d("Ad Response Result" , "請求廣告失敗");
	              }
	
	              @Override
	              public void OnAdViewClickToAd() {
	                  // 當點選廣告的時候會回傳
	                  Log.d("Ad Click" , "點擊廣告");
	              }
	          });
	      }
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);

		// Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.

		mCallbacks.onItemSelected(DummyContent.ITEMS.get(position).id);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved when no row is activated, so on restore the containsKey check in
		// onViewCreated leaves the selection alone.
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}
	public boolean mTwoPane;
	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		getListView().setChoiceMode(
				activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
						: ListView.CHOICE_MODE_NONE);
	}
	

	
	/**
	 * Clearing unchecks the previously stored position, because INVALID_POSITION itself names no
	 * row; the new value is stored in either case.
	 */
	private void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}

	String strCity;
	public int City=0;

	// Fills the list from the string array resource selected by index (0 is treated as 1)
	public  void ShwList(int index) {
			// The ArrayAdapter built below only reads the array's strings; the visible list stays
			// the fragment's own adapter over ITEMS.
			ArrayAdapter<CharSequence> adapter=null;
			if(index==0) index=1;			

			// Index 1 to 6 picks M00 to M05, 7 and 8 pick A01 and A02, and 9 to 21 pick C01 to
			// C13. A02 uses the textview row layout and the rest use textview1. For example, index
			// 9 gives case 8 and loads C01.
			switch (index-1) {
			case 0:  
				
			     adapter = ArrayAdapter.createFromResource(
			    		 getActivity().getApplicationContext(), R.array.M00, R.layout.textview1);
				     
				     break;

			case 1:  
				
			     adapter = ArrayAdapter.createFromResource(
			    		 getActivity().getApplicationContext(), R.array.M01, R.layout.textview1);
				     
				     break;
				
			case 2:  
				     adapter = ArrayAdapter.createFromResource(
				    		 getActivity().getApplicationContext(), R.array.M02, R.layout.textview1);
					     break;
			
			case 3:  
			     adapter = ArrayAdapter.createFromResource(
			    		 getActivity().getApplicationContext(), R.array.M03, R.layout.textview1);
				     
				     break;
				     
		    case 4:  
			     adapter = ArrayAdapter.createFromResource(
			    		 getActivity().getApplicationContext(), R.array.M04, R.layout.textview1);
				     break;
				
			    case 5:
				     adapter = ArrayAdapter.createFromResource(
				    		 getActivity().getApplicationContext(), R.array.M05, R.layout.textview1);
					     break;
					     
		    case 6:  
			     adapter = ArrayAdapter.createFromResource(
			    		 getActivity().getApplicationContext(), R.array.A01, R.layout.textview1);
				     
				     break;
				
			    case 7:
				     adapter = ArrayAdapter.createFromResource(
				    		 getActivity().getApplicationContext(), R.array.A02, R.layout.textview);
					     break;

	         case 8:
		             adapter = ArrayAdapter.createFromResource(
		            		 getActivity().getApplicationContext(), R.array.C01, R.layout.textview1);
		                 break;

	         case 9:
	                 adapter = ArrayAdapter.createFromResource(
	                		 getActivity().getApplicationContext(), R.array.C02, R.layout.textview1);
	                     break;
	                     
	         case 10:
	                 adapter = ArrayAdapter.createFromResource(
	                		 getActivity().getApplicationContext(), R.array.C03, R.layout.textview1);
	                     break;
	                     
	         case 11:
	                 adapter = ArrayAdapter.createFromResource(
	                		 getActivity().getApplicationContext(), R.array.C04, R.layout.textview1);
	                     break;
	                     
	         case 12:
	              adapter = ArrayAdapter.createFromResource(
	            		 getActivity().getApplicationContext(), R.array.C05, R.layout.textview1);
	                  break;
	                  
	         case 13:
	                 adapter = ArrayAdapter.createFromResource(
	                		 getActivity().getApplicationContext(), R.array.C06, R.layout.textview1);
	                     break;
	                     
	         case 14:
	                 adapter = ArrayAdapter.createFromResource(
	                		 getActivity().getApplicationContext(), R.array.C07, R.layout.textview1);
	                     break;
	                     
	         case 15:
	                 adapter = ArrayAdapter.createFromResource(
	                		 getActivity().getApplicationContext(), R.array.C08, R.layout.textview1);
	                     break;
	                     
	         case 16:
	                 adapter = ArrayAdapter.createFromResource(
	                		 getActivity().getApplicationContext(), R.array.C09, R.layout.textview1);
	                     break;
	                     
	         case 17:                
	                 adapter = ArrayAdapter.createFromResource(
	                		 getActivity().getApplicationContext(), R.array.C10, R.layout.textview1);
	                     break;
	                     
	         case 18:
	                 adapter = ArrayAdapter.createFromResource(
	                		 getActivity().getApplicationContext(), R.array.C11, R.layout.textview1);
	                     break;
	                     
	         case 19:
	                 adapter = ArrayAdapter.createFromResource(
	                		 getActivity().getApplicationContext(), R.array.C12, R.layout.textview1);
	                     break;
	                     
	         case 20:
			              adapter =ArrayAdapter.createFromResource(
			            		  getActivity().getApplicationContext(), R.array.C13, R.layout.textview1);
			                   break;
	                     
			default:
					     break;
			}

			// Each string becomes an item whose id is its index, followed by one fixed extra entry
			// whose id is the array length: a 5-string array yields ids 0 to 4 plus 5.
			DummyContent.ITEMS.clear();
			int i;
			for ( i=0;i<adapter.getCount(); i++) {
				DummyContent.addItem(new DummyItem(String.valueOf(i), adapter.getItem(i).toString()));
			}
		    DummyContent.addItem(new DummyItem(String.valueOf(i), "範例工作室"));
		    ((ArrayAdapter<DummyContent.DummyItem>) getListAdapter()).notifyDataSetChanged();
	}

	// Counts the stored bookmarks A01..Axx that are set, and saves the count and total
	int chkSUM( int xSUM ){
		int i;
		String strX;
		int SUM=0;
		try{
				SharedPreferences setting_clinic =getActivity().getSharedPreferences(SETTING_CLINIC, 0);

				// A slot counts as set when its A key holds anything but "0", and a missing key
				// reads as "0". Example: xSUM 3 with A01 set, A02 "0" and A03 missing gives SUM 1
				// and stores Cnt 3 and SUM 1.
				if(xSUM>0){
					 i=0;
					 SUM=0;
					for(i=0;i<xSUM;i++){
						strX = String.format("%02d", i+1);
						BookMark = "A"+strX;
						strX = setting_clinic.getString(BookMark, "0");

						if (!strX.equals("0")) { SUM++; }		
					}
					// With no set slot the stored count is also zeroed, so later scans skip the
					// empty slots; a non-positive xSUM is stored unchanged with SUM 0.
					if (SUM==0) xSUM=0;
				}	
				setting_clinic.edit().putInt(CNT, xSUM).putInt("SUM", SUM).commit();
			}catch (Exception e) {
				// After an exception the toast reports it and the SUM counted so far is returned,
				// which is 0 if the failure came before the loop.
				Toast.makeText(getActivity(),"errY="+e.getMessage().toString(),
				Toast.LENGTH_LONG).show();	
			}	 
 		
		return(SUM);
	}

	/**
	 * Rebuilds ITEMS for list Cal: 0 means saved bookmarks, and any other value is handed to
	 * ShwList. Any exception is caught and shown as a toast prefixed errX=.
	 */
	public  void getList(int Cal) {
	
		try{	
		DummyContent.ITEMS.clear();

		SharedPreferences setting_clinic =getActivity().getSharedPreferences(SETTING_CLINIC, 0);
		int SUM=0;
		// The SUM read here is replaced by chkSUM's fresh count on the bookmark path and is not
		// used on the resource path.
		xCnt = setting_clinic.getInt(CNT, 0);
		SUM = setting_clinic.getInt("SUM", 0);

			if(Cal==0){
				
				    // Recounting also rewrites Cnt and SUM in the preferences, so a stored count
				    // with no set slot is reset to 0.
				    SUM = chkSUM(xCnt);
										
					// With no bookmarks the list holds only one help entry with id 0, and
					// ItemListActivity.iniWork is set to 0. The early return skips the shared
					// notify and selection below, so this branch does both itself.
					if (SUM == 0)
					{
						DummyContent.addItem(new DummyItem("0", "系統說明"));
						ItemListActivity.iniWork=0;
						((ArrayAdapter<DummyContent.DummyItem>) getListAdapter()).notifyDataSetChanged();
						if (mTwoPane) 	     mCallbacks.onItemSelected(DummyContent.ITEMS.get(0).id);
						return;
					}
						// strM is sized by chkSUM's count, taken over the same A keys, so the scan
						// below fills SUM entries.
						ItemListActivity.iniWork=SUM;

						String strX;
						String strTitle;
						int i,j;
						CharSequence[] strM =new  CharSequence[SUM];
						
						 i=0;
						// Slots are scanned in order and unset ones are skipped, so titles keep
						// slot order with no gaps. With A01 and A03 set and A02 "0", strM holds
						// the T01 and T03 titles, which get ids 0 and 1. A slot with no T key
						// shows its A key name instead.
						for(j=0;j<xCnt;j++){
							strX = String.format("%02d", j+1);
							BookMark = "A"+strX;
							Book_Mark = "T"+strX;
							BM_MAP = "M" + strX;							

							strX =setting_clinic.getString(BookMark, "0").toString();
							strTitle =setting_clinic.getString(Book_Mark, BookMark.toString()).toString();

							urlMAP =setting_clinic.getString(BM_MAP, BM_MAP.toString()).toString();

							if (strX.equals("0")) { continue; }
							
						    strM[i]= strTitle.toString();
							i++;
						}
						
						if(i>0) {

							DummyContent.ITEMS.clear();
							for (int y= 0; y < SUM; y++) {
								DummyContent.addItem(new DummyItem(String.valueOf(y), strM[y].toString()));
							}
						}	
				}
				else
					ShwList(Cal);

				((ArrayAdapter<DummyContent.DummyItem>) getListAdapter()).notifyDataSetChanged();
				
				// In two-pane mode the first entry is pushed to the activity, so the detail pane
				// gets content after each rebuild.
				if (mTwoPane) 	     mCallbacks.onItemSelected(DummyContent.ITEMS.get(0).id);
		}catch (Exception e) {
			Toast.makeText(getActivity(),"errX="+e.getMessage().toString(),
			Toast.LENGTH_LONG).show();	
		}	
	}	
	
}
