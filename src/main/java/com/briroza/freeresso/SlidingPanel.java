package com.briroza.freeresso;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/** A custom LinearLayout with a configurable animation duration and a fade animation. */
public class SlidingPanel extends LinearLayout {
    private boolean hidden = false;
    private Animation fadeAnimation = null;
    private int animationDuration = 300;

    /** Creates a SlidingPanel from an input Context and an input AttributeSet. */
    public SlidingPanel(Context context, AttributeSet attributes) {
        super(context, attributes);
        // The duration defaults to 300 ms when unset.
        TypedArray a = context.obtainStyledAttributes(attributes, R.styleable.SlidingPanel, 0, 0);
        animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        // The TypedArray must be recycled once it has been read.
        a.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(animationDuration);
        fadeAnimation.setAnimationListener(animationListener);
        setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) { startAnimation(fadeAnimation); }
        });
    }

    @Override protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.visibility = getVisibility();
        return state;
    }

    @Override protected void onRestoreInstanceState(Parcelable state) {
        SavedState saved = (SavedState) state;
        super.onRestoreInstanceState(saved.getSuperState());
        setVisibility(saved.visibility);
    }

    /** Saved state holding a single int value. */
    static class SavedState extends BaseSavedState {
        /**
         * writeToParcel and the Parcel constructor must write and read the fields in the same
         * order.
         */
        int visibility;
        SavedState(Parcelable superState) { super(superState); }

        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        @Override public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator() {

            @Override public SavedState createFromParcel(Parcel source) { return new SavedState(source); }

            @Override public SavedState[] newArray(int size) { return new SavedState[size]; }
        };
    }


    /**
     * Listens for animation events to change the visibility of the View at the end of the animation.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override public void onAnimationStart(Animation animation) { /* Ignore */ }

        // Sets GONE once the animation ends, so the panel takes no layout space afterward.
        @Override public void onAnimationEnd(Animation animation) { setVisibility(View.GONE); }

        @Override public void onAnimationRepeat(Animation animation) { /* Ignore */ }

    };
}
