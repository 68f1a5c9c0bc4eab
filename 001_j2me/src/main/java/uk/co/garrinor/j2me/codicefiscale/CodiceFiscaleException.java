package uk.co.garrinor.j2me.codicefiscale;

/**
 * Thrown by CodiceFiscale when a code cannot be calculated or verified. CLDC exceptions hold no
 * cause, so the message is the caught exception's own text.
 */
public class CodiceFiscaleException extends Exception {

	public CodiceFiscaleException(Exception e) {
		super(e.toString());
	}
}
