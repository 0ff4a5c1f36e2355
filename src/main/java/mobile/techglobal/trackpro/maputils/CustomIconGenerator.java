/*
 * Builds an icon layout for map markers: a tracker bitmap above a white-backed black label.
 */
package mobile.techglobal.trackpro.maputils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.maps.android.ui.IconGenerator;

/**
 * A map icon: the given tracker image with the text of makeIcon under it.
 */
public class CustomIconGenerator extends IconGenerator {

    public CustomIconGenerator(Context context, Bitmap bitmap) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // Centers both the image and the label horizontally.
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView image = new ImageView(context);
        image.setImageBitmap(bitmap);
        content.addView(image);
        TextView label = new TextView(context);
        // IconGenerator writes makeIcon's text into the view with this id, so the label must carry
        // it.
        label.setId(com.google.maps.android.R.id.amu_text);
        label.setTextColor(Color.BLACK);
        label.setBackgroundColor(Color.WHITE);
        content.addView(label);
        // Drops the default bubble background so only the image and label show.
        setBackground(null);
        setContentView(content);
    }
}
