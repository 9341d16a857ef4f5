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
    private View.OnClickListener serviceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = null;

            if (v.getId() == R.id.serviceInfNaru) {
                url = "https://www.portal.example/sk/html/01_guide/guide08.asp";
            } else if (v.getId() == R.id.serviceInfTrans) {
                url = "https://www.portal.example/sk/html/01_guide/guide0803.asp";
            } else if (v.getId() == R.id.serviceInfElibrary) {
                url = "https://www.portal.example/sk/html/01_guide/guide0805.asp";
            } else if (v.getId() == R.id.serviceInfBookStart) {
                url = "https://www.portal.example/sk/html/01_guide/guide0808.asp";
            } else if (v.getId() == R.id.serviceInfFAQ) {
                // Only the FAQ address comes from resources; the other guide pages use fixed
                // addresses.
                url = M().getString(R.string.url_lib_faq);
            }

            // An id not listed above leaves url null, so nothing opens.
            if (!TextUtils.isEmpty(url)) {
                EbookWebFragment fragment = EbookWebFragment.newInstance(url);
                FragmentNavigator.showDetailWithMenu(s(), fragment, "");
            }
        }
    };

    public static ServiceInfoFragment newInstance() {
        ServiceInfoFragment fragment = new ServiceInfoFragment();
        Bundle args = new Bundle();
        // The bundle is empty, so m0 finds no "param1" or "param2" and both fields stay null.
        fragment.s1(args);
        return fragment;
    }

    @Override
    public void m0(Bundle savedInstanceState) {
        super.m0(savedInstanceState);
        if (x() != null) {
            argument1 = x().getString("param1");
            argument2 = x().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ((MainActivity) s()).arrangeLayouts("changeMenu");
        ((MainActivity) s()).hideMyLibLayout();
        ((MainActivity) s()).updateTitleBar();
        ((MainActivity) s()).findViewById(R.id.layoutClose).setVisibility(View.VISIBLE);

        View mainView = inflater.inflate(R.layout.fragment_lib_plus_service_inf,
                container, false);
        ((MainActivity) s()).hideMyLibLayout();
        mainView.findViewById(R.id.serviceInfFAQ).setOnClickListener(serviceClickListener);
        mainView.findViewById(R.id.serviceInfNaru).setOnClickListener(serviceClickListener);
        mainView.findViewById(R.id.serviceInfBookStart).setOnClickListener(serviceClickListener);
        mainView.findViewById(R.id.serviceInfElibrary).setOnClickListener(serviceClickListener);
        mainView.findViewById(R.id.serviceInfTrans).setOnClickListener(serviceClickListener);

        return mainView;
    }

    @Override
    public void t0() {
        // This restores the main layout state and the my-library bar that onCreateView changed
        // with "changeMenu" and hideMyLibLayout.
        super.t0();
        ((MainActivity) s()).arrangeLayouts("init");
        ((MainActivity) s()).showMyLibLayout();
        ((MainActivity) s()).updateTitleBar();
    }
}
