/*
 * Stand-in for Material Components' MaterialButton (its resources need features Debian's aapt
 * lacks). The button draws a rounded shape: its fill follows the background tint, its 1 dp border
 * the stroke colour, its press ripple the ripple colour, and compound drawables take the icon tint.
 */
package com.google.android.material.button;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.widget.TextViewCompat;

public class MaterialButton extends AppCompatButton {
  private final GradientDrawable shape = new GradientDrawable();
  private final RippleDrawable ripple;

  public MaterialButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    shape.setCornerRadius(8 * getResources().getDisplayMetrics().density);
    shape.setColor(Color.TRANSPARENT);
    ripple = new RippleDrawable(ColorStateList.valueOf(Color.LTGRAY), shape, null);
    setBackground(ripple);
  }

  @Override
  public void setBackgroundTintList(ColorStateList tint) {
    if (shape == null) {
      super.setBackgroundTintList(tint); // from AppCompatButton's constructor, before the shape exists
    } else {
      shape.setColor(tint);
    }
  }

  public void setIconTint(ColorStateList tint) {
    TextViewCompat.setCompoundDrawableTintList(this, tint);
  }

  public void setStrokeColor(ColorStateList color) {
    shape.setStroke(Math.round(getResources().getDisplayMetrics().density), color);
  }

  public void setRippleColor(ColorStateList color) {
    ripple.setColor(color);
  }
}
