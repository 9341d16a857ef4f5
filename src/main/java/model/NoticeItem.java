package model;

/**
 * A banner notice of the library tab: its image, title and link.
 */
public class NoticeItem {

	private String title;
	private String imageUrl;
	private String link;

	public String getTitle() {
		return title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getLink() {
		return link;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setLink(String link) {
		this.link = link;
	}
}
