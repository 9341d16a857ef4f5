package nfctag;

import java.io.ByteArrayOutputStream;

/**
 * ISO/IEC 15693 (NfcV) request frames: the request-flags byte, and the security release of a tag
 * whose security bit is protected by an access password (NfcActivity's stage 1).
 * A frame is: flags, command code, [IC manufacturer code for a custom command], [the 8-byte UID when
 * the Address flag is set, in Tag.getId() order, least significant byte first], parameters.
 */
public class CardCrypto {

	/** Address flag (b6): the frame carries the UID and only that tag answers. */
	static final int FLAG_ADDRESS = 0x20;

	/** Custom command (ISO 15693 codes A0h-DFh): release the tag's EAS security bit. */
	private static final byte CMD_RELEASE_SECURITY = (byte) 0xA3;

	/**
	 * The request-flags byte from its eight bits, b8 first: b8 RFU, b7 Option, b6 Address, b5 Select,
	 * b4 Protocol extension, b3 Inventory, b2 Data rate, b1 Sub-carrier.
	 */
	public static byte buildFlags(boolean b8, boolean b7, boolean b6, boolean b5, boolean b4, boolean b3, boolean b2, boolean b1) {
		boolean[] bits = {b1, b2, b3, b4, b5, b6, b7, b8};
		int flags = 0;
		for (int i = 0; i < bits.length; i++) {
			if (bits[i]) {
				flags |= 1 << i;
			}
		}
		return (byte) flags;
	}

	/**
	 * The security-release frame: flags, the custom command, the manufacturer code read from the UID
	 * (its second most significant byte), the UID when addressed, then the access password.
	 */
	public static byte[] buildSecurityCommand(byte flags, byte[] uid, byte accessPassword) {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(flags);
		frame.write(CMD_RELEASE_SECURITY);
		frame.write(uid != null && uid.length == 8 ? uid[6] : 0);
		if ((flags & FLAG_ADDRESS) != 0 && uid != null) {
			frame.write(uid, 0, uid.length);
		}
		frame.write(accessPassword);
		return frame.toByteArray();
	}
}
