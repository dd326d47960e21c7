package com.seltatro.cocos390;

/**
 * R adapter
 */
public final class R {

    public static final class styleable {
        public static final int[] RecyclerView = new int[]{
                android.R.attr.orientation, R.attr.layoutManager,
                R.attr.spanCount, R.attr.reverseLayout, R.attr.stackFromEnd};
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_layoutManager = 1;
        public static final int RecyclerView_reverseLayout = 3;
        public static final int RecyclerView_spanCount = 2;
        public static final int RecyclerView_stackFromEnd = 4;
    }

    public static final class id {
        public static final int item_touch_helper_previous_elevation = 2131492869;
    }

    public static final class string {
        public static final int app_name = 2131099681;
    }

    public static final class dimen {

        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165253;

        public static final int item_touch_helper_swipe_escape_max_velocity = 2131165254;

        public static final int item_touch_helper_swipe_escape_velocity = 2131165255;
    }

    public static final class attr {

        public static final int layoutManager = 2130772050;
        public static final int reverseLayout = 2130772052;
        public static final int spanCount = 2130772051;
        public static final int stackFromEnd = 2130772053;
    }
}
