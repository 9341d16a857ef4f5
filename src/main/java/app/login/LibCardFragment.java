/*
 * Shows a library membership card popup with loan and reservation counts, member status and a
 * barcode, plus logout and a family-member picker. onCreateView starts two background tasks:
 * LoadCardTask fetches the member's loan status from a web service and falls back to the locally
 * stored card, and LoadFamilyTask fetches the family list that feeds the picker. Both tasks share
 * the progress layout and the ready flag, which blocks logout and card taps while a load runs.
 * Picking a family member stores that member's details in string preferences and reloads the card,
 * and the card task prefers that stored number. Screen brightness is raised to full for barcode
 * scanning when the app may write system settings, and onDestroyView restores the saved system
 * value.
 */
package app.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.fragment.FragmentNavigator;
import app.library.parse.LibraryResponseParser;
import app.main.MainActivity;
import app.model.UserLoanStatus;
import app.model.FamilyMember;
import app.model.LibCard;
import api.ApiResponse;
import app.userdb.LibraryDbHelper;
import app.userdb.UserCardDatabase;
import helper.LibUtils;

import eco.app.suwonlibrary.R;
import eco.app.suwonlibrary.activity.popup.LibCardOnTopActivity;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

// popup_lib_card 레이아웃을 사용하는 도서관 회원증 팝업 프래그먼트
public class LibCardFragment extends DialogFragment {

    // 로딩 레이아웃
    private LinearLayout progressLayout = null;

    // 상태 정보 영역
    private TextView loanCountText = null;
    private TextView reserveCountText = null;
    private TextView myStatusText = null;
    private TextView myStatusMsgText = null;
    private TextView loanStatusText = null;

    // 회원 카드 레이아웃
    private LinearLayout cardLayout = null;

    private ImageView barcodeImage = null;
    private TextView userNameText = null;
    private TextView userNoText = null;

    /**
     * Last system brightness read from settings, on the 0 to 255 scale; onDestroyView converts it
     * back to the 0 to 1 window scale.
     */
    private float savedBrightness = 0;

    private int retryCount = 0;

    // 닫기 버튼
    private View closeImage = null;

    /**
     * Local card store: a successful load replaces its contents, and a failed server response
     * reads the card back from it.
     */
    private UserCardDatabase cardStore = null;

    /**
     * Shared by both load tasks: each sets it false in onPreExecute and true in onPostExecute, so
     * it turns true as soon as either task finishes.
     */
    private boolean ready = true;

    private Button familySpinner = null;
    /**
     * Family list from the last LoadFamilyTask result, in the same order as the names shown by the
     * picker.
     */
    private ArrayList<FamilyMember> familyMembers = null;

    private LibraryDbHelper userPrefs = null; // 사용자정보 설정

    /**
     * An AsyncTask instance can run only once, so this one is created with the fragment and
     * executed a single time in onCreateView.
     */
    private LoadFamilyTask familyLoadTask = new LoadFamilyTask();
    /**
     * Holds whichever card load ran last, so onDestroyView can cancel it.
     */
    private AsyncTask<String, Integer, LibCard> cardLoadTask = null;

    /**
     * Lists family names; the tapped index is used directly into familyMembers because both lists
     * were built in the same order in LoadFamilyTask.onPostExecute.
     */
    private void showFamilyPicker(final String[] users) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("가족회원리스트")
                .setItems(users, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (familyMembers.size() == 0)
                            return;

                        String selectedUserNo = familyMembers.get(which).getUserNo();

                        // Saves the chosen member's id, password, name, number and record key.
                        // LoadCardTask reads the number back and lets it override any argument,
                        // and later loads also use it.
                        LibUtils.putStringPref(getContext(), getResources().getString(R.string.family_user_id), familyMembers.get(which).getUserId());
                        LibUtils.putStringPref(getContext(), getResources().getString(R.string.family_user_pw), familyMembers.get(which).getUserPw());
                        LibUtils.putStringPref(getContext(), getResources().getString(R.string.family_user_name), familyMembers.get(which).getUserName());
                        LibUtils.putStringPref(getContext(), getResources().getString(R.string.family_user_no), familyMembers.get(which).getUserNo());
                        LibUtils.putStringPref(getContext(), getResources().getString(R.string.family_user_reckey), familyMembers.get(which).getRecKey());

                        // Reloads the card for the chosen member while keeping a reference so it
                        // can be cancelled when the view is destroyed.
                        cardLoadTask = new LoadCardTask().execute(selectedUserNo);

                    }
                });

        Dialog d = builder.create();
        d.show();
    }

    private void showLogoutDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("알림");
        builder.setMessage("로그아웃 하시겠습니까?");
        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, int id) {

                dialog.dismiss();

                // Clears the stored users, so LoadFamilyTask and a no-argument LoadCardTask find
                // no user number and make no request.
                LibraryDbHelper libDB = new LibraryDbHelper(getActivity().getBaseContext());
                libDB.clearUsers();

                // Blanks every family preference; LoadCardTask only overrides the user number when
                // the stored family number is not empty.
                LibUtils.putStringPref(getActivity().getBaseContext(), getResources().getString(R.string.family_user_id), "");
                LibUtils.putStringPref(getActivity().getBaseContext(), getResources().getString(R.string.family_user_pw), "");
                LibUtils.putStringPref(getActivity().getBaseContext(), getResources().getString(R.string.family_user_name), "");
                LibUtils.putStringPref(getActivity().getBaseContext(), getResources().getString(R.string.family_user_no), "");
                LibUtils.putStringPref(getActivity().getBaseContext(), getResources().getString(R.string.family_user_reckey), "");

                // Closes the card popup first, then asks the host activity to refresh its login
                // button.
                dismiss();

                ((MainActivity)getActivity()).updateLoginButton();
            }
        });

        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.create();
        builder.show();

    }

    /**
     * One listener serves logout, card tap and close, switching on the view id.
     */
    private View.OnClickListener clickHandler = new View.OnClickListener() {

        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.btnLogout: {

                    if(! ready) return; // 작업 중이면 무시

                    showLogoutDialog();

                }

                break;

                case R.id.layoutCard: {

                    // A null tag means showCard has not run yet, because showCard sets the tag to
                    // the loaded card as its last step.
                    if(! ready || v.getTag() == null) return; // 작업 중이면 무시

                    // The card can have no barcode bytes, for example when the server returned no
                    // barcode or the stored card had none, so an alert is shown instead.
                    if (((LibCard) v.getTag()).getBarcodeData() == null) {

                        LibUtils.showAlert(getActivity(), "알림", "바코드가 다운로드 되지 않았습니다.", "확인");
                        return;
                    }

                    // Opens the barcode in a separate activity, passing the decoded barcode bytes
                    // as an extra.
                    Intent i = new Intent(getActivity(), LibCardOnTopActivity.class);
                    i.putExtra(LibCardOnTopActivity.EXTRA_BARCODE, ((LibCard) v.getTag()).getBarcodeData());
                    startActivity(i);

                }

                break;

                case R.id.imageClose: {

                    dismiss(); // 닫기
                }

                break;

            }

        }

    };

    @Override
    public void onResume() {
        super.onResume();

        // Write-settings permission is checked only on M and later; below M the branch pops the
        // fragment back stack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 마시멜로 이상 버전
            // 마시멜로 이상 버전에서는 사용자로부터 권한을 직접 획득해야 함
            // 바코드 인식을 위해 화면 밝기를 최대로 설정함
            if (Settings.System.canWrite(getContext())) {

                try {
                    // Saves the current system brightness first so onDestroyView can put it back,
                    // then sets the window brightness to full (1.0).
                    savedBrightness = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);

                    WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                    lp.screenBrightness = 1.0f;
                    getActivity().getWindow().setAttributes(lp);

                } catch (Settings.SettingNotFoundException e) {

                }

            }

        } else {

            FragmentNavigator.popBackStack(getActivity());

        }

        Runnable task = new Runnable(){
            @Override
            public void run() {
            }
        };

        ScheduledExecutorService worker =
                Executors.newSingleThreadScheduledExecutor();
        worker.schedule(task, 3000, TimeUnit.MILLISECONDS);
        worker.shutdown();

    }

    @Override
    public void onStart() {
        super.onStart();

        // Dialog windows exist only once the fragment is started, so the animation is set here and
        // not in onCreate.
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();

        window.setWindowAnimations(R.style.PopDialogTheme); // 애니메이션 부여
    }

    /**
     * Copies each card field into its view, writing an empty string for null fields, then stores
     * the card as the tag the card click handler reads.
     */
    public void showCard(LibCard card) {

        if (card == null) return;

        if (card.getBarcodeImage() != null)
            barcodeImage.setImageBitmap(card.getBarcodeImage());

        // Only a value of y (any case) shows the number in clear text; null or any other value
        // masks it with password dots.
        if (card.getShowUserNo() != null && card.getShowUserNo().equalsIgnoreCase("y")) // y : 번호 표시, 그 외 : 가림 표시
            userNoText.setTransformationMethod(null);
        else
            userNoText.setTransformationMethod(new PasswordTransformationMethod());

        if (card.getUserName() != null)
            userNameText.setText(card.getUserName());
        else
            userNameText.setText("");

        if (card.getUserNo() != null)
            userNoText.setText(card.getUserNo());
        else
            userNoText.setText("");

        if (card.getLoanCount() != null)
            loanCountText.setText(card.getLoanCount());
        else
            loanCountText.setText("");

        if (card.getReserveCount() != null)
            reserveCountText.setText(card.getReserveCount());
        else
            reserveCountText.setText("");

        if (card.getStatus() != null) {
            myStatusText.setText(card.getStatus());

            // Any status text without the normal keyword is shown in red; a null status clears the
            // text but keeps the previous color.
            if (!card.getStatus().contains("정상"))
                myStatusText.setTextColor(Color.RED);
            else
                myStatusText.setTextColor(Color.parseColor("#000000"));
        } else
            myStatusText.setText("");

        if (card.getStatusMessage() != null)
            myStatusMsgText.setText(card.getStatusMessage());
        else
            myStatusMsgText.setText("");

        cardLayout.setTag(card);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Shows the host activity's dimmed background; onDetach hides it again.
        if(getActivity() != null) ((MainActivity)getActivity()).showPopupBg();

        // 접근성 데스크립션
        AccessibilityManager am = (AccessibilityManager) getActivity()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);

        // Sends an announcement only while an accessibility service is enabled, so screen readers
        // say that the popup opened.
        boolean isAccessibilityEnabled  = am.isEnabled();
        if(isAccessibilityEnabled)
        {
            AccessibilityEvent event = AccessibilityEvent.obtain();
            event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            event.getText().add("모바일 회원증 팝업 창 열림");
            am.sendAccessibilityEvent(event);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 팝업 스타일 지정
        setStyle(STYLE_NO_TITLE, android.R.style.Theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Makes the dialog window transparent so only the inflated card layout is visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // 배경 투명 처리

        View v = inflater.inflate(R.layout.popup_lib_card, container); // 회원증 팝업 화면 부착

        progressLayout = (LinearLayout) v.findViewById(R.id.layoutProgress);
        loanCountText = (TextView) v.findViewById(R.id.textLoanCount);
        reserveCountText = (TextView) v.findViewById(R.id.textReserveCount);
        cardLayout = (LinearLayout) v.findViewById(R.id.layoutCard);

        myStatusText = (TextView) v.findViewById(R.id.textMyStatus);
        myStatusMsgText = (TextView) v.findViewById(R.id.textMyStatusMsg);

        barcodeImage = (ImageView) v.findViewById(R.id.imageBarcode);

        userNameText = (TextView) v.findViewById(R.id.textUserName);
        userNoText = (TextView) v.findViewById(R.id.textUserNo);

        familySpinner = (Button) v.findViewById(R.id.spinner_family);

        closeImage = v.findViewById(R.id.imageClose);

        closeImage.setOnClickListener(clickHandler);

        v.findViewById(R.id.btnLogout).setOnClickListener(clickHandler);

        cardLayout.setOnClickListener(clickHandler);

        // Both helpers must exist before the tasks start, because LoadCardTask reads cardStore
        // from its background thread.
        userPrefs = new LibraryDbHelper(getActivity().getBaseContext());

        cardStore = new UserCardDatabase(getActivity().getBaseContext());

        // Starts with no argument, so the task takes the user number from the database unless a
        // family number is stored.
        cardLoadTask = new LoadCardTask().execute();

        familyLoadTask.execute();

        // The family button does nothing until LoadFamilyTask succeeds and attaches the picker
        // listener.
        familySpinner.setOnClickListener(null);

        return v;
    }

    // 회원증 정보 조회 태스크
    private class LoadCardTask extends AsyncTask<String, Integer, LibCard> {

        /**
         * Picks the user number, requests loan status, and builds a LibCard from the response or
         * reads the stored card.
         */
        @Override
        protected LibCard doInBackground(String... userNo) {

            // Checked only on entry; cancelling later does not stop the request that is already
            // running.
            if (this.isCancelled()) return null;

            LibCard card = null;

            try {

                String user_no;

                // Without an argument, the logged-in user's number comes from the database.
                if(userNo.length == 0)
                {
                    LibraryDbHelper userDB = new LibraryDbHelper(getActivity().getBaseContext());

                    user_no = userDB.getLibUserNo();
                } else
                    user_no = userNo[0];

                // A stored family number replaces whatever came before; for example argument A
                // with stored family number B requests B.
                String family_user_no = LibUtils.getPrefString(getContext(), getResources().getString(R.string.family_user_no));

                if (!family_user_no.equals(""))
                    user_no = family_user_no;

                // With no usable number, meaning not logged in, no request is made and null is
                // returned.
                if (user_no != null && user_no.trim().length() != 0) {

                    StringBuffer uri = new StringBuffer();

                    uri.append(getResources().getString(R.string.url_suwon_web));
                    uri.append("serviceName=MB_03_02_01_SERVICE");
                    uri.append("&libUserNo=" + user_no);
                    uri.append("&deviceType=" + getResources().getString(R.string.device_type));

                    ApiResponse rsp = LibraryResponseParser.parseUserLoanStatus(uri.toString());

                    // Success needs every check to pass: parsed response, success flag, trimmed
                    // result code equal to y in any case, and non-null data; anything else falls
                    // back to the store.
                    if (rsp != null &&
                            rsp.isSuccess() &&
                            rsp.getResultCode() != null &&
                            rsp.getResultCode().trim().equalsIgnoreCase("y") &&
                            rsp.getData() != null) {

                        UserLoanStatus response = (UserLoanStatus) rsp.getData();

                        if (response != null) {
                            card = new LibCard();

                            card.setLoanCount(response.getLoanCount());
                            card.setReserveCount(response.getReserveCount());
                            card.setShowUserNo(response.getShowUserNo());
                            // The card keeps the number that was requested, not a value from the
                            // response.
                            card.setUserNo(user_no);
                            card.setUserName(response.getUserName());
                            card.setStatus(response.getStatus());
                            card.setStatusMessage(response.getStatusMessage());

                            String barcode = response.getBarcode();
                            String cardImage = response.getCardImage();

                            byte[] decoded_barcode = null;
                            byte[] decoded_card_image = null;

                            if (barcode != null) {
                                // Barcode and card image arrive as Base64 text and are decoded to
                                // raw image bytes.
                                decoded_barcode = LibUtils.decodeBase64(barcode.getBytes());
                            }

                            if (cardImage != null) {
                                decoded_card_image = LibUtils.decodeBase64(cardImage.getBytes());
                            }

                            // The store is replaced only when both images decoded, and it is
                            // cleared first so it holds at most one card.
                            if (decoded_barcode != null && decoded_card_image != null) {

                                cardStore.clearCards();
                                cardStore.insertCard(getActivity(), card.getUserName(), card.getUserNo(), "Y", card.getShowUserNo(), decoded_barcode, decoded_card_image);
                            }

                            if (decoded_card_image != null)
                                card.setCardImage(BitmapFactory.decodeByteArray(decoded_card_image, 0, decoded_card_image.length));

                            if (decoded_barcode != null) {
                                card.setBarcodeImage(BitmapFactory.decodeByteArray(decoded_barcode, 0, decoded_barcode.length));
                                card.setBarcodeData(decoded_barcode);
                            }
                        }

                    } else {
                        // Any server failure shows the card saved by the last full success, which
                        // may belong to another user if the selection changed.
                        card = cardStore.getCards(getActivity()); // 저장소에서 가져옴
                    }

                } // 로그인 상태
            } catch (NullPointerException e) {

            }

            return card;
        }


        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * Runs on the main thread: hides the progress layout, clears the busy state, then shows
         * the card and handles brightness.
         */
        @Override
        protected void onPostExecute(LibCard card) {

            progressLayout.setVisibility(View.GONE);
            ready = true;

            if (card != null) {
                showCard(card);

                // Same full-brightness setup as onResume, run again once a card exists; without
                // permission the user is asked to grant it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // 마시멜로 이상 버전
                    // 마시멜로 이상 버전에서는 사용자로부터 권한을 직접 획득해야 함
                    // 바코드 인식을 위해 화면 밝기를 최대로 설정함
                    if (Settings.System.canWrite(getContext())) {

                        try {
                            savedBrightness = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);

                        } catch (Settings.SettingNotFoundException e) {

                        }

                        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                        lp.screenBrightness = 1.0f;
                        getActivity().getWindow().setAttributes(lp);

                    } else {

                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle("권한 알림");
                        builder.setMessage("모바일회원증 바코드가 도서관 장비에서 잘 인식될 수 있도록 화면 밝기를 조절하려고 합니다.\n\n다음 설정창에서 권한을 허용해 주세요.");
                        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, int id) {

                                // Opens the system write-settings screen for this package so the
                                // user can allow brightness changes.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivityForResult(intent, 200);

                                dialog.dismiss();
                            }
                        });

                        AlertDialog ad = builder.create();
                        ad.show();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows progress and blocks card and logout taps until a task finishes.
            progressLayout.setVisibility(View.VISIBLE);
            ready = false;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Restores the saved system value scaled to the window range, for example 128 becomes
        // about 0.50.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(getContext())) {
                WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                // 시스템 밝기(0~255)를 창 밝기(0~1)로 변환
                lp.screenBrightness = savedBrightness / 255f;
                getActivity().getWindow().setAttributes(lp);
            }
        }

        // Cancels both loads so their results are not delivered after the view is gone;
        // cardLoadTask is null only if no card load started.
        familyLoadTask.cancel(true);
        if (cardLoadTask != null) cardLoadTask.cancel(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        ((MainActivity)getActivity()).hidePopupBg();
    }

    // 가족회원 목록 조회 태스크
    private class LoadFamilyTask extends AsyncTask<String, Integer, ApiResponse> {

        @Override
        protected ApiResponse doInBackground(String... userNo) {

            ApiResponse rsp = null;

            if (this.isCancelled()) return rsp;

            try {
                // Always uses the logged-in user's number from the database, never the selected
                // family member's.
                LibraryDbHelper userDB = new LibraryDbHelper(getActivity().getBaseContext());

                String user_no = userDB.getLibUserNo();

                // With no logged-in user, the task returns null and onPostExecute returns early,
                // leaving the family button without a listener.
                if (user_no != null && user_no.trim().length() != 0) {

                    StringBuffer uri = new StringBuffer();

                    uri.append(getResources().getString(R.string.url_suwon_web));
                    uri.append("serviceName=MB_03_06_02_SERVICE");
                    uri.append("&libUserNo=" + user_no);
                    uri.append("&deviceType=" + getResources().getString(R.string.device_type));

                    rsp = LibraryResponseParser.parseFamilyMembers(uri.toString());

                }

            } catch (NullPointerException e) {
            }

            return rsp;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(ApiResponse rsp) {
            // Finishing this task also re-enables taps, even while a card load may still run.
            progressLayout.setVisibility(View.GONE);
            ready = true;

            if (rsp == null) return;

            // The response data is taken as the family list; a null list leaves the picker unset.
            familyMembers = (ArrayList<FamilyMember>)rsp.getData();

            if (familyMembers != null) {

                // Names are placed at the same indexes as familyMembers so the picker's tapped
                // index maps back to a member.
                final String[] users = new String[familyMembers.size()];

                LibraryDbHelper libDB = new LibraryDbHelper(getActivity().getBaseContext());
                String user_no = libDB.getLibUserNo();

                for (int i = 0; i < familyMembers.size(); i++) {

                    FamilyMember member = familyMembers.get(i);
                    users[i] = member.getUserName();

                    if(member.getUserNo().equals(user_no)) {

                    }
                }

                // The array is captured final, so later loads create new listeners rather than
                // changing this one.
                familySpinner.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        showFamilyPicker(users);
                    }

                });
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressLayout.setVisibility(View.VISIBLE);
            ready = false;
        }

    }

}
