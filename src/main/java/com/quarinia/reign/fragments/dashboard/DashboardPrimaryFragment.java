/*
 * Base for dashboard primary fragments: subclasses lay out and wire their views, load a child
 * fragment, and open or close a panel.
 */
package com.quarinia.reign.fragments.dashboard;

import android.support.v4.app.Fragment;
import android.view.View;

import com.quarinia.reign.api.objects.User;

public abstract class DashboardPrimaryFragment extends Fragment {
	public User user;

	public abstract void initLayout(View v);

	public abstract void configLayout();

	public abstract void loadChildFragment();

	public abstract void openPanel();

	public abstract void closePanel();
}
