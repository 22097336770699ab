/*
 * Stand-in for Drive's file list (not the real library).
 */
package com.google.api.services.drive.model;

import java.util.List;

public class FileList {
    private final List<File> items;

    public FileList(List<File> items) {
        this.items = items;
    }

    public List<File> getItems() {
        return items;
    }
}
