/*
 * Lists notices for the user's library page by page and opens a NoticeDetailFragment for a tapped
 * row. onCreateView reads the library code and starts the first NoticeListTask. That task builds a
 * request URL from libCode, pageIndex and pageSize, appends the returned notices to the shared
 * notices list, and creates the adapter and footer on its first result. NoticeAdapter.getView
 * requests the next page when the last row is drawn and more rows remain, and canLoadMore blocks a
 * new request while one is running. onLibraryChanged empties the list through resetList and loads
 * page 1 again. onDestroyView restores the activity's title bar, layouts and my-library label.
 */
package app.libinfo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.main.ApiClient;
import app.fragment.BaseFragment;
import app.fragment.FragmentNavigator;
import app.main.MainActivity;
import app.model.LibraryInfo2;
import app.userdb.LibraryDbHelper;
import eco.app.suwonlibrary.R;
import entity.Notice;
import helper.LibUtils;
import api.ApiResponse;

import java.util.ArrayList;

public class NoticeListFragment extends BaseFragment {
    /**
     * Rows requested per page, sent as pageCount. getView only pages once at least this many rows
     * are loaded.
     */
    private final int pageSize = 30;
    /**
     * Backing list passed straight to the adapter, so appending rows and then calling
     * notifyDataSetChanged shows them without building a new adapter.
     */
    private ArrayList<Notice> notices = new ArrayList<Notice>();
    private ArrayAdapter<Notice> noticeAdapter = null;
    private LinearLayout progressLayout = null, noDataLayout = null;
    private ListView noticeList = null;
    private TextView noDataText = null;
    private View footerView = null;
    /**
     * totalCount comes from the server's total for the current query. pageIndex starts at 1, is
     * sent as currentCount, and is raised by getView for each further page.
     */
    private int totalCount = 0, pageIndex = 1;
    private String libCode = null;
    /**
     * The progress overlay is shown only for the first page after creation or resetList; later
     * pages show the list footer instead.
     */
    private boolean firstLoad = true;
    /**
     * False from onPreExecute until onPostExecute. While it is false, getView starts no new page
     * and row taps are ignored.
     */
    private boolean canLoadMore = true;
    private AsyncTask<String, Integer, ApiResponse> listTask = null;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps are dropped while a page load is running.
            if (!canLoadMore) {
                return;
            }

            // With no header views, the footer's position equals notices.size(), so this check
            // keeps footer taps from reaching notices.get.
            if (notices.size() > position) {
                Notice notice = notices.get(position);
                if (notice != null) {
                    // Rows without a non-blank detail URL do nothing when tapped.
                    if (notice.getDetailUrl() != null
                            && notice.getDetailUrl().trim().length() != 0) {
                        NoticeDetailFragment detailFragment = NoticeDetailFragment
                                .newInstance(notice.getDetailUrl());
                        FragmentNavigator.showDetailWithMenu(getActivity(), detailFragment, "상세보기");
                    }
                }
            }
        }
    };

    /**
     * A page load still running is cancelled first, so its rows never reach the emptied list.
     * The adapter is notified of the empty list before being dropped. The next task then adds a
     * fresh footer and adapter, and firstLoad makes the progress overlay show again.
     */
    private void resetList() {
        if (listTask != null) {
            listTask.cancel(true);
        }
        pageIndex = 1;
        firstLoad = true;
        notices.clear();
        if (noticeList != null) {
            // removeFooterView simply returns false when the footer is not attached, for example
            // after every row has loaded.
            noticeList.removeFooterView(footerView);
        }
        if (noticeAdapter != null) {
            noticeAdapter.notifyDataSetChanged();
            noticeAdapter = null;
        }
    }

    @Override
    public void onLibraryChanged(String libCode) {
        // The list reloads from page 1 for the new library.
        this.libCode = libCode;

        resetList();
        listTask = new NoticeListTask().execute();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mainView = inflater.inflate(
                R.layout.lib_plus_fragment_notice_list, container, false);

        ((MainActivity) getActivity()).findViewById(R.id.layoutClose).setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).findViewById(R.id.layoutLogo).setVisibility(View.INVISIBLE);

        // The library code is read fresh on each view creation, so a library chosen elsewhere is
        // used for the first page.
        libCode = LibUtils.getMyLibCode(getActivity().getBaseContext());

        progressLayout = (LinearLayout) mainView
                .findViewById(R.id.layoutProgress);
        noDataLayout = (LinearLayout) mainView.findViewById(R.id.layoutNoData);
        noticeList = (ListView) mainView.findViewById(R.id.listViewBook);
        noDataText = (TextView) mainView.findViewById(R.id.textNoData);
        // Inflated once and reused. NoticeListTask attaches it together with a new adapter and
        // removes it when all rows are in or a request fails.
        footerView = inflater.inflate(R.layout.listfooter, null);
        noticeList.setDivider(new ColorDrawable(Color.parseColor("#d1d1d1")));
        noticeList.setDividerHeight(2);
        noticeList.setOnItemClickListener(itemClickListener);

        listTask = new NoticeListTask().execute();

        return mainView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ((MainActivity) getActivity()).updateTitleBar();
        ((MainActivity) getActivity()).arrangeLayouts("init");
        ((MainActivity) getActivity()).makeContentAccessible();

        // After closing, the my-library label takes the name LibraryDbHelper holds for the current
        // code. A blank code, a missing record or a blank name leaves the label as it was.
        String code = LibUtils.getMyLibCode(getActivity().getBaseContext());

        LibraryDbHelper libDbHelper = new LibraryDbHelper(getActivity().getBaseContext());

        if (code != null && code.trim().length() != 0) {
            LibraryInfo2 libInfo = libDbHelper.getLibraryInfo(code);
            if (libInfo != null) {
                if (libInfo.getLibName() != null
                        && libInfo.getLibName().trim().length() != 0) {
                    TextView myLibText = (TextView) getActivity().findViewById(R.id.btnMyLibrary);
                    myLibText.setText(libInfo.getLibName());
                }
            }
        }
    }

    private class NoticeListTask extends AsyncTask<String, Integer, ApiResponse> {
        protected ApiResponse doInBackground(String... args) {
            // A cancelled task, or one whose fragment is no longer attached, returns null without
            // sending a request; getResources below needs an attached fragment.
            if (isCancelled() || !isAdded()) {
                return null;
            }

            ApiResponse response = null;

            // "ALL" is sent when no library code is set.
            String tLibCode = "ALL";

            if (libCode != null && libCode.trim().length() != 0) {
                tLibCode = libCode;
            }

            // For example, with pageIndex 2 and pageSize 30 the query ends in
            // "&currentCount=2&pageCount=30" plus the device type, all appended to the
            // url_suwon_web string.
            String url = new StringBuffer().append(getResources().getString(R.string.url_suwon_web)).append("serviceName=MB_01_03_01_SERVICE")
                    .append("&libCode=" + tLibCode).append("&currentCount=" + pageIndex)
                    .append("&pageCount=" + pageSize).append("&deviceType=" + getResources().getString(R.string.device_type))
                    .toString();
            response = ApiClient.request(url);

            return response;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPostExecute(ApiResponse response) {
            // The overlay is hidden and canLoadMore is reset before the early return, so a
            // detached fragment never leaves paging blocked.
            progressLayout.setVisibility(View.GONE);
            canLoadMore = true;
            if (isCancelled() || !isAdded()) {
                return;
            }

            // Rows are appended, not replaced. totalCount changes only when the response carries a
            // total.
            if (response != null && response.getData() != null) {
                ArrayList<Notice> tmpList = (ArrayList<Notice>) response.getData();
                for (int i = 0; i < tmpList.size(); i++) {
                    notices.add(tmpList.get(i));
                }
                if (response.getTotalCount() != null) {
                    totalCount = Integer
                            .parseInt(response.getTotalCount());
                }
            }

            // The adapter is null on the first result after creation or resetList. The footer is
            // added before setAdapter, which ListView required on older API levels.
            if (noticeAdapter == null) {
                noticeList.addFooterView(footerView);
                noticeAdapter = new NoticeAdapter(getActivity(), R.layout.lib_plus_fragment_notice_list_cell, notices);
                noticeList.setAdapter(noticeAdapter);
            }

            // For example, with totalCount 45 the first page leaves 30 rows and the footer stays.
            // After the second page, 45 <= 45 and the footer is removed.
            if (totalCount <= notices.size()) {
                noticeList.removeFooterView(footerView);
            }

            // On failure the footer is removed and the error is shown, but rows loaded earlier
            // stay, because the list is not hidden on this path.
            if (response == null || !response.isSuccess()) {
                noticeList.removeFooterView(footerView);
                noDataLayout.setVisibility(View.VISIBLE);
                noDataText.setText(getResources().getString(R.string.msg_can_not_communication));
            } else {
                if (response.getResultCode() != null
                        && response.getResultCode().equals("Y")) {

                    // A "Y" result with no rows at all hides the list and shows the server
                    // message, or msg_no_data when that message is empty.
                    if (notices.size() == 0) {
                        String msg = getResources().getString(R.string.msg_no_data);
                        if (response.getMessage() != null && response.getMessage().length() != 0) {
                            msg = response.getMessage();
                        }
                        noticeList.setVisibility(View.GONE);
                        noDataLayout.setVisibility(View.VISIBLE);

                        noDataText.setText(msg);
                    } else {
                        noticeList.setVisibility(View.VISIBLE);
                        noDataLayout.setVisibility(View.GONE);
                    }
                    noticeAdapter.notifyDataSetChanged();
                } else {
                    // Any other result code shows its message, but the list's visibility is left
                    // unchanged.
                    String msg = "오류입니다.";
                    if (response.getMessage() != null
                            && response.getMessage().length() != 0) {
                        msg = response.getMessage();
                    }
                    noDataLayout.setVisibility(View.VISIBLE);
                    noDataText.setText(msg);
                }
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            canLoadMore = false;
            // Only the first task after creation or resetList shows the overlay, and it clears
            // firstLoad so later pages do not.
            if (firstLoad) {
                firstLoad = false;
                progressLayout.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * 공지사항 리스트 Adapter
     */
    private class NoticeAdapter extends ArrayAdapter<Notice> {
        private ArrayList<Notice> items;

        private int layoutResourceId;

        public NoticeAdapter(Context context, int layoutResourceId,
                             ArrayList<Notice> items) {
            super(context, layoutResourceId, items);
            this.items = items;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder = null;

            // A new row view is inflated and its four TextViews are cached in the tag. A recycled
            // view reuses that tag.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(layoutResourceId, parent, false);
                holder = new ViewHolder();
                holder.titleView = (TextView) v
                        .findViewById(R.id.textTitle);
                holder.libNameView = (TextView) v
                        .findViewById(R.id.textLibName);
                holder.writerView = (TextView) v.findViewById(R.id.textWriter);
                holder.dateView = (TextView) v.findViewById(R.id.textDate);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            if (items.size() > position) {
                Notice notice = items.get(position);
                if (notice != null) {

                    if (notice.getTitle() != null) {
                        // A row with a blank or missing number and isNotice() gets the notice icon
                        // and a leading space. Every other row clears the icon, which matters
                        // because a recycled view may still carry it.
                        if (notice.getNumber() == null || notice.getNumber().trim().length() == 0) {
                            if (notice.isNotice()) {
                                Drawable icon = getResources().getDrawable(R.drawable.icon_notice);
                                holder.titleView.setCompoundDrawablesWithIntrinsicBounds(
                                        icon, null, null, null);
                                holder.titleView.setText(" " + notice.getTitle());
                            } else {
                                holder.titleView.setCompoundDrawablesWithIntrinsicBounds(
                                        null, null, null, null);
                                holder.titleView.setText(notice.getTitle());
                            }
                        } else {
                            holder.titleView.setText(notice.getTitle());
                            holder.titleView.setCompoundDrawablesWithIntrinsicBounds(
                                    null, null, null, null);
                        }
                    } else {
                        holder.titleView.setText("");
                    }

                    // The library name is shown only when the row has a library code.
                    if (notice.getLibCode() != null) {
                        holder.libNameView.setText(notice.getLibName());
                    } else {
                        holder.libNameView.setText("");
                    }

                    if (notice.getWriter() != null) {
                        holder.writerView.setText(notice.getWriter());
                    } else {
                        holder.writerView.setText("");
                    }

                    String writeDate = notice.getDate();
                    if (writeDate != null) {
                        holder.dateView.setText(notice.getDate());
                    } else {
                        holder.dateView.setText("");
                    }
                }
            }

            // 마지막 행이 보이면 다음 페이지를 요청
            int sizeOfList = notices.size();
            // For example, with 30 rows loaded and totalCount 45, drawing position 29 while
            // canLoadMore is true raises pageIndex to 2 and starts a task. With fewer than 30
            // rows, no further page is requested.
            if (pageSize <= sizeOfList) {
                if (totalCount > sizeOfList && position == sizeOfList - 1) {
                    if (canLoadMore) {
                        pageIndex++;
                        listTask = new NoticeListTask().execute();
                    }
                }
            }

            return v;
        }

        public class ViewHolder {
            public TextView titleView, libNameView, writerView, dateView;
        }
    }
}
