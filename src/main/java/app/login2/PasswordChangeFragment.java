/*
 * Lets the user set a new card password and sends it to the library web service. The confirm
 * button reads the trimmed field and asks for confirmation. On acceptance, PasswordChangeTask
 * shows a spinner kept in the fragment's progressDialog field, encrypts the session and password
 * through CryptoHelper when it can, and sends a query-string request through ApiClient. Its
 * onPostExecute closes the spinner and picks an alert from the response; acknowledging a success
 * pops this fragment off the back stack.
 */
package app.login2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.fragment.BaseFragment;
import app.fragment.FragmentNavigator;
import app.library.menu.LibraryMenu;
import app.main.ApiClient;
import app.main.MainActivity;
import crypto.CryptoHelper;
import eco.app.suwonlibrary.R;
import helper.LibUtils;
import api.ApiResponse;

public class PasswordChangeFragment extends BaseFragment {

    /**
     * Created in the task's onPreExecute and dismissed in its onPostExecute; it lives on the
     * fragment so both callbacks reach the same dialog.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Bound in onCreateView before the confirm listener is attached, so the listener always finds
     * it set.
     */
    private EditText cardPasswordField = null;

    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.btnConfirm) {
                // Trimming comes first, so input made only of spaces has length zero and gets the
                // "enter a password" alert instead of reaching the server.
                String password = cardPasswordField.getText().toString().trim();

                if(password == null || password.length() == 0) {
                    LibUtils.showAlert(getActivity(), "알림", "변경할 비밀번호를 입력하세요", "확인");
                    return;
                }

                // Nothing is sent yet; the request starts only from the dialog's positive button.
                showChangeConfirm(password);
            }
        }
    };

    private void showChangeConfirm(final String password) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("알림");
            builder.setMessage("회원증 비밀번호를 변경 하시겠습니까?");
            builder.setPositiveButton("변경",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Both tasks start back to back without waiting for each other.
                    // PasswordChangeTask gets the password as its single parameter, which
                    // doInBackground requires.
                    new LibraryMenu.ReadingRoomTask(getActivity()).execute(new String[]{"48"});
                    new PasswordChangeTask().execute(new String[]{password});
                }
            });
            builder.setNegativeButton("취소",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create();
            builder.show();
        } catch(WindowManager.BadTokenException e) {
            System.out.println("예외 발생");
        }
    }

    @Override
    public void onLibraryChanged(String libCode) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.settings_fragment_password, container, false);
        ((MainActivity)getActivity()).findViewById(R.id.layoutClose).setVisibility(View.VISIBLE);
        cardPasswordField = (EditText)v.findViewById(R.id.editCardPw);
        ((MainActivity)getActivity()).showDefaultTitle();

        ((MainActivity) getActivity()).findViewById(R.id.layoutLogo).setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).findViewById(R.id.layoutClose).setVisibility(View.VISIBLE);

        // Attached only after cardPasswordField is bound, so a click can always read the field.
        v.findViewById(R.id.btnConfirm).setOnClickListener(confirmClickListener);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((MainActivity)getActivity()).updateTitleBar();
    }

    /**
     * Takes the new password, reports no progress, and returns the server response, or null when
     * local checks fail before any request.
     */
    private class PasswordChangeTask extends AsyncTask<String, Integer, ApiResponse> {

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("비밀번호 변경 중입니다.");
            // Backing out of the spinner cancels the task with interruption; AsyncTask then calls
            // onCancelled instead of onPostExecute, so no result alert appears.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });

            // If the window is gone, show throws; the exception is printed and the request still
            // goes ahead without a visible spinner.
            try {
                progressDialog.show();
            } catch(WindowManager.BadTokenException e) {
                System.out.println("예외 발생");
            } catch(IllegalArgumentException e) {
                System.out.println("예외 발생");
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected ApiResponse doInBackground(String... params) {
            String reqURL = null;
            StringBuffer sbURL = null;
            boolean isEncrypt = false;
            String libUserId = null;
            String plainSession = null;
            String sessionInfo = null;
            String userPassword = null;
            String userId = null;

            // Any null return here skips the request; onPostExecute treats null as a communication
            // failure.
            if(params.length != 1) {
                return null;
            }

            String newPassword = params[0];

            if(newPassword == null || newPassword.trim().length() == 0) {
                return null;
            }

            userPassword = newPassword;

            String oneLogin = LibUtils.getOneLoginFlag(getContext());
            userId = LibUtils.getUserId(getActivity().getBaseContext(), true);
            plainSession = LibUtils.getSessionInfo(getActivity().getBaseContext());
            libUserId = LibUtils.getLoginValueOr(getContext(),userId);

            // Without a user id or a stored session no request can be built, so the user sees the
            // communication error alert.
            if(libUserId == null
                    || libUserId.trim().length() == 0
                    || plainSession == null
                    || plainSession.trim().length() == 0) {
                return null;
            }

            // Falls back to the plain values when encryption fails
            sessionInfo = plainSession;

            // One initialized helper encrypts both values. isEncrypt and sessionInfo change only
            // after both encrypt calls return, so any listed exception leaves both values plain
            // and the request says encryptYn=N; otherwise both are encrypted and it says Y.
            try {
                CryptoHelper cHelper = new CryptoHelper(getActivity().getApplicationContext());
                cHelper.init();
                String encryptedSession = cHelper.encrypt(plainSession);
                userPassword = cHelper.encrypt(newPassword);
                isEncrypt = true;
                sessionInfo = encryptedSession;
            } catch(InvalidKeyException e) {
            } catch(NoSuchAlgorithmException e) {
            } catch(NoSuchPaddingException e) {
            } catch(InvalidAlgorithmParameterException e) {
            } catch(IllegalBlockSizeException e) {
            } catch(BadPaddingException e) {
            } catch(IOException e) {
            }

            // Encoding happens after encryption, so whichever text is sent, encrypted or plain,
            // gets escaped for the query string.
            sessionInfo = LibUtils.encodeUrl(sessionInfo);
            userPassword = LibUtils.encodeUrl(userPassword);

            sbURL = new StringBuffer();
            // The url_suwon_web string is followed directly by "serviceName=" with no separator
            // added here.
            sbURL.append(getResources().getString(R.string.url_suwon_web))
                    .append("serviceName=MB_04_02_04_SERVICE")
                    .append("&libUserId=" + libUserId)
                    .append("&libUserPw=" + sessionInfo)
                    .append("&encryptYn=" + (isEncrypt ? "Y" :  "N"))
                    .append("&cardPassword=" + userPassword)
                    .append("&oneUserYn=" + oneLogin)
                    .append("&deviceType="+getResources().getString(R.string.device_type));

            reqURL = sbURL.toString();

            return ApiClient.request(reqURL);
        }

        @Override
        protected void onPostExecute(ApiResponse result) {

            // The spinner is dismissed only if it is still up and the task was not cancelled. If
            // dismiss throws, the window is gone, so the method returns before trying to show any
            // alert.
            if(progressDialog != null
                    && progressDialog.isShowing()
                    && !isCancelled()) {
                try {
                    progressDialog.dismiss();
                } catch (WindowManager.BadTokenException e) {
                    System.out.println("예외 발생");
                    return;
                } catch (IllegalArgumentException e) {
                    System.out.println("예외 발생");
                    return;
                }
            }

            // There are three outcomes. A null or unsuccessful response shows the communication
            // error. Result code "Y" shows the server message and pops back on OK. Any other code
            // shows the server message, or a "not authenticated" default when it is empty.
            if(result != null && result.isSuccess()) {
                String payloadResultYn = result.getResultCode();

                // 성공했을 경우
                if(payloadResultYn != null && payloadResultYn.equals("Y")) {

                    String topMessage = result.getMessage();

                    // The server's message is preferred; null or empty falls back to a fixed
                    // "password changed" text.
                    if(topMessage == null || topMessage.length() == 0) {
                        topMessage = "비밀번호가 변경되었습니다.";
                    }

                    String resultYN = result.getResultCode();

                    if (resultYN != null && resultYN.equalsIgnoreCase("Y")) {
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("알림");
                            builder.setMessage(topMessage);
                            builder.setPositiveButton("확인",new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // The screen closes only after the user acknowledges the
                                    // success alert.
                                    FragmentNavigator.popBackStack(getActivity());

                                }
                            });
                            builder.create();
                            builder.show();
                        } catch(WindowManager.BadTokenException e) {
                            System.out.println("예외 발생");
                        } catch(IllegalArgumentException e) {
                            System.out.println("예외 발생");
                        }
                    } else {
                        LibUtils.showAlert(getActivity(), "오류", topMessage, "확인");
                    }

                } else {
                    String message = result.getMessage();

                    if(message == null || message.length() == 0) {
                        message = "인증 되지 않았습니다.";
                    }

                    LibUtils.showAlert(getActivity(), "오류", message, "확인");
                }
            }else{
                LibUtils.showAlert(getActivity(), "오류", getResources().getString(R.string.msg_can_not_communication), "확인");
            }
        }
    }
}
