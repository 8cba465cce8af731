/*
 * Shows one notice. The header is filled at once from the title and date carried in the launching
 * Intent. The full notice is then fetched in the background, and its HTML body is rendered in a
 * WebView. The notice id comes from an Intent extra unless the Intent carries a data URI, whose
 * "id" query parameter then takes its place. A RoboGuice async task shows a progress dialog and
 * downloads the JSON as a string. On success it overwrites the header with the server's title and
 * date before loading the body; on failure the dialog text is replaced with a network error
 * message.
 */
package com.peldatia.locker.setting.notice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.peldatia.locker.R;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

import roboguice.activity.RoboActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;
import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

/**
 * The views injected below become usable only once super.onCreate has set this layout.
 */
@ContentView(R.layout.setting_notice_content)
public class NoticeContentActivity extends RoboActivity {

    /**
     * These are the Intent extra keys, and the list fragment fills all three when a notice is
     * tapped.
     */
    public static String EXTRA_NOTICE_TITLE = "EXTRA_NOTICE_TITLE";

    public static String EXTRA_NOTICE_DATE = "EXTRA_NOTICE_DATE";

    public static String EXTRA_NOTICE_ID = "EXTRA_NOTICE_ID";

    @InjectView(R.id.setting_notice_content_body)
    private WebView webView;

    @InjectView(R.id.setting_notice_content_header_title)
    TextView titleTextView;

    @InjectView(R.id.setting_notice_content_header_date)
    TextView dateTextView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get Intent
        Intent intent = getIntent();
        Uri uriData = intent.getData();
        String title = intent.getStringExtra(EXTRA_NOTICE_TITLE);
        // The date travels as a Serializable java.util.Date; a missing extra yields null, which
        // setDateTextView ignores.
        Date registerYmdt = (Date) intent.getSerializableExtra(EXTRA_NOTICE_DATE);
        setTitleTextView(title);
        setDateTextView(registerYmdt);

        // request notice content async
        Long noticeId = intent.getLongExtra(EXTRA_NOTICE_ID, 0);
        // With no extra and no URI, the id falls back to 0. A data URI replaces the extra with its
        // id query parameter, so a URI ending in ?id=42 requests notice 42.
        if (uriData != null) {
            noticeId = Long.parseLong(uriData.getQueryParameter("id"));
        }
        executeApi(noticeId);

    }

    private void setTitleTextView(String title) {
        // A null or empty title leaves the current text in place, so a missing server title does
        // not blank a title already set from the Intent.
        if (!TextUtils.isEmpty(title)) {
            titleTextView.setText(title);
        }
    }

    private void setDateTextView(Date registerYmdt) {
        if (registerYmdt != null) {
            // The date uses the device's medium date style, so the output follows the user's
            // locale settings.
            DateFormat mediumDateFormat = android.text.format.DateFormat.getMediumDateFormat(this);
            dateTextView.setText(mediumDateFormat.format(registerYmdt));
        }
    }

    private void executeApi(Long noticeId) {
        // The id is substituted into the string resource's format pattern to build the request
        // URL.
        String url = getString(R.string.api_setting_notice_content, noticeId);
        Ln.d("setting notice content api url %s", url);

        NoticeContentTask asyncTask = new NoticeContentTask(this, url);
        asyncTask.execute();
    }

    public void onClickMenuBackButton(View view) {
        finish();
    }

    private class NoticeContentTask extends RoboAsyncTask<String> {
        private final String url;

        protected ProgressDialog progressDialog;

        public NoticeContentTask(Context context, String url) {
            super(context);
            this.url = url;
            progressDialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.loading_message));
            progressDialog.show();
        }

        @Override
        public String call() throws Exception {

            RestTemplate restTemplate = new RestTemplate();
            // The String converter lets getForObject return the raw response body as text, which
            // onSuccess then parses with Jackson.
            restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
            String str = restTemplate.getForObject(url, String.class);
            Ln.d("notice content result %s", str);

            return str;
        }

        @Override
        protected void onSuccess(String strResult) throws Exception {
            // This stays empty when the response code is nonzero, so the WebView then loads an
            // empty page while the header keeps the values from the Intent.
            String contents = "";

            // 결과
            ObjectMapper mapper = new ObjectMapper();
            JsonNode jsonNode = mapper.readTree(strResult);
            int code = jsonNode.get("code").getIntValue();
            if (code == 0) {
                // Code 0 means success, and the whole top-level response object is bound as the
                // Notice, so title, registerYmdt and contents are read from it directly.
                Notice notice = mapper.readValue(jsonNode, new TypeReference<Notice>() {
                });
                setTitleTextView(notice.getTitle());
                setDateTextView(notice.getRegisterYmdt());

                contents = notice.getContents();
            }

            // 공지 상세 화면 출력
            WebSettings settings = webView.getSettings();
            webView.setHorizontalScrollBarEnabled(false); //수평 요소 스크롤
            webView.setVerticalScrollBarEnabled(false); // 수직 요소 스크롤
            settings.setDefaultTextEncodingName("utf-8");
            // loadData takes percent-encoded content. URLEncoder writes spaces as '+' and literal
            // '+' as %2B, so turning '+' back into spaces touches only spaces; for example, "a
            // b+c" becomes "a+b%2Bc" and then "a b%2Bc".
            webView.loadData(URLEncoder.encode(contents, "utf-8").replaceAll("\\+", " "), "text/html; charset=utf-8", "utf-8");
            // The dialog is dismissed only after the body is handed to the WebView; a Jackson
            // exception thrown earlier goes to onException instead.
            progressDialog.dismiss();
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            super.onException(e);
            // The error is shown only while the loading dialog is still up, by closing the dialog
            // and reopening it with the new text; it is not dismissed again here.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog.setMessage(getString(R.string.network_error));
                progressDialog.show();
            }
        }
    }


}
