/*
 * Keeps a copy of the current section's header drawn over the top of the list. The scroll callback
 * installed in the constructor calls updatePinned on each scroll. updatePinned finds the nearest
 * header at or above the first visible row, has the adapter build and lay out a detached view for
 * it, and works out how far the next visible header pushes it up. dispatchDraw then paints that
 * view after the rows. The pinned view, its position and its type are shared state, and dropPinned
 * clears them when the adapter, its data or the list size changes.
 */
package com.zenmevia.android.theme.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list that keeps the header row of the section at its top in view while the section scrolls
 * by; the next section's header pushes it out. The adapter names the header view types.
 */
public class PinnedSectionListView extends ListView {

    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    /**
     * The caller's scroll listener. The override below stores it here, because the list's real
     * listener slot holds the internal one that drives the header.
     */
    private OnScrollListener scrollListener;
    private ListAdapter observedAdapter;
    private View pinnedView;
    /**
     * -1 means no header is pinned, and dropPinned resets it to this value.
     */
    private int pinnedPosition = -1;
    private int pinnedViewType;
    private int pinnedOffset;
    private Drawable pinnedBackground;

    /**
     * Changed data may put another row at the pinned position, so the header is made again on the
     * next layout.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dropPinned();
        }

        @Override
        public void onInvalidated() {
            dropPinned();
        }
    };

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ListView reports a scroll after every layout too, which keeps the header current.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollListener != null) {
                    scrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                if (scrollListener != null) {
                    scrollListener.onScroll(view, first, visible, total);
                }
                updatePinned(first, visible);
            }
        });
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregister from the previous adapter first, so its later changes no longer drop this
        // list's header.
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(dataObserver);
        }
        super.setAdapter(adapter);
        observedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        dropPinned();
    }

    /**
     * Drawn behind the pinned header, so rows scrolling under it do not show through. None by
     * default.
     */
    public Drawable getPinnedBackground() {
        return null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        dropPinned();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pinnedView != null) {
            canvas.save();
            // pinnedOffset is zero or negative, so the header slides up past the top padding as
            // the next header arrives.
            canvas.translate(getPaddingLeft(), getPaddingTop() + pinnedOffset);
            if (pinnedBackground != null) {
                pinnedBackground.draw(canvas);
            }
            pinnedView.draw(canvas);
            canvas.restore();
        }
    }

    private void updatePinned(int first, int visible) {
        ListAdapter adapter = getAdapter();
        if (adapter == null || visible == 0 || getWidth() == 0) {
            dropPinned();
            return;
        }
        // The header above the first row; the search stops at the one pinned already.
        int section = -1;
        // Walks back from the first visible row. Stopping at pinnedPosition saves asking the
        // adapter about the rows above it again. For example, with first at 12 and headers at 0
        // and 10, section becomes 10.
        for (int p = first; p >= 0; p--) {
            if (p == pinnedPosition || isPinned(adapter, p)) {
                section = p;
                break;
            }
        }
        View firstChild = getChildAt(0);
        if (section < 0 || (section == first && firstChild != null && firstChild.getTop() >= getPaddingTop())) {
            // The header row itself is fully in view.
            dropPinned();
            return;
        }
        // The view is rebuilt only when the section changes or after dropPinned has cleared it.
        if (section != pinnedPosition || pinnedView == null) {
            createPinned(adapter, section);
        }
        pinnedOffset = 0;
        // Only the first header among the visible rows below the first one counts. With a 40 px
        // header and the next header's top 25 px below the padding, the offset is 25 - 40 = -15. A
        // top at 60 gives min(0, 20) = 0.
        for (int p = first + 1; p < first + visible; p++) {
            if (isPinned(adapter, p)) {
                int top = getChildAt(p - first).getTop() - getPaddingTop();
                pinnedOffset = Math.min(0, top - pinnedView.getHeight());
                break;
            }
        }
        invalidate();
    }

    private void createPinned(ListAdapter adapter, int position) {
        int type = adapter.getItemViewType(position);
        // The old pinned view is offered for reuse only when its view type matches, as adapters
        // expect of a convertView.
        View convertView = pinnedView != null && type == pinnedViewType ? pinnedView : null;
        View view = adapter.getView(position, convertView, this);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // An exact height from the layout params wins. Otherwise the header may be at most the
        // list's inner height.
        int heightSpec = params != null && params.height > 0
                ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(getHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.AT_MOST);
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        // Laid out at the origin because the view is never attached to the list; dispatchDraw
        // moves the canvas instead.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        pinnedView = view;
        pinnedPosition = position;
        pinnedViewType = type;
        pinnedBackground = getPinnedBackground();
        if (pinnedBackground != null) {
            pinnedBackground.setBounds(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
    }

    private void dropPinned() {
        // Does work only when something is pinned, so repeated calls do not invalidate again.
        if (pinnedView != null) {
            pinnedView = null;
            pinnedPosition = -1;
            invalidate();
        }
    }

    private static boolean isPinned(ListAdapter adapter, int position) {
        // When the list has header or footer views it wraps the adapter in a
        // HeaderViewListAdapter. The interface is checked on the inner adapter, but view types are
        // read from the outer one, whose positions include those list headers.
        ListAdapter wrapped = adapter instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
        if (!(wrapped instanceof PinnedSectionListAdapter)) {
            return false;
        }
        // Header and footer rows of the list have negative types.
        int type = adapter.getItemViewType(position);
        return type >= 0 && ((PinnedSectionListAdapter) wrapped).isItemViewTypePinned(type);
    }
}
