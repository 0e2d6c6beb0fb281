/*
 * Immutable holder for a single subject-area name.
 */
package com.evmetor.sdk.model;

/**
 * A subject area (discipline) of a profile.
 */
public class Discipline {
    public final String name;

    public Discipline(String name) {
        this.name = name;
    }
}
