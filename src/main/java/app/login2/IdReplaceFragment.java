package app.login2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.fragment.BaseFragment;
import app.main.MainActivity;
import eco.app.suwonlibrary.R;
import helper.LibUtils;

import java.nio.charset.StandardCharsets;

/**
 * "아이디 변경": for a user whose login ID is the card number, the library site's ID-change page in a
 * WebView, with the stored login (LIB_ID, LIB_PW) posted to it as the site's login form takes it.
 */
public class IdReplaceFragment extends BaseFragment {

    private static final String ID_REPLACE_URL = "https://www.library.example/sk/member/idReplace.asp";

    private WebView webView = null;

    @Override
    public void onLibraryChanged(String libCode) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_fragment_id_replace, container, false);
        ((MainActivity) getActivity()).updateTitleBar();

        webView = (WebView) v.findViewById(R.id.webIdReplace);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        String body = "id=" + LibUtils.encodeUrl(LibUtils.getUserId(getContext(), false))
                + "&passwd=" + LibUtils.encodeUrl(LibUtils.getSessionInfo(getContext()));
        webView.postUrl(ID_REPLACE_URL, body.getBytes(StandardCharsets.UTF_8));

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((MainActivity) getActivity()).updateTitleBar();
    }
}
