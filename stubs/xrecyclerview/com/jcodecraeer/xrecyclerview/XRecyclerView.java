/*
 * A small stand-in for the XRecyclerView library (com.jcodecraeer:xrecyclerview), which no
 * registry serves. It is a RecyclerView with a pull-down refresh header and only the members the
 * app calls: setAdapter puts exactly one header row (the refresh header) before the wrapped
 * adapter's rows and hands the wrapped adapter position - 1; pulling the list down at its top
 * past the header's height and releasing calls LoadingListener.onRefresh.
 */
package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

/**
 * Wraps the given adapter in WrapAdapter, which shows the RefreshHeader view as row 0 and passes
 * every other position and change notice on, shifted by one. HeaderSpanSizeLookup gives that row
 * the full grid width. Move events at the top feed the pull to RefreshHeader.onMove, which grows
 * the header by setting its layout-params height. On release, releaseAction decides whether the
 * header stays open and onRefresh is called. While it refreshes, further pulls are ignored until
 * refreshComplete closes the header.
 */
public class XRecyclerView extends RecyclerView {

    // View type of the header row; the wrapped adapters use small view types.
    private static final int TYPE_REFRESH_HEADER = 10000;
    // A pull moves the header by half the finger's distance.
    private static final float DRAG_RATE = 2f;

    private WrapAdapter mWrapAdapter;
    private RefreshHeader mRefreshHeader;
    private LoadingListener mLoadingListener;
    private boolean pullRefreshEnabled = true;
    private boolean loadingMoreEnabled = true;
    private int mRefreshProgressStyle;
    private float mLastY = -1;

    public XRecyclerView(Context context) {
        this(context, null);
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRefreshHeader = new RefreshHeader(context);
    }

    public void setLoadingListener(LoadingListener listener) {
        mLoadingListener = listener;
    }

    public void setPullRefreshEnabled(boolean enabled) {
        pullRefreshEnabled = enabled;
    }

    /**
     * The stand-in has no load-more footer (the app turns loading more off); the value is kept only.
     */
    public void setLoadingMoreEnabled(boolean enabled) {
        loadingMoreEnabled = enabled;
    }

    /**
     * The stand-in draws one small spinner whatever the style; the value is kept only.
     */
    public void setRefreshProgressStyle(int style) {
        mRefreshProgressStyle = style;
    }

    public void setArrowImageView(int resId) {
        mRefreshHeader.setArrowImageView(resId);
    }

    /**
     * Shows the header refreshing and calls onRefresh, when pull refresh is enabled.
     */
    public void refresh() {
        if (pullRefreshEnabled && mLoadingListener != null) {
            mRefreshHeader.setState(RefreshHeader.STATE_REFRESHING);
            mRefreshHeader.setVisibleHeight(mRefreshHeader.getContentHeight());
            mLoadingListener.onRefresh();
        }
    }

    public void refreshComplete() {
        mRefreshHeader.refreshComplete();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (mWrapAdapter != null) {
            mWrapAdapter.release();
        }
        mWrapAdapter = adapter != null ? new WrapAdapter(adapter) : null;
        super.setAdapter(mWrapAdapter);
        updateSpanSizeLookup(getLayoutManager());
    }

    /**
     * Returns the adapter given to setAdapter, as the library does.
     */
    @Override
    public Adapter getAdapter() {
        return mWrapAdapter != null ? mWrapAdapter.mAdapter : null;
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        updateSpanSizeLookup(layout);
    }

    // The header row takes the whole width of a grid.
    private void updateSpanSizeLookup(LayoutManager layout) {
        if (layout instanceof GridLayoutManager) {
            final GridLayoutManager gridManager = (GridLayoutManager) layout;
            final GridLayoutManager.SpanSizeLookup lookup = gridManager.getSpanSizeLookup();
            if (!(lookup instanceof HeaderSpanSizeLookup)) {
                gridManager.setSpanSizeLookup(new HeaderSpanSizeLookup(gridManager, lookup));
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mLastY = ev.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:
            float deltaY = ev.getRawY() - mLastY;
            mLastY = ev.getRawY();
            if (canPull() && isOnTop()) {
                mRefreshHeader.onMove(deltaY / DRAG_RATE);
                if (mRefreshHeader.getVisibleHeight() > 0) {
                    // The pull moves the header, not the list.
                    return false;
                }
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mLastY = -1;
            if (canPull() && isOnTop()) {
                if (mRefreshHeader.releaseAction()) {
                    mLoadingListener.onRefresh();
                }
            }
            break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean canPull() {
        return pullRefreshEnabled && mLoadingListener != null
                && mRefreshHeader.getState() != RefreshHeader.STATE_REFRESHING;
    }

    // The list is at its top when the header row is laid out.
    private boolean isOnTop() {
        return mRefreshHeader.getParent() != null;
    }

    public interface LoadingListener {

        void onRefresh();

        /**
         * This stub never calls onLoadMore, while the library calls it when loading more is
         * enabled and the list is scrolled to its last rows.
         */
        void onLoadMore();
    }

    private class HeaderSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        private final GridLayoutManager mGridManager;
        private final GridLayoutManager.SpanSizeLookup mLookup;

        HeaderSpanSizeLookup(GridLayoutManager gridManager, GridLayoutManager.SpanSizeLookup lookup) {
            mGridManager = gridManager;
            mLookup = lookup;
        }

        @Override
        public int getSpanSize(int position) {
            if (position == 0) {
                return mGridManager.getSpanCount();
            }
            return mLookup.getSpanSize(position - 1);
        }
    }

    /**
     * One header row, then the wrapped adapter's rows at position - 1. Changes the wrapped adapter
     * reports are passed on, moved down by the header row.
     */
    private class WrapAdapter extends RecyclerView.Adapter<ViewHolder> {
        private final Adapter mAdapter;
        private final AdapterDataObserver mObserver = new AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart + 1, itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(positionStart + 1, itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart + 1, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart + 1, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                if (itemCount == 1) {
                    notifyItemMoved(fromPosition + 1, toPosition + 1);
                } else {
                    notifyDataSetChanged();
                }
            }
        };

        WrapAdapter(Adapter adapter) {
            mAdapter = adapter;
            setHasStableIds(adapter.hasStableIds());
            mAdapter.registerAdapterDataObserver(mObserver);
        }

        void release() {
            mAdapter.unregisterAdapterDataObserver(mObserver);
        }

        @Override
        public int getItemCount() {
            return mAdapter.getItemCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return TYPE_REFRESH_HEADER;
            }
            return mAdapter.getItemViewType(position - 1);
        }

        @Override
        public long getItemId(int position) {
            if (position == 0) {
                return NO_ID;
            }
            return mAdapter.getItemId(position - 1);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_REFRESH_HEADER) {
                return new ViewHolder(mRefreshHeader) {
                };
            }
            return mAdapter.onCreateViewHolder(parent, viewType);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (position > 0) {
                mAdapter.onBindViewHolder(holder, position - 1);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
            if (position > 0) {
                mAdapter.onBindViewHolder(holder, position - 1, payloads);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onViewRecycled(ViewHolder holder) {
            if (holder.getItemViewType() != TYPE_REFRESH_HEADER) {
                mAdapter.onViewRecycled(holder);
            }
        }
    }

    /**
     * The pull-down header: an arrow, a spinner while refreshing, and a line of text. Its visible
     * height grows with the pull; its content sits at the bottom.
     */
    private static class RefreshHeader extends LinearLayout {
        static final int STATE_NORMAL = 0;
        static final int STATE_RELEASE_TO_REFRESH = 1;
        static final int STATE_REFRESHING = 2;

        private final ImageView mArrowImageView;
        private final ProgressBar mProgressBar;
        private final TextView mStatusTextView;
        private final int mContentHeight;
        private int mState = STATE_NORMAL;

        RefreshHeader(Context context) {
            super(context);
            float density = context.getResources().getDisplayMetrics().density;
            mContentHeight = (int) (50 * density + 0.5f);
            int iconSize = (int) (20 * density + 0.5f);

            setOrientation(VERTICAL);
            setGravity(Gravity.BOTTOM);
            setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

            LinearLayout content = new LinearLayout(context);
            content.setOrientation(HORIZONTAL);
            content.setGravity(Gravity.CENTER);
            addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mContentHeight));

            mArrowImageView = new ImageView(context);
            content.addView(mArrowImageView, new LayoutParams(iconSize, iconSize));

            mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            mProgressBar.setVisibility(GONE);
            content.addView(mProgressBar, new LayoutParams(iconSize, iconSize));

            mStatusTextView = new TextView(context);
            mStatusTextView.setTextColor(0xFF606060);
            mStatusTextView.setTextSize(14);
            LayoutParams textParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            textParams.leftMargin = (int) (10 * density + 0.5f);
            content.addView(mStatusTextView, textParams);

            setState(STATE_NORMAL);
        }

        void setArrowImageView(int resId) {
            mArrowImageView.setImageResource(resId);
        }

        int getContentHeight() {
            return mContentHeight;
        }

        int getState() {
            return mState;
        }

        void setState(int state) {
            mState = state;
            switch (state) {
            case STATE_RELEASE_TO_REFRESH:
                mArrowImageView.setVisibility(VISIBLE);
                mArrowImageView.setRotation(180);
                mProgressBar.setVisibility(GONE);
                mStatusTextView.setText("释放立即刷新");
                break;
            case STATE_REFRESHING:
                mArrowImageView.setVisibility(GONE);
                mProgressBar.setVisibility(VISIBLE);
                mStatusTextView.setText("正在刷新...");
                break;
            default:
                mArrowImageView.setVisibility(VISIBLE);
                mArrowImageView.setRotation(0);
                mProgressBar.setVisibility(GONE);
                mStatusTextView.setText("下拉刷新");
                break;
            }
        }

        int getVisibleHeight() {
            return getLayoutParams().height;
        }

        void setVisibleHeight(int height) {
            ViewGroup.LayoutParams lp = getLayoutParams();
            lp.height = Math.max(height, 0);
            setLayoutParams(lp);
        }

        void onMove(float delta) {
            if (getVisibleHeight() > 0 || delta > 0) {
                setVisibleHeight(getVisibleHeight() + (int) delta);
                setState(getVisibleHeight() > mContentHeight ? STATE_RELEASE_TO_REFRESH : STATE_NORMAL);
            }
        }

        /**
         * On release: past the content height the header stays open and refreshes (true);
         * otherwise it closes.
         */
        boolean releaseAction() {
            if (getVisibleHeight() > mContentHeight && mState == STATE_RELEASE_TO_REFRESH) {
                setState(STATE_REFRESHING);
                setVisibleHeight(mContentHeight);
                return true;
            }
            if (mState != STATE_REFRESHING) {
                setVisibleHeight(0);
                setState(STATE_NORMAL);
            }
            return false;
        }

        void refreshComplete() {
            setVisibleHeight(0);
            setState(STATE_NORMAL);
        }
    }
}
