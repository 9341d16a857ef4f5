/*
 * Holds the mobile card values as text, through setters named differently from the getters that
 * read them.
 */
package app.model;

/**
 * The user's mobile card: loan and reservation counts, status and the card images as Base64 text.
 */
public class UserLoanStatus {

	private String loanCount;
	private String reserveCount;
	private String status;
	private String cardImage;
	private String barcode;
	private String userName;
	private String showUserNo;
	private String libraryName;
	private String statusMessage;

	public String getLoanCount() {
		return loanCount;
	}

	public String getReserveCount() {
		return reserveCount;
	}

	public String getStatus() {
		return status;
	}

	public String getCardImage() {
		return cardImage;
	}

	public String getBarcode() {
		return barcode;
	}

	public String getUserName() {
		return userName;
	}

	public String getShowUserNo() {
		return showUserNo;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setLoanCount(String loanCount) {
		this.loanCount = loanCount;
	}

	/**
	 * Fills reserveCount, which getReserveCount reads.
	 */
	public void setReservCount(String reserveCount) {
		this.reserveCount = reserveCount;
	}

	/**
	 * Fills status, which getStatus reads.
	 */
	public void setUserStatus(String status) {
		this.status = status;
	}

	/**
	 * Fills cardImage, which getCardImage reads.
	 */
	public void setQrCode(String cardImage) {
		this.cardImage = cardImage;
	}

	/**
	 * Fills barcode, which getBarcode reads.
	 */
	public void setBarCode(String barcode) {
		this.barcode = barcode;
	}

	/**
	 * Fills userName, which getUserName reads.
	 */
	public void setLibraryUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Fills showUserNo, which getShowUserNo reads; the flag text is stored as sent.
	 */
	public void setNoShowYn(String showUserNo) {
		this.showUserNo = showUserNo;
	}

	public void setLibraryName(String libraryName) {
		this.libraryName = libraryName;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
}
