/*
 * Stores one library's code, name, location, links, contact and opening details as text, plus a
 * numeric distance. ApiClient builds it by reflection for the library list, detail and favourite
 * services.
 */
package app.model;

/**
 * One library: the record kept in the local database, and the detail the server sends.
 */
public class LibraryInfo2 {

	/**
	 * Setter names match the fields, so a server key such as "LibName" reaches setLibName through
	 * ApiClient.toItem, while a lowercase key like "libName" is skipped.
	 */
	private String libCode;
	private String libName;
	private String libManageCode;
	private String librarySortNo;
	/**
	 * Latitude and longitude stay text; turning them into numbers for a distance is left to the
	 * caller.
	 */
	private String latitude;
	private String longitude;
	private String district;
	private String urlNotice;
	private String urlDigital;
	private String nfcUseYn;
	private String homepage;
	private String address;
	private String phone;
	private String seatInfo;
	private String holiday;
	/**
	 * holiday and holidayDetail are separate texts; nothing here derives one from the other.
	 */
	private String holidayDetail;
	private String useTime;
	/**
	 * The only non-text field: toItem looks for set{Key}(String), so it never calls
	 * setDistance(double), and distance stays 0.0 until it is set directly.
	 */
	private double distance;

	public String getLibCode() {
		return libCode;
	}

	public String getLibName() {
		return libName;
	}

	public String getLibManageCode() {
		return libManageCode;
	}

	public String getLibrarySortNo() {
		return librarySortNo;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getDistrict() {
		return district;
	}

	public String getUrlNotice() {
		return urlNotice;
	}

	public String getUrlDigital() {
		return urlDigital;
	}

	/**
	 * Holds the Yn text as sent; nothing here checks for Y or N.
	 */
	public String getNfcUseYn() {
		return nfcUseYn;
	}

	public String getHomepage() {
		return homepage;
	}

	public String getAddress() {
		return address;
	}

	public String getPhone() {
		return phone;
	}

	public String getSeatInfo() {
		return seatInfo;
	}

	public String getHoliday() {
		return holiday;
	}

	public String getHolidayDetail() {
		return holidayDetail;
	}

	public String getUseTime() {
		return useTime;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public void setLibCode(String libCode) {
		this.libCode = libCode;
	}

	public void setLibName(String libName) {
		this.libName = libName;
	}

	public void setLibManageCode(String libManageCode) {
		this.libManageCode = libManageCode;
	}

	public void setLibrarySortNo(String librarySortNo) {
		this.librarySortNo = librarySortNo;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public void setUrlNotice(String urlNotice) {
		this.urlNotice = urlNotice;
	}

	public void setUrlDigital(String urlDigital) {
		this.urlDigital = urlDigital;
	}

	public void setNfcUseYn(String nfcUseYn) {
		this.nfcUseYn = nfcUseYn;
	}

	public void setHomepage(String homepage) {
		this.homepage = homepage;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setSeatInfo(String seatInfo) {
		this.seatInfo = seatInfo;
	}

	public void setHoliday(String holiday) {
		this.holiday = holiday;
	}

	public void setHolidayDetail(String holidayDetail) {
		this.holidayDetail = holidayDetail;
	}

	public void setUseTime(String useTime) {
		this.useTime = useTime;
	}
}
