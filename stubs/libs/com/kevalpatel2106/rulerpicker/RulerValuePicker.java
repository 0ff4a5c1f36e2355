// Stand-in for the RulerPicker library (com.kevalpatel2106.rulerpicker), which no registry serves:
// a view that keeps the settings it is given and draws nothing.
package com.kevalpatel2106.rulerpicker;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class RulerValuePicker extends View {
    private int _minValue;
    private int _maxValue;
    private int _indicatorIntervalDistance;
    private int _indicatorWidth;
    private int _indicatorColor;
    private int _notchColor;
    private int _textSize;
    private final List<int[]> _highLightRoads = new ArrayList<>();

    public RulerValuePicker(Context context) {
        super(context);
    }

    public void setMinMaxValue(int minValue, int maxValue) {
        _minValue = minValue;
        _maxValue = maxValue;
    }

    public void setIndicatorIntervalDistance(int distance) {
        _indicatorIntervalDistance = distance;
    }

    public void setIndicatorWidth(int width) {
        _indicatorWidth = width;
    }

    public void setIndicatorColor(int color) {
        _indicatorColor = color;
    }

    public void setNotchColor(int color) {
        _notchColor = color;
    }

    public void setTextSize(int size) {
        _textSize = size;
    }

    public void addHighLightRoad(int from, int to) {
        _highLightRoads.add(new int[]{from, to});
    }
}
