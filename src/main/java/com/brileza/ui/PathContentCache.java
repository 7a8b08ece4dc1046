package com.brileza.ui;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Remembers the characters stored for each path, plus an optional value that
 * applies to every path. Once a whole-cache store without a value is made,
 * every lookup answers with an empty result until {@link #reset()}.
 */
final class PathContentCache {
    /**
     * wrap maps a null array to the shared EMPTY, keeping "cached without characters" apart from
     * get's null, which means not cached.
     */
    static final class CachedContent {
        static final CachedContent EMPTY = new CachedContent(null);
        final char[] chars;

        private CachedContent(char[] chars) {
            this.chars = chars;
        }

        static CachedContent wrap(char[] chars) {
            return chars == null ? EMPTY : new CachedContent(chars);
        }
    }

    private final Set<Path> cachedPaths = new HashSet<>();
    private final Map<Path, char[]> contents = new HashMap<>();
    private char[] contentForAll;
    private boolean disabled;

    synchronized void reset() {
        disabled = false;
        contentForAll = null;
        cachedPaths.clear();
        contents.clear();
    }

    /**
     * retry drops the value for all paths and this path's characters and reports a miss, yet the
     * path stays recorded, so later plain lookups get EMPTY.
     */
    synchronized CachedContent get(Path path, boolean retry) {
        if (disabled) {
            return CachedContent.EMPTY;
        }
        if (retry) {
            contentForAll = null;
            contents.remove(path);
            return null;
        }
        if (contentForAll != null) {
            return CachedContent.wrap(contentForAll);
        }
        if (!cachedPaths.contains(path)) {
            return null;
        }
        return CachedContent.wrap(contents.get(path));
    }

    /**
     * A null array still records the path as cached; with forAll it disables lookups until reset.
     */
    synchronized void put(Path path, char[] chars, boolean forAll) {
        cachedPaths.add(path);
        if (chars != null) {
            contents.put(path, chars);
        } else {
            contents.remove(path);
        }
        if (!forAll) {
            return;
        }
        if (chars != null) {
            contentForAll = chars;
        } else {
            disabled = true;
        }
    }
}
