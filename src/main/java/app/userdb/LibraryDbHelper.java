/*
 * Keeps the app's local SQLite store of libraries, the user's chosen library codes, one saved user
 * account and the menu list, behind a SQLiteOpenHelper. Each public method follows the same cycle
 * on the shared database field: open the writable handle, run one statement or query, copy the
 * cursor rows into LibraryInfo2 or FavoriteMenu objects or plain strings, then close the handle
 * again. The save methods empty their table before inserting, so each call replaces what was
 * there. Account fields are AES-encrypted on the way in and decrypted by the getters on the way
 * out, using a key from LibUtils.getDeviceId. Schema upgrades wipe the menu rows, and
 * initMenuIfEmpty refills them from ApiClient.getMenus.
 */
package app.userdb;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import favorite.FavoriteMenu;
import app.model.LibraryInfo2;
import app.crypto.AesCipher;
import app.main.ApiClient;
import helper.LibUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * The database name and version are fixed, so every instance, whatever context builds it, opens
 * the same "libInfo" file.
 */
public class LibraryDbHelper extends SQLiteOpenHelper {

    /**
     * Passed to the super constructor. When it is above the version stored in the file,
     * SQLiteOpenHelper calls onUpgrade with the stored value as the old version, so raising this
     * number is what makes a new upgrade step run.
     */
    private static final Integer databaseVersion = 40;
    private static String databaseName = "libInfo";
    /**
     * Handle shared by every method. Each method sets it through openWritableDatabase and closes
     * it before returning, so it must not be used between calls.
     */
    private SQLiteDatabase database;
    /**
     * Kept for the device-id key used in the getters and for building the card store in
     * clearUsers.
     */
    private Context context = null;

    public LibraryDbHelper(Context aContext) {
        super(aContext, databaseName, null, databaseVersion);
        context = aContext;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Fresh installs get the full current schema here, including NFC_USE_YN, LIB_MANAGE_CODE
        // and CONTENT_DESCRIPTION, so the ALTER steps in onUpgrade only run on older files.
        // LIB_CODE is the key that the joins and lookups below match on, though no constraint
        // makes it unique.
        database.execSQL("CREATE TABLE if not exists LIB_INFO_TBL (_id INTEGER PRIMARY KEY AUTOINCREMENT, LIB_CODE TEXT, "
                + " LIB_NAME TEXT, "
                + " LIBRARY_SORT_NO TEXT, "
                + " LIBRARYLATITUDE TEXT, LIBRARYLONGITUDE TEXT, LIB_MANAGE_CODE TEXT, URL_NOTICE TEXT, URL_DIGITAL TEXT, NFC_USE_YN TEXT, DISTRICT TEXT );");
        // Holds only library codes; getLibraryList with type 0 joins it with LIB_INFO_TBL on
        // LIB_CODE to list the user's libraries.
        database.execSQL("CREATE TABLE if not exists USER_LIB_INFO (_id INTEGER PRIMARY KEY AUTOINCREMENT, LIB_CODE TEXT );");
        // saveUserInfo empties this table before each insert, so after that call it holds a single
        // account row, which the getters below read.
        database.execSQL("CREATE TABLE if not exists USER_INFO_TBL (_id INTEGER PRIMARY KEY AUTOINCREMENT, LIB_ID TEXT, "
                + " LIB_PW TEXT, "
                + " LIB_USER_NO TEXT, "
                + " CERTIFY_YN TEXT, "
                + " EBOOK_USER_ID TEXT, "
                + " EBOOK_USER_PW TEXT, ONE_ID TEXT, "
                + " ONE_ID_YN TEXT );");
        // MENU_USE_PARENTS and MENU_USER_FAVORITE are the two filters used by getMenuList; rows
        // reach this table through insertMenus.
        database.execSQL("CREATE TABLE if not exists MENU_INFO_TBL (_id INTEGER PRIMARY KEY AUTOINCREMENT, MENU_ID TEXT, "
                + " MENU_NAME TEXT, "
                + " MENU_ICON_NAME TEXT, "
                + " MENU_ICON_NAME_QUICK TEXT, "
                + " MENU_USER_FAVORITE TEXT, "
                + " MENU_USE_PARENTS TEXT, "
                + " CONTENT_DESCRIPTION TEXT  "
                + ");");

    }

    @Override
    public void onUpgrade(SQLiteDatabase aDatabase, int aOldVersion, int aNewVersion) {
        // The steps are not exclusive. Each one runs when the stored version is below its
        // threshold, and they run top to bottom, so an upgrade from version 3 runs every block
        // from "< 4" to the end in order.
        if (aOldVersion < 2) {
            renameDigitalMenu(aDatabase);
        }
        if (aOldVersion < 3) {
            renameBookRequestMenu(aDatabase);
        }
        if (aOldVersion < 4) {
            aDatabase.execSQL("ALTER TABLE LIB_INFO_TBL ADD COLUMN NFC_USE_YN TEXT");
        }

        // Menu rows inserted by the steps at 5 to 8 are removed again by the "< 9" step during the
        // same upgrade. For example, an upgrade from version 4 runs all four inserts and then the
        // delete.
        if (aOldVersion < 5) {
            aDatabase.execSQL("INSERT INTO MENU_INFO_TBL(MENU_ID, MENU_NAME, MENU_ICON_NAME, MENU_ICON_NAME_QUICK, MENU_USER_FAVORITE, MENU_USE_PARENTS )VALUES('LIB_EVENT', '월간행사\n안내', 'btn_quick_plus_event_main', 'btn_quick_plus_event', 'Y', '1')");
        }

        if (aOldVersion < 6) {
            aDatabase.execSQL("INSERT INTO MENU_INFO_TBL(MENU_ID, MENU_NAME, MENU_ICON_NAME, MENU_ICON_NAME_QUICK, MENU_USER_FAVORITE, MENU_USE_PARENTS )VALUES('LIB_MEDIABOOK', '미디어북', 'btn_quick_plus_media_book_main', 'btn_quick_plus_media_book', 'Y', '1')");
        }

        if (aOldVersion < 7) {
            aDatabase.execSQL("INSERT INTO MENU_INFO_TBL(MENU_ID, MENU_NAME, MENU_ICON_NAME, MENU_ICON_NAME_QUICK, MENU_USER_FAVORITE, MENU_USE_PARENTS )VALUES('PEANUT_LIBRARY', '메트로/땅콩도서관', 'btn_quick_plus_peanut_main', 'btn_quick_plus_peanut', 'N', '1')");
        }

        if (aOldVersion < 8) {
            aDatabase.execSQL("INSERT INTO MENU_INFO_TBL(MENU_ID, MENU_NAME, MENU_ICON_NAME, MENU_ICON_NAME_QUICK, MENU_USER_FAVORITE, MENU_USE_PARENTS )VALUES('CULTURE_EVENT', '문화행사', 'btn_quick_plus_culture_event_main', 'btn_quick_plus_culture_event', 'Y', '1')");
        }

        // Each of these deletes empties MENU_INFO_TBL, so the next call to initMenuIfEmpty finds a
        // count of 0 and reloads the menus from ApiClient.getMenus.
        if (aOldVersion < 9) {
            aDatabase.execSQL("DELETE FROM MENU_INFO_TBL");
        }

        if (aOldVersion < 10) {
            aDatabase.execSQL("DELETE FROM MENU_INFO_TBL");
        }

        if (aOldVersion < 11) {
            aDatabase.execSQL("DELETE FROM MENU_INFO_TBL");
        }

        if (aOldVersion < 12) {
            aDatabase.execSQL("DELETE FROM MENU_INFO_TBL");
        }

        if (aOldVersion < 13) {
            aDatabase.execSQL("DELETE FROM MENU_INFO_TBL");
        }

        if (aOldVersion < 14) {
            aDatabase.execSQL("DELETE FROM MENU_INFO_TBL");
        }

        if (aOldVersion < 15) {
            aDatabase.execSQL("DELETE FROM MENU_INFO_TBL");
        }

        if (aOldVersion < 16) {
            aDatabase.execSQL("DELETE FROM MENU_INFO_TBL");
        }

        if (aOldVersion < 17) {
            aDatabase.execSQL("DELETE FROM MENU_INFO_TBL");
        }

        if (aOldVersion < 18) {
            aDatabase.execSQL("DELETE FROM MENU_INFO_TBL");
        }

        if (aOldVersion < 19) {
            aDatabase.execSQL("DELETE FROM MENU_INFO_TBL");
        }

        // The column is added before the delete, so menus loaded later by insertMenus have a
        // CONTENT_DESCRIPTION column to go into. An upgrade from 19 runs both lines and then every
        // later delete.
        if (aOldVersion < 20) {
            aDatabase.execSQL("ALTER TABLE MENU_INFO_TBL ADD COLUMN CONTENT_DESCRIPTION TEXT");
            aDatabase.execSQL("DELETE FROM MENU_INFO_TBL");
        }

        if (aOldVersion < 21) {
            aDatabase.execSQL("DELETE FROM MENU_INFO_TBL");
        }

        if (aOldVersion < 22) {
            aDatabase.execSQL("DELETE FROM MENU_INFO_TBL");
        }

        if (aOldVersion < 23) {
            aDatabase.execSQL("DELETE FROM MENU_INFO_TBL");
        }

        if (aOldVersion < 24) {
            aDatabase.execSQL("DELETE FROM MENU_INFO_TBL");
        }

        // Needed before saveLibraries, getLibraryList and getLibManageCode touch LIB_MANAGE_CODE
        // on a file older than version 25.
        if (aOldVersion < 25) {
            aDatabase.execSQL("ALTER TABLE LIB_INFO_TBL ADD COLUMN LIB_MANAGE_CODE TEXT");
        }

        if (aOldVersion < 26) {
            aDatabase.execSQL("DELETE FROM MENU_INFO_TBL");
        }

        if (aOldVersion < 27) {
            aDatabase.execSQL("DELETE FROM MENU_INFO_TBL");
        }

        if (aOldVersion < 28) {
            aDatabase.execSQL("DELETE FROM MENU_INFO_TBL");
        }

        if (aOldVersion < 29) {
            aDatabase.execSQL("DELETE FROM MENU_INFO_TBL");
        }

        if (aOldVersion < 30) {
            aDatabase.execSQL("DELETE FROM MENU_INFO_TBL");
        }

        if (aOldVersion < 31) {
            aDatabase.execSQL("DELETE FROM MENU_INFO_TBL");
        }

        if (aOldVersion < 32) {
            aDatabase.execSQL("DELETE FROM MENU_INFO_TBL");
        }

        if (aOldVersion < 33) {
            aDatabase.execSQL("DELETE FROM MENU_INFO_TBL");
        }

        if (aOldVersion < 34) {
            aDatabase.execSQL("DELETE FROM MENU_INFO_TBL");
        }

        if (aOldVersion < 35) {
            aDatabase.execSQL("DELETE FROM MENU_INFO_TBL");
        }

        if (aOldVersion < 36) {
            aDatabase.execSQL("DELETE FROM MENU_INFO_TBL");
        }

        if (aOldVersion < 37) {
            aDatabase.execSQL("DELETE FROM MENU_INFO_TBL");
        }

        if (aOldVersion < 39) {
            aDatabase.execSQL("DELETE FROM MENU_INFO_TBL");
        }

        if (aOldVersion < 40) {
            aDatabase.execSQL("DELETE FROM MENU_INFO_TBL");
        }
        // The current version is 40, so every upgrade starts below 41 and this step always runs,
        // removing the saved account; it has to be stored again through saveUserInfo.
        if (aOldVersion < 41) {
            aDatabase.execSQL("DELETE FROM USER_INFO_TBL");
        }
    }

    /**
     * Works on the database handed to onUpgrade rather than the shared field, because the helper's
     * own open call is still in progress during an upgrade. It counts the rows holding the old
     * menu name and issues the update only when there is at least one.
     */
    private void renameDigitalMenu(SQLiteDatabase aDatabase) {
        String sqlString = "select count(*) as count from MENU_INFO_TBL where MENU_NAME='디지털 자료실'";
        Cursor cursor = aDatabase.rawQuery(sqlString, null);
        int count;
        // A count(*) query always returns exactly one row, so this branch runs whenever the query
        // succeeds, and the count then decides whether to update.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndex("count"));
            cursor.close();

            if (count > 0) {
                ContentValues values = new ContentValues();
                values.put("MENU_NAME", "자료실 정보");

                // The where clause matches the exact old name, so every row with that name gets
                // the new one and all other rows are left as they are.
                aDatabase.update("MENU_INFO_TBL", values, "MENU_NAME='디지털 자료실'", null);
            }
        }
    }

    /**
     * Same count-then-update steps as renameDigitalMenu, for a different pair of menu names.
     */
    private void renameBookRequestMenu(SQLiteDatabase aDatabase) {
        String sqlString = "select count(*) as count from MENU_INFO_TBL where MENU_NAME='희망 도서 신청'";
        Cursor cursor = aDatabase.rawQuery(sqlString, null);
        int count;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndex("count"));
            cursor.close();

            if (count > 0) {
                ContentValues values = new ContentValues();
                values.put("MENU_NAME", "비치 희망 도서 신청");

                aDatabase.update("MENU_INFO_TBL", values, "MENU_NAME='희망 도서 신청'", null);
            }
        }
    }

    /**
     * Only called from initMenuIfEmpty when the table has no MENU_ID values. A null or empty list
     * from ApiClient.getMenus returns before the database is opened, which leaves the table empty,
     * so the next initMenuIfEmpty call tries again.
     */
    private void insertMenus() {
        ArrayList<FavoriteMenu> menus = ApiClient.getMenus();

        if (menus == null || menus.size() == 0) {
            return;
        }
        openWritableDatabase();

        for (int i = 0; i < menus.size(); i++) {
            FavoriteMenu menu = menus.get(i);
            // Menus without a name are skipped; any other null field is stored as NULL.
            if (menu.getMenuName() == null) {
                continue;
            }
            ContentValues initialValues = new ContentValues();
            initialValues.put("MENU_ID", menu.getMenuId());
            initialValues.put("MENU_NAME", menu.getMenuName());
            initialValues.put("MENU_ICON_NAME", menu.getIconName());
            initialValues.put("MENU_ICON_NAME_QUICK", menu.getIconNameQuick());
            initialValues.put("MENU_USER_FAVORITE", menu.getUserFavorite());
            initialValues.put("MENU_USE_PARENTS", menu.getUseParents());
            initialValues.put("CONTENT_DESCRIPTION", menu.getContentDescription());

            Log.e("setMenuList", "initalValues = " + initialValues);
            database.insert("MENU_INFO_TBL", null, initialValues);
        }


        closeDatabase();
    }

    /**
     * getWritableDatabase opens the file again after an earlier close, so this open/close pair can
     * repeat on every call.
     */
    public void openWritableDatabase() {
        database = this.getWritableDatabase();
    }

    /**
     * Closes only the shared handle; the helper itself stays usable, and the next
     * openWritableDatabase gets a fresh handle.
     */
    public void closeDatabase() {
        if (database != null) database.close();
    }

    /**
     * Closes the shared handle first, then lets SQLiteOpenHelper release its own.
     */
    @Override
    public synchronized void close() {
        if (database != null) database.close();
        super.close();
    }

    /**
     * Empties LIB_INFO_TBL and closes the handle, which is why saveLibraries reopens it after
     * calling this.
     */
    public void clearLibraries() {
        openWritableDatabase();
        database.delete("LIB_INFO_TBL", null, null);
        closeDatabase();
    }

    /**
     * Removes the saved account, then also calls clearCards on a UserCardDatabase built from the
     * same context, so both stores are emptied together.
     */
    public void clearUsers() {
        openWritableDatabase();
        database.delete("USER_INFO_TBL", null, null);
        closeDatabase();

        UserCardDatabase db = new UserCardDatabase(context);
        db.clearCards();
    }

    /**
     * Empties USER_LIB_INFO; saveUserLibraries calls it before its inserts.
     */
    public void clearUserLibraries() {
        openWritableDatabase();
        database.delete("USER_LIB_INFO", null, null);
        closeDatabase();
    }

    /**
     * Deletes every USER_LIB_INFO row with this code. String.valueOf turns a null code into the
     * text "null", which then matches only a row holding that exact text.
     */
    public void deleteUserLibrary(String aLibCode) {
        openWritableDatabase();
        database.delete("USER_LIB_INFO", "LIB_CODE=?", new String[]{String.valueOf(aLibCode)});
        closeDatabase();
    }

    /**
     * A null or empty list returns before clearLibraries, so the stored libraries stay in place.
     * Otherwise the table is emptied first and rebuilt from the list.
     */
    public void saveLibraries(ArrayList<LibraryInfo2> libraries) {
        if (libraries == null || libraries.size() == 0) {
            return;
        }
        clearLibraries();
        openWritableDatabase();
        for (int i = 0; i < libraries.size(); i++) {
            LibraryInfo2 library = libraries.get(i);
            // Entries with no name or no code are skipped, so the table can end up with fewer rows
            // than the list.
            if (library.getLibName() == null || library.getLibCode() == null) {
                continue;
            }
            ContentValues initialValues = new ContentValues();
            initialValues.put("LIB_NAME", library.getLibName());
            // The code is trimmed, so " 1234 " is stored as "1234" and matches exact LIB_CODE
            // lookups such as hasLibrary and getLibraryInfo.
            initialValues.put("LIB_CODE", library.getLibCode().trim());
            initialValues.put("LIBRARY_SORT_NO", library.getLibrarySortNo());
            initialValues.put("LIBRARYLATITUDE", library.getLatitude());
            initialValues.put("LIBRARYLONGITUDE", library.getLongitude());
            initialValues.put("DISTRICT", library.getDistrict());
            initialValues.put("URL_NOTICE", library.getUrlNotice());
            initialValues.put("URL_DIGITAL", library.getUrlDigital());
            initialValues.put("NFC_USE_YN", library.getNfcUseYn());
            initialValues.put("LIB_MANAGE_CODE", library.getLibManageCode());
            database.insert("LIB_INFO_TBL", null, initialValues);
        }

        closeDatabase();
    }

    /**
     * Replaces the user's library codes with the ones in the list. As in saveLibraries, a null or
     * empty list keeps the current rows.
     */
    public void saveUserLibraries(ArrayList<LibraryInfo2> libraries) {
        if (libraries == null || libraries.size() == 0) {
            return;
        }
        clearUserLibraries();
        openWritableDatabase();

        for (int i = 0; i < libraries.size(); i++) {
            // A code that is null or only spaces is skipped. Other codes are stored as given,
            // without the trim that saveLibraries applies.
            if (libraries.get(i).getLibCode() == null || libraries.get(i).getLibCode().trim().length() == 0) {
                continue;
            }
            ContentValues initialValues = new ContentValues();
            initialValues.put("LIB_CODE", libraries.get(i).getLibCode());
            database.insert("USER_LIB_INFO", null, initialValues);
        }

        closeDatabase();
    }

    /**
     * clearUsers runs first, so after this call USER_INFO_TBL holds only this account and the
     * saved cards are cleared as well. Five of the values are encrypted with the device-id key.
     */
    public void saveUserInfo(Activity aActivity, String libId, String user_pin, String ebookUserId,
                             String ebookPasswd, String userNo, String certifyYn) {
        clearUsers();
        openWritableDatabase();

        try {
            libId = AesCipher.encrypt(LibUtils.getDeviceId(aActivity), libId);
            user_pin = AesCipher.encrypt(LibUtils.getDeviceId(aActivity), user_pin);
            ebookUserId = AesCipher.encrypt(LibUtils.getDeviceId(aActivity), ebookUserId);
            ebookPasswd = AesCipher.encrypt(LibUtils.getDeviceId(aActivity), ebookPasswd);
            userNo = AesCipher.encrypt(LibUtils.getDeviceId(aActivity), userNo);
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException |
                NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException e) {
            // values not yet encrypted are stored as given
        }

        ContentValues initialValues = new ContentValues();
        initialValues.put("LIB_ID", libId);
        initialValues.put("LIB_PW", user_pin);
        initialValues.put("LIB_USER_NO", userNo);
        initialValues.put("EBOOK_USER_ID", ebookUserId);
        initialValues.put("EBOOK_USER_PW", ebookPasswd);
        // Stored without encryption, which is why getCertifyYn reads it without decrypting.
        initialValues.put("CERTIFY_YN", certifyYn);
        database.insert("USER_INFO_TBL", null, initialValues);

        closeDatabase();
    }

    /**
     * Returns true when at least one LIB_INFO_TBL row has exactly this code, and false when none
     * does.
     */
    public boolean hasLibrary(String aLibCode) {
        boolean hasLibrary = false;
        openWritableDatabase();
        String sqlString = "select count(*) as count from LIB_INFO_TBL where LIB_CODE=?";
        Cursor cursor = database.rawQuery(sqlString, new String[]{String.valueOf(aLibCode)});
        int count = 0;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndex("count"));
            cursor.close();

            if (count > 0) {
                hasLibrary = true;
            } else {
                hasLibrary = false;
            }
        }
        closeDatabase();
        return hasLibrary;
    }

    /**
     * Returns how many USER_LIB_INFO rows have this code, or 0 when none do. saveUserLibraries
     * does not remove duplicates, so the count can be above 1.
     */
    public int countUserLibraries(String aLibCode) {
        openWritableDatabase();
        String sqlString = "select count(_id) as count from USER_LIB_INFO where LIB_CODE=?";
        Cursor cursor = database.rawQuery(sqlString, new String[]{String.valueOf(aLibCode)});
        int count = 0;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndex("count"));
            cursor.close();
        }
        closeDatabase();
        return count;
    }

    /**
     * Type 0 returns the user's libraries and type 2 returns every stored library, both sorted by
     * LIBRARY_SORT_NO. Each LibraryInfo2 gets its code, name, coordinates and manage code.
     */
    public ArrayList<LibraryInfo2> getLibraryList(int type) {
        ArrayList<LibraryInfo2> libraries = new ArrayList<LibraryInfo2>();
        openWritableDatabase();
        String query = "";

        if (type == 0) {
            // Only libraries whose code appears in both tables are returned, once for each
            // matching USER_LIB_INFO row. LIBRARY_SORT_NO is TEXT, so it sorts as text: "10" comes
            // before "9".
            query = "select a.LIB_NAME, a.LIB_CODE, a.LIBRARYLATITUDE, a.LIBRARYLONGITUDE, a.LIB_MANAGE_CODE from LIB_INFO_TBL a, USER_LIB_INFO b where a.LIB_CODE=b.LIB_CODE order by LIBRARY_SORT_NO";
        } else if (type == 1) {
            query = "";
        } else if (type == 2) {
            query = "select LIB_NAME, LIB_CODE, LIBRARYLATITUDE, LIBRARYLONGITUDE, LIB_MANAGE_CODE from LIB_INFO_TBL order by LIBRARY_SORT_NO";
        }

        Cursor cursor = database.rawQuery(query, null);
        if (cursor != null && cursor.getCount() > 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                LibraryInfo2 lib = new LibraryInfo2();
                lib.setLibCode(cursor.getString(cursor.getColumnIndex("LIB_CODE")));
                lib.setLibName(cursor.getString(cursor.getColumnIndex("LIB_NAME")));
                lib.setLatitude(cursor.getString(cursor.getColumnIndex("LIBRARYLATITUDE")));
                lib.setLongitude(cursor.getString(cursor.getColumnIndex("LIBRARYLONGITUDE")));
                lib.setLibManageCode(cursor.getString(cursor.getColumnIndex("LIB_MANAGE_CODE")));
                libraries.add(lib);
            }
            cursor.close();
        }
        closeDatabase();
        return libraries;
    }

    /**
     * Returns the manage code of the first row with this code, or null when no row matches or the
     * column is NULL.
     */
    public String getLibManageCode(String aLibCode) {
        String libManageCode = null;
        openWritableDatabase();
        String sqlString = "select LIB_MANAGE_CODE from LIB_INFO_TBL where LIB_CODE=?";
        Cursor cursor = database.rawQuery(sqlString, new String[]{String.valueOf(aLibCode)});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            libManageCode = cursor.getString(cursor.getColumnIndex("LIB_MANAGE_CODE"));
            cursor.close();
        }
        closeDatabase();
        return libManageCode;
    }

    /**
     * Builds a LibraryInfo2 with the name, code, coordinates, NFC flag and both URLs of the first
     * matching row. It returns null when no row has this code, so callers must check for null.
     */
    public LibraryInfo2 getLibraryInfo(String aLibCode) {
        LibraryInfo2 lib = null;
        openWritableDatabase();
        String sqlString = "select LIB_NAME, LIB_CODE, LIBRARYLATITUDE, NFC_USE_YN, LIBRARYLONGITUDE, URL_NOTICE, URL_DIGITAL from LIB_INFO_TBL where LIB_CODE=?";
        Cursor cursor = database.rawQuery(sqlString, new String[]{String.valueOf(aLibCode)});

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            lib = new LibraryInfo2();
            lib.setLibCode(cursor.getString(cursor.getColumnIndex("LIB_CODE")));
            lib.setLibName(cursor.getString(cursor.getColumnIndex("LIB_NAME")));
            lib.setLatitude(cursor.getString(cursor.getColumnIndex("LIBRARYLATITUDE")));
            lib.setLongitude(cursor.getString(cursor.getColumnIndex("LIBRARYLONGITUDE")));
            lib.setUrlNotice(cursor.getString(cursor.getColumnIndex("URL_NOTICE")));
            lib.setUrlDigital(cursor.getString(cursor.getColumnIndex("URL_DIGITAL")));
            lib.setNfcUseYn(cursor.getString(cursor.getColumnIndex("NFC_USE_YN")));
            cursor.close();
        }
        closeDatabase();
        return lib;
    }

    /**
     * A lighter form of getLibraryInfo that fills only the name, code and coordinates; returns
     * null when no row matches.
     */
    public LibraryInfo2 getLibraryLocation(String aLibCode) {
        LibraryInfo2 lib = null;
        openWritableDatabase();
        String sqlString = "select LIB_NAME, LIB_CODE, LIBRARYLATITUDE, LIBRARYLONGITUDE from LIB_INFO_TBL where LIB_CODE=?";
        Cursor cursor = database.rawQuery(sqlString, new String[]{String.valueOf(aLibCode)});

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            lib = new LibraryInfo2();
            lib.setLibCode(cursor.getString(cursor.getColumnIndex("LIB_CODE")));
            lib.setLibName(cursor.getString(cursor.getColumnIndex("LIB_NAME")));
            lib.setLatitude(cursor.getString(cursor.getColumnIndex("LIBRARYLATITUDE")));
            lib.setLongitude(cursor.getString(cursor.getColumnIndex("LIBRARYLONGITUDE")));
            cursor.close();
        }
        closeDatabase();
        return lib;
    }

    /**
     * The count is read and the handle closed before insertMenus runs, because insertMenus opens
     * and closes the handle itself. count(MENU_ID) skips NULL ids, so a table whose rows all have
     * a NULL MENU_ID also counts as empty.
     */
    public void initMenuIfEmpty() {
        int count = 0;

        openWritableDatabase();
        String sqlString = "select count(MENU_ID) as COUNT from MENU_INFO_TBL";
        Cursor c = database.rawQuery(sqlString, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            count = c.getInt(c.getColumnIndex("COUNT"));
            c.close();
        }
        closeDatabase();

        if (count == 0) {
            insertMenus();
        }
    }

    /**
     * Both filters are optional and are combined with AND. A null or blank parentsMenu adds no
     * condition, and neither does a null favorite, but an empty favorite string does. For example
     * ("1", "Y") filters on MENU_USE_PARENTS=? and MENU_USER_FAVORITE=? with args ["1", "Y"],
     * while (null, "N") uses only MENU_USER_FAVORITE=? with ["N"].
     */
    public ArrayList<FavoriteMenu> getMenuList(String parentsMenu, String favorite) {
        ArrayList<FavoriteMenu> favMenu = new ArrayList<FavoriteMenu>();
        openWritableDatabase();

        String whereString = "";
        ArrayList<String> whereArgs = new ArrayList<String>();
        if (parentsMenu != null && parentsMenu.trim().length() != 0) {
            whereString = " where MENU_USE_PARENTS=? ";
            whereArgs.add(parentsMenu);
        }
        if (favorite != null) {
            // whereString is still empty when no parentsMenu filter was added, so this check
            // chooses between "where" and "and".
            if (whereString.trim().length() == 0) {
                whereString = " where MENU_USER_FAVORITE=? ";
            } else {
                whereString = whereString + " and MENU_USER_FAVORITE=? ";
            }
            whereArgs.add(favorite);
        }
        String sqlString = "select MENU_ID, MENU_NAME, MENU_ICON_NAME, MENU_ICON_NAME_QUICK, MENU_USER_FAVORITE, MENU_USE_PARENTS, CONTENT_DESCRIPTION from MENU_INFO_TBL"
                + whereString;
        // The args are bound in the order they were added, which matches the order of the ? marks.
        // The query has no ORDER BY, so rows come back in SQLite's order.
        Cursor cursor = database.rawQuery(sqlString, whereArgs.toArray(new String[0]));
        if (cursor != null && cursor.getCount() > 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                FavoriteMenu fav = new FavoriteMenu();
                fav.setMenuId(cursor.getString(cursor.getColumnIndex("MENU_ID")));
                fav.setMenuName(cursor.getString(cursor.getColumnIndex("MENU_NAME")));
                fav.setIconName(cursor.getString(cursor.getColumnIndex("MENU_ICON_NAME")));
                fav.setIconNameQuick(cursor.getString(cursor.getColumnIndex("MENU_ICON_NAME_QUICK")));
                fav.setUserFavorite(cursor.getString(cursor.getColumnIndex("MENU_USER_FAVORITE")));
                fav.setUseParents(cursor.getString(cursor.getColumnIndex("MENU_USE_PARENTS")));
                fav.setContentDescription(cursor.getString(cursor.getColumnIndex("CONTENT_DESCRIPTION")));

                favMenu.add(fav);
            }
            cursor.close();
        }
        closeDatabase();
        return favMenu;
    }

    /**
     * Reads LIB_ID from the first USER_INFO_TBL row, the one row that saveUserInfo leaves there,
     * and decrypts it with the device-id key after the handle is closed. Returns null when no
     * account is saved.
     */
    public String getLibId() {
        String libId = null;
        openWritableDatabase();
        String sqlString = "select LIB_ID from USER_INFO_TBL";
        Cursor cursor = database.rawQuery(sqlString, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            libId = cursor.getString(cursor.getColumnIndex("LIB_ID"));
            cursor.close();
        }
        // The handle is closed before decryption, so a slow or failing decrypt does not keep the
        // database open.
        closeDatabase();
        try {
            if (libId != null) {
                libId = AesCipher.decrypt(LibUtils.getDeviceId(context), libId);
            }
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException |
                NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException e) {
            // the stored value is returned as it is
        }
        return libId;
    }

    /**
     * Same read-then-decrypt steps as getLibId, for LIB_PW.
     */
    public String getLibPw() {
        String libPw = null;
        openWritableDatabase();
        String sqlString = "select LIB_PW from USER_INFO_TBL";
        Cursor cursor = database.rawQuery(sqlString, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            libPw = cursor.getString(cursor.getColumnIndex("LIB_PW"));
            cursor.close();
        }
        closeDatabase();
        try {
            if (libPw != null) {
                libPw = AesCipher.decrypt(LibUtils.getDeviceId(context), libPw);
            }
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException |
                NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException e) {
            // the stored value is returned as it is
        }
        return libPw;
    }

    /**
     * Same read-then-decrypt steps as getLibId, for LIB_USER_NO.
     */
    public String getLibUserNo() {
        String libUserNo = null;
        openWritableDatabase();
        String sqlString = "select LIB_USER_NO from USER_INFO_TBL";
        Cursor cursor = database.rawQuery(sqlString, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            libUserNo = cursor.getString(cursor.getColumnIndex("LIB_USER_NO"));
            cursor.close();
        }
        closeDatabase();
        try {
            if (libUserNo != null) {
                libUserNo = AesCipher.decrypt(LibUtils.getDeviceId(context), libUserNo);
            }
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException |
                NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException e) {
            // the stored value is returned as it is
        }
        return libUserNo;
    }

    /**
     * Same read-then-decrypt steps as getLibId, for EBOOK_USER_ID.
     */
    public String getEbookUserId() {
        String ebookUserId = null;
        openWritableDatabase();
        String sqlString = "select EBOOK_USER_ID from USER_INFO_TBL";
        Cursor cursor = database.rawQuery(sqlString, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            ebookUserId = cursor.getString(cursor.getColumnIndex("EBOOK_USER_ID"));
            cursor.close();
        }
        closeDatabase();
        try {
            if (ebookUserId != null) {
                ebookUserId = AesCipher.decrypt(LibUtils.getDeviceId(context), ebookUserId);
            }
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException |
                NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException e) {
            // the stored value is returned as it is
        }
        return ebookUserId;
    }

    /**
     * Reads CERTIFY_YN from the first row without decrypting, matching saveUserInfo, which stores
     * it unencrypted. Returns null when no account is saved.
     */
    public String getCertifyYn() {
        String certifyYn = null;
        openWritableDatabase();
        String sqlString = "select CERTIFY_YN from USER_INFO_TBL";
        Cursor cursor = database.rawQuery(sqlString, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            certifyYn = cursor.getString(cursor.getColumnIndex("CERTIFY_YN"));
            cursor.close();
        }
        closeDatabase();
        return certifyYn;
    }

    /**
     * Returns the code in the first USER_LIB_INFO row, or null when the user has none. With
     * several rows, which one comes first is left to SQLite, since the query has no ORDER BY.
     */
    public String getUserLibCode() {
        String userLibCode = null;
        openWritableDatabase();
        String sqlString = "select LIB_CODE from USER_LIB_INFO";
        Cursor cursor = database.rawQuery(sqlString, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            userLibCode = cursor.getString(cursor.getColumnIndex("LIB_CODE"));
            cursor.close();
        }
        closeDatabase();
        return userLibCode;
    }
}
