/*
 * Base for fragments that must react to a change of library code. Each subclass enables its
 * options menu when its view is created. Once its view is gone, it has MainActivity make the
 * content accessible again.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.main.MainActivity;

public abstract class BaseFragment extends Fragment {
    public abstract void onLibraryChanged(String libCode);
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((MainActivity) getActivity()).makeContentAccessible();
    }
}
