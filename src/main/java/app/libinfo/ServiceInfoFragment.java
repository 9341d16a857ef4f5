/*
 * Shows a menu of library service guides, and each tapped entry opens its guide page in an
 * EbookWebFragment through FragmentNavigator. While the view exists, the host MainActivity uses
 * its "changeMenu" arrangement with the my-library layout hidden and the close button shown.
 * onDestroyView restores the "init" arrangement, the my-library layout and the title bar.
 */
package app.libinfo;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ebook.fragment.EbookWebFragment;
import app.fragment.FragmentNavigator;
import app.main.MainActivity;
import eco.app.suwonlibrary.R;

public class ServiceInfoFragment extends Fragment {
    private String argument1;
    private String argument2;
    /**
     * One listener serves all five entries and tells them apart by view id.
     */
    private View.OnClickListener serviceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = null;

            // Four ids map to fixed guide URLs, and the FAQ URL comes from a string resource. Any
            // other id leaves url null.
            if (v.getId() == R.id.serviceInfNaru) {
                url = "https://www.portal.example/sk/html/01_guide/guide08.asp";
            } else if (v.getId() == R.id.serviceInfTrans) {
                url = "https://www.portal.example/sk/html/01_guide/guide0803.asp";
            } else if (v.getId() == R.id.serviceInfElibrary) {
                url = "https://www.portal.example/sk/html/01_guide/guide0805.asp";
            } else if (v.getId() == R.id.serviceInfBookStart) {
                url = "https://www.portal.example/sk/html/01_guide/guide0808.asp";
            } else if (v.getId() == R.id.serviceInfFAQ) {
                url = getResources().getString(R.string.url_lib_faq);
            }

            // TextUtils.isEmpty covers both a null url and an empty FAQ resource string, and in
            // either case nothing opens.
            if (!TextUtils.isEmpty(url)) {
                EbookWebFragment fragment = EbookWebFragment.newInstance(url);
                FragmentNavigator.showDetailWithMenu(getActivity(), fragment, "");
            }
        }
    };

    public static ServiceInfoFragment newInstance() {
        ServiceInfoFragment fragment = new ServiceInfoFragment();
        Bundle args = new Bundle();
        // The bundle is empty, so onCreate finds no "param1" or "param2" and both fields stay null.
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Copies two optional arguments; newInstance supplies neither.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            argument1 = getArguments().getString("param1");
            argument2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ((MainActivity) getActivity()).arrangeLayouts("changeMenu");
        ((MainActivity) getActivity()).hideMyLibLayout();
        ((MainActivity) getActivity()).updateTitleBar();
        ((MainActivity) getActivity()).findViewById(R.id.layoutClose).setVisibility(View.VISIBLE);

        View mainView = inflater.inflate(R.layout.fragment_lib_plus_service_inf,
                container, false);
        ((MainActivity) getActivity()).hideMyLibLayout();
        mainView.findViewById(R.id.serviceInfFAQ).setOnClickListener(serviceClickListener);
        mainView.findViewById(R.id.serviceInfNaru).setOnClickListener(serviceClickListener);
        mainView.findViewById(R.id.serviceInfBookStart).setOnClickListener(serviceClickListener);
        mainView.findViewById(R.id.serviceInfElibrary).setOnClickListener(serviceClickListener);
        mainView.findViewById(R.id.serviceInfTrans).setOnClickListener(serviceClickListener);

        return mainView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((MainActivity) getActivity()).arrangeLayouts("init");
        ((MainActivity) getActivity()).showMyLibLayout();
        ((MainActivity) getActivity()).updateTitleBar();
    }
}
