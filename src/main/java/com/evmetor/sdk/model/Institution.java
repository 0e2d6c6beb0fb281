/*
 * Immutable value holding an institution's name. The builder's build() passes the set name, or
 * null if it was never set, straight to the constructor.
 */
package com.evmetor.sdk.model;

/**
 * An institution a profile belongs to, works at or studied at.
 */
public class Institution {
    public final String name;

    public Institution(String name) {
        this.name = name;
    }

    public static class Builder {
        private String name;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Institution build() {
            return new Institution(name);
        }
    }
}
