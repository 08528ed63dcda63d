/*
 * Shows the book categories of the connected device as swipeable tabs, with a search box that
 * searches inside the current tab. When the device is online, onCreateView builds one
 * CategoryFragment per Category. It takes the categories from the list cached in JYPenApi, or, if
 * that list is empty, from an asynchronous getBookCategory request whose result it caches back.
 * Both paths feed SlidingPagerAdapter.setContent and then bind the indicator to the pager. The
 * search index and title stored in JYPenApi restore the selected tab and the search text, and
 * cancelling resets them. onDestroy removes the child fragments, and isStart stops a late network
 * reply from touching a destroyed view.
 */
package com.obradex.talkingpen.ui.book;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.http.DirectApCallBack;
import com.obradex.talkingpen.http.JYPenHttpApi;
import com.obradex.talkingpen.obj.Category;
import com.obradex.talkingpen.obj.CategoryList;
import com.obradex.talkingpen.obj.JYPenApi;
import com.obradex.talkingpen.view.ViewPagerIndicator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BookFileFragment extends Fragment {

    private ViewPagerIndicator id_indicator;
    private ViewPager viewPager;
    private SlidingPagerAdapter adapter = null;
    /**
     * Set true once the view is built and false in onDestroy; the category callback does nothing
     * while it is false.
     */
    private boolean isStart = false;
    private EditText input;
    private TextView info;
    private TextView cancel;
    /**
     * The categories currently shown; the same list is handed to the adapter for the page titles.
     */
    private List<Category> categoryList;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_book_list, container, false);
        // The adapter uses the activity's fragment manager, so the category fragments belong to
        // the activity and must be removed explicitly in setContent and onDestroy.
        adapter = new SlidingPagerAdapter(getActivity().getSupportFragmentManager());
        rootView.findViewById(R.id.icon_close).setOnClickListener(onClickListener);
        input = (EditText) rootView.findViewById(R.id.input);
        cancel = (TextView) rootView.findViewById(R.id.cancel);
        cancel.setOnClickListener(onClickListener);
        info = (TextView) rootView.findViewById(R.id.info);
        id_indicator = (ViewPagerIndicator) rootView.findViewById(R.id.id_indicator);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);
        // Keeps up to four pages on each side of the current one alive, so swiping between nearby
        // tabs does not rebuild them.
        viewPager.setOffscreenPageLimit(4);
        isStart = true;
        // When the device is offline, only the info text is shown and no pages are created.
        if (JYPenApi.getInstance().isDeviceOnline()) {
            info.setVisibility(View.GONE);
            id_indicator.setVisibility(View.VISIBLE);
            CategoryList category = JYPenApi.getInstance().getCategoryList();
            // The cached list is reused only when it holds at least one category; otherwise the
            // categories are requested again.
            if (category != null && category.getCategory() != null && category.getCategory().size() > 0) {
                List<String> mTabItemTitles = new ArrayList<>();
                List<CategoryFragment> fragments = new ArrayList<>();
                for (Category item : category.getCategory()) {
                    mTabItemTitles.add(item.getName());
                    CategoryFragment fragment = new CategoryFragment();
                    fragment.setItemInfo(item);
                    // indexOf returns the position of the first equal element, so the third
                    // category gets 2; two equal entries would both get the first position.
                    fragment.setIndex(category.getCategory().indexOf(item));
                    fragments.add(fragment);
                }
                categoryList = category.getCategory();
                id_indicator.setTabItemTitles(mTabItemTitles);
                adapter.setContent(fragments, categoryList);
                int position = 0;
                // The last search's tab is reopened only when its index is not -1 and its title is
                // non-empty, e.g. index 2 with a title opens the third tab; otherwise tab 0 is
                // opened.
                if (JYPenApi.getInstance().getCurSearchIndex() != -1
                        && !TextUtils.isEmpty(JYPenApi.getInstance().getSearchBookTitle())) {
                    position = JYPenApi.getInstance().getCurSearchIndex();
                }
                id_indicator.setViewPager(viewPager, position);
            } else {
                JYPenHttpApi.getInstance().getBookCategory(new DirectApCallBack() {
                    @Override
                    public void onSuccess(Object obj) {
                        // The reply can arrive after the fragment has left its activity or been
                        // destroyed; the views are then left alone.
                        if (getActivity() == null || !isStart) {
                            return;
                        }
                        if (obj instanceof CategoryList) {
                            CategoryList category = (CategoryList) obj;
                            // The reply is cached even when it failed or is empty, but such a list
                            // fails the size check on the next onCreateView, which then requests
                            // it again.
                            JYPenApi.getInstance().setCategoryList(category);
                            // Tabs are built only for errNo 0 with at least one category;
                            // otherwise the pager stays empty.
                            if (category.getErrNo() == 0 && category.getCategory() != null && category.getCategory().size() > 0) {
                                List<String> mTabItemTitles = new ArrayList<>();
                                List<CategoryFragment> fragments = new ArrayList<>();
                                for (Category item : category.getCategory()) {
                                    mTabItemTitles.add(item.getName());
                                    CategoryFragment fragment = new CategoryFragment();
                                    fragment.setItemInfo(item);
                                    fragment.setIndex(category.getCategory().indexOf(item));
                                    fragments.add(fragment);
                                }
                                categoryList = category.getCategory();
                                id_indicator.setTabItemTitles(mTabItemTitles);
                                adapter.setContent(fragments, categoryList);
                                int position = 0;
                                if (JYPenApi.getInstance().getCurSearchIndex() != -1
                                        && !TextUtils.isEmpty(JYPenApi.getInstance().getSearchBookTitle())) {
                                    position = JYPenApi.getInstance().getCurSearchIndex();
                                }
                                id_indicator.setViewPager(viewPager, position);
                            }
                        }
                    }
                });
            }
        } else {
            info.setVisibility(View.VISIBLE);
            id_indicator.setVisibility(View.GONE);
        }
        // Runs on both the online and the offline path; whether the box accepts input is decided
        // in onResume.
        inputProcess();
        return rootView;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancel clears the text, tells every category fragment to drop its search and forgets
            // the stored search, while the close icon only clears the text.
            if (v.getId() == R.id.cancel) {
                hideSoftKeyboard();
                input.setText("");
                if (adapter.mFragmentList != null && adapter.mFragmentList.size() > 0) {
                    for (CategoryFragment fragment : adapter.mFragmentList) {
                        fragment.onCancelSearch();
                    }
                    // Storing -1 with no title makes the next onCreateView open tab 0 with an
                    // empty box.
                    JYPenApi.getInstance().setCurSearchIndex(-1, null);
                }
            } else if (v.getId() == R.id.icon_close) {
                input.setText("");
            }
        }
    };

    /**
     * Refills the box from the stored search and handles the keyboard's search action.
     */
    private void inputProcess() {
        String searchText = JYPenApi.getInstance().getSearchBookTitle();
        if (JYPenApi.getInstance().getCurSearchIndex() != -1 && !TextUtils.isEmpty(searchText)) {
            input.setText(searchText);
            // Puts the cursor after the restored text.
            input.setSelection(searchText.length());
        }
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Returning false while offline leaves the action unconsumed.
                    if (!JYPenApi.getInstance().isDeviceOnline()) {
                        return false;
                    }
                    hideSoftKeyboard();
                    String searchText = input.getText().toString().trim();
                    if (!TextUtils.isEmpty(searchText)) {
                        JYPenApi.getInstance().setInSearchBookIndex(true);
                        if (adapter.mFragmentList != null && adapter.mFragmentList.size() > 0) {
                            // Only the tab currently visible searches, and its position is stored
                            // with the text so a rebuilt view reopens that tab.
                            int position = viewPager.getCurrentItem();
                            adapter.mFragmentList.get(position).getSearchIndex(searchText, true);
                            JYPenApi.getInstance().setCurSearchIndex(position, searchText);
                        }
                    }
                    // The search action is consumed even when the trimmed text is empty.
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Serves a swappable list of category fragments to the pager and takes the page titles from
     * the matching categories.
     */
    private static class SlidingPagerAdapter extends FragmentPagerAdapter {

        private List<CategoryFragment> mFragmentList = null;
        private List<Category> mCategory = null;
        /**
         * Held weakly; once the manager is gone, setContent leaves the content unchanged.
         */
        private WeakReference<FragmentManager> managerWeakReference;

        SlidingPagerAdapter(FragmentManager fm) {
            // Only the visible page is resumed; the other pages the pager keeps stay started but
            // not resumed.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            managerWeakReference = new WeakReference<>(fm);
        }

        void setContent(List<CategoryFragment> fragments, List<Category> category) {
            FragmentManager manager = managerWeakReference.get();
            if (manager == null) {
                return;
            }
            FragmentTransaction ft = manager.beginTransaction();
            // The previous fragments are removed from the manager before the lists are swapped, so
            // old instances do not stay attached.
            if (mFragmentList != null && mFragmentList.size() > 0) {
                for (CategoryFragment item : mFragmentList) {
                    ft.remove(item);
                }
            }
            // Allowing state loss lets this run from the network callback after the activity's
            // state was saved.
            ft.commitAllowingStateLoss();
            mFragmentList = fragments;
            mCategory = category;
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Returns null for a position past the end of the category list.
            if (mCategory != null && mCategory.size() > position) {
                return mCategory.get(position).getName();
            }
            return null;
        }

        @Override
        public int getCount() {
            if(mFragmentList == null) {
                return 0;
            }
            return mFragmentList.size();
        }

        @Override
        public long getItemId(int position) {
            // FragmentPagerAdapter tags pages by this id, so a new fragment instance from
            // setContent gets a new id instead of matching the one attached for the old list.
            return mFragmentList.get(position).hashCode();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isStart = false;
        // remove dirty content
        if (getActivity() != null) {
            // Removes the category fragments from the activity's manager and empties the list, so
            // no stale pages outlive this fragment.
            if (adapter.mFragmentList != null && adapter.mFragmentList.size() > 0) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                for (CategoryFragment item : adapter.mFragmentList) {
                    ft.remove(item);
                }
                adapter.mFragmentList.clear();
                ft.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The keyboard is hidden whenever the fragment leaves the foreground.
        hideSoftKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The search box is enabled only while the device is online, checked again on each resume.
        if (JYPenApi.getInstance().isDeviceOnline()) {
            input.setEnabled(true);
        } else {
            input.setEnabled(false);
        }
    }

    private void hideSoftKeyboard() {
        // Clearing focus first keeps the box from keeping the keyboard after it is hidden.
        input.clearFocus();
        InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }
}
