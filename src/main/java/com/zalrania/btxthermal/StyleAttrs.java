package com.zalrania.btxthermal;

/**
 * The attribute sets of the app's custom views, read by index in the order res/values/attrs.xml
 * declares them.
 */
public final class StyleAttrs {
    public static final class Styleable {
        public static final int[] MenuRecycleView = R.styleable.MenuRecycleView;
        public static final int[] WaveProgress = R.styleable.WaveProgress;
        public static final int[] ConstraintHeightListView = R.styleable.ConstraintHeightListView;
    }
}
