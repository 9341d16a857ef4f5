/*
 * Keeps library card data in a local SQLite table. insertCard adds a row, and getCards returns the
 * first row as a LibCard, or null when the table is empty. The user number is encrypted with a key
 * from the device id before storing and decrypted on reading; if either step throws one of the
 * caught exceptions, the value passes through unchanged. Each operation opens the writable
 * database into the shared db field and closes it before returning.
 */
package app.userdb;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;

import app.crypto.AesCipher;
import app.model.LibCard;

import helper.LibUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class UserCardDatabase extends SQLiteOpenHelper {

	private static String DB_NAME = "userLibCard";
	/**
	 * onUpgrade does nothing, so raising this number leaves the existing table as it is.
	 */
	private static final Integer DB_VERSION = 1;
	/**
	 * Set only by openWritable; calling closeDatabase on a helper that was never opened throws
	 * NullPointerException.
	 */
	private SQLiteDatabase db;

	public UserCardDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public void closeDatabase() {
		db.close(); // Closing database connection
	}

	public void clearCards() {
		this.openWritable();
		// A null where clause deletes every row.
		db.delete("lib_user_cards_tbl", null, null);
		this.closeDatabase();
	}

	public LibCard getCards(Activity activity) {
		this.openWritable();
		LibCard card = null;
		// There is no ORDER BY or LIMIT; only the first row returned is read.
		Cursor cursor = db.rawQuery("select default_yn, lib_user_no, user_name, barcode_card_image, qr_card_image, user_no_show_yn from lib_user_cards_tbl", null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			card = new LibCard();
			String libUserNo = cursor.getString(cursor.getColumnIndex("lib_user_no"));
			// decrypt the user no
			try {
				// Decrypting needs the same device id that was used at insert; on failure, the
				// stored text is returned as the number.
				libUserNo = AesCipher.decrypt(LibUtils.getDeviceId(activity), libUserNo);
			} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException e) {
				// keep the value as stored
			}
			card.setDefaultYn(cursor.getString(cursor.getColumnIndex("default_yn")));
			card.setUserNo(libUserNo);
			card.setUserName(cursor.getString(cursor.getColumnIndex("user_name")));
			card.setShowUserNo(cursor.getString(cursor.getColumnIndex("user_no_show_yn")));

			byte[] barBlob = cursor.getBlob(cursor.getColumnIndex("barcode_card_image"));
			if (barBlob!=null) {
				card.setBarcodeImage(BitmapFactory.decodeByteArray(barBlob,0,barBlob.length));
				// The barcode keeps both the decoded bitmap and the raw bytes, while the QR image
				// keeps only the bitmap.
				card.setBarcodeData(barBlob);
			}
			
			byte[] qrBlob = cursor.getBlob(cursor.getColumnIndex("qr_card_image"));
			if (qrBlob!=null) {
				card.setCardImage(BitmapFactory.decodeByteArray(qrBlob, 0, qrBlob.length));
			}
		}
		if (cursor != null) cursor.close();
		this.closeDatabase(); // Closing database connection
		return card;
	}

	public void insertCard(Activity activity, String userName, String userNo, String def, String ynNo, byte[] barcodeImage, byte[] qrImage) {
		this.openWritable();
		
		// encrypt the user no
		try {
			userNo = AesCipher.encrypt(LibUtils.getDeviceId(activity), userNo);
		} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException e) {
			// the value is stored as given
		}

		ContentValues values = new ContentValues();
		values.put("default_yn", def);
		values.put("user_name", userName);
		values.put("lib_user_no", userNo);
		values.put("user_no_show_yn", ynNo);
		values.put("barcode_card_image", barcodeImage);
		values.put("qr_card_image", qrImage);

		// Adds a row and never replaces one. Because getCards reads only the first row, clearCards
		// is needed before storing a new card.
		db.insert("lib_user_cards_tbl", null, values);

		this.closeDatabase();
	}

	public void openWritable() {
		db = this.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS keeps a repeat run from failing on an existing table.
		String CREATE_TABLE = "CREATE TABLE if not exists lib_user_cards_tbl (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "default_yn TEXT,user_name TEXT,lib_user_no TEXT,user_no_show_yn TEXT,"
				+ "barcode_card_image BLOB,qr_card_image BLOB);";
		db.execSQL(CREATE_TABLE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int v1, int v2) {

	}
}
