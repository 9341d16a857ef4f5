/*
 * Stores one book record as text. Each setter writes its argument unchanged into a field whose
 * getter often has a different name, so a reader must follow the field to find which setter fills
 * a getter.
 */
package app.model;

/**
 * One book's record as the server describes it, with its holding library and loan state.
 */
public class BookInfo {

	private String imageUrl;
	/**
	 * The Yn fields keep the server's flag text as given, with no normalising of case.
	 */
	private String unmannedYn;
	private String illYn;
	private String location;
	private String isbn;
	private String separateShelf;
	private String matCode;
	private String formCode;
	private String price;
	/**
	 * Counts such as reservationCount stay text: a value "3" comes back as the string "3", and
	 * parsing it is left to the caller.
	 */
	private String reservationCount;
	private String title;
	private String registNo;
	private String reservationYn;
	private String publisherYear;
	private String bookKey;
	private String publisher;
	private String bookStatus;
	private String page;
	private String returnDueDate;
	private String regCode;
	private String libName;
	private String callNo;
	private String author;
	private String libCode;
	private String review;
	private String loanAvailableYn;
	private String loanUnavailableMessage;
	private String userKey;

	public String getImageUrl() {
		return imageUrl;
	}

	public String getUnmannedYn() {
		return unmannedYn;
	}

	public String getIllYn() {
		return illYn;
	}

	public String getLocation() {
		return location;
	}

	public String getIsbn() {
		return isbn;
	}

	public String getReservationCount() {
		return reservationCount;
	}

	public String getTitle() {
		return title;
	}

	public String getRegistNo() {
		return registNo;
	}

	public String getReservationYn() {
		return reservationYn;
	}

	public String getBookKey() {
		return bookKey;
	}

	public String getPublisher() {
		return publisher;
	}

	public String getBookStatus() {
		return bookStatus;
	}

	public String getReturnDueDate() {
		return returnDueDate;
	}

	public String getLibName() {
		return libName;
	}

	public String getCallNo() {
		return callNo;
	}

	public String getAuthor() {
		return author;
	}

	public String getLibCode() {
		return libCode;
	}

	public String getLoanAvailableYn() {
		return loanAvailableYn;
	}

	public String getLoanUnavailableMessage() {
		return loanUnavailableMessage;
	}

	public String getUserKey() {
		return userKey;
	}

	/**
	 * Fills imageUrl, which getImageUrl reads; the URL text is stored as is.
	 */
	public void setBookThumbnailUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * Fills unmannedYn, which getUnmannedYn reads.
	 */
	public void setUnmanReservationUseYn(String unmannedYn) {
		this.unmannedYn = unmannedYn;
	}

	/**
	 * Fills illYn, which getIllYn reads.
	 */
	public void setIllTransUseYn(String illYn) {
		this.illYn = illYn;
	}

	/**
	 * Fills location, which getLocation reads.
	 */
	public void setLibraryBookLocationRoom(String location) {
		this.location = location;
	}

	public void setBookIsbn(String isbn) {
		this.isbn = isbn;
	}

	public void setBookSeparateShelf(String separateShelf) {
		this.separateShelf = separateShelf;
	}

	public void setBookMatCode(String matCode) {
		this.matCode = matCode;
	}

	public void setBookFormCode(String formCode) {
		this.formCode = formCode;
	}

	public void setBookPrice(String price) {
		this.price = price;
	}

	/**
	 * Fills reservationCount, which getReservationCount reads.
	 */
	public void setReservationUserCount(String reservationCount) {
		this.reservationCount = reservationCount;
	}

	/**
	 * Fills title, which getTitle reads.
	 */
	public void setBookTitle(String title) {
		this.title = title;
	}

	/**
	 * Fills registNo, which getRegistNo reads.
	 */
	public void setBookRegNo(String registNo) {
		this.registNo = registNo;
	}

	/**
	 * Fills reservationYn, which getReservationYn reads.
	 */
	public void setReservationUseYn(String reservationYn) {
		this.reservationYn = reservationYn;
	}

	public void setBookPublisherYear(String publisherYear) {
		this.publisherYear = publisherYear;
	}

	public void setBookKey(String bookKey) {
		this.bookKey = bookKey;
	}

	public void setBookPublisher(String publisher) {
		this.publisher = publisher;
	}

	/**
	 * Fills bookStatus, which getBookStatus reads.
	 */
	public void setBookWorkingStatus(String bookStatus) {
		this.bookStatus = bookStatus;
	}

	public void setBookPage(String page) {
		this.page = page;
	}

	/**
	 * Fills returnDueDate, which getReturnDueDate reads; the date text is kept in whatever form
	 * the server sent.
	 */
	public void setReturnPlanDate(String returnDueDate) {
		this.returnDueDate = returnDueDate;
	}

	public void setBookRegCode(String regCode) {
		this.regCode = regCode;
	}

	/**
	 * setLibraryName and setLibraryCode fill libName and libCode, which getLibName and getLibCode
	 * read.
	 */
	public void setLibraryName(String libName) {
		this.libName = libName;
	}

	public void setBookCallNo(String callNo) {
		this.callNo = callNo;
	}

	/**
	 * Fills author, which getAuthor reads.
	 */
	public void setBookAuthor(String author) {
		this.author = author;
	}

	public void setLibraryCode(String libCode) {
		this.libCode = libCode;
	}

	public void setBookReview(String review) {
		this.review = review;
	}

	/**
	 * Fills loanAvailableYn, which getLoanAvailableYn reads.
	 */
	public void setLibraryLoanUseYn(String loanAvailableYn) {
		this.loanAvailableYn = loanAvailableYn;
	}

	/**
	 * Fills loanUnavailableMessage, which getLoanUnavailableMessage reads.
	 */
	public void setLoanImpossibleCause(String loanUnavailableMessage) {
		this.loanUnavailableMessage = loanUnavailableMessage;
	}

	/**
	 * Fills userKey, which getUserKey reads.
	 */
	public void setLibraryUserKey(String userKey) {
		this.userKey = userKey;
	}
}
