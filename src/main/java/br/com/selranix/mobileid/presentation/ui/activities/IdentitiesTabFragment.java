/*
 * Tab page that only inflates a static layout; it holds no state and sets no listeners.
 */
package br.com.selranix.mobileid.presentation.ui.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import br.com.selranix.mobileid.R;

public class IdentitiesTabFragment extends Fragment {

    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Creates the fragment with its section number saved in the arguments under
     * ARG_SECTION_NUMBER.
     */
    public static IdentitiesTabFragment newInstance(int sectionNumber) {
        IdentitiesTabFragment fragment = new IdentitiesTabFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_main_activity_tabbed2, container, false);
    }

}
