package picker;

/**
 * One choice of a CategoryPopup.
 */
public class PickerItem {

	private String title;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
