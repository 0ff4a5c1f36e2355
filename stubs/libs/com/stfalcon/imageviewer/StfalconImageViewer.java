// Stand-in for the StfalconImageViewer library (com.stfalcon.imageviewer), which no registry
// serves: a full-screen dialog paging through the images, loaded by the given ImageLoader.
package com.stfalcon.imageviewer;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.stfalcon.imageviewer.loader.ImageLoader;

import java.util.List;

public class StfalconImageViewer {

    public static class Builder<T> {
        private final Context _context;
        private final List<T> _images;
        private final ImageLoader<T> _loader;
        private int _startPosition = 0;

        public Builder(Context context, List<T> images, ImageLoader<T> loader) {
            _context = context;
            _images = images;
            _loader = loader;
        }

        public Builder<T> withStartPosition(int position) {
            _startPosition = position;
            return this;
        }

        /**
         * Gives back the dialog, whereas the library's show returns the viewer itself; pages here
         * have no zoom or swipe-to-dismiss.
         */
        public Dialog show() {
            ViewPager pager = new ViewPager(_context);
            pager.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return _images.size();
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    ImageView image = new ImageView(_context);
                    _loader.loadImage(image, _images.get(position));
                    container.addView(image);
                    return image;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    container.removeView((View) object);
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }
            });
            pager.setCurrentItem(Math.max(0, _startPosition));
            Dialog dialog = new Dialog(_context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(pager);
            dialog.show();
            return dialog;
        }
    }
}
