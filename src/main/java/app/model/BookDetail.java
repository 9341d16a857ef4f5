/*
 * Holds the values of the unmanned reservation form and the list of pick-up places, filled through
 * setters named differently from the getters that read them.
 */
package app.model;

import java.util.ArrayList;

/**
 * The unmanned (locker) reservation form: the user's phone number, the request name, the guide and the pick-up places.
 */
public class BookDetail {

	private String phoneNumber;
	/**
	 * phone1 to phone3 are stored apart from phoneNumber; nothing here splits or joins them.
	 */
	private String phone1;
	private String phone2;
	private String phone3;
	private String libName;
	private String haveLib;
	private String guideText;
	/**
	 * setPlaces stores the given list itself, so later changes to that list show through
	 * getLibraries.
	 */
	private ArrayList<LibraryInfo> libraries;

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getPhone1() {
		return phone1;
	}

	public String getPhone2() {
		return phone2;
	}

	public String getPhone3() {
		return phone3;
	}

	public String getLibName() {
		return libName;
	}

	public String getHaveLib() {
		return haveLib;
	}

	public String getGuideText() {
		return guideText;
	}

	public ArrayList<LibraryInfo> getLibraries() {
		return libraries;
	}

	public void setPlaces(ArrayList<LibraryInfo> libraries) {
		this.libraries = libraries;
	}

	public void setUserHandPhoneNum(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setUserHandPhone1(String phone1) {
		this.phone1 = phone1;
	}

	public void setUserHandPhone2(String phone2) {
		this.phone2 = phone2;
	}

	public void setUserHandPhone3(String phone3) {
		this.phone3 = phone3;
	}

	/**
	 * setRequestName fills libName, which getLibName reads; setUserGuideDisplayYn likewise fills
	 * haveLib, which getHaveLib reads.
	 */
	public void setRequestName(String libName) {
		this.libName = libName;
	}

	public void setUserGuideDisplayYn(String haveLib) {
		this.haveLib = haveLib;
	}

	public void setUserGuide(String guideText) {
		this.guideText = guideText;
	}
}
