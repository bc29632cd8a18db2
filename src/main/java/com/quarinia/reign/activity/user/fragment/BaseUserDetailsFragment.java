/*
 * Abstract base for the user-detail form steps: each subclass checks its own input, then copies it
 * into a given User.
 */
package com.quarinia.reign.activity.user.fragment;

import android.support.v4.app.Fragment;

import com.quarinia.reign.api.objects.User;

public abstract class BaseUserDetailsFragment extends Fragment {

		public abstract boolean validateData();
		public abstract void saveUserData(User user);

}
