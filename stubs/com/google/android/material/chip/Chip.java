package com.google.android.material.chip;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import touch.ChipTouchDelegate;

/**
 * Stand-in for Material's Chip: a checkable view with a close icon. m is the close icon's click
 * listener, w the accessibility helper for its virtual views, x whether that helper is on.
 */
public class Chip extends CheckBox {
    public View.OnClickListener m;
    public ChipTouchDelegate w;
    public boolean x;

    public Chip(Context context) {
        super(context);
    }
}
