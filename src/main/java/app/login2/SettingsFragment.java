/*
 * Builds the settings menu screen and routes taps through one shared listener. onCreateView
 * switches the main activity's layouts and title bar for the menu, and onDestroyView switches them
 * back. Taps on favourite libraries, password and push first check the login flag stored in the
 * local database. The push row toggles its check image, clears the shared AppState.pushReady flag
 * and asks for confirmation in a dialog whose button starts the register or unregister task.
 */
package app.login2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.fragment.BaseFragment;
import app.fragment.FragmentNavigator;
import app.main.MainActivity;
import app.mylibrary.MyLibraryFragment;
import app.state.AppState;
import app.userdb.LibraryDbHelper;
import eco.app.suwonlibrary.R;
import helper.LibUtils;
import push.PushRegisterTask;
import push.PushUnregisterTask;

/**
 * The settings menu as a fragment (LibraryMenu's "SETTINGS", title "설정"): the same menu as
 * SettingsMainActivity, on its layout setting_menu. Login, favourite libraries and the loan password
 * open over it, so Back returns here; favourite libraries, password and push need a login.
 */
public class SettingsFragment extends BaseFragment {

	/**
	 * Its selected state is the push on/off display: it is set from the stored preference when the
	 * view is built and flipped on each accepted tap, before the task runs.
	 */
	private ImageView pushCheckImage = null;

	/** The settings do not depend on the chosen library, so a library change leaves the menu as it is. */
	@Override
	public void onLibraryChanged(String libCode) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((MainActivity) getActivity()).arrangeLayouts("changeMenu");
		((MainActivity) getActivity()).hideMyLibLayout();
		((MainActivity) getActivity()).updateTitleBar();

		View view = inflater.inflate(R.layout.setting_menu, container, false);

		view.findViewById(R.id.imageSettingsLogin).setOnClickListener(menuClickListener);
		view.findViewById(R.id.imageSettingsQuick).setOnClickListener(menuClickListener);
		view.findViewById(R.id.imageSettingsPw).setOnClickListener(menuClickListener);
		view.findViewById(R.id.layoutSettingsPush).setOnClickListener(menuClickListener);

		pushCheckImage = (ImageView) view.findViewById(R.id.imageCheck);
		// A stored "Y" in any case shows push as on; a missing preference or any other value shows
		// it as off.
		String pushUse = LibUtils.getPrefString(getActivity(), getResources().getString(R.string.suwon_push_use));
		pushCheckImage.setSelected(pushUse != null && pushUse.equalsIgnoreCase("Y"));

		TextView versionText = (TextView) view.findViewById(R.id.version_text);
		// Reads the installed version name for the label; if the package lookup fails, the label
		// is left empty.
		try {
			PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			versionText.setText("현재 버전 : " + info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			versionText.setText("");
		}

		return view;
	}

	@Override
	public void onDestroyView() {
		// Restores the title bar that onCreateView set for the menu.
		super.onDestroyView();
		((MainActivity) getActivity()).arrangeLayouts("init");
		((MainActivity) getActivity()).showMyLibLayout();
		((MainActivity) getActivity()).updateTitleBar();
	}

	/**
	 * Queried on each tap rather than cached, so a login made in the login screen counts once the
	 * user is back here; "y" in any case means logged in.
	 */
	private boolean isLoggedIn() {
		String certifyYn = new LibraryDbHelper(getActivity().getBaseContext()).getCertifyYn();
		return certifyYn != null && certifyYn.equalsIgnoreCase("y");
	}

	private final View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imageSettingsLogin:
				FragmentNavigator.showDetailFragment(getActivity(), new LoginFragment(), "로그인");
				break;
			case R.id.imageSettingsQuick:
				if (isLoggedIn())
					FragmentNavigator.showDetailFragment(getActivity(), new MyLibraryFragment(), "자주가는도서관");
				else
					LibUtils.showLoginPopup(getActivity());
				break;
			case R.id.imageSettingsPw:
				if (isLoggedIn())
					FragmentNavigator.showDetailFragment(getActivity(), new PasswordChangeFragment(), "대출비밀번호 변경");
				else
					LibUtils.showLoginPopup(getActivity());
				break;
			case R.id.layoutSettingsPush:
				// Order matters: the login check comes first, then the pushReady guard. The flag
				// is cleared before the dialog, so a second tap while a change is pending only
				// shows the wait alert.
				if (!isLoggedIn()) {
					LibUtils.showLoginPopup(getActivity());
					return;
				}
				if (!AppState.pushReady) {
					LibUtils.showAlert(getActivity(), "알림", "처리 중입니다.\n잠시만 기다리세요.", "확인");
					return;
				}
				AppState.pushReady = false;

				// The check image is flipped at once, before the server call; a checked image
				// leads to unregistering (mode 0) and an unchecked one to registering (mode 1).
				if (pushCheckImage.isSelected()) {
					pushCheckImage.setSelected(false);
					showPushNotice("푸시 알림 설정을 해제 합니다.\n\n"
							+ "반납예정일/연체자료/예약자료도착 알림 등을 받을 수 없습니다.", 0);
				} else {
					pushCheckImage.setSelected(true);
					showPushNotice("푸시 알림을 사용함으로 설정합니다.\n\n"
							+ "반납예정일/연체자료/예약자료도착 알림 등을 받을 수 있습니다.", 1);
				}
				break;
			}
		}
	};

	private void showPushNotice(String msg, final int mode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("알림");
		builder.setMessage(msg);
		// The task sets pushReady back, so the dialog is answered only with its button.
		builder.setCancelable(false);
		builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (mode == 0) {
					new PushUnregisterTask(getActivity()).execute("");
				} else {
					// Registration sends the push token kept in the "pushToken" preference.
					new PushRegisterTask(getActivity()).execute(LibUtils.getPrefString(getActivity(), "pushToken"));
				}
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
