package nfctag;

import java.io.ByteArrayOutputStream;

/**
 * The ISO/IEC 15693 (NfcV) security release of a library tag without an access password
 * (NfcActivity's stage 3): the standard Write AFI command setting the AFI of a library item on loan.
 */
public class CardCommand {

	/** Write AFI, an optional ISO 15693 command. */
	private static final byte CMD_WRITE_AFI = (byte) 0x27;

	/** The AFI of a library item that is on loan (ISO 28560); 0x07 marks an item kept in the library. */
	private static final byte AFI_ON_LOAN = (byte) 0xC2;

	/**
	 * Flags, Write AFI, the UID when the Address flag is set (Tag.getId() order), then the AFI.
	 */
	public static byte[] buildCommand(byte flags, byte[] uid) {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(flags);
		frame.write(CMD_WRITE_AFI);
		if ((flags & CardCrypto.FLAG_ADDRESS) != 0 && uid != null) {
			frame.write(uid, 0, uid.length);
		}
		frame.write(AFI_ON_LOAN);
		return frame.toByteArray();
	}
}
