/*
 * Holds a library's name, code and hit count for a keyword, all as text.
 */
package app.model;

/**
 * How many books one library holds for a searched keyword.
 */
public class LibrarySearchCount {

	private String libName;
	private String libCode;
	private String count;

	public String getLibName() {
		return libName;
	}

	public String getLibCode() {
		return libCode;
	}

	public String getCount() {
		return count;
	}

	public void setLibraryName(String libName) {
		this.libName = libName;
	}

	public void setLibraryCode(String libCode) {
		this.libCode = libCode;
	}

	/**
	 * Fills count, which getCount reads; a count such as "12" stays a string.
	 */
	public void setBookCount(String count) {
		this.count = count;
	}
}
