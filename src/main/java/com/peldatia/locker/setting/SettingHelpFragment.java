/*
 * Builds the Help settings screen from the setting_help preference resource and wires each row:
 * the FAQ and blog rows open web pages, the two contact rows open mail apps, the privacy row opens
 * an in-app browser, and the notice row switches to the notice list. onCreateView loads the shared
 * preferences, and onViewCreated reads the package info before any row is set up, because the
 * version row and the support mail both use it. Two background tasks, one for new notices and one
 * for a newer app version, run on the fragment's single-thread executor. When a check reports
 * something new, the task adds a "new" badge to that row; for the version row it also makes the
 * row clickable.
 */
package com.peldatia.locker.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldatia.locker.AgreementBrowserActivity;
import com.peldatia.locker.LockScreenActivity;
import com.peldatia.locker.LockScreenSettingFragment;
import com.peldatia.locker.R;
import com.peldatia.locker.security.SecurityMode;
import com.peldatia.locker.security.SecurityType;
import com.peldatia.locker.setting.notice.NoticeListFragment;
import com.peldatia.locker.setting.pref.SettingPreference;
import com.peldatia.locker.setting.pref.SettingPreferenceManager;
import com.peldatia.locker.theme.TypefaceLayoutInflaterFactory;
import com.peldatia.locker.util.ContextUtils;
import com.peldatia.locker.util.LockUtils;
import com.peldatia.locker.util.SecurityUtils;
import com.google.inject.Inject;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

/**
 * Settings page for help, contact and app information; its rows and tasks are set up in
 * onViewCreated.
 */
public class SettingHelpFragment extends LockScreenSettingFragment {
    public static SettingHelpFragment newInstance() {
        return new SettingHelpFragment();
    }

    private SettingPreference prefHelpFaq;
    private SettingPreference prefHelpBlog;
    private SettingPreference prefContactSupportAndReport;
    private SettingPreference prefContactUs;
    private SettingPreference prefNotice;
    private SettingPreference prefAppversion;


    private SettingPreference prefPrivacy;

    private ViewGroup container;

    @Inject
    private SettingPreferenceManager settingPreferenceManager;
    private PackageInfo packageInfo;
    private SharedPreferences sharedPref;
    private ExecutorService singleThreadExecutor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Loaded here, before onViewCreated, because the support mail's configuration code reads
        // the security type and mode from these preferences.
        sharedPref = ContextUtils.getLockerDefaultSharedPreferences(getActivity());
        // Inflated without a parent, so the layout's root size attributes are not applied against
        // the container.
        return TypefaceLayoutInflaterFactory.from(getActivity(), inflater).inflate(R.layout.setting_container, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new executor is made on each view creation and shut down with the view, so the notice
        // check and the version check run one after the other.
        singleThreadExecutor = Executors.newSingleThreadExecutor();

        if(container != null) {
            container.removeAllViews();
        }
        container = (ViewGroup) view.findViewById(R.id.item_list);
        // Preferences are declared from the XML resource first and then inflated into the item
        // list, so the lookups by key in the set* methods find their rows.
        settingPreferenceManager.addSettingPreferencesFromResource(R.xml.setting_help);
        settingPreferenceManager.inflateSettingPreferences(container);

        try {
            // If the lookup throws, packageInfo is not set here; later code shows "-" for the
            // version or leaves the version blank in the mail.
            packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // The notice task is queued before the version task by this order, so the notice check
        // runs first on the executor.
        setNoticePreference();
        setHelpFaq();
        setHelpBlog();
        setSupportAndReportEmail();
        setContactUsEmail();
        setAppVersionPreference();
        setPrivacy();
    }

    private void setSupportAndReportEmail() {
        prefContactSupportAndReport = settingPreferenceManager.findSettingPreference(container, "setting_help_contact_support_report");
        prefContactSupportAndReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SEND with a text/plain type lets the user choose any app that accepts
                // shared text; the support address goes in as a one-element EXTRA_EMAIL array.
                Intent intent = new Intent(Intent.ACTION_SEND);
                String[] toMail = {getString(R.string.help_support_email)};
                intent.putExtra(Intent.EXTRA_EMAIL, toMail);
                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                intent.putExtra(Intent.EXTRA_TEXT, makeCsMailContent());
                intent.setType("text/plain");
                startActivity(intent);
            }
        });

    }

    /**
     * The body is the fixed intro text followed by the device and configuration lines from
     * makeInfoString.
     */
    private String makeCsMailContent() {
        return getString(R.string.cs_mail_content) + makeInfoString();
    }

    /**
     * Each line has the form "label : value". The last line is a three-letter code; for example, a
     * default locker with a secure type in NORMAL mode gives "YYL".
     */
    private String makeInfoString() {
        StringBuilder emailMessage = new StringBuilder();
        emailMessage.append("\n").append(getString(R.string.cs_mail_content_item_model)).append(" : ").append(Build.MODEL);
        emailMessage.append("\n").append(getString(R.string.cs_mail_content_item_os_ver)).append(" : ").append(Build.VERSION.RELEASE);
        emailMessage.append("\n").append(getString(R.string.cs_mail_content_item_sdk_ver)).append(" : ").append(Build.VERSION.SDK_INT);
        emailMessage.append("\n").append(getString(R.string.cs_mail_content_item_app_ver)).append(" : ").append(packageInfo != null ? packageInfo.versionName : "");

        boolean isLockerDefault = LockUtils.isLockerDefault(getActivity());
        SecurityType securityType = SecurityUtils.getSecurityType(sharedPref);
        SecurityMode securityMode = SecurityUtils.getSecurityMode(sharedPref);

        // Configuration code: locker default (Y/N), secure type (Y/N), security mode (L/N/H)
        StringBuilder securityInfo = new StringBuilder();
        securityInfo.append(isLockerDefault ? "Y" : "N");
        // A null type counts as not secure, so "N" is appended.
        securityInfo.append(securityType == null ? "N" : (SecurityType.isSecureType(securityType) ? "Y" : "N"));
        // A null mode is treated like NORMAL. A mode that matches none of the three names appends
        // no third letter.
        if(securityMode == null || SecurityMode.NORMAL.name().equals(securityMode.name())) {
            securityInfo.append("L");
        } else if(SecurityMode.FLOAT.name().equals(securityMode.name())) {
            securityInfo.append("N");
        } else if(SecurityMode.HIDDEN.name().equals(securityMode.name())) {
            securityInfo.append("H");
        }
        emailMessage.append("\n").append(getString(R.string.cs_mail_content_item_conf_info)).append(" : ").append(securityInfo);
        emailMessage.append("\n");
        return emailMessage.toString();
    }

    private void setContactUsEmail() {
        prefContactUs = settingPreferenceManager.findSettingPreference(container, "setting_help_contact_us");
        prefContactUs.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto: URI limits the choice to mail apps and pre-fills
                // only the recipient.
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+getString(R.string.help_contact_email)));

                startActivity(i);
            }
        });

    }

    private void setHelpFaq() {
        prefHelpFaq = settingPreferenceManager.findSettingPreference(container, "setting_help_faq");
        prefHelpFaq.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_faq_url)));
                startActivity(intent);

            }
        });

    }

    private void setHelpBlog() {
        prefHelpBlog = settingPreferenceManager.findSettingPreference(container, "setting_help_blog");
        prefHelpBlog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_blog_url)));
                startActivity(intent);
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the executor from taking new tasks; a task already running may still call back
        // after this.
        singleThreadExecutor.shutdown();
    }

    private void setPrivacy() {
        prefPrivacy = settingPreferenceManager.findSettingPreference(container, "setting_privacy");
        prefPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The integer "type" extra is read by AgreementBrowserActivity to choose what it
                // shows.
                Intent intent = new Intent(getContext(), AgreementBrowserActivity.class);
                intent.putExtra("type", 2);
                startActivity(intent);
            }
        });
    }


    private void setNoticePreference() {

        prefNotice = settingPreferenceManager.findSettingPreference(container, "setting_notice");
        prefNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LockScreenActivity) getActivity()).replaceSettingFragment(NoticeListFragment.newInstance());
            }
        });

        Context context = getActivity().getApplicationContext();
        // Reads the time of the last notice check, stored as a long under "notice_checknew"; the
        // literal is used when no value has been stored yet.
        SharedPreferences sharedPref = ContextUtils.getLockerDefaultSharedPreferences(context);
        long lastTime = sharedPref.getLong("notice_checknew", 1346665098000L);
        // The request URL is formatted from the current locale string (such as "en_US") and that
        // stored time.
        String url = getString(R.string.api_setting_notice_checknew, Locale.getDefault().toString(), lastTime);

        Ln.d("setting notice checknew url %s", url);

        try {
            NoticeCheckNewTask asyncTask = new NoticeCheckNewTask(getActivity(), url, singleThreadExecutor);
            asyncTask.execute();
        } catch (Exception e) {
        }
    }

    /**
     * Background check for unread notices; call() runs on the executor and returns true only when
     * the server reports a new notice.
     */
    class NoticeCheckNewTask extends RoboAsyncTask<Boolean> {

        private final String url;

        public NoticeCheckNewTask(Context context, String url, Executor executor) {
            super(context,executor);
            this.url = url;
        }

        @Override
        public Boolean call() throws Exception {
            Boolean checkNewNotice = false;
            RestTemplate restTemplate = new RestTemplate();
            // The string converter lets the raw JSON body come back as a String, which Jackson
            // then parses as a tree.
            restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
            String response = restTemplate.getForObject(url, String.class);
            Ln.d("notice new check result %s", response);

            ObjectMapper mapper = new ObjectMapper();
            JsonNode node = mapper.readTree(response);
            int resultCode = node.get("code").getIntValue();
            // Any code other than 0 leaves the result false. With code 0, Boolean.valueOf gives
            // true only for the text "true", in any letter case, so a missing or non-text
            // "newNotice" value reads as false.
            if (resultCode == 0) {
                JsonNode newNoticeNode = node.get("newNotice");
                checkNewNotice = Boolean.valueOf(newNoticeNode.getTextValue());
            }
            return checkNewNotice;
        }

        @Override
        protected void onSuccess(Boolean checkNew) throws Exception {
            Ln.d("notice new check value: %b", checkNew);

            if (checkNew) {
                // Places the "new" icon to the right of the title text and leaves the other three
                // sides empty.
                prefNotice.getTitle().setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_new), null);
                prefNotice.getTitle().setCompoundDrawablePadding(13);
            }
        }
    }

    /**
     * Shows the installed version and starts the server check that decides whether this row
     * becomes an update link.
     */
    private void setAppVersionPreference() {
        prefAppversion = settingPreferenceManager.findSettingPreference(container, "setting_appversion");

        final String versionInfo;
        if (packageInfo != null) {
            versionInfo = packageInfo.versionName;
        } else {
            versionInfo = "-";
        }


        // For example, version name 2.1 gives the summary "<app name>  2.1", with two spaces;
        // without package info it shows "-".
        String versionName = getString(R.string.app_name) + "  " + versionInfo;
        prefAppversion.setSummary(versionName);

        // The same versionInfo is sent to the server, so a missing package info sends "-".
        String url = getString(R.string.api_setting_appversion_checknew, versionInfo);

        Ln.d("setting notice checknew url %s", url);

        try {
            AppVersionCheckTask task = new AppVersionCheckTask(getActivity(), url, singleThreadExecutor);
            task.execute();
        } catch (Exception e) {
        }
    }

    /**
     * Background version check; call() returns null when the server's code is not 0, and onSuccess
     * then leaves the row unchanged.
     */
    class AppVersionCheckTask extends RoboAsyncTask<AppVersion> {

        private String url;

        protected AppVersionCheckTask(Context context, String url, Executor executor) {
            super(context, executor);
            this.url = url;
        }

        @Override
        public AppVersion call() throws Exception {
            RestTemplate restTemplate = new RestTemplate();
            restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
            String response = restTemplate.getForObject(url, String.class);
            Ln.d("appversion new check result %s", response);
            AppVersion appVersion = null;
            ObjectMapper mapper = new ObjectMapper();
            JsonNode node = mapper.readTree(response);
            int resultCode = node.get("code").getIntValue();
            if (resultCode == 0) {
                // The whole response object, including "code", is mapped onto AppVersion.
                appVersion = mapper.readValue(node, new TypeReference<AppVersion>() {
                });
            }
            return appVersion;
        }

        @Override
        protected void onSuccess(final AppVersion appVersion) throws Exception {
            // Only a non-null result that needs an update gets the badge and the click handler, so
            // the row stays inert otherwise.
            if (appVersion != null && appVersion.isNeedUpdate()) {
                prefAppversion.getSummary().setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_new), null);
                prefAppversion.getSummary().setCompoundDrawablePadding(13);

                prefAppversion.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        String installUrl = "market://details?id=" + packageInfo.packageName;
                        if (!appVersion.getInstallUrl().isEmpty()) {
                            installUrl = appVersion.getInstallUrl();
                        }
                        Ln.d("appVersion installUrl: %s", installUrl);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(installUrl)));
                    }
                });
            }
        }
    }

}
