package com.evmetor.sdk.model;

/**
 * A member of a group with its role (the element of the group members list).
 */
public class UserRole {
}
