/*
 * Holds one parsed answer of the library web service. ApiClient.request creates it and sets
 * success from the HTTP fetch. It then fills the code, the message and the contents from the JSON
 * as far as parsing gets, and callers read them through the getters.
 */
package api;

/**
 * The result of one call to the library web service: whether the exchange succeeded, the server's
 * result code and message, and the data the parser took from the answer.
 */
public class ApiResponse {

	/**
	 * True when the HTTP exchange succeeded, even if the JSON later failed to parse; in that case
	 * resultCode and the data fields may stay null.
	 */
	private boolean success;
	private String resultCode;
	private String message;
	private String redirectUrl;
	/**
	 * Holds either the raw Contents "Data" value or, for ITEM_TYPES services, an ArrayList of
	 * records or one record, so callers must check its type before casting.
	 */
	private Object data;
	private Object secondData;
	private Object thirdData;
	private String endDate;
	private String totalCount;

	public boolean isSuccess() {
		return success;
	}

	public String getResultCode() {
		return resultCode;
	}

	public String getMessage() {
		return message;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public Object getData() {
		return data;
	}

	public Object getSecondData() {
		return secondData;
	}

	public Object getThirdData() {
		return thirdData;
	}

	public String getEndDate() {
		return endDate;
	}

	public String getTotalCount() {
		return totalCount;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	/**
	 * Fills message, which getMessage returns.
	 */
	public void setResultMessage(String message) {
		this.message = message;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public void setSecondData(Object secondData) {
		this.secondData = secondData;
	}

	public void setThirdData(Object thirdData) {
		this.thirdData = thirdData;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public void setTotalCount(String totalCount) {
		this.totalCount = totalCount;
	}
}
