/*
 * Holds one family member's number, ID, name, password and record key as plain text.
 */
package app.model;

/**
 * A family member whose card the logged-in user may show.
 */
public class FamilyMember {

	private String userNo;
	private String userId;
	private String userName;
	private String userPw;
	private String recKey;

	public String getUserNo() {
		return userNo;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserPw() {
		return userPw;
	}

	public String getRecKey() {
		return recKey;
	}

	public void setUserNo(String userNo) {
		this.userNo = userNo;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Fills userName, which getUserName reads.
	 */
	public void setName(String userName) {
		this.userName = userName;
	}

	/**
	 * Fills userPw, which getUserPw reads; the value is kept as given.
	 */
	public void setPassword(String userPw) {
		this.userPw = userPw;
	}

	public void setRecKey(String recKey) {
		this.recKey = recKey;
	}
}
