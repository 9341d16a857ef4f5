package nfctag;

/**
 * Helpers for the NFC tags of library books.
 */
public class TagUtils {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * The tag's UID as upper-case hex, two digits a byte, in the order Tag.getId() gives them (for an
	 * ISO 15693 tag the least significant byte first). This is the tagUid sent to the library
	 * service. A null id gives "".
	 */
	public static String toIdString(byte[] id) {
		if (id == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(id.length * 2);
		for (byte b : id) {
			sb.append(HEX[(b >> 4) & 0x0F]);
			sb.append(HEX[b & 0x0F]);
		}
		return sb.toString();
	}
}
