/*
 * Turns the current row of an Android Cursor into an Annotation.Position: a page number plus
 * top-left and bottom-right corner points, read by the column names the projection lists.
 */
package com.evmetor.model;

import android.database.Cursor;

import com.evmetor.sdk.model.Annotation;
import com.evmetor.sdk.model.Point;

public class AnnotationPositionFactory {
    public static final String[] ANNOTATIONS_BOXES_PROJECTION = new String[] {
            "page",
            "top_left_x",
            "top_left_y",
            "bottom_right_x",
            "bottom_right_y"};

    public Annotation.Position createPosition(Cursor cursor) {
        // An empty cursor gives null; otherwise only the row the cursor sits on is read, so the
        // caller moves it there first.
        if (cursor.getCount() == 0) {
            return null;
        }

        int page = cursor.getInt(cursor.getColumnIndex("page"));
        double topLeftX = cursor.getDouble(cursor.getColumnIndex("top_left_x"));
        double topLeftY = cursor.getDouble(cursor.getColumnIndex("top_left_y"));
        double bottomRightX = cursor.getDouble(cursor.getColumnIndex("bottom_right_x"));
        double bottomRightY = cursor.getDouble(cursor.getColumnIndex("bottom_right_y"));

        return new Annotation.Position(new Point(topLeftX, topLeftY), new Point(bottomRightX, bottomRightY), page);
    }
}
