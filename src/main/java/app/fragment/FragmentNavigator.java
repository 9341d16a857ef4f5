package app.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.main.MainActivity;

import eco.app.suwonlibrary.R;

/**
 * Every method casts the activity to MainActivity and throws ClassCastException for any other
 * host.
 */
public class FragmentNavigator {

    // ONLY SHOW DETAIL FRAGMENT
    public static void showDetailFragment(FragmentActivity activity, Fragment f, String tag) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        // Begin a new transaction
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Add the new detail fragment
        ft.add(R.id.details, f, tag);
        // Add the transaction to the back stack for back navigation (BACK KEY)
        ft.addToBackStack(tag);
        // Commit the transaction
        ft.commit();
        // Execute the pending transactions
        fragmentManager.executePendingTransactions();
        // Change titles
        ((MainActivity) activity).updateTitleBar();
    }

    // INITIALIZE DETAIL FRAGMENT AND SHOW
    public static void showInitDetailFragment(FragmentActivity activity, Fragment f, String tag) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        // Begin a new transaction
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Add the new detail fragment
        ft.add(R.id.details, f, tag);
        // Add the transaction to the back stack for back navigation (BACK KEY)
        ft.addToBackStack(tag);
        // Commit the transaction
        ft.commit();
        // Execute the pending transactions
        fragmentManager.executePendingTransactions();
        // Arrange the layouts
        ((MainActivity) activity).arrangeLayouts("init");
        // Change titles
        ((MainActivity) activity).updateTitleBar();
    }

    // ONLY SHOW DETAIL FRAGMENT BUT REPLACE DETAIL FRAGMENT
    public static void replaceDetailFragment(FragmentActivity activity, Fragment f, String tag) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        // Pop all of the back stack
        for (int i = fragmentManager.getBackStackEntryCount(); i > 0; i--)
            fragmentManager.popBackStack();

        // Begin a new transaction
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Put the new detail fragment in place
        ft.replace(R.id.details, f, tag);
        // Add the transaction to the back stack for back navigation (BACK KEY)
        ft.addToBackStack(tag);
        // Commit the transaction
        ft.commit();
        // Arrange the layouts
        ((MainActivity) activity).arrangeLayouts("changeMenu");
        // Execute the pending transactions
        fragmentManager.executePendingTransactions();
    }

    // SHOW DETAIL FRAGMENT WITH THE MENU LAYOUT ACTIVE
    public static void showDetailWithMenu(FragmentActivity activity, Fragment f, String tag) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        // Begin a new transaction
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Add the new detail fragment
        ft.add(R.id.details, f, tag);
        // Add the transaction to the back stack for back navigation (BACK KEY)
        ft.addToBackStack(tag);
        // Commit the transaction
        ft.commit();
        // Execute the pending transactions
        fragmentManager.executePendingTransactions();
        // Arrange the menu layout to be active
        ((MainActivity) activity).arrangeLayouts("changeMenu");
        // Change titles
        ((MainActivity) activity).clearTitle();
    }

    /**
     * Finds the top back stack entry's fragment by using the entry name as its tag. Returns null
     * when the stack is empty or the fragment is not a BaseFragment.
     */
    public static BaseFragment getCurrentFragment(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        if (fragmentManager.getBackStackEntryCount() == 0)
            return null;

        FragmentManager.BackStackEntry topEntry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
        Fragment f = fragmentManager.findFragmentByTag(topEntry.getName());
        if (f != null && f instanceof BaseFragment) {
            return (BaseFragment) f;
        }
        return null;
    }

    public static int getBackStackCount(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        return fragmentManager.getBackStackEntryCount();
    }

    public static void popBackStack(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        // The guard makes this a no-op on an empty back stack.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        }
    }

    public static void popBackStackQuietly(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        }
    }

}
