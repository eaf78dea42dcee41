// Stand-in for the support library's RecyclerView: a FrameLayout hosting a framework ListView bridged to the adapter.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.Map;
import java.util.WeakHashMap;

public class RecyclerView extends FrameLayout {
    public static final int NO_POSITION = -1;

    final ListView listView;
    private Adapter adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        listView = new ListView(context);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** A size hint for the real widget; the list view needs none. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /**
     * Nothing checks whether the layout manager already belongs to another view; the support class
     * throws IllegalArgumentException then, while here it is simply taken over.
     */
    public void setLayoutManager(LayoutManager layoutManager) {
        if (this.layoutManager != null) {
            this.layoutManager.recyclerView = null;
        }
        this.layoutManager = layoutManager;
        if (layoutManager != null) {
            layoutManager.recyclerView = this;
            layoutManager.onAttached();
        }
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        listView.setAdapter(adapter == null ? null : adapter.bridge);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * The flag is ignored, and the call is the same as setAdapter here. In the support class,
     * false leaves the present item views in place to be rebound by the new adapter.
     */
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        setAdapter(adapter);
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int itemViewType;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        void onAttached() {
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        // The holder of each item view (a view tag key would need an app resource id).
        final Map<View, ViewHolder> holders = new WeakHashMap<>();

        final BaseAdapter bridge = new BaseAdapter() {
            @Override
            public int getCount() {
                return getItemCount();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            @SuppressWarnings("unchecked")
            public View getView(int position, View convertView, ViewGroup parent) {
                int viewType = getItemViewType(position);
                VH holder = null;
                if (convertView != null) {
                    holder = (VH) holders.get(convertView);
                    if (holder != null && holder.itemViewType != viewType) {
                        holder = null;
                    }
                }
                if (holder == null) {
                    holder = onCreateViewHolder(parent, viewType);
                    holder.itemViewType = viewType;
                    holders.put(holder.itemView, holder);
                }
                onBindViewHolder(holder, position);
                return holder.itemView;
            }
        };

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            bridge.notifyDataSetChanged();
        }
    }
}
