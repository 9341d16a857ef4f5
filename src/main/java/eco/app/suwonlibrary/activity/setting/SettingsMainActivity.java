/*
 * Settings screen that opens the login, frequent-library and loan-password screens and toggles
 * push notifications. Every action except login first reads the certification flag from
 * LibraryDbHelper and shows the login popup unless it equals "y". The push toggle flips the check
 * image at once, then a non-cancelable dialog starts PushRegisterTask with the stored "pushToken"
 * preference or starts PushUnregisterTask. AppState.pushReady works as a busy flag: the click
 * handler clears it and refuses further toggles until it is true again. The font scale is pinned
 * to 1.0 before the activity attaches its context.
 */
package eco.app.suwonlibrary.activity.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import eco.app.suwonlibrary.R;

import app.fragment.BaseFragment;
import app.fragment.FragmentNavigator;
import app.login2.LoginFragment;
import app.login2.PasswordChangeFragment;
import app.main.MainActivity;
import app.mylibrary.MyLibraryFragment;
import app.userdb.LibraryDbHelper;
import app.state.AppState;
import helper.LibUtils;
import push.PushRegisterTask;
import push.PushUnregisterTask;

public class SettingsMainActivity extends MainActivity {
   private ImageView pushCheckImage = null;

   /**
    * Forces the font scale to 1.0 and sets scaledDensity equal to density, so sp sizes render like
    * dp sizes; for density 2.0 and a user scale of 1.3, scaledDensity becomes 2.0 instead of 2.6.
    * The resources of the given context are changed in place and the same context is returned.
    */
   private Context resetFontScale(Context context)
   {
      Configuration configuration = context.getResources().getConfiguration();
      configuration.fontScale = (float)1.0;
      DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      metrics.scaledDensity = configuration.fontScale * metrics.density;
      context.getResources().updateConfiguration(configuration, metrics);

      return context;
   }

   @Override
   protected void attachBaseContext(Context newBase) {
      // Runs before onCreate, so every layout this activity inflates already sees the fixed font
      // scale.
      super.attachBaseContext(resetFontScale(newBase));
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // 레이아웃 지정
      setContentView(R.layout.setting_main);
      super.onCreate(savedInstanceState);

      // 자주가는 도서관 버튼 숨김
      findViewById(R.id.btnMyLibrary).setVisibility(View.INVISIBLE);

      // 메뉴 이벤트 처리 등록
      findViewById(R.id.imageSettingsLogin).setOnClickListener(menuClickListener);
      findViewById(R.id.imageSettingsQuick).setOnClickListener(menuClickListener);
      findViewById(R.id.imageSettingsPw).setOnClickListener(menuClickListener);
      findViewById(R.id.layoutSettingsPush).setOnClickListener(menuClickListener);

      // 푸시 설정 정보 표시
      pushCheckImage = (ImageView)findViewById(R.id.imageCheck);

      // The check image's selected state mirrors this preference; only a case-insensitive "Y"
      // counts as enabled, so a missing value shows push as off.
      String pushUse = LibUtils.getPrefString(getBaseContext(), getResources().getString(R.string.suwon_push_use));
      if (pushUse != null && pushUse.equalsIgnoreCase("Y")) {
         pushCheckImage.setSelected(true);
      }
      else {
         pushCheckImage.setSelected(false);
      }
      
        TextView tv_version = (TextView)findViewById(R.id.version_text);
        try {
             // If the own package cannot be found, the version line is left empty instead of
             // failing the screen.
             PackageManager manager  = getApplicationContext().getPackageManager();
             PackageInfo   info      = manager.getPackageInfo(getPackageName(),0);
             tv_version.setText("현재 버전 : " + info.versionName);

        } catch (PackageManager.NameNotFoundException e) {
           tv_version.setText("");
        }
   }


   /**
    * 메뉴 클릭 이벤트 리스너
    */
   private View.OnClickListener menuClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         BaseFragment fragment = null;
         SettingsMainActivity activity = SettingsMainActivity.this;
         String title;
         // certifyYn is read from the database again on every click, so a login made on another
         // screen takes effect on the next tap.
         String certifyYn = null;
         
         switch(v.getId()) {
         // Login is the only menu entry reachable without certification.
         case R.id.imageSettingsLogin:	// 로그인/로그아웃
            fragment = new LoginFragment();
            title = "로그인";
            FragmentNavigator.replaceDetailFragment(activity, fragment, title);
            break;
         case R.id.imageSettingsQuick:	// 자주가는 도서관 변경
            certifyYn = new LibraryDbHelper(SettingsMainActivity.this.getBaseContext()).getCertifyYn();
            if ( certifyYn != null && certifyYn.equalsIgnoreCase("y")) {
               fragment = new MyLibraryFragment();
               title = "자주가는도서관";
               FragmentNavigator.replaceDetailFragment(activity, fragment, title);
            }
            else
               LibUtils.showLoginPopup(SettingsMainActivity.this);
            break;
         case R.id.imageSettingsPw:		// 대출비밀번호 변경
            certifyYn = new LibraryDbHelper(SettingsMainActivity.this.getBaseContext()).getCertifyYn();
            if ( certifyYn != null && certifyYn.equalsIgnoreCase("y")) {
               fragment = new PasswordChangeFragment();
               title = "대출비밀번호 변경";
               FragmentNavigator.replaceDetailFragment(activity, fragment, title);
            }
            else
               LibUtils.showLoginPopup(SettingsMainActivity.this);
            break;
         case R.id.layoutSettingsPush:		// 푸시 설정
            certifyYn = new LibraryDbHelper(SettingsMainActivity.this.getBaseContext()).getCertifyYn();
            // Push changes need a certified login like the other protected entries; the early
            // return skips the busy-flag handling below, so pushReady is left untouched.
            if ( certifyYn == null || !certifyYn.equalsIgnoreCase("y") ) {
               LibUtils.showLoginPopup(SettingsMainActivity.this);
               return;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
               // Android OS 2.2 미만.
               LibUtils.showAlert(SettingsMainActivity.this,
                     "알림",
                     "해당 OS 버전은 알림 설정을 이용할 수 없습니다.",
                     "확인");
               return;
            }

            // pushReady false means a register or unregister task is still running; the flag is
            // cleared here before the dialog opens, so a second tap cannot start another task.
            if (AppState.pushReady == false) {
               LibUtils.showAlert(SettingsMainActivity.this,
                     "알림",
                     "처리 중입니다.\n잠시만 기다리세요.",
                     "확인");
               return;
            }
            else
               AppState.pushReady = false;

            // The image is toggled before the task runs, so it shows the requested state rather
            // than a confirmed one; mode 0 means unregister and 1 means register.
            if (pushCheckImage.isSelected()) {	// 푸시이용 중.
               pushCheckImage.setSelected(false);

               showPushNotice(
                     "푸시 알림 설정을 해제 합니다.\n\n"
                           + "반납예정일/연체자료/예약자료도착 알림 등을 받을 수 없습니다.",
                     0
                     );
            }
            else {
               pushCheckImage.setSelected(true);

               showPushNotice(
                     "푸시 알림을 사용함으로 설정합니다.\n\n"
                           + "반납예정일/연체자료/예약자료도착 알림 등을 받을 수 있습니다.",
                     1
                     );
            }
            break;
         }
      }
   };

   /**
    * mode 0 starts PushUnregisterTask with an empty argument; any other value starts
    * PushRegisterTask with the token stored under "pushToken", which FCMRegistService writes on
    * each token refresh. The dialog has a single confirm button, so once shown the chosen task
    * always starts.
    */
   private void showPushNotice(String msg, final int mode) {
      AlertDialog.Builder builder = new AlertDialog.Builder(SettingsMainActivity.this);

      // 제목을 설정
      builder.setTitle("알림");
      builder.setCancelable(false); // pushReady is set back only by the task its button starts

      builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            if (mode == 0) {
               PushUnregisterTask task = new PushUnregisterTask(SettingsMainActivity.this);
               task.execute("");
            }
            else {
               PushRegisterTask task = new PushRegisterTask(SettingsMainActivity.this);
               task.execute(LibUtils.getPrefString(SettingsMainActivity.this, "pushToken"));
            }

            dialog.dismiss();
         }
      });

      builder.create();

      builder.setMessage(msg);

      builder.show();
   }
}
