/*
 * Turns the current row of a cursor over the annotation boxes table into a Box with two corner
 * points and a page number; the projection names the five columns it reads.
 */
package com.evmetor.model;

import android.database.Cursor;

import com.evmetor.api.model.Box;
import com.evmetor.api.model.Point;

public class AnnotationBoxFactory {

    public static final String[] ANNOTATIONS_BOXES_PROJECTION = new String[] {
            "page",
            "top_left_x",
            "top_left_y",
            "bottom_right_x",
            "bottom_right_y"};

    /**
     * Returns null for a cursor with no rows. Otherwise the cursor must already be on a row, and
     * all four coordinates are read as doubles.
     */
    public Box createBox(Cursor cursor) {
        Box box;
        if (cursor.getCount() == 0) {
            box = null;
        } else {
            int pageNumber = cursor.getInt(cursor.getColumnIndex("page"));
            double topLeftX = cursor.getDouble(cursor.getColumnIndex("top_left_x"));
            double topLeftY = cursor.getDouble(cursor.getColumnIndex("top_left_y"));
            double bottomRightX = cursor.getDouble(cursor.getColumnIndex("bottom_right_x"));
            double bottomRightY = cursor.getDouble(cursor.getColumnIndex("bottom_right_y"));

            box = new Box(new Point(topLeftX, topLeftY), new Point(bottomRightX, bottomRightY), pageNumber);
        }
        return box;
    }
}
