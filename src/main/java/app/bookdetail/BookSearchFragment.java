/*
 * Shows a library book search screen: it reads a keyword, a search option and a library code from
 * the fragment arguments, fetches result pages from the library web service on an AsyncTask, and
 * lists them with a paging footer. Search terms may be chains joined by "||^" that build up across
 * result refinements. A new search opens a new instance of this fragment, or hands off to
 * BookSearchFragment2. The first search with arguments instead loads in place. Scrolling to the
 * last row of a full page fetches the next page. The searchIdle flag keeps searches and page loads
 * from overlapping.
 */
package app.bookdetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import api.ApiResponse;
import app.fragment.BaseFragment;
import app.fragment.FragmentNavigator;
import app.library.parse.LibraryResponseParser;
import app.main.MainActivity;
import app.model.BookSearchItem;
import eco.app.suwonlibrary.R;
import helper.LibUtils;
import image.BookImageLoader;
import picker.CategoryPopup;
import picker.PickerItem;

public class BookSearchFragment extends BaseFragment {

    private LayoutInflater inflater = null;

    private LinearLayout progressLayout = null;
    private LinearLayout noDataLayout = null;

    /**
     * The same list object is passed to BookAdapter, so rows added here appear after
     * notifyDataSetChanged without rebuilding the adapter.
     */
    private ArrayList<BookSearchItem> books = new ArrayList<BookSearchItem>();

    private ArrayAdapter<BookSearchItem> adapter = null;
    private ListView listView = null;

    private TextView noDataText = null;
    private View countLayout = null;
    private TextView countText = null;
    private EditText searchEdit = null;
    private Button optionButton = null;
    private View.OnClickListener clickListener;
    private View footerView = null;

    private CheckBox reSearchCheck = null;
    private CategoryPopup optionPopup = null;
    /**
     * Picker code "0" to "3" for the next search the user starts; unlike option, it is a single
     * code, never a "||^" chain.
     */
    private String searchOption = "0";
    /**
     * Sent to the server as pageCount, and also the number of rows that must be loaded before
     * getView will request more pages.
     */
    private final int PAGE_SIZE = 10;
    private int totalCount = 0;
    /**
     * One-based page number sent as currentCount; getView increments it and resetResults puts it
     * back to 1.
     */
    private int currentPage = 1;
    /**
     * Sent with every request; fetchBookList clears it when the keyword is a chain.
     */
    private String internalSearch = "";
    /**
     * Only the first task after a reset shows the full-screen progress layout; later pages rely on
     * the list footer instead.
     */
    private boolean firstPage = true;
    /**
     * False from SearchTask.onPreExecute until onPostExecute; while false, search() returns at
     * once and getView starts no new page load.
     */
    private boolean searchIdle = true;

    private String libCode = null;
    /**
     * option and keyword may hold "||^"-joined chains when results are refined; they are sent to
     * the server as they are.
     */
    private String option = "0";
    private String keyword = "";
    private String searchText = "";
    private String optionLabel = "";
    /**
     * Read in onDestroyView to choose whether the main activity's library layout is hidden or
     * shown when this screen goes away.
     */
    private boolean totalSearchOpen = false;

    /**
     * Packs the arguments into a Bundle so they survive fragment recreation; onCreate reads
     * libCode, keyword, option and isTotalSearchOpen back.
     */
    public static BookSearchFragment newInstance(String libCode, String keyword, String option, boolean isTotalSearchOpen, boolean isReSearch) {
        BookSearchFragment fragment = new BookSearchFragment();

        Bundle args = new Bundle();
        args.putString("libCode", libCode);
        args.putString("keyword", keyword);
        args.putString("option", option);
        args.putBoolean("isTotalSearchOpen", isTotalSearchOpen);
        args.putBoolean("isReSearch", isReSearch);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Keeps the current keyword and option and reloads page 1 for the newly chosen library.
     */
    @Override
    public void onLibraryChanged(String libCode) {
        this.libCode = libCode;
        resetResults();
        new SearchTask().execute();
    }

    /**
     * Dropping the footer and nulling the adapter makes the next onPostExecute add the footer
     * again and build a new BookAdapter over the emptied list.
     */
    private void resetResults() {
        currentPage = 1;
        firstPage = true;
        books.clear();
        if (listView != null) {
            listView.removeFooterView(footerView);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            adapter = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // After a one-second delay, sends an accessibility focus event on the search field once
        // the screen resumes.
        Runnable runnable = () -> searchEdit.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        searchEdit.postDelayed(runnable, 1000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, the fields keep their defaults: a null libCode, an empty keyword and
        // option "0".
        if (getArguments() != null) {
            libCode = getArguments().getString("libCode");
            keyword = getArguments().getString("keyword");
            option = getArguments().getString("option");
            totalSearchOpen = getArguments().getBoolean("isTotalSearchOpen");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.lib_list_book_search, container, false);

        // Stored for BookAdapter.getView, which inflates row layouts with it.
        this.inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        ((MainActivity) getActivity()).showMyLibLayout();
        ((MainActivity) getActivity()).refreshLibraryButton();

        progressLayout = rootView.findViewById(R.id.layoutProgress);
        noDataLayout = rootView.findViewById(R.id.layoutNoData);
        listView = rootView.findViewById(R.id.listViewBook);
        countLayout = rootView.findViewById(R.id.layoutCount);

        noDataText = rootView.findViewById(R.id.textNoData);
        countText = rootView.findViewById(R.id.textCount);
        searchEdit = rootView.findViewById(R.id.editSearch);
        optionButton = rootView.findViewById(R.id.btnOption);
        reSearchCheck = rootView.findViewById(R.id.reSearch);

        // clickListener is assigned in the instance initializer at the bottom of the class, which
        // runs during construction, so it is already set here.
        optionButton.setOnClickListener(clickListener);
        rootView.findViewById(R.id.btnSearch).setOnClickListener(clickListener);
        rootView.findViewById(R.id.btnSearchIll).setOnClickListener(clickListener);
        // Checking the refine box shows a modal dialog whose button clears the field and focuses
        // it. The next search then appends to the current chain.
        reSearchCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                if(isChecked) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("");
                    builder.setMessage("결과내 재검색 해주세요.");
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            searchEdit.setHint("재검색 하세요");
                            searchEdit.setText("");
                            searchEdit.requestFocusFromTouch();
                            dialog.dismiss();
                        };
                    });
                    builder.setCancelable(false);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        // Inflated once and reused; it is added and removed as pages load and as results run out.
        footerView = inflater.inflate(R.layout.listfooter, null);

        // last segment of the keyword and option strings
        searchText = keyword.split("\\|\\|\\^")[keyword.split("\\|\\|\\^").length-1];
        // Example: option "1||^2" gives searchOption and optionLabel "2"; a keyword
        // "java||^spring" gives the field text "spring".
        searchOption = optionLabel = option.split("\\|\\|\\^")[option.split("\\|\\|\\^").length-1];

        listView.setOnItemClickListener(itemClickListener);

        searchEdit.setText(searchText);
        // The keyboard search action or the Enter key runs search(false, "0"), which opens a new
        // result screen rather than reloading this one.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    search(false, "0");
                    return true;
                }
                return false;
            }
        });

        setupOptionPopup();

        // Arguments with a keyword trigger a clean search that loads results into this instance
        // instead of pushing another fragment.
        if (keyword != null && keyword.trim().length() != 0) {
            search(true, "0");
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((MainActivity) getActivity()).updateTitleBar();

        // Restores the main activity layout according to whether a whole-library search was opened
        // from here or passed in.
        if (totalSearchOpen) {
            ((MainActivity) getActivity()).hideMyLibLayout();
        } else {
            ((MainActivity) getActivity()).showMyLibLayout();
        }
    }

    /**
     * Four picker entries map to codes by position: 0 to "0", 1 to "1", 2 to "2", and any other
     * position to "3".
     */
    private void setupOptionPopup() {
        PickerItem item1 = new PickerItem();
        item1.setTitle("전체");

        PickerItem item2 = new PickerItem();
        item2.setTitle("도서명");

        PickerItem item3 = new PickerItem();
        item3.setTitle("저자");

        PickerItem item4 = new PickerItem();
        item4.setTitle("출판사");

        optionPopup = new CategoryPopup(getActivity());
        optionPopup.setMaxVisible(3);

        optionPopup.addItem(item1);
        optionPopup.addItem(item2);
        optionPopup.addItem(item3);
        optionPopup.addItem(item4);

        optionPopup.setPickerListener(new CategoryPopup.PickerListener() {
            @Override
            public void onPicked(int position) {
                if(position == 0) {
                    optionButton.setText("전체");
                    searchOption = "0";
                } else if(position == 1) {
                    optionButton.setText("도서명");
                    searchOption = "1";
                } else if(position == 2) {
                    optionButton.setText("저자");
                    searchOption = "2";
                } else {
                    optionButton.setText("출판사");
                    searchOption = "3";
                }
                optionPopup.dismiss();
            }
        });

        // Sets the button label from the argument's last option code; a code outside "0" to "3"
        // leaves the layout's default text.
        if(optionLabel.equals("0")) {
            optionButton.setText("전체");
        } else if(optionLabel.equals("1")) {
            optionButton.setText("도서명");
        } else if(optionLabel.equals("2")) {
            optionButton.setText("저자");
        } else if(optionLabel.equals("3")) {
            optionButton.setText("출판사");
        }
    }

    /**
     * With value "1", hands off to BookSearchFragment2 with "1". When the activity's library
     * button shows the same label as picker entry 0, hands off with "0". Otherwise isClean reloads
     * here, and a non-clean call opens a new instance of this fragment. Returns without action
     * while a page is loading.
     */
    private void search(boolean isClean, String value) {
        if (!searchIdle) {
            return;
        }

        // An empty field only shows an alert; no request is made and no fragment is opened.
        if (searchEdit.getText().toString().length() == 0) {
            LibUtils.showAlert(getActivity(), "", "검색어를 입력하세요.", "");
        } else {
            ((InputMethodManager) getActivity().getSystemService(
                    Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);

            if (value != null && value.equals("1")) {
                totalSearchOpen = true;

                // Marking totalSearchOpen before the hand-off makes onDestroyView hide the library
                // layout when this screen is later removed.
                BaseFragment fragment = BookSearchFragment2.newInstance("1", searchEdit.getText().toString(), searchOption);
                FragmentNavigator.showInitDetailFragment(getActivity(), fragment, "");

                return;
            } else {
                Button butMyLibrary = getActivity().findViewById(R.id.btnMyLibrary);
                if (butMyLibrary.getText().equals("전체")) {
                    totalSearchOpen = true;

                    BaseFragment fragment = BookSearchFragment2.newInstance("0", searchEdit.getText().toString(), searchOption);
                    FragmentNavigator.showInitDetailFragment(getActivity(), fragment, "");

                    return;
                }
            }

            // The clean path keeps keyword and option from the arguments and does not read the
            // field text.
            if (isClean) {
                resetResults();
                new SearchTask().execute();
            } else {
                BaseFragment fragment;
                String searchKeyword;
                String searchOptionValue;

                // Example: keyword "java", option "1", field "spring" and picker code "2" give
                // "java||^spring" and "1||^2"; without refining, they are just "spring" and "2".
                if(reSearchCheck.isChecked()) {
                    searchKeyword = keyword + "||^" + searchEdit.getText().toString().trim();
                    searchOptionValue = option + "||^" + searchOption;
                } else {
                    searchKeyword = searchEdit.getText().toString();
                    searchOptionValue = searchOption;
                }
                keyword = searchKeyword;
                option = searchOptionValue;

                // The library code comes from LibUtils at the time of the search, not from this
                // fragment's libCode field.
                fragment = BookSearchFragment.newInstance(LibUtils.getLibCode(getActivity().getBaseContext()), searchKeyword, searchOptionValue, false, reSearchCheck.isChecked());
                FragmentNavigator.showInitDetailFragment(getActivity(), fragment, "");
            }
        }
    }

    /**
     * Runs on the SearchTask background thread. It builds the request URL from keyword, option,
     * libCode, internalSearch and currentPage, and returns null when the trimmed keyword is empty,
     * which onPostExecute reports as a communication failure.
     */
    private ApiResponse fetchBookList() {
        ApiResponse response = null;

        String searchKeyword = keyword.trim();
        String searchOptionValue = option;

        if (searchKeyword.contains("||^")) {
            internalSearch = "";
        }

        if (searchKeyword.length() != 0) {
            // a 10 or 13 digit keyword is searched as an ISBN
            if (searchKeyword.length() == 13 || searchKeyword.length() == 10) {
                // Example: "9788912345678" has 13 digits, so the option becomes "0". A chain
                // always contains "||^" and so never matches.
                boolean check = searchKeyword.matches("^[0-9]+$");
                if (check) {
                    searchOptionValue = "0";
                }
            }

            // The keyword and option are URL-encoded; libCode and internalSearch are appended as
            // they are.
            String searchKeywordEncode = LibUtils.encodeUrl(searchKeyword);

            StringBuffer sbUrl = new StringBuffer();
            sbUrl.append(getResources().getString(R.string.url_suwon_web));
            sbUrl.append("serviceName=").append("MB_01_02_04_SERVICE");
            sbUrl.append("&libCode=" + libCode);
            sbUrl.append("&searchKeyword=" + searchKeywordEncode);
            sbUrl.append("&searchOption=" + LibUtils.encodeUrl(searchOptionValue));
            sbUrl.append("&internalSearch=" + internalSearch);
            sbUrl.append("&currentCount=" + currentPage);
            sbUrl.append("&pageCount=" + PAGE_SIZE);
            sbUrl.append("&deviceType=" + getResources().getString(R.string.device_type));

            // The parser takes the finished URL and returns the response object whose data, counts
            // and result code onPostExecute reads.
            response = LibraryResponseParser.parseBookSearch(sbUrl.toString());
        }
        return response;
    }

    /**
     * Opens the detail screen only for an in-range row with a non-blank detail URL; taps on the
     * footer row fall outside books and are ignored.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (books.size() > position) {
                BookSearchItem item = books.get(position);

                if (item != null && item.getLibrarySearchDetailUrl() != null && item.getLibrarySearchDetailUrl().trim().length() != 0) {
                    ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);

                    BaseFragment bookDetailFragment = BookDetailFragment.newInstance(item.getLibrarySearchDetailUrl());
                    FragmentNavigator.showDetailFragment(getActivity(), bookDetailFragment, "");
                }
            }
        }
    };

    /**
     * Each instance fetches one page. It is started from onLibraryChanged, from a clean search and
     * from BookAdapter.getView.
     */
    private class SearchTask extends AsyncTask<String, Integer, ApiResponse> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before the background work starts so a fast scroll or repeated search cannot
            // start a second request.
            searchIdle = false;

            if (firstPage) {
                firstPage = false;
                progressLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected ApiResponse doInBackground(String... params) {
            ApiResponse response = null;
            // Skips the network call when the task is cancelled or the fragment is no longer
            // attached.
            if (!isCancelled() && isAdded()) {
                response = fetchBookList();
            }
            return response;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Clears the progress and idle flags first so they are reset even when the fragment has
         * since been detached.
         */
        @Override
        protected void onPostExecute(ApiResponse response) {
            progressLayout.setVisibility(View.GONE);
            searchIdle = true;

            if (!isCancelled() && isAdded()) {
                if (response != null && response.getData() != null) {
                    // Appends this page's rows to books; earlier pages stay in the list.
                    ArrayList<BookSearchItem> list = (ArrayList) response.getData();
                    for (int i = 0; i < list.size(); i++) {
                        books.add(list.get(i));
                    }

                    if (response.getTotalCount() != null) {
                        // totalCount drives both footer removal and further paging. A response
                        // without a total keeps the previous value.
                        totalCount = Integer.parseInt(response.getTotalCount());
                        countText.setText("" + totalCount + "");
                        countLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    countLayout.setVisibility(View.GONE);
                }

                // 걍 처음에 붙이자
                if (adapter == null) {
                    // The footer is added before setAdapter, since older Android versions only
                    // allowed footers to be added before an adapter was set.
                    listView.addFooterView(footerView);
                    adapter = new BookAdapter(getActivity(), R.layout.lib_list_book_cell, books);
                    listView.setAdapter(adapter);
                }

                // 목록 다 가져왔음 풋터 삭제
                if (totalCount <= books.size()) {
                    // Example: with totalCount 25, the footer stays after 10 and 20 rows and is
                    // removed once 25 rows are loaded.
                    listView.removeFooterView(footerView);
                }

                if (response != null && response.isSuccess()) {
                    // Only result code "Y" counts as a real result. Zero rows then show the server
                    // message, or the default no-data text.
                    if (response.getResultCode() != null && response.getResultCode().equals("Y")) {
                        if (books.size() == 0) {
                            String message = getResources().getString(R.string.msg_no_data);
                            if (response.getMessage() != null && response.getMessage().length() != 0) {
                                message = response.getMessage();
                            }
                            listView.removeFooterView(footerView);
                            listView.setVisibility(View.GONE);
                            noDataLayout.setVisibility(View.VISIBLE);

                            noDataText.setText(message);
                        } else {
                            listView.setVisibility(View.VISIBLE);
                            noDataLayout.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        // Any other result code shows the server message, or an empty text, while
                        // the list keeps its current visibility.
                        String message = "";
                        if (response.getMessage() != null && response.getMessage().length() != 0) {
                            message = response.getMessage();
                        }

                        listView.removeFooterView(footerView);
                        noDataLayout.setVisibility(View.VISIBLE);
                        noDataText.setText(message);
                    }
                } else {
                    // A null or unsuccessful response is shown as a communication error.
                    listView.removeFooterView(footerView);
                    noDataLayout.setVisibility(View.VISIBLE);
                    noDataText.setText(getResources().getString(R.string.msg_can_not_communication));
                }
            }
        }
    }

    /**
     * Binds BookSearchItem rows to the cell layout and, as a side effect of binding the last row,
     * requests the next page.
     */
    private class BookAdapter extends ArrayAdapter<BookSearchItem> {
        private ArrayList<BookSearchItem> items;
        private int layoutResId;

        public BookAdapter(Context context, int textViewResourceId, ArrayList<BookSearchItem> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
            this.layoutResId = textViewResourceId;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                // Uses the fragment's inflater field, set in onCreateView, and keeps view lookups
                // in a ViewHolder tag for recycled rows.
                convertView = inflater.inflate(layoutResId, parent, false);
                viewHolder = new ViewHolder();

                viewHolder.imageView = convertView.findViewById(R.id.imageBook);
                viewHolder.titleView = convertView.findViewById(R.id.textTitle);
                viewHolder.authorView = convertView.findViewById(R.id.textAuthor);
                viewHolder.publisherView = convertView.findViewById(R.id.textPublisher);
                viewHolder.locationView = convertView.findViewById(R.id.textLocation);
                viewHolder.typeView = convertView.findViewById(R.id.textType);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if (items.size() > position) {
                BookSearchItem item = items.get(position);

                if (item != null) {
                    if (item.getImageUrl() != null && item.getImageUrl().length() != 0) {
                        BookImageLoader.loadImage(item.getImageUrl(), viewHolder.imageView);
                        // The cover image gets the title as its content description; a missing
                        // title yields the text "null".
                        viewHolder.imageView.setContentDescription(item.getTitle() + "");
                    } else {
                        viewHolder.imageView.setImageResource(R.drawable.bg_no_book);
                    }

                    if (item.getTitle() != null) {
                        viewHolder.titleView.setText(item.getTitle());
                    } else {
                        viewHolder.titleView.setText("");
                    }

                    if (item.getAuthor() != null) {
                        viewHolder.authorView.setText(item.getAuthor());
                    } else {
                        viewHolder.authorView.setText("");
                    }

                    String publisher = "";
                    if (item.getPublisher() != null) {
                        publisher = item.getPublisher();
                    }

                    // Example: publisher "Press" with publish info "Seoul" shows "Press ; Seoul";
                    // with no publisher it shows " ; Seoul".
                    if (item.getPublishInfo() != null) {
                        publisher += " ; " + item.getPublishInfo();
                    }
                    viewHolder.publisherView.setText(publisher);

                    if (item.getLocation() != null) {
                        viewHolder.locationView.setText(item.getLocation());
                    } else {
                        viewHolder.locationView.setText("");
                    }

                    if (item.getType() != null) {
                        viewHolder.typeView.setText(item.getType());
                    } else {
                        viewHolder.typeView.setText("");
                    }
                }
            }

            // load the next page when the last row is shown
            int totalSize = books.size();
            // Example: with 10 rows loaded and totalCount 25, binding position 9 moves to page 2
            // and starts a task. Fewer than PAGE_SIZE rows never page.
            if (PAGE_SIZE <= totalSize && totalCount > totalSize) {
                if (position == totalSize - 1 && searchIdle) {
                    currentPage++;
                    new SearchTask().execute();
                }
            }
            return convertView;
        }

        /**
         * Caches one row's views in its tag so recycled rows skip findViewById.
         */
        public class ViewHolder {
            public ImageView imageView;
            public TextView titleView;
            public TextView authorView;
            public TextView publisherView;
            public TextView locationView;
            public TextView typeView;
        }
    }

    {
        // Built in an instance initializer so the listener exists before onCreateView attaches it.
        // The refine button passes "1", the search button passes "0", and the option button opens
        // the picker anchored to itself.
        clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                int id = v.getId();
                switch (id) {
                    case R.id.btnSearchIll:
                        search(false, "1");
                        break;
                    case R.id.btnSearch:
                        search(false, "0");
                        break;
                    case R.id.btnOption:
                        optionPopup.show(v);
                        break;
                }
            }
        };
    }
}
