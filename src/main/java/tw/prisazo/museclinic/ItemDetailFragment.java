/*
 * Fills the textview layout with the content of the DummyContent row whose id equals the
 * ARG_ITEM_ID argument.
 */
package tw.prisazo.museclinic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import tw.prisazo.museclinic.dummy.DummyContent;
import tw.prisazo.museclinic.dummy.DummyContent.DummyItem;

/**
 * Shows the text of the row whose id is given in the ARG_ITEM_ID argument.
 */
public class ItemDetailFragment extends Fragment {

	public static final String ARG_ITEM_ID = "item_id";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView textView = (TextView) inflater.inflate(R.layout.textview, container, false);
		String id = getArguments().getString(ARG_ITEM_ID);
		// There is no break: with duplicate ids the last match's text wins, and no match keeps the
		// layout's text.
		for (DummyItem item : DummyContent.ITEMS) {
			if (item.id.equals(id)) textView.setText(item.content);
		}
		return textView;
	}
}
