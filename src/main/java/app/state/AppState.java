package app.state;

import app.model.LibraryInfo2;

import java.util.ArrayList;

/**
 * Values the app's screens share while it runs.
 */
public class AppState {

	/** The nearest libraries found from the device's location. */
	public static ArrayList<LibraryInfo2> nearbyLibraries = new ArrayList<LibraryInfo2>();

	/** The NFC screen's step: 9 reads a book's tag for a loan, 1 (3M) or 3 releases the tag's security. */
	public static int stage;

	/** False while a push register or unregister request runs. */
	public static boolean pushReady = true;
}
