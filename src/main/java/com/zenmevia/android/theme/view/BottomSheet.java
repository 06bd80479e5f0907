package com.zenmevia.android.theme.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.zenmevia.android.theme.R;

/**
 * A dialog that sits at the bottom edge of the screen. Subclasses build their content in init,
 * which runs when the sheet is first shown, so everything a Builder sets after construction is
 * in place by then.
 */
public class BottomSheet extends Dialog implements View.OnClickListener {

    /**
     * How many rows the action list shows before it scrolls.
     */
    static final int DEFAULT_LIMIT = 10;

    private static final int ROW_HEIGHT_DP = 56;

    public BottomSheet(Context context) {
        super(context, R.style.BottomSheetDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setGravity(Gravity.BOTTOM);
        init(getContext());
        changeWindowAttrs();
    }

    /**
     * Builds the content (setContentView and so on).
     */
    public void init(Context context) {
    }

    /**
     * Sizes the window once the content is set; by default full width and as high as the content.
     */
    protected void changeWindowAttrs() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.width = WindowManager.LayoutParams.MATCH_PARENT;
        attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(attrs);
    }

    @Override
    public void onClick(View view) {
    }

    public int getNumColumns() {
        return 1;
    }

    /**
     * Makes the grid exactly as high as its rows, up to DEFAULT_LIMIT rows; longer lists scroll
     * inside it. Call after the adapter is set.
     */
    public void setListLayout(GridView list) {
        ListAdapter adapter = list.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        int columns = getNumColumns();
        int rows = Math.min((count + columns - 1) / columns, DEFAULT_LIMIT);
        float density = getContext().getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams params = list.getLayoutParams();
        params.height = Math.round(rows * ROW_HEIGHT_DP * density);
        list.setLayoutParams(params);
    }

    public static class Builder {
        protected Context context;
        protected int limit = DEFAULT_LIMIT;

        public Builder(Context context) {
            this.context = context;
        }
    }
}
