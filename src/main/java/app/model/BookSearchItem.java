/*
 * Stores one search result row as text, through setters whose names differ from the getters that
 * read them.
 */
package app.model;

/**
 * One row of a library's book search result.
 */
public class BookSearchItem {

	private String bookStatus;
	private String author;
	private String librarySearchDetailUrl;
	private String callNo;
	private String imageUrl;
	private String isbn;
	private String libraryName;
	private String location;
	private String publishInfo;
	private String publisher;
	private String bookSpeciesKey;
	private String title;

	/**
	 * Returns bookStatus, which setBookWorkingStatus fills; no getter is named after the status.
	 */
	public String getType() {
		return bookStatus;
	}

	public String getAuthor() {
		return author;
	}

	public String getLibrarySearchDetailUrl() {
		return librarySearchDetailUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getLocation() {
		return location;
	}

	public String getPublishInfo() {
		return publishInfo;
	}

	public String getPublisher() {
		return publisher;
	}

	public String getTitle() {
		return title;
	}

	public void setBookWorkingStatus(String bookStatus) {
		this.bookStatus = bookStatus;
	}

	/**
	 * Fills author, which getAuthor reads.
	 */
	public void setBookAuthor(String author) {
		this.author = author;
	}

	public void setLibrarySearchDetailUrl(String librarySearchDetailUrl) {
		this.librarySearchDetailUrl = librarySearchDetailUrl;
	}

	public void setBookCallNo(String callNo) {
		this.callNo = callNo;
	}

	/**
	 * Fills imageUrl, which getImageUrl reads.
	 */
	public void setBookThumbnailUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setBookIsbn(String isbn) {
		this.isbn = isbn;
	}

	public void setLibraryName(String libraryName) {
		this.libraryName = libraryName;
	}

	/**
	 * Fills location, which getLocation reads.
	 */
	public void setLibraryBookLocationRoom(String location) {
		this.location = location;
	}

	/**
	 * Fills publishInfo, which getPublishInfo reads, so the publisher year is what that getter
	 * returns.
	 */
	public void setBookPublisherYear(String publishInfo) {
		this.publishInfo = publishInfo;
	}

	/**
	 * Fills publisher, which getPublisher reads.
	 */
	public void setBookPublisher(String publisher) {
		this.publisher = publisher;
	}

	public void setBookSpeciesKey(String bookSpeciesKey) {
		this.bookSpeciesKey = bookSpeciesKey;
	}

	/**
	 * Fills title, which getTitle reads.
	 */
	public void setBookTitle(String title) {
		this.title = title;
	}
}
