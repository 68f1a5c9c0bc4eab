package uk.co.garrinor.j2me.codicefiscale;

/**
 * A provincia read from its CSV file: its name and its code.
 */
public class Provincia {

	private String name;

	private String code;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
