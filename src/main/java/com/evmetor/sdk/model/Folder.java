/*
 * Immutable folder record holding an id, a name, a parent folder id, a group id and the time it
 * was added. The Builder starts either empty or, through its copying constructor, from an existing
 * folder. Since the fields are final, copying is how a changed folder is made: new
 * Builder(folder).setName(n).build() keeps the other four fields. build() passes the fields as
 * they stand, with null for any never set.
 */
package com.evmetor.sdk.model;

import java.util.Date;

/**
 * A folder of the user's library or of a group.
 */
public class Folder {
    public final String id;
    public final String name;
    public final String parentId;
    public final String groupId;
    public final Date added;

    public Folder(String id, String name, String parentId, String groupId, Date added) {
        this.id = id;
        this.name = name;
        this.parentId = parentId;
        this.groupId = groupId;
        this.added = added;
    }

    public static class Builder {
        private String id;
        private String name;
        private String parentId;
        private String groupId;
        private Date added;

        public Builder() {
        }

        /** Starts from a copy of every field of the given folder. */
        public Builder(Folder folder) {
            // The copying constructor dereferences folder, so folder must not be null. The added
            // Date is shared with the source folder, not cloned.
            this.id = folder.id;
            this.name = folder.name;
            this.parentId = folder.parentId;
            this.groupId = folder.groupId;
            this.added = folder.added;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setParentId(String parentId) {
            this.parentId = parentId;
            return this;
        }

        public Builder setGroupId(String groupId) {
            this.groupId = groupId;
            return this;
        }

        public Builder setAdded(Date added) {
            this.added = added;
            return this;
        }

        public Folder build() {
            return new Folder(id, name, parentId, groupId, added);
        }
    }
}
