/*
 * Sizes an image view so that the drawable's aspect ratio decides one or both of its dimensions,
 * as chosen by the adjust attribute. The constructor reads the attributes once into final fields.
 * During onMeasure the usable width and height come from the incoming measure specs minus padding.
 * They can then be capped to a fraction of a named ancestor's size, and finally fit to the
 * drawable's intrinsic proportions. Each branch ends by handing exact or original specs to
 * ImageView.onMeasure.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
  private final boolean adjustHeightToWidth;
  private final boolean adjustWidthToHeight;
  private final int parentId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // The adjust attribute is a bit set: bit 1 sizes height from width, bit 2 sizes width from
    // height, and a value of 3 sets both.
    this.adjustHeightToWidth = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
    this.adjustWidthToHeight = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
    // View.NO_ID means no ancestor cap. Both ratios default to 1, which also turns the cap off.
    this.parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
    this.widthRatio = ((double)attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f));
    this.heightRatio = ((double)attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f));
    attributes.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    View parent;
    ViewGroup.LayoutParams layoutParams;
    int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
    int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
    // The spec size is used whatever the spec mode, so these are the space the parent offered,
    // less padding.
    double availableWidth = (double)(MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding);
    double availableHeight = (double)(MeasureSpec.getSize(heightMeasureSpec) - verticalPadding);
    // Limit the available size to a fraction of the size of the ancestor with the given id.
    if((this.parentId != View.NO_ID) && (this.widthRatio != 1 || this.heightRatio != 1)) {
      // The walk starts at the direct parent and climbs until it finds a view with the matching id
      // or runs out of parents.
      parent = ((View)this.getParent());
      double maxWidth = 0;
      while(parent != null) {
        if(parent.getId() == this.parentId) {
          layoutParams = parent.getLayoutParams();
          if(layoutParams != null) {
            // A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT are negative,
            // so the ancestor's last measured width is used instead. For example, widthRatio 0.5
            // on an 800 px ancestor with 20 px padding gives a cap of 380.
            if(layoutParams.width > 0) {
              maxWidth = this.widthRatio * ((double)layoutParams.width) - ((double)horizontalPadding);
            } else {
              maxWidth = this.widthRatio * ((double)parent.getMeasuredWidth()) - ((double)horizontalPadding);
            }
            double maxHeight;
            if(layoutParams.height > 0) {
              maxHeight = this.heightRatio * ((double)layoutParams.height) - ((double)verticalPadding);
            } else {
              maxHeight = this.heightRatio * ((double)parent.getMeasuredHeight()) - ((double)verticalPadding);
            }

            // A cap of zero or below is ignored, and a cap only ever shrinks the available space.
            if((maxWidth > 0) && availableWidth > maxWidth) {
              availableWidth = maxWidth;
            }

            if((maxHeight > 0) && availableHeight > maxHeight) {
              availableHeight = maxHeight;
            }
          }

          break;
        }

        parent = ((View)parent.getParent());
      }
    }

    Drawable drawable = this.getDrawable();
    if(drawable != null) {
      double intrinsicHeight;
      double intrinsicWidth;
      // With both bits set, one scale factor keeps the whole drawable inside the available box. A
      // 200x100 drawable in a 300x300 box gives min(1.5, 3) = 1.5, so it is measured 300x150 plus
      // padding.
      if((this.adjustHeightToWidth) && this.adjustWidthToHeight) {
        intrinsicWidth = ((double)drawable.getIntrinsicWidth());
        intrinsicHeight = ((double)drawable.getIntrinsicHeight());
        if((intrinsicWidth > 0) && intrinsicHeight > 0) {
          double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
          // Adding 0.5 rounds to the nearest pixel before truncation.
          super.onMeasure(MeasureSpec.makeMeasureSpec(((int)(intrinsicWidth * scale + 0.5)) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int)(intrinsicHeight * scale + 0.5)) + verticalPadding, MeasureSpec.EXACTLY));
          return;
        }

        // A drawable without intrinsic size, such as a colour, falls back to plain ImageView
        // measuring.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }

      if(this.adjustHeightToWidth) {
        intrinsicWidth = ((double)drawable.getIntrinsicWidth());
        if(intrinsicWidth > 0) {
          // Only the height is forced: 300 px available width with a 200x100 drawable yields an
          // exact height of 150 plus vertical padding, while the width spec passes through
          // unchanged.
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int)(availableWidth * ((double)drawable.getIntrinsicHeight()) / intrinsicWidth + 0.5)) + verticalPadding, MeasureSpec.EXACTLY));
          return;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }

      if(this.adjustWidthToHeight) {
        intrinsicHeight = ((double)drawable.getIntrinsicHeight());
        if(intrinsicHeight > 0) {
          // This mirrors the branch above: the width becomes exact from the available height, and
          // the height spec is kept.
          super.onMeasure(MeasureSpec.makeMeasureSpec(((int)(availableHeight * ((double)drawable.getIntrinsicWidth()) / intrinsicHeight + 0.5)) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
          return;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }

      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
