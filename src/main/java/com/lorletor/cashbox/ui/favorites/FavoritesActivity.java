/*
 * Shows the favorite products as three swipeable pages, each a FavoritesFragment for one slice of
 * the favorites, with a dot indicator and a toolbar box that opens product search. The inner
 * adapter keeps a reference to each page fragment as the pager instantiates it. When the user
 * presses back, the activity uses those references to tell every created page to commit its
 * pending basket additions. Pages the pager never created are skipped.
 */
package com.lorletor.cashbox.ui.favorites;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorletor.cashbox.R;
import com.lorletor.cashbox.base.BaseActivity;
import com.lorletor.cashbox.ui.search.SearchActivity;
import com.lorletor.cashbox.utils.LogManager;

import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator;

public class FavoritesActivity extends BaseActivity {

    private static final String TAG = FavoritesActivity.class.getSimpleName();

    private FragmentPagerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        ScrollingPagerIndicator pagerIndicatorView = (ScrollingPagerIndicator) findViewById(R.id.pageIndicatorView);

        mAdapter = new FragmentPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mAdapter);
        // A limit of 3 keeps both other pages alive beside the visible one, so all three
        // fragments, and the additions pending in them, stay reachable for commit.
        viewPager.setOffscreenPageLimit(3);
        pagerIndicatorView.attachToPager(viewPager);

        findViewById(R.id.toolBox).setOnClickListener(v -> {
            openSearchScreen();
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super runs first; commit then has each page's presenter hand its pending items to the
        // basket repository.
        super.onBackPressed();

        if (mAdapter != null) {
            mAdapter.commit();
        }
    }

    private void openSearchScreen() {
        LogManager.printLog(TAG, "openSearchScreen");

        startActivity(new Intent(this, SearchActivity.class));
    }

    /**
     * Fixed three-page adapter. Fragments come from FavoritesFragment.newInstance with their page
     * index, and that index decides which slice each page shows.
     */
    private static class FragmentPagerAdapter extends FragmentStatePagerAdapter {

        private static final int TOTAL = 3;

        private FavoritesFragment mFavorite1;
        private FavoritesFragment mFavorite2;
        private FavoritesFragment mFavorite3;

        FragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returning null gives the base class no saved pager state to restore from.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        /**
         * The base class may return a fragment the FragmentManager already holds instead of
         * calling getItem, so the reference is captured here, where every shown page passes.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Fragment fragment = (Fragment) super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    mFavorite1 = (FavoritesFragment) fragment;
                    break;
                case 1:
                    mFavorite2 = (FavoritesFragment) fragment;
                    break;
                case 2:
                    mFavorite3 = (FavoritesFragment) fragment;
                    break;
            }
            return fragment;
        }

        /**
         * Reuses the cached fragment for pages 0 to 2 when one exists; any other position gets a
         * new one.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: {
                    return mFavorite1 == null
                            ? FavoritesFragment.newInstance(position)
                            : mFavorite1;
                }
                case 1: {
                    return mFavorite2 == null
                            ? FavoritesFragment.newInstance(position)
                            : mFavorite2;
                }
                case 2: {
                    return mFavorite3 == null
                            ? FavoritesFragment.newInstance(position)
                            : mFavorite3;
                }
                default: {
                    return FavoritesFragment.newInstance(position);
                }
            }
        }

        @Override
        public int getCount() {
            return TOTAL;
        }

        /**
         * Runs on back press; a page whose fragment was never instantiated is null and is skipped.
         */
        public void commit() {
            if (mFavorite1 != null) {
                mFavorite1.onActivityBackPressed();
            }

            if (mFavorite2 != null) {
                mFavorite2.onActivityBackPressed();
            }

            if (mFavorite3 != null) {
                mFavorite3.onActivityBackPressed();
            }
        }
    }

}
