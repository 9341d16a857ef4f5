package support;

import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

/**
 * A library book's NFC tag (ISO 15693, NfcV) answering the app's frames as the tag would: a Write AFI (the
 * security release, nfctag.CardCommand) addressed to its own UID gets response flags 0; the tag stays silent
 * to any other frame, which the app sees as an IOException. Robolectric's own NfcV has no tag to talk to.
 */
@Implements(NfcV.class)
public class ShadowNfcV extends ShadowBasicTagTechnology {
	@RealObject private NfcV nfcV;

	/** The tag whose Tag.getId() bytes are the given hex, in order (TagUtils.toIdString gives the hex back). */
	public static Tag bookTag(String hex) {
		byte[] id = new byte[hex.length() / 2];
		for (int i = 0; i < id.length; i++) id[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		Bundle extras = new Bundle();
		extras.putByte(NfcV.EXTRA_RESP_FLAGS, (byte) 0);
		extras.putByte(NfcV.EXTRA_DSFID, (byte) 0);
		return Tag.createMockTag(id, new int[] {TagTechnology.NFC_V}, new Bundle[] {extras}, 1L);
	}

	@Implementation
	protected byte[] transceive(byte[] frame) throws IOException {
		if (!isConnected()) throw new IllegalStateException("Call connect() first!");
		byte[] uid = nfcV.getTag().getId();
		if (frame.length == 11 && (frame[0] & 0x20) != 0 && frame[1] == 0x27 && Arrays.equals(Arrays.copyOfRange(frame, 2, 10), uid)) {
			return new byte[] {0};
		}
		throw new IOException("Transceive failed");
	}
}
