package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the android-wheel library's WheelView, which no registry serves: a view that keeps the
 * index of its current item, the only member the app calls.
 */
public class WheelView extends View {

	private int currentItem;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCurrentItem(int index) {
		currentItem = index;
	}
}
