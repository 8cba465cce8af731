/*
 * Acts as the theme-shop entry point that sends the user to an external browser and then closes
 * itself. When started from outside the locker and the locker setting is off, it binds to
 * MainService and, 500 ms later, asks the service to turn locking back on, then records the
 * setting. On the first run it shows a guide toast naming the most recently updated theme. onPause
 * unbinds the service once the delayed step has marked it bound.
 */
package com.peldatia.locker.theme;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Browser;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.peldatia.locker.IRemoteMainService;
import com.peldatia.locker.MainService;
import com.peldatia.locker.R;
import com.peldatia.locker.setting.AlertFragmentDialog;
import com.peldatia.locker.util.ContextUtils;
import com.google.inject.Inject;

import org.springframework.util.StringUtils;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

@ContentView(R.layout.theme_shop)
public class ThemeShopActivity extends RoboFragmentActivity {

    /**
     * Preference flag that is false until the first run has been recorded, so the guide toast
     * appears once.
     */
    private final String KEY_FIRST_RUN = "first_run";

    /**
     * Intent extra that, when true, marks a launch from inside the locker and skips re-enabling
     * locking.
     */
    public static final String KEY_INTERNAL_CALL = "internal_call";

    @Inject
    private FragmentManager fragmentManager;

    private ProgressDialog progressDialog;

    @InjectView(R.id.webview)
    private WebView mWebView;

    private IRemoteMainService mainService;

    @Inject
    private ThemeManager themeManager;

    private SharedPreferences sharedPreferences;

    /**
     * loadingFinished and redirecting let WebViewClientClass keep the progress dialog up while one
     * load is redirected to another URL.
     */
    private boolean loadingFinished = true;

    private boolean redirecting = false;

    /**
     * Set only after the delayed updateStatus call succeeds; onPause checks it before unbinding.
     */
    private boolean isBound = false;

    public static final String PKG_PTS = "com.iconnect.app.pts.a";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferences = ContextUtils.getLockerDefaultSharedPreferences(this);

        // An absent extra reads as false, so the launch is treated as external.
        boolean isInternalCall = getIntent().getBooleanExtra(KEY_INTERNAL_CALL, false);

        setEnableLocker(isInternalCall);
        setRunningStatus();

        final Context applicationContext = getApplicationContext();
        Toast.makeText(applicationContext,R.string.toast_need_pts,Toast.LENGTH_SHORT).show();
        openBrowser(applicationContext, "https://goo.gl/otj2ni");
        finish();
    }

    /**
     * True only when the package manager knows pkgName; a null name returns false without any
     * lookup.
     */
    public static boolean isAppExist(final Context context, final String pkgName) {
        if (pkgName != null) {
            try {
                context.getPackageManager().getApplicationInfo(pkgName, 0);
                return true;
            } catch (final PackageManager.NameNotFoundException e) {
                return false;
            }
        } else return false;
    }

    /**
     * EXTRA_APPLICATION_ID lets the browser reuse one window for this app, and
     * FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the application context
     * rather than an activity. With no app to handle the intent, a toast is shown instead.
     */
    public void openBrowser(final Context context, final String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            getApplicationContext().startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "해당 기능을 사용할 앱을 찾지 못했습니다 ", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (isBound) {
            unbindService(serviceConnection);
            isBound = false;
        }
    }


    private class WebViewClientClass extends WebViewClient {
        /**
         * With a limit of 2, a URL that fails three times in a row brings up the error dialog.
         */
        protected static final int MAX_RETRIES = 2;
        private String lastFailingUrl;
        private int retryCount;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Skips showing the dialog once the activity is finishing.
            if (!isFinishing()) {
                loadingFinished = false;
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // If a redirect occurred during a load, this finish only clears the redirecting flag
            // and the dialog stays up; the next finish hides it.
            if (!redirecting) {
                loadingFinished = true;
            }

            if (loadingFinished && !redirecting) {
                //HIDE LOADING IT HAS FINISHED
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } else {
                redirecting = false;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A new URL arriving before the current load finished counts as a redirect.
            if (!loadingFinished) {
                redirecting = true;
            }

            loadingFinished = false;

            if (StringUtils.startsWithIgnoreCase(url, "market://")) {
                goMarket(url);
            } else {
                view.loadUrl(url);
            }

            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // 같은 URL 이 MAX_RETRIES 회를 넘겨 실패하면 팝업을 띄운다
            if (failingUrl.equals(lastFailingUrl)) {
                retryCount++;
            } else {
                retryCount = 1;
            }

            if (retryCount <= MAX_RETRIES) {
                Ln.e("onReceivedError --> reload");
                view.reload();
            } else {
                AlertFragmentDialog.Builder dialog = new AlertFragmentDialog.Builder(fragmentManager);
                dialog.setMessage(R.string.network_error);
                dialog.setCancelable(false);
                dialog.setPositiveButton(R.string.button_confirm, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        finish();
                    }
                });
                dialog.show();
            }

            lastFailingUrl = failingUrl;
        }
    }

    private void setEnableLocker(boolean isInternalCall) {
        // A missing setting reads as true, meaning locking is on.
        boolean isEnabledLocker = sharedPreferences.getBoolean("setting_enable_locker", true);
        // 외부에서 호출되었고 잠금이 꺼져 있으면 서비스에 바인딩해 잠금을 다시 켠다.
        if (!isInternalCall) {
            if (!isEnabledLocker) {
                Intent intent = new Intent(this, MainService.class);
                // Flags 0 leave out BIND_AUTO_CREATE, so the connection is made only if the
                // service already exists.
                bindService(intent, serviceConnection, 0);

                // The 500 ms delay gives the connection time to arrive. If mainService is still
                // null, the NullPointerException is logged and the setting is left unchanged.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mainService.updateStatus(true);
                            isBound = true;
                            // The preference is written only after the remote call succeeds.
                            sharedPreferences.edit().putBoolean("setting_enable_locker", true).commit();
                        } catch (RemoteException e) {
                            Ln.w(e);
                        } catch (NullPointerException e) {
                            Ln.w(e);
                        }
                    }
                }, 500);
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mainService = IRemoteMainService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mainService = null;
        }
    };

    /**
     * 첫 실행일 경우에 테마 설정 안내 toast 메시지를 보여준다.
     */
    private void setRunningStatus() {
        // Reads false until the first run is recorded; the true written below stops the toast on
        // later launches.
        boolean isFirstRun = sharedPreferences.getBoolean(KEY_FIRST_RUN, false);

        if (!isFirstRun) {
            showGuideToast();
            sharedPreferences.edit().putBoolean(KEY_FIRST_RUN, true).commit();
        }
    }

    private void showGuideToast() {
        // Names the newest installed theme in the toast, or shows a generic message when there is
        // no theme.
        ThemeInfo ti = themeManager.getLastInstalledTheme();
        if (ti != null) {
            Toast.makeText(this, getString(R.string.after_setting_theme, ti.getThemeName()), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.after_installing_locker), Toast.LENGTH_LONG).show();
        }
    }

    private void goMarket(String marketUrl) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(marketUrl));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            String playstoreUrl = marketUrl.replaceAll("market://", "https://play.google.com/store/apps/");
            Intent intent2 = new Intent(Intent.ACTION_VIEW);
            intent2.setData(Uri.parse(playstoreUrl));
            startActivity(intent2);
        }
    }

    public BroadcastReceiver themeShopFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Finishes only for this one action and ignores any other broadcast delivered to the
            // receiver.
            if (intent.getAction().equals("com.peldatia.locker.ACTION_FINISH_THEME_SHOP")) {
                ThemeShopActivity.this.finish();
            }
        }
    };

}
