/*
 * Drives a wheel-based library picker that lives in the host activity's layout. attach looks up
 * the layoutWheel container, two WheelViews and the select button under the given root, and loads
 * the library list from LibraryDbHelper once. The city wheel's position is an index into that
 * list, so position i maps to libraries.get(i). hide and isShowing only change or read the
 * container's visibility, and do nothing or return false before attach.
 */
package app.widget;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.LinearLayout;

import app.model.LibraryInfo2;
import app.userdb.LibraryDbHelper;

import eco.app.suwonlibrary.R;

import java.util.ArrayList;

import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.WheelView;

public class LibrarySelectView {


    private String[] items = null;

    private Activity activity = null;
    private LibraryDbHelper libraryStore = null;
    private boolean initialized = false;

    private LinearLayout wheelLayout = null;
    private WheelView countryWheel = null;
    private WheelView cityWheel = null;
    private Button selectButton = null;

    private ArrayList<LibraryInfo2> libraries = null;

    /**
     * Clicking an item moves the wheel to that item.
     */
    private OnWheelClickedListener countryListener = new OnWheelClickedListener() {

        @Override
        public void onItemClicked(WheelView view, int position)
        {
            view.setCurrentItem(position);
        }
    };

    private OnWheelClickedListener cityListener = new OnWheelClickedListener() {

        @Override
        public void onItemClicked(WheelView view, int position)
        {
            view.setCurrentItem(position);
        }
    };
    /**
     * Hides the container and, when accessibility is on, announces that the picker closed. The
     * null check on wheelLayout also covers activity, since attach sets both.
     */
    public void hide()
    {

        if(wheelLayout == null)
            return;

        wheelLayout.setVisibility(View.GONE);

        AccessibilityManager accessibility = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibility.isEnabled()) {
            AccessibilityEvent accessibilityEvent = AccessibilityEvent.obtain();
            accessibilityEvent.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            accessibilityEvent.getText().add("도서관 선택 메뉴가 닫혔습니다.");
            accessibility.sendAccessibilityEvent(accessibilityEvent);
        }


    }



    public void attach(Activity act, View root)
    {
        activity = act;

        libraryStore = new LibraryDbHelper(activity);
        wheelLayout = (LinearLayout)root.findViewById(R.id.layoutWheel);

        countryWheel = (WheelView)root.findViewById(R.id.country);
        cityWheel = (WheelView)root.findViewById(R.id.city);
        libraries = libraryStore.getLibraryList(2);

        // The select button is looked up inside layoutWheel, so it must be a child of that layout,
        // and root must already contain layoutWheel when attach is called.
        selectButton = (Button)wheelLayout.findViewById(R.id.btnSelectLib);

    }



    /**
     * The code of the library the city wheel points at, or null when there is none.
     */
    public String getSelectedLibCode()
    {
        // A position equal to or past the list size gives null. Example: with three libraries,
        // position 3 returns null.
        if(libraries == null || libraries.size() <= cityWheel.getCurrentItem())
            return null;

        return libraries.get(cityWheel.getCurrentItem()).getLibCode();
    }



    /**
     * Only VISIBLE counts; INVISIBLE and GONE both give false.
     */
    public boolean isShowing()
    {
        if(wheelLayout != null)
            if(wheelLayout.getVisibility() == View.VISIBLE)
                return true;

        return false;
    }


}
