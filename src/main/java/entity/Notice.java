/*
 * Holds one library notice as mutable strings, each with a getter and a setter. No setter checks
 * or converts its value. The only derived value is the Y/N flag, which is read as a boolean
 * through isNotice.
 */
package entity;

/**
 * One notice of a library: list row fields, and the content once its detail is read.
 */
public class Notice {

	private String number;
	private String title;
	private String date;
	private String writer;
	private String detailUrl;
	private String libCode;
	private String libName;
	private String content;
	/**
	 * No getter returns this raw flag; isNotice is the only place that reads it.
	 */
	private String noticeYn;

	public String getNumber() {
		return number;
	}

	public String getTitle() {
		return title;
	}

	public String getDate() {
		return date;
	}

	public String getWriter() {
		return writer;
	}

	public String getDetailUrl() {
		return detailUrl;
	}

	public String getLibCode() {
		return libCode;
	}

	public String getLibName() {
		return libName;
	}

	public String getContent() {
		return content;
	}

	/**
	 * A case-insensitive match on "Y". So "y" gives true, while null, "N", "" or any other text
	 * gives false. An unset flag therefore reads as not a notice.
	 */
	public boolean isNotice() {
		return "Y".equalsIgnoreCase(noticeYn);
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setWriter(String writer) {
		this.writer = writer;
	}

	public void setDetailUrl(String detailUrl) {
		this.detailUrl = detailUrl;
	}

	public void setLibCode(String libCode) {
		this.libCode = libCode;
	}

	public void setLibName(String libName) {
		this.libName = libName;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setNoticeYn(String noticeYn) {
		this.noticeYn = noticeYn;
	}
}
