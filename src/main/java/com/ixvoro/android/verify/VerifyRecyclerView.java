/*
 * Shows eight tile bitmaps in a four-column grid and lets the user drag one tile onto another. The
 * ItemTouchHelper callback remembers the dragged and target positions across onMove calls and,
 * when the drag is released, swaps those two tiles in the adapter data and hands their grid codes
 * to the view callback. setInferenceImage supplies the tiles and setViewCallback the receiver of
 * each swap.
 */
package com.ixvoro.android.verify;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvoro.android.kit.view.BestFragment;
import com.ixvoro.android.kit.view.adapter.BaseViewAdapter;

import java.util.Collections;

public class VerifyRecyclerView extends RecyclerView {
    private BaseViewAdapter<Bitmap> viewAdapter;
    /**
     * Row then column for positions 0-7, matching the tile order cut in VerifyHttp, e.g. position
     * 6 is "12": second row, third column.
     */
    private final String[] results = new String[]{
            "00", "01", "02", "03",
            "10", "11", "12", "13"};
    private BestFragment.ViewCallback<String[]> viewCallback;

    public VerifyRecyclerView(Context context) {
        this(context, null);
    }

    public VerifyRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerifyRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        viewAdapter = new BaseViewAdapter<Bitmap>(R.layout.verify_inference_item) {
            @Override
            public void onBindView(BaseViewAdapter.ViewHolder holder, int position) {
                // Clears any highlight on rebind, so after notifyDataSetChanged no tile stays
                // marked as a target.
                holder.itemView.setSelected(false);
                ImageView ivImage = holder.itemView.findViewById(R.id.ivImage);
                ivImage.setImageBitmap(getItem(position));
            }
        };
        final GridLayoutManager layoutManager = new GridLayoutManager(context, 4);
        setLayoutManager(layoutManager);
        setAdapter(viewAdapter);

        // Drag is allowed in all four directions and swipe flags are 0.
        ItemTouchHelper.Callback callback = new ItemTouchHelper.SimpleCallback
                (ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0) {

            private int fromPosition = -1;
            private int toPosition = -1;

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // onMove fires repeatedly as the drag passes over tiles; the data is not moved
                // here, only the latest target is highlighted and the previous one unmarked, while
                // fromPosition stays the dragged tile's slot.
                if (toPosition >= 0) {
                    View oldView = layoutManager.findViewByPosition(toPosition);
                    if (oldView != null)
                        oldView.setSelected(false);
                }
                fromPosition = viewHolder.getAdapterPosition();
                toPosition = target.getAdapterPosition();
                target.itemView.setSelected(true);
                return true;
            }

            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // a drag released without any move leaves no positions to swap
                if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && fromPosition >= 0 && toPosition >= 0) {
                    // The single swap happens on release; e.g. dragging position 1 onto 6 swaps
                    // those slots and sends ["01","12"], then both positions return to -1 for the
                    // next drag.
                    Collections.swap(viewAdapter.getDataList(), fromPosition, toPosition);
                    viewAdapter.notifyDataSetChanged();
                    if (viewCallback != null) {
                        viewCallback.onViewCallback(new String[]{results[fromPosition], results[toPosition]});
                    }
                    fromPosition = -1;
                    toPosition = -1;
                }
            }
        };

        new ItemTouchHelper(callback).attachToRecyclerView(this);
    }

    void setViewCallback(BestFragment.ViewCallback<String[]> viewCallback) {
        this.viewCallback = viewCallback;
    }


    /**
     * The adapter uses the image's tile list, which later swaps edit in place through set, an
     * operation the fixed-size list from Arrays.asList supports.
     */
    void setInferenceImage(InferenceImage image) {
        viewAdapter.setDataList(image.bitmapList);
    }
}
