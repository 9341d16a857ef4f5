/*
 * Reads NFC-V library tags while this activity is in front. onResume registers foreground
 * dispatch, so scans come back to this single-top instance through onNewIntent, which updates the
 * background image and calls handleTagIntent. The shared static AppState.stage picks the
 * behaviour. onCreate sets it to 9, where a scan only reads the tag id and opens the book detail
 * screen. In stages 1 and 3 a scan must match lastTagId, sends one command, and shows the
 * completion dialog when the response flags are zero. onPause turns dispatch off.
 */
package kr.co.obrinex.common.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import eco.app.suwonlibrary.R;
import eco.app.suwonlibrary.activity.plus.LibPlusNFCBookDetailActivity;

import nfctag.CardCommand;
import nfctag.CardCrypto;
import nfctag.TagUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import helper.LibUtils;

import app.state.AppState;

public class NfcActivity extends Activity {

    /**
     * Set by each stage-9 read; in the other stages a scanned tag must match it or no command is
     * sent.
     */
    private String lastTagId = "";
    private NfcAdapter nfcAdapter = null;

    /**
     * Passed as the "nfcType" extra to the book detail activity.
     */
    private final String nfcType = "ECO_01";
    private String userNo = null;

    /**
     * Counts non-zero response flags for the life of this instance and is never reset, so the
     * third failure and every later one show the error alert.
     */
    private int failCount = 0;
    /**
     * Comes from the "isResult" extra and only selects the background image.
     */
    boolean isResult = false;

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.layoutClose) {
                finish();
            }
        }
    };

    public NfcActivity() {

    }

    private void handleTagIntent(Intent intent) {

        // Only the three NFC discovery actions are handled; any other intent is ignored.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {

            boolean isPass = false;

            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            // NfcV.get returns null for tags without NfcV support, so those get the "not
            // recognized" alert.
            NfcV nfcV = NfcV.get(tag);
            if (nfcV == null) {
                LibUtils.showAlert(this, "알림", "태그가 인식 되지 않았습니다.\n다시 시도하여 주십시오.", "확인");
                return;
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // One flag byte is shared by both command builders below.
            byte flag = CardCrypto.buildFlags(false, false, true, false, false, false, false, false);

            try {
                // The stage-9 branch returns before connect, so reading an id never sends a
                // command to the tag.
                if (AppState.stage == 9) {
                    String newTagId = TagUtils.toIdString(nfcV.getTag().getId());
                    lastTagId = newTagId;
                    if (newTagId != null) {
                        if (newTagId == null || newTagId.trim().length() == 0) {
                            LibUtils.showAlert(this, "알림", "태그가 인식 되지 않았습니다.\n다시 시도하여 주십시오.", "확인");
                        } else {
                            Intent i = new Intent(this, LibPlusNFCBookDetailActivity.class);
                            i.putExtra("userNo", userNo);
                            i.putExtra("tagId", newTagId);
                            i.putExtra("nfcType", nfcType);
                            startActivity(i);
                        }
                    }
                    return;
                }


                // Ids are compared after trimming; on a mismatch the user is told to scan the
                // borrowed book's tag, and nothing is sent.
                if (lastTagId != null) {
                    if (!lastTagId.trim().equals(TagUtils.toIdString(nfcV.getTag().getId()).trim())) {
                        LibUtils.showAlert(this, "알림", "대출처리한 도서와 다른 도서가 인식 되었습니다.\n대출처리한 도서의 태그를 인식하여야 보안 해제가 됩니다.", "확인");
                        return;
                    }
                }

                // Only stages 1 and 3 add bytes to bos before it is transmitted.
                switch (AppState.stage) {
                    case 1:
                        byte ACCESS_PASSWORD = (byte) 0xD7;
                        // 보안해제
                        byte[] cmd = CardCrypto.buildSecurityCommand(flag, nfcV.getTag().getId(), ACCESS_PASSWORD);
                        bos.write(cmd);
                        break;
                    case 3:
                        bos.write(CardCommand.buildCommand(flag, nfcV.getTag().getId()));
                        break;
                }

                // There is one connect and one transceive. The finally block closes the connection
                // whether transceive returned or threw.
                nfcV.connect();
                nfcV.transceive(bos.toByteArray());

                // Zero response flags mean success; any other value counts toward failCount
                // instead of showing the dialog.
                if (nfcV.getResponseFlags() == 0x00) {
                    showCompleteDialog();
                } else {

                    failCount++;
                    if (failCount >= 3) {
                        String errorMessage = "NFC를 이용한 인식 중 알 수 없는 오류가 발생했습니다.\n도서의 대출은 완료 되었으나, 보안 해제가 되지 않았습니다.\n도서관 직원에게 문의 바랍니다.";
                        LibUtils.showAlert(this, "알림", errorMessage, "확인");
                    }

                }

                // Reached once transceive returns, whatever the response flags; only an
                // IOException leads to the "not recognized" alert below.
                isPass = true;

            } catch (IOException e) {
                System.out.println("예외 발생");
                isPass = false;
            } finally {
                if (nfcV.isConnected()) try {
                    nfcV.close();
                } catch (IOException e) {
                    System.out.println("예외 발생");
                }
            }

            if (!isPass) {
                LibUtils.showAlert(this, "알림", "태그가 인식 되지 않았습니다.\n다시 시도하여 주십시오.", "확인");
            }
        }
    }

    private void showCompleteDialog() {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("알림");
            builder.setMessage("도서의 대출과 보안 해제가 완료 되었습니다.");
            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            // Opens the wireless settings and finishes only when the device reports an NFC
            // adapter; otherwise it just closes the dialog.
            builder.setNeutralButton("NFC 설정 가기", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
                    NfcAdapter adapter = manager.getDefaultAdapter();
                    if (adapter != null) {
                        startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                        finish();
                    }
                }
            });
            builder.create();
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            System.out.println("예외 발생");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_nfc);

        findViewById(R.id.layoutLogo).setVisibility(View.GONE);

        // Kept so it can be forwarded to the book detail screen on a stage-9 scan.
        if (getIntent().hasExtra("userNo")) {
            userNo = getIntent().getStringExtra("userNo");
        }

        if (getIntent().hasExtra("isResult")) {
            isResult = getIntent().getBooleanExtra("isResult", false);
        }

        if(isResult){
            findViewById(R.id.viewBackImage).setBackgroundResource(R.drawable.bg_nfc_security);
        }else{
            findViewById(R.id.viewBackImage).setBackgroundResource(R.drawable.bg_nfc_read);
        }

        findViewById(R.id.layoutTitle).setBackgroundResource(R.drawable.bg_top_none);
        ((TextView) findViewById(R.id.textMenuTitle)).setText("태그인식");
        findViewById(R.id.LayoutMyLibBtn).setVisibility(View.INVISIBLE);
        findViewById(R.id.layoutClose).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutClose).setOnClickListener(closeClickListener);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Each creation of this activity puts the shared stage back to 9, the id-reading branch of
        // handleTagIntent.
        AppState.stage = 9;
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // Without the extra, isResult keeps its previous value and the same background is
        // reapplied.
        if (intent.hasExtra("isResult")) {
            isResult = intent.getBooleanExtra("isResult", false);
        }

        if(isResult){
            findViewById(R.id.viewBackImage).setBackgroundResource(R.drawable.bg_nfc_security);
        }else{
            findViewById(R.id.viewBackImage).setBackgroundResource(R.drawable.bg_nfc_read);
        }

        // Makes getIntent return the latest tag intent rather than the one that created the
        // activity.
        setIntent(intent);

        handleTagIntent(intent);
    }

    @Override
    public void onPause() {

        super.onPause();
        // Pairs with enableForegroundDispatch in onResume; Android allows foreground dispatch only
        // while the activity is resumed.
        nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    public void onResume() {

        super.onResume();

        // SINGLE_TOP sends tag intents to this instance's onNewIntent instead of starting a new
        // activity. FLAG_MUTABLE lets the system fill in the tag extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);

        try {
            ndef.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }

        IntentFilter[] intentFilters = new IntentFilter[]{ndef};
        // The tech list holds only NfcV, matching the only tag type handleTagIntent can process.
        String[][] techList = new String[][]{new String[]{NfcV.class.getName()}};

        nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, techList);
    }
}
