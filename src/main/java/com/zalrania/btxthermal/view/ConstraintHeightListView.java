package com.zalrania.btxthermal.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListView;

import com.zalrania.btxthermal.R;

/**
 * can set a max height on Listview
 */

public class ConstraintHeightListView extends ListView{

    //max height,default is 100
    private float maxHeight = 100;

    public ConstraintHeightListView(Context context) {
        this(context,null);
    }

    public ConstraintHeightListView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ConstraintHeightListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ConstraintHeightListView,0,defStyleAttr);
        int count = typedArray.getIndexCount();
        for(int i=0;i<count;i++){
            int index = typedArray.getIndex(i);
            // If maxHeight is absent, the 100px default stays.
            if(index== R.styleable.ConstraintHeightListView_maxHeight)
                maxHeight = typedArray.getDimension(index,-1);
        }
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int hspec = heightMeasureSpec;
        // A negative max height disables the cap. The cap applies only when it fits in the
        // parent's offered size or no size is offered, and AT_MOST still lets a short list
        // measure smaller.
        if(maxHeight>-1&&(maxHeight<=height||MeasureSpec.getMode(heightMeasureSpec)==MeasureSpec.UNSPECIFIED))
            hspec = MeasureSpec.makeMeasureSpec((int) maxHeight,MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, hspec);
    }
}
