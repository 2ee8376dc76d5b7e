// Stand-in for Glide (com.bumptech.glide), which no registry here serves: only what this app calls.
package com.bumptech.glide.load.engine;

import java.util.ArrayList;
import java.util.List;

public class GlideException extends Exception {
    public GlideException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The innermost cause of the failure, as a one-element list (empty without a cause). */
    public List<Throwable> getRootCauses() {
        List<Throwable> roots = new ArrayList<>();
        Throwable t = getCause();
        if (t != null) {
            while (t.getCause() != null) {
                t = t.getCause();
            }
            roots.add(t);
        }
        return roots;
    }

    /** Names the root causes, e.g. "Failed to load resource, root causes: [java.io.FileNotFoundException: ...]". */
    @Override
    public String getMessage() {
        List<Throwable> roots = getRootCauses();
        return roots.isEmpty() ? super.getMessage() : super.getMessage() + ", root causes: " + roots;
    }
}
