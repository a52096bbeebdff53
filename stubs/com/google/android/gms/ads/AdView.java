// Stand-in for the ads SDK's AdView: no ad service is behind it. Once an ad is loaded it shows
// a plain placeholder box where the banner would stand.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        setText("An ad would stand here");
        setGravity(Gravity.CENTER);
        setTextColor(0xFF000000);
        setBackgroundColor(0xFFDDDDDD);
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
