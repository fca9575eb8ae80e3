/*
 * Tab page that only inflates a fixed layout. newInstance stores the section number in the
 * fragment's arguments, but onCreateView never reads it.
 */
package br.com.selranix.mobileid.presentation.ui.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import br.com.selranix.mobileid.R;

public class NewCertificateTabFragment extends Fragment {

    private static final String ARG_SECTION_NUMBER = "section_number";

    public NewCertificateTabFragment() {
    }

    public static NewCertificateTabFragment newInstance(int sectionNumber) {
        NewCertificateTabFragment fragment = new NewCertificateTabFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to container to the fragment manager.
        return inflater.inflate(R.layout.fragment_main_activity_tabbed3, container, false);
    }
}
