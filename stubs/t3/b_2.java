/*
 * Stand-in for Drive's file resource (not the real library). Getters: s id, t title,
 * o description, p etag, q size, r download URL; chainable setters: y title, v description,
 * x parents, w mime type.
 */
package t3;

import java.util.List;

public class b_2 {
    public String id;
    public String title;
    public String description;
    public String etag;
    public Long fileSize;
    public String downloadUrl;
    public String mimeType;
    public List<d_2> parents;

    public String s() {
        return id;
    }

    public String t() {
        return title;
    }

    public String o() {
        return description;
    }

    public String p() {
        return etag;
    }

    public Long q() {
        return fileSize;
    }

    public String r() {
        return downloadUrl;
    }

    public b_2 y(String title) {
        this.title = title;
        return this;
    }

    public b_2 v(String description) {
        this.description = description;
        return this;
    }

    public b_2 x(List<d_2> parents) {
        this.parents = parents;
        return this;
    }

    public b_2 w(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }
}
