/*
 * Draws the theme's list divider only before chosen items of a RecyclerView laid out in one fixed
 * orientation, and adds matching spacing. An item gets a divider when its view holder implements
 * the nested Selectable interface and reports itself selected; other holders fall back to
 * defaultSelected, which starts false. getItemOffsets reserves the room (a leading and trailing
 * gap at the list ends, plus padding and the divider's intrinsic size before divided items), and
 * onDraw paints the divider into that room for each visible child. Both call isDividerNeeded, so
 * the space and the drawing always agree.
 */
package com.briroza.freeresso;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration{

    private Drawable divider;
    private int itemOffset;
    private int dividerPadding;
    private int orientation;
    private boolean firstItemDivided;
    private boolean defaultSelected;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation){
        // The attribute array has one entry, so index 0 below reads listDivider; the TypedArray
        // must be recycled once read.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider });

        this.divider = a.getDrawable(0);
        a.recycle();

        if(orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL){
            throw new IllegalArgumentException("invalid orientation");
        }

        this.orientation = orientation;
        this.firstItemDivided = true;
        // The padding comes from a dimension resource, and the gap at the list ends starts out
        // equal to it.
        this.dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        this.itemOffset = this.dividerPadding;

    }

    // Position 0 and NO_POSITION (-1) never get a divider.
    private boolean isDividerNeeded(View view, RecyclerView parent){
        if(parent.getChildLayoutPosition(view) <= 0){
            return false;
        }
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if(holder instanceof SelectiveDividerItemDecoration.Selectable){
            return ((SelectiveDividerItemDecoration.Selectable) holder).isSelected();
        }
        else{
            return defaultSelected;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state){
        int position = parent.getChildLayoutPosition(view);

        boolean above = false;
        boolean below = false;

        // Position 0 never gets a divider, so with firstItemDivided the leading gap goes on
        // position 1. Example: with 5 items, position 1 gets the leading gap and position 4 the
        // trailing one. Because of the else-if, an item that is both (position 1 of 2) gets only
        // the leading gap.
        if(position == (firstItemDivided ? 1 : 0)){
            above = true;
        }
        else if(position == parent.getAdapter().getItemCount() - 1){
            below = true;
        }

        // "Top" and "bottom" mean leading and trailing; in horizontal mode they become left and
        // right.
        int topOffset = above ? this.itemOffset : 0;
        int bottomOffset = below ? this.itemOffset : 0;

        // Example, vertical, 16px padding, 2px divider, selected item at position 1: top is
        // 16 + 16 + 2 = 34.
        if(isDividerNeeded(view, parent)){
            topOffset += this.dividerPadding;
            if(this.orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, this.divider.getIntrinsicHeight(), 0, 0);
                // Only this last set counts: the leading edge holds the gap plus the divider
                // height.
                outRect.set(0, topOffset + this.divider.getIntrinsicHeight(), 0, bottomOffset);
            }

            else {
                outRect.set(this.divider.getIntrinsicWidth(), 0, 0, 0);
                // In horizontal mode the left edge holds the divider width plus the gap, and the
                // right edge holds the trailing gap.
                outRect.set(this.divider.getIntrinsicWidth() + topOffset, 0, bottomOffset, 0);
            }
        }
        else{
            if(this.orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, topOffset, 0, bottomOffset);
            } else {
                outRect.set(topOffset, 0, bottomOffset, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        if(this.orientation == LinearLayoutManager.VERTICAL){
            // Vertical dividers span the parent's width inside its padding, one for each visible
            // child that needs one.
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            int height = this.divider.getIntrinsicHeight();

            for(int i = 0; i < childCount; ++i){
                View child = parent.getChildAt(i);
                if(this.isDividerNeeded(child, parent)){
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
                    // Adding 0.5 before the int cast rounds the translation, so the divider
                    // follows an animating item. It is drawn in the space reserved above the child.
                    int verticalOffset = (int)(child.getTranslationY() + 0.5F);
                    int top = child.getTop() - params.topMargin - height + verticalOffset;
                    this.divider.setBounds(left, top, right, top + height);
                    this.divider.draw(c);
                }
            }
        }
        else{
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            int childCount = parent.getChildCount();
            int width = this.divider.getIntrinsicWidth();

            for(int i = 0; i < childCount; ++i){
                View child = parent.getChildAt(i);
                if(this.isDividerNeeded(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    int horizontalOffset = (int) (child.getTranslationX() + 0.5F);
                    // As in the vertical case, the divider ends at the child's margin edge, so the
                    // padding added in getItemOffsets lies before it.
                    int left = child.getLeft() - params.leftMargin - width + horizontalOffset;
                    this.divider.setBounds(left, top, left + width, bottom);
                    this.divider.draw(c);
                }
            }
        }
    }

    /**
     * isDividerNeeded asks view holders that implement this again on every layout and draw pass,
     * so a change shows after the next layout or redraw.
     */
    public interface Selectable{
        boolean isSelected();
    }
}
