/*
 * Stand-in for Drive's file resource (not the real library).
 */
package com.google.api.services.drive.model;

import java.util.List;

/**
 * Fields are public here for the local Drive to set, while the library's are private, behind
 * getters and setters.
 */
public class File {
    public String id;
    public String title;
    public String description;
    public String etag;
    public Long fileSize;
    public String downloadUrl;
    public String mimeType;
    public List<ParentReference> parents;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getEtag() {
        return etag;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public File setTitle(String title) {
        this.title = title;
        return this;
    }

    public File setDescription(String description) {
        this.description = description;
        return this;
    }

    public File setParents(List<ParentReference> parents) {
        this.parents = parents;
        return this;
    }

    public File setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }
}
