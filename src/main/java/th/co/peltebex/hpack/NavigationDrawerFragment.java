/*
 * Shows a drawer list whose row 0 is a profile card and whose other rows are menu titles, and
 * reports each choice to the host activity as a link, a param and a row position. The host must
 * implement NavigationDrawerCallbacks and must call setUp before any open, close or isDrawerOpen
 * call. setMenus must run after onCreateView has built the list. Rows 1..n map to index position-1
 * of the parallel link and param arrays. Choosing a row, or tapping the avatar, starts closing the
 * drawer before the callback fires.
 */
package th.co.peltebex.hpack;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.util.Map;

/**
 * The drawer: the profile in row 0, then the menus of the feed.
 */
public class NavigationDrawerFragment extends Fragment {

	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(String mLink, String mParam, int lastPosition);
	}

	private NavigationDrawerCallbacks mCallbacks;
	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;
	private ListView mDrawerListView;
	private Map<String, String> mProfile;
	private String[] mLinks, mParams;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException at attach time if the host does not implement the
		// callbacks.
		mCallbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		return mDrawerListView;
	}

	/**
	 * Both stored values are used by every later open, close and isDrawerOpen call, so those fail
	 * until this has run.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	public void openDrawer() {
		mDrawerLayout.openDrawer(mFragmentContainerView);
	}

	public void closeDrawer() {
		mDrawerLayout.closeDrawer(mFragmentContainerView);
	}

	public void setMenus(boolean isBrowserLoad, Map<String, String[]> menus, Map<String, String> profile, int position) {
		mProfile = profile;
		String[] titles = menus.get("menusTitle");
		mLinks = menus.get("menusLink");
		mParams = menus.get("menusParam");

		// Index 0 stays null and is drawn by profileView instead of as text; for example, three
		// titles make four rows, with the titles at 1..3.
		String[] rows = new String[titles.length + 1];
		System.arraycopy(titles, 0, rows, 1, titles.length);
		mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_activated_1, android.R.id.text1, rows) {

			@Override
			public int getViewTypeCount() {
				// Two view types stop the list from recycling the profile layout into a text row
				// or the reverse.
				return 2;
			}

			@Override
			public int getItemViewType(int position) {
				return position == 0 ? 0 : 1;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return position == 0 ? profileView(convertView, parent) : super.getView(position, convertView, parent);
			}
		});
		// Position counts the profile row, so 0 checks the profile and n checks title n-1.
		mDrawerListView.setItemChecked(position, true);
		// The row is also opened, which reaches the host callback, only when isBrowserLoad is set.
		if (isBrowserLoad)
			selectItem(position);
	}

	private View profileView(View convertView, ViewGroup parent) {
		// convertView here can only be a profile layout, because view type 0 belongs to row 0
		// alone.
		View view = convertView != null ? convertView
				: getActivity().getLayoutInflater().inflate(R.layout.drawer_profile, parent, false);
		AQuery aq = new AQuery(view);
		aq.id(R.id.avatar).image(mProfile.get("avatar")).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The avatar opens avatar_url with profile_param and reports position 0, like the
				// profile row.
				open(mProfile.get("avatar_url"), mProfile.get("profile_param"), 0);
			}
		});
		((TextView) view.findViewById(R.id.fullname)).setText(mProfile.get("fullname"));
		((TextView) view.findViewById(R.id.msisdn)).setText(mProfile.get("msisdn"));
		((TextView) view.findViewById(R.id.balance)).setText(mProfile.get("balance"));
		((TextView) view.findViewById(R.id.profile_title)).setText(mProfile.get("profile_title"));
		return view;
	}

	private void selectItem(int position) {
		mDrawerListView.setItemChecked(position, true);
		// Row 0 uses profile_url; other rows index the arrays with position-1 because the profile
		// row shifts every menu by one.
		if (position == 0)
			open(mProfile.get("profile_url"), mProfile.get("profile_param"), 0);
		else open(mLinks[position - 1], mParams[position - 1], position);
	}

	private void open(String link, String param, int position) {
		// Starts closing the drawer before the host is told of the choice.
		closeDrawer();
		mCallbacks.onNavigationDrawerItemSelected(link, param, position);
	}
}
