package app.model;

/**
 * A library or pick-up place in a list the server sends: its name and code.
 */
public class LibraryInfo {

	private String name;
	private String code;
	private String illTransGroupNo;

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public void setLibraryName(String name) {
		this.name = name;
	}

	public void setLibraryCode(String code) {
		this.code = code;
	}

	public void setIllTransGroupNo(String illTransGroupNo) {
		this.illTransGroupNo = illTransGroupNo;
	}
}
