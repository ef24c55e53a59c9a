/*
 * Fragment that inflates the stat layout and, while attached, holds its host activity as a
 * NextPage callback; before attach and after detach it points at a shared no-op callback.
 * Attaching to an activity that does not implement NextPage throws IllegalStateException.
 */
package com.obsaren;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obsaren.other.NextPage;

public class StatFragment extends Fragment {
	
	
	/**
	 * Shared no-op callback, so mCallbacks is never null outside the attached period.
	 */
	private static NextPage nxtpage = new NextPage() {
		
		@Override
		public void Callback(int s) {
		}
	};
	
	private NextPage mCallbacks = nxtpage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.layout_fragment_stat, container, false);
		return view;
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof NextPage)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (NextPage) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Going back to the no-op callback stops the fragment from holding on to the detached
        // activity.
        mCallbacks = nxtpage;
    }

}
