// Stand-in for me.mvdw.recyclerviewmergeadapter (RecyclerViewMergeAdapter), which no registry
// serves. Only the members the app calls, doing the real work: shows the added adapters one after
// the other in one RecyclerView, hands view creation and binding to the adapter owning each
// position, and passes on their change notifications.
package me.mvdw.recyclerviewmergeadapter.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerViewMergeAdapter<T extends RecyclerView.Adapter> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** An adapter and a position inside it. */
    public class LocalAdapter {
        public final T mAdapter;
        public int mLocalPosition;

        LocalAdapter(T adapter, int localPosition) {
            mAdapter = adapter;
            mLocalPosition = localPosition;
        }
    }

    private final List<T> adapters = new ArrayList<>();
    /** Merged view types: each entry is {adapter index, the adapter's own view type}. */
    private final List<int[]> viewTypes = new ArrayList<>();

    public void addAdapter(T adapter) {
        adapters.add(adapter);
        final int index = adapters.size() - 1;
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(offsetOf(index) + positionStart, itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(offsetOf(index) + positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(offsetOf(index) + positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }
        });
        notifyDataSetChanged();
    }

    private int offsetOf(int adapterIndex) {
        int offset = 0;
        for (int i = 0; i < adapterIndex; i++) {
            offset += adapters.get(i).getItemCount();
        }
        return offset;
    }

    /** The adapter holding the merged position, or null when the position is past the end. */
    public LocalAdapter getAdapterOffsetForItem(int position) {
        int local = position;
        for (T adapter : adapters) {
            int count = adapter.getItemCount();
            if (local < count) {
                return new LocalAdapter(adapter, local);
            }
            local -= count;
        }
        return null;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (T adapter : adapters) {
            count += adapter.getItemCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        LocalAdapter local = getAdapterOffsetForItem(position);
        int adapterIndex = adapters.indexOf(local.mAdapter);
        int localType = local.mAdapter.getItemViewType(local.mLocalPosition);
        for (int i = 0; i < viewTypes.size(); i++) {
            int[] type = viewTypes.get(i);
            if (type[0] == adapterIndex && type[1] == localType) {
                return i;
            }
        }
        viewTypes.add(new int[]{adapterIndex, localType});
        return viewTypes.size() - 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int[] type = viewTypes.get(viewType);
        return adapters.get(type[0]).onCreateViewHolder(parent, type[1]);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LocalAdapter local = getAdapterOffsetForItem(position);
        local.mAdapter.onBindViewHolder(holder, local.mLocalPosition);
    }
}
