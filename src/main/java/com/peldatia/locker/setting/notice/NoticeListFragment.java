/*
 * Lists notices page by page. Each request asks the server for loadCount notices starting at an
 * offset, and the results are appended to an ArrayAdapter. Scrolling to the bottom of a list that
 * holds at least loadCount rows requests the next page, using the current row count as the offset.
 * lockOnScroll blocks new requests until the running task finishes, and lastPage stops them once
 * an empty page arrives. After the first page loads, the first notice's registration time is saved
 * to shared preferences, and tapping a row opens NoticeContentActivity with that notice's id,
 * title and date.
 */
package com.peldatia.locker.setting.notice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.peldatia.locker.LockScreenSettingFragment;
import com.peldatia.locker.R;
import com.peldatia.locker.theme.TypefaceLayoutInflaterFactory;
import com.peldatia.locker.util.ContextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

import roboguice.inject.InjectView;
import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

public class NoticeListFragment extends LockScreenSettingFragment {
    /**
     * This key stores a long holding the registration time in milliseconds since the epoch.
     */
    public static final String SHAREDPREF_NOTICE_CHECKNEW_KEY = "notice_checknew";
    private static final String TAG = "Notice";
    /**
     * This request code goes to startActivityForResult, and onActivityResult only logs a matching
     * OK result.
     */
    private int noticeContentRequestCode = 200;
    private NoticeListAdapter adapter;

    @InjectView(R.id.notice_list_view)
    private ListView listView;

    /**
     * This is the page size sent with each request and also the minimum row count before
     * bottom-scroll paging can start.
     */
    private final int loadCount = 10;

    /**
     * This flag is true while a page request is in flight; executeApi sets it and the task's
     * onFinally clears it, whether the request succeeded or failed.
     */
    private boolean lockOnScroll = false;
    /**
     * This is set once a page comes back empty and is never reset, so this fragment instance
     * requests no further pages after that.
     */
    private boolean lastPage = false;

    public static NoticeListFragment newInstance() {
        return new NoticeListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LayoutInflater customInflater = TypefaceLayoutInflaterFactory.from(getActivity(), inflater);
        return customInflater.inflate(R.layout.setting_notice_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new NoticeListAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new NoticeOnScrollListener());
        listView.setOnItemClickListener(new NoticeOnItemClickListener());

        // The first page starts at offset 0, which also marks the request as the first call.
        executeApi(Locale.getDefault(), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == noticeContentRequestCode) {
                Ln.d("Activity Result receive something...");
            }
        }
    }


    private void executeApi(Locale locale, int offset) {

        // The URL format arguments are the locale string (for example "en_US"), the offset and the
        // page size.
        String url = getString(R.string.api_setting_notice_list, locale.toString(), offset, loadCount);
        Ln.d("setting notice url %s", url);
        Ln.d("setting notice call for first time: %b", (offset <= 0));
        // The lock is set before the task starts, so scroll callbacks that arrive during the
        // request cannot start a duplicate load.
        this.lockOnScroll = true;

        NoticeListTask asyncTask = new NoticeListTask(getActivity(), url, offset <= 0);
        asyncTask.execute();
    }

    /**
     * This caches a row's two TextViews in the view's tag, so recycled rows skip findViewById.
     */
    class ViewHolder {
        public TextView title;
        public TextView date;
    }

    class NoticeListAdapter extends ArrayAdapter<Notice> {

        private LayoutInflater inflater;
        private DateFormat dateFormat;

        public NoticeListAdapter(Context context) {
            super(context, 0);
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Notice notice = super.getItem(position);
            View currentView = convertView;
            ViewHolder holder;

            // 기존 view 재활용 처리
            if (currentView == null) {
                currentView = inflater.inflate(R.layout.setting_notice_item, parent, false);
                holder = new ViewHolder();
                holder.title = (TextView) currentView.findViewById(R.id.setting_notice_item_title);
                holder.date = (TextView) currentView.findViewById(R.id.setting_notice_item_date);
                currentView.setTag(holder);
            } else {
                holder = (ViewHolder) currentView.getTag();
            }
            holder.title.setText(notice.getTitle());

            // The row shows the full date and time in a fixed year-month-day hour:minute:second
            // pattern, using the configuration's locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", getResources().getConfiguration().locale);
            String dateString = sdf.format(notice.getRegisterYmdt());

            holder.date.setText(dateString);

            return currentView;
        }
    }

    private class NoticeListTask extends RoboAsyncTask<List<Notice>> {
        private final String url;

        protected ProgressDialog progressDialog;
        /**
         * This is true only for the offset-0 request, and it decides whether the newest-notice
         * time is saved.
         */
        private boolean callForFirst;

        public NoticeListTask(Context context, String url, boolean calledForFirst) {
            super(context);
            this.url = url;
            progressDialog = new ProgressDialog(context);
            this.callForFirst = calledForFirst;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.loading_message));
            progressDialog.show();
        }

        @Override
        public List<Notice> call() throws Exception {
            // A nonzero response code returns this empty list, which onSuccess treats the same as
            // the end of the data.
            List<Notice> listResult = new ArrayList<Notice>();
            RestTemplate restTemplate = new RestTemplate();
            restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
            String str = restTemplate.getForObject(url, String.class);
            Ln.d("notice list result %s", str);

            // 결과 파싱
            ObjectMapper mapper = new ObjectMapper();
            JsonNode jsonNode = mapper.readTree(str);
            int code = jsonNode.get("code").getIntValue();
            if (code == 0) {
                // The notices are read from the noticeList array, whereas the content request
                // binds the whole response object.
                JsonNode noticeList = jsonNode.get("noticeList");
                listResult = mapper.readValue(noticeList, new TypeReference<List<Notice>>() {
                });
            }

            return listResult;
        }

        @Override
        protected void onSuccess(List<Notice> notices) throws Exception {
            // An empty page, whether there is no more data or the code was nonzero, sets lastPage
            // so scrolling stops requesting.
            if (notices.isEmpty()) {
                lastPage = true;
            } else {
                for (Notice n : notices) {
                    adapter.add(n);
                }
            }
            // Checked after adding, so the empty message only applies when nothing has ever
            // been loaded; it stays showing.
            if (adapter.isEmpty()) {
                progressDialog.setMessage(getString(R.string.notice_result_empty));
            } else {
                progressDialog.dismiss();
                adapter.notifyDataSetChanged();
                // 최신 공지의 등록 시간 설정
                if (callForFirst) {
                    // On the first call the adapter starts empty, so reaching this branch means
                    // this page held at least one notice for get(0) to read.
                    Ln.d("notice sharedPreferences check new value: %d", notices.get(0).getRegisterYmdt().getTime());
                    SharedPreferences sharedPreferences = ContextUtils.getLockerDefaultSharedPreferences(context);
                    sharedPreferences.edit().putLong(SHAREDPREF_NOTICE_CHECKNEW_KEY, notices.get(0).getRegisterYmdt().getTime()).commit();
                }

            }
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            super.onException(e);
            // The network error replaces the loading text only while that dialog is still showing,
            // by reopening the dialog with the new message.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog.setMessage(getString(R.string.network_error));
                progressDialog.show();
            }
        }

        @Override
        protected void onFinally() {
            // onFinally runs after both success and exception, so the scroll lock is released
            // either way and paging can resume.
            lockOnScroll = false;
        }
    }

    class NoticeOnScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Do nothing
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // For example, with 10 rows, the first visible row at 4 and 6 rows visible, 4+6 equals
            // 10, so the bottom counts as reached and the next request uses offset 10. Lists
            // shorter than loadCount never page.
            boolean bottomChecked = (totalItemCount >= loadCount && totalItemCount == (firstVisibleItem + visibleItemCount));

            Ln.d("setting notice detected scroll bttom firstVisibleItem:%d, visibleItemCount:%d, totalItemCount:%d",
                    firstVisibleItem, visibleItemCount, totalItemCount);

            Ln.d("setting notice detected scroll bttom: %b, lastPage: %b, lockOnScroll: %b", bottomChecked, lastPage, lockOnScroll);
            // onScroll fires repeatedly while the list sits at the bottom, and lockOnScroll turns
            // those repeats into no-ops until the current task ends.
            if (!lastPage && bottomChecked && !lockOnScroll) {
                executeApi(Locale.getDefault(), totalItemCount);
            }
        }
    }


    class NoticeOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Notice notice = adapter.getItem(position);
            Ln.d("Selected Notice, notice content id:%d", notice.getId());
            // The title and date travel with the id, so the content screen can fill its header
            // before its own request returns.
            Intent intent = new Intent(getActivity(), NoticeContentActivity.class);
            intent.putExtra(NoticeContentActivity.EXTRA_NOTICE_ID, notice.getId());
            intent.putExtra(NoticeContentActivity.EXTRA_NOTICE_TITLE, notice.getTitle());
            intent.putExtra(NoticeContentActivity.EXTRA_NOTICE_DATE, notice.getRegisterYmdt());
            startActivityForResult(intent, noticeContentRequestCode);
        }

    }
}
