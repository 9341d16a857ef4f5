package wheel;

import kankan.wheel.widget.WheelView;

/**
 * Told which item of a wheel was chosen.
 */
public interface WheelItemSetter {

	void setItem(WheelView view, int position);
}
