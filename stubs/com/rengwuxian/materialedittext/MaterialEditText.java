/*
 * Stand-in for MaterialEditText (com.rengwuxian.materialedittext), whose served build is on the
 * pre-AndroidX support library. The app uses it only as an EditText (instanceof, casts and the
 * inherited EditText members), so it is a plain AppCompatEditText that layouts can inflate.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class MaterialEditText extends AppCompatEditText {

    public MaterialEditText(Context context) {
        super(context);
    }

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
