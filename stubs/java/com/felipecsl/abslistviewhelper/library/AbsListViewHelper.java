// Stand-in for AbsListViewHelper (com.felipecsl.abslistviewhelper), which no registry here serves: only what this app calls.
package com.felipecsl.abslistviewhelper.library;

import android.view.View;
import android.widget.AbsListView;

/** Shows a footer view only while the list's last item is visible. */
public class AbsListViewHelper {
    private final AbsListView listView;

    public AbsListViewHelper(AbsListView listView) {
        this.listView = listView;
    }

    public void setFooterView(final View footer) {
        footer.setVisibility(View.GONE);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                boolean lastVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
                footer.setVisibility(lastVisible ? View.VISIBLE : View.GONE);
            }
        });
    }
}
