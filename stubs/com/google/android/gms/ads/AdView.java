// Stand-in for the ads SDK, which no registry here serves: a plain view that shows where the
// banner stands; a tap on it opens the ad, which it reports through the listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdView extends TextView {
    private AdListener listener = new AdListener();

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.DKGRAY);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.b();
            }
        });
    }

    public void setAdSize(AdSize size) {
        float dp = getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams((int) (size.width * dp), (int) (size.height * dp)));
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Requests nothing here, while the real AdView fetches an ad over the network.
     */
    public void loadAd(AdRequest request) {
    }
}
