package kankan.wheel.widget;

/**
 * Stand-in for the android-wheel library's OnWheelClickedListener, which no registry serves: told which
 * item of a wheel was clicked.
 */
public interface OnWheelClickedListener {

	void onItemClicked(WheelView wheel, int itemIndex);
}
