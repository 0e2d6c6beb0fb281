/*
 * Immutable person name with value equality: two persons are equal when both the first and last
 * names match, and two nulls count as a match. hashCode is built from the same two fields, so
 * equal persons hash alike.
 */
package com.evmetor.sdk.model;

/**
 * An author or editor of a document.
 */
public class Person {
    public final String firstName;
    public final String lastName;

    public Person(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Person)) {
            return false;
        }
        Person other = (Person) o;
        return (firstName == null ? other.firstName == null : firstName.equals(other.firstName))
                && (lastName == null ? other.lastName == null : lastName.equals(other.lastName));
    }

    @Override
    public int hashCode() {
        // The hash is 31 * hash(first) + hash(last), using 0 for a null name. For example, (null,
        // null) hashes to 0.
        return 31 * (firstName == null ? 0 : firstName.hashCode()) + (lastName == null ? 0 : lastName.hashCode());
    }
}
