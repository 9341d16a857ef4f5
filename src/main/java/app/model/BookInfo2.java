/*
 * Holds nine string fields of one record with no logic of its own: each getter returns its field
 * as stored and each setter overwrites it without checks, so any field may be null or empty.
 * Instances start empty through the no-argument constructor and are filled through the setters.
 */
package app.model;

public class BookInfo2 {

	/**
	 * count is kept as a String like the other fields, so a caller that needs a number must parse
	 * it.
	 */
	private String count;
	private String code;
	private String name;
	private String address;
	private String email;
	private String phone;
	private String message;
	private String userId;
	private String status;
	
	/**
	 * Creates an instance whose fields are all null.
	 */
	public BookInfo2() {
		
	}
	
	/***************************************************************************
	 * getter method
	 ***************************************************************************/
	public String getCount() {
		return count;
	}
	
	public String getCode() {
		return code;
	}
	
	public String getName() {
		return name;
	}
	
	public String getAddress() {
		return address;
	}
	
	public String getEmail() {
		return email;
	}
	
	public String getPhone() {
		return phone;
	}
	
	public String getMessage() {
		return message;
	}

	public String getUserId() {
		return userId;
	}
	
	public String getStatus() {
		return status;
	}

	/***************************************************************************
	 * setter method
	 ***************************************************************************/
	public void setCount(String count) {
		this.count = count;
	}
	
	public void setCode(String code) {
		this.code = code;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setAddress(String address) {
		this.address = address;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
}
