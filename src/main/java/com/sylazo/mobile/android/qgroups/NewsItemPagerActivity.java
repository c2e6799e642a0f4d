package com.sylazo.mobile.android.qgroups;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Hosts only the layout, and all content comes from R.layout.activity_news_item_pager.
 */
public class NewsItemPagerActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_item_pager);
    }
}
