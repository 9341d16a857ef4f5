package app.model;

import android.graphics.Bitmap;

/**
 * The mobile library card as shown in the card popup and kept in the card database: counts and
 * status from the service, the user's name and number, and the barcode and card images.
 */
public class LibCard {

	private String defaultYn;
	private String loanCount;
	private String reserveCount;
	private String showUserNo;
	private String userNo;
	private String userName;
	private String status;
	private String statusMessage;
	private Bitmap cardImage;
	private Bitmap barcodeImage;
	private byte[] barcodeData;

	public String getLoanCount() {
		return loanCount;
	}

	public String getReserveCount() {
		return reserveCount;
	}

	/** "y" (any case) shows the user number; anything else masks it. */
	public String getShowUserNo() {
		return showUserNo;
	}

	public String getUserNo() {
		return userNo;
	}

	public String getUserName() {
		return userName;
	}

	public String getStatus() {
		return status;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public Bitmap getCardImage() {
		return cardImage;
	}

	public Bitmap getBarcodeImage() {
		return barcodeImage;
	}

	/** The barcode image file as downloaded (decoded from Base64). */
	public byte[] getBarcodeData() {
		return barcodeData;
	}

	public void setDefaultYn(String defaultYn) {
		this.defaultYn = defaultYn;
	}

	public void setLoanCount(String loanCount) {
		this.loanCount = loanCount;
	}

	public void setReserveCount(String reserveCount) {
		this.reserveCount = reserveCount;
	}

	public void setShowUserNo(String showUserNo) {
		this.showUserNo = showUserNo;
	}

	public void setUserNo(String userNo) {
		this.userNo = userNo;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public void setCardImage(Bitmap cardImage) {
		this.cardImage = cardImage;
	}

	public void setBarcodeImage(Bitmap barcodeImage) {
		this.barcodeImage = barcodeImage;
	}

	public void setBarcodeData(byte[] barcodeData) {
		this.barcodeData = barcodeData;
	}
}
