/*
 * ImageView that can size itself from its drawable's aspect ratio. The constructor reads a flag
 * mask, an optional ancestor id and two ratios from XML attributes. onMeasure first shrinks the
 * available content size to a fraction of that ancestor's size. Then, depending on the flags, it
 * fits the drawable inside both dimensions or derives one dimension from the other, and hands
 * exact specs to ImageView. With the defaults (flags 0, no ancestor, ratios 1.0) it measures just
 * like ImageView.
 */
package com.TelneTia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean useWidthAspect;
    private final boolean useHeightAspect;
    private final int relativeToId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context,attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // defStyle is passed as the default style attribute; the TypedArray has to be recycled,
        // which the last constructor line does once every value is read.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectFlags is a bit mask: 1 sets the width from the height ratio, 2 sets the height
        // from the width ratio, and 3 does both.
        useWidthAspect = ((attributes.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1);
        useHeightAspect = ((attributes.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2);
        // -1 means no reference ancestor; the ancestor step in onMeasure runs only when an id is
        // set and at least one ratio differs from 1.0.
        relativeToId = attributes.getResourceId(R.styleable.AspectRatioImageView_aspectRelativeTo, -1);
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Padding is taken off the spec sizes before fitting the drawable and added back onto each
        // exact spec passed to ImageView.
        int horizPadding = getPaddingLeft()+getPaddingRight();
        int vertPadding = getPaddingTop()+getPaddingBottom();

        // On d'abord on calcule les dimension disponibles pour l'image, en prenant en compte le padding.
        double newW = MeasureSpec.getSize(widthMeasureSpec) - horizPadding;
        double newH = MeasureSpec.getSize(heightMeasureSpec) - vertPadding;

        // Si on connait le 'parent' de référence,
        // et qu'on a des ratio différents de 1.0 (c-a-d différents pas défaut),
        // on commence par ces dimensions utilisables en les ajustant aux ratio.
        if ((relativeToId != -1)&&((widthRatio!=1.0)||(heightRatio!=1.0))) {
            View parent = (View) this.getParent();
            while (parent != null) {
                if (parent.getId() == relativeToId) {
                    double wRatioRelativ = -1;
                    double hRatioRelativ = -1;
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        // A positive lp.width is a fixed pixel size, while MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead. Example: measured width 1080, widthRatio 0.5 and horizPadding
                        // 20 give 520, so an available width of 1060 is cut to 520.
                        if (lp.width > 0) {
                            wRatioRelativ = lp.width * widthRatio - horizPadding;
                        } else {
                            wRatioRelativ = parent.getMeasuredWidth() * widthRatio - horizPadding;
                        }
                        if (lp.height > 0) {
                            hRatioRelativ = lp.height * heightRatio - vertPadding;
                        } else {
                            hRatioRelativ = parent.getMeasuredHeight() * heightRatio - vertPadding;
                        }

                        // On réajuste les dimensions disponibles, en fonction des ratio.
                        newH = ((hRatioRelativ > 0) && (newH > hRatioRelativ)) ? hRatioRelativ : newH;
                        newW = ((wRatioRelativ > 0) && (newW > wRatioRelativ)) ? wRatioRelativ : newW;
                    }
                    // Only the nearest ancestor with the matching id is used; if none is found
                    // before the root, or its LayoutParams are null, the sizes stay as they were.
                    break;
                } else {
                    // The root view's parent is not a View
                    parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null;
                }
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if(useWidthAspect&&useHeightAspect) {
                // calculate the ideal dimension for potential wrap_content...
                double imgW = d.getIntrinsicWidth();
                double imgH = d.getIntrinsicHeight();
                if ((imgW > 0) && (imgH > 0)) {
                    // The smaller scale keeps the whole drawable inside both bounds. Example: 300
                    // by 400 available and a 100 by 50 drawable give min(3, 8) = 3, so the view
                    // becomes exactly 300 by 150 plus padding. A zero available size gives scale
                    // 0, and the view shrinks to its padding.
                    double ratio = Math.min(Math.abs(newW / imgW), Math.abs(newH / imgH));
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (imgW * ratio + 0.5) + horizPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (imgH * ratio + 0.5) + vertPadding, MeasureSpec.EXACTLY));
                } else {
                    // A drawable with no intrinsic size (reported as -1) or a zero size falls back
                    // to the normal ImageView measure.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if(useWidthAspect) {
                // Bind width measure to height measure
                double imgW = d.getIntrinsicWidth();
                if (imgW > 0) {
                    // With only flag 1 set, the width spec is kept and the height is forced to the
                    // available width times the drawable's height over its width, rounded, plus
                    // vertical padding. Example: 200 wide with a 400 by 300 drawable gives 200 *
                    // 300 / 400 = 150.
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) ((newW * d.getIntrinsicHeight() / imgW) + 0.5) + vertPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if(useHeightAspect) {
                // Bind height measure to width measure
                double imgH = d.getIntrinsicHeight();
                if(imgH>0) {
                    // With only flag 2 set, the height spec is kept and the width is forced the
                    // other way round. Example: 150 high with a 400 by 300 drawable gives 150 *
                    // 400 / 300 = 200, plus horizontal padding.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) ((newH * d.getIntrinsicWidth() / imgH) + 0.5) + horizPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // Without a drawable there is no ratio to keep, so the given specs are used as they
            // are.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
