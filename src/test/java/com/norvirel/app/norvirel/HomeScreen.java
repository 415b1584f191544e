/*
 * Waits for the home tab to load and draws the whole window into a bitmap at the configured 360 by
 * 1280 dp screen. It then saves the bitmap as a PNG and prints its path and the bank names
 * currently visible.
 */
package com.norvirel.app.norvirel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command: the app on a tall phone screen against the backend replacement,
 * its home screen written to target/home.png once it has loaded. Not part of the test run.
 */
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
public class HomeScreen extends Host {
    @Test
    public void homeScreen() throws Exception {
        // The wait also requires the money label to read something other than 203.5.
        waitFor(() -> text(main, "恭喜 138****0002 用户 建设银行 核卡成功") != null && !"203.5".contentEquals(((TextView) main.findViewById(R.id.money)).getText()));
        settle();
        View screen = main.getWindow().getDecorView();
        int width = main.getResources().getDisplayMetrics().widthPixels, height = main.getResources().getDisplayMetrics().heightPixels;
        // The decor view is measured and laid out at exactly the display size, 720 by 2560 pixels
        // at xhdpi's factor of 2, so draw has bounds to paint into.
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, width, height);
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File png = new File("target/home.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> banks = new ArrayList<>();
        ViewGroup tiles = main.findViewById(R.id.banks);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            View tile = tiles.getChildAt(i);
            // A tile counts as shown when its label, child 1, has an alpha above 0; this leaves
            // out the collapsed tiles.
            if (tile instanceof ViewGroup && ((ViewGroup) tile).getChildAt(1) instanceof TextView && ((ViewGroup) tile).getChildAt(1).getAlpha() > 0) {
                banks.add(((TextView) ((ViewGroup) tile).getChildAt(1)).getText().toString());
            }
        }
        System.out.println("Home screen: " + png);
        System.out.println("Banks shown: " + String.join(", ", banks));
    }
}
