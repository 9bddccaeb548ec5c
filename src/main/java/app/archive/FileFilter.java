package app.archive;

/**
 * Wraps all data related to the fields of the file filtering panel.
 */
public final class FileFilter {
    /** Search pattern. */
    private String pattern;

    /** Compounded flag identifying allowed file types. */
    private int typeMask;

    /** Minimum allowed file size (or <code>0</code> if not used). */
    private long minSize;

    /** Maximum allowed file size (or <code>0</code> if not used). */
    private long maxSize;

    /** Minimum allowed modification date (or <code>0</code> if not used). */
    private long minModified;

    /** Maximum allowed modification date (or <code>0</code> if not used). */
    private long maxModified;

    /** Keywords contained in matching file names. */
    private String[] keywords;

    /**
     * Constructor.
     * @param pattern search pattern, may be <code>null</code>.
     * @param typeMask compounded flag identifying allowed file types.
     * @param minSize minimum allowed file size (or <code>0</code> if not used).
     * @param maxSize maximum allowed file size (or <code>0</code> if not used).
     * @param minModified minimum allowed modification date (or <code>0</code>
     * if not used).
     * @param maxModified maximum allowed modification date (or <code>0</code>
     * if not used).
     */
    public FileFilter(String pattern, int typeMask, long minSize, long maxSize,
                      long minModified, long maxModified) {
        // A null pattern becomes an empty string, so split and matchesKeywords never see null.
        this.pattern = ((pattern != null) ? pattern.trim() : "");
        this.typeMask = typeMask;
        // Non-positive limits are stored as 0, which means unbounded. hasSizeOrDateLimits and
        // matchesRange rely on this.
        this.minSize = minSize > 0 ? minSize : 0;
        this.maxSize = maxSize > 0 ? maxSize : 0;
        this.minModified = minModified > 0 ? minModified : 0;
        this.maxModified = maxModified > 0 ? maxModified : 0;
        // Splits filter pattern in search keywords (a name is considered a
        // match if it contains all keywords).
        this.keywords = ByteCodec.split(this.pattern, ' ');
        // Splitting on spaces can leave empty keywords; matchesKeywords skips those.
        for (int i = 0; i < keywords.length; ++i) {
            keywords[i] = keywords[i].trim();
        }
    }

    /**
     * Checks if directories are accepted.
     * @return <code>true</code> if directories are accepted, <code>false</code>
     * otherwise.
     */
    public final boolean allowsDirectories() {
        // Bits 0 to 9 of typeMask stand for directories, images, audio, video, text, executables,
        // archives, Web pages, themes and unknown files, in that order.
        return ByteCodec.isBitSet(typeMask, 0);
    }

    /**
     * Checks if image files are accepted.
     * @return <code>true</code> if image files are accepted,
     * <code>false</code> otherwise.
     */
    public final boolean allowsImages() {
        return ByteCodec.isBitSet(typeMask, 1);
    }

    /**
     * Checks if audio files are accepted.
     * @return <code>true</code> if audio files are accepted,
     * <code>false</code> otherwise.
     */
    public final boolean allowsAudio() {
        return ByteCodec.isBitSet(typeMask, 2);
    }

    /**
     * Checks if video files are accepted.
     * @return <code>true</code> if video files are accepted,
     * <code>false</code> otherwise.
     */
    public final boolean allowsVideo() {
        return ByteCodec.isBitSet(typeMask, 3);
    }

    /**
     * Checks if text documents are accepted.
     * @return <code>true</code> if text documents are accepted,
     * <code>false</code> otherwise.
     */
    public final boolean allowsText() {
        return ByteCodec.isBitSet(typeMask, 4);
    }

    /**
     * Checks if executables are accepted.
     * @return <code>true</code> if executables are accepted,
     * <code>false</code> otherwise.
     */
    public final boolean allowsExecutables() {
        return ByteCodec.isBitSet(typeMask, 5);
    }

    /**
     * Checks if archives are accepted.
     * @return <code>true</code> if archives are accepted,
     * <code>false</code> otherwise.
     */
    public final boolean allowsArchives() {
        return ByteCodec.isBitSet(typeMask, 6);
    }

    /**
     * Checks if Web pages are accepted.
     * @return <code>true</code> if Web pages are accepted,
     * <code>false</code> otherwise.
     */
    public final boolean allowsWebPages() {
        return ByteCodec.isBitSet(typeMask, 7);
    }

    /**
     * Checks if themes are accepted.
     * @return <code>true</code> if themes are accepted,
     * <code>false</code> otherwise.
     */
    public final boolean allowsThemes() {
        return ByteCodec.isBitSet(typeMask, 8);
    }

    /**
     * Checks if not recognized files are accepted.
     * @return <code>true</code> if not recognized files are accepted,
     * <code>false</code> otherwise.
     */
    public final boolean allowsUnknown() {
        return ByteCodec.isBitSet(typeMask, 9);
    }

    /**
     * Checks if this filter makes use of size or date range limits.
     * @return <code>true</code> if at least one limit is set,
     * <code>false</code> otherwise.
     */
    public final boolean hasSizeOrDateLimits() {
        return minSize > 0 || maxSize > 0
               || minModified > 0 || maxModified > 0;
    }

    /**
     * Checks if a file with the given name matches the type filter and the
     * search keywords.
     * @param name name of the file to be checked against type filter.
     * @param isDirectory specifies if the file is a directory.
     * @return <code>true</code> if the given file is not of types excluded by
     * this filter and its name contains all search keywords.
     */
    public final boolean matchesType(String name, boolean isDirectory) {
        // Directories skip the type checks but still have to contain every keyword.
        if (isDirectory) {
            if (!allowsDirectories()) { return false; }
        }
        else {
            // The name must be non-null here: getFileType returns null only for a null name, and
            // every comparison below would then fail on it.
            String type = FileTypes.getFileType(name);
            if (!allowsImages() && type.equalsIgnoreCase("image"))
            {
                return false;
            }
            if (!allowsAudio() && type.equalsIgnoreCase("audio"))
            {
                return false;
            }
            if (!allowsVideo() && type.equalsIgnoreCase("video"))
            {
                return false;
            }
            if (!allowsText() && type.equalsIgnoreCase("text")) {
                return false;
            }
            if (!allowsExecutables() && type.equalsIgnoreCase(
                    "executable")) {
                return false;
            }
            if (!allowsArchives() && type.equalsIgnoreCase(
                    "archive")) {
                return false;
            }
            if (!allowsWebPages() && type.equalsIgnoreCase(
                    "web_page")) {
                return false;
            }
            if (!allowsThemes() && type.equalsIgnoreCase("theme"))
            {
                return false;
            }
            if (!allowsUnknown() && type.equalsIgnoreCase("none"))
            {
                return false;
            }
        }
        return matchesKeywords(name);
    }

    /**
     * Checks if a file with the given size and modification date matches the
     * size and date range filters.
     * @param size size of the file to be checked against size filter.
     * @param modified modification date of the file to be checked against date
     * filter.
     * @return <code>true</code> if the given size and date are within the
     * limits of this filter (non-positive values are not checked).
     */
    public final boolean matchesRange(long size, long modified) {
        // Both bounds are inclusive. A size or date that is not positive is treated as unknown and
        // passes. For example, with minSize 100 and maxSize 0, size 50 fails, while sizes 0 and
        // 500 pass.
        return (size <= 0
                || ((minSize == 0 || size >= minSize)
                    && (maxSize == 0 || size <= maxSize)))
               && (modified <= 0
                   || ((minModified == 0 || modified >= minModified)
                        && (maxModified == 0 || modified <= maxModified)));
    }

    /**
     * Checks if a file with the given name contains all search keywords.
     * @param name name of the file to be checked against search keywords.
     * @return <code>true</code> if the given name contains all non-empty
     * search keywords.
     */
    private final boolean matchesKeywords(String name) {
        // All keywords must be found; an empty keyword list accepts every name.
        for (int i = 0; i < keywords.length; ++i) {
            if (keywords[i].length() > 0) {
                if (!ByteCodec.contains(name, keywords[i], true)) {
                    return false;
                }
            }
        }
        return true;
    }
}
