// Stand-in for the support library's LinearLayoutManager: positions of the framework ListView inside the RecyclerView stand-in.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int NO_POSITION = RecyclerView.NO_POSITION;

    private int pendingPosition = NO_POSITION;

    public LinearLayoutManager(Context context) {
    }

    @Override
    void onAttached() {
        if (pendingPosition != NO_POSITION) {
            scrollToPosition(pendingPosition);
        }
    }

    public void scrollToPosition(int position) {
        if (recyclerView == null) {
            pendingPosition = position;
            return;
        }
        pendingPosition = NO_POSITION;
        recyclerView.listView.setSelection(position);
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return NO_POSITION;
        }
        ListView listView = recyclerView.listView;
        if (listView.getChildCount() == 0) {
            return NO_POSITION;
        }
        int position = listView.getFirstVisiblePosition();
        View first = listView.getChildAt(0);
        // Only the top edge is tested here, so an item whose bottom runs past the list still
        // counts as completely visible; the support class also requires the bottom edge to lie
        // inside the list.
        if (first.getTop() < listView.getPaddingTop()) {
            position++;
            if (position >= listView.getCount() || listView.getChildCount() < 2) {
                return NO_POSITION;
            }
        }
        return position;
    }
}
