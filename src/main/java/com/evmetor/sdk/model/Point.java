/*
 * Immutable pair of double coordinates giving a point on a page.
 */
package com.evmetor.sdk.model;

/**
 * A point on a PDF page.
 */
public class Point {
    public final double x;
    public final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
