/* Stand-in for the Wham City Lights SDK's show screen (a light-show engine, not rebuilt): names the song it would play. */
package com.whamcitylights.lib.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.whamcitylights.lib.WhamController;

public class WhamActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setBackgroundColor(Color.BLACK);
        view.setTextColor(Color.WHITE);
        view.setText("Wham City Lights: " + WhamController.getInstance(this).getDemoSong());
        setContentView(view);
    }
}
