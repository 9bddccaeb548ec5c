package app.archive;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * Static utility methods to classify files by their extension, to get the
 * matching icons and to find MIME types supported by the device.
 */
public final class FileTypes {

    /** Extensions of files containing image data. */
    private static String[] imageExtensions;

    /** Extensions of files containing audio data. */
    private static String[] audioExtensions;

    /** Extensions of files containing video data. */
    private static String[] videoExtensions;

    /** Extensions of files containing text data. */
    private static String[] textExtensions;

    /**
     * Extensions of files containing executables or scripts.
     */
    private static String[] executableExtensions;

    /** Extensions of files considered archives. */
    private static String[] archiveExtensions;

    /** Extensions of files considered Web pages. */
    private static String[] webPageExtensions;

    /** Extensions of files considered themes. */
    private static String[] themeExtensions;

    /**
     * MIME types for opening MPEG audio files.
     */
    private static String[] mpegMimeTypes;

    /**
     * MIME types for opening MPEG-4 and AAC audio files.
     */
    private static String[] mp4MimeTypes;

    /**
     * MIME types for opening audio files.
     */
    private static String[] amrMimeTypes;

    /**
     * MIME types for opening audio files.
     */
    private static String[] midiMimeTypes;

    /**
     * MIME types for opening audio files.
     */
    private static String[] wavMimeTypes;

    /**
     * MIME types for opening audio files.
     */
    private static String[] wmaMimeTypes;

    /**
     * MIME types for opening audio files.
     */
    private static String[] mmfMimeTypes;

    /**
     * MIME types for opening audio files.
     */
    private static String[] aiffMimeTypes;

    /**
     * MIME types for opening audio files.
     */
    private static String[] oggMimeTypes;

    /**
     * MIME types for opening audio files.
     */
    private static String[] ac3MimeTypes;

    /**
     * MIME types for opening audio files.
     */
    private static String[] auMimeTypes;

    /**
     * MIME types for opening audio files.
     */
    private static String[] nokiaRingtoneMimeTypes;

    /**
     * MIME types for opening audio files.
     */
    private static String[] qcelpMimeTypes;

    /**
     * MIME types for opening audio files.
     */
    private static String[] rmfMimeTypes;

    /**
     * MIME types for opening audio files.
     */
    private static String[] pmrMimeTypes;

    /**
     * MIME types for opening audio files.
     */
    private static String[] cmfMimeTypes;

    /**
     * MIME types for opening audio files.
     */
    private static String[] imelodyMimeTypes;

    /**
     * MIME types for opening audio files.
     */
    private static String[] emelodyMimeTypes;

    /**
     * MIME types for opening audio files.
     */
    private static String[] realAudioMimeTypes;

    /**
     * MIME types for opening video files.
     */
    private static String[] threeGpVideoMimeTypes;

    /** MIME types for opening video files. */
    private static String[] mpegVideoMimeTypes;

    /** MIME types for opening video files. */
    private static String[] mp4VideoMimeTypes;

    /** MIME types for opening video files. */
    private static String[] realVideoMimeTypes;

    /** MIME types for opening video files. */
    private static String[] wmvMimeTypes;

    /** MIME types for opening video files. */
    private static String[] asfMimeTypes;

    /** MIME types for opening video files. */
    private static String[] aviMimeTypes;

    /** MIME types for opening video files. */
    private static String[] quickTimeMimeTypes;

    /**
     * MIME types supported by the device.
     */
    private static String[] supportedContentTypes;

    /** Static cache for opened images. */
    private static Hashtable imageCache;

    static {
        // Registers this class and fills the lookup tables.
        Static.regClass(4);
        // The tables must be filled before any lookup, because containsExtension reads
        // array.length and would fail on a null table.
        cinitclone();
    }

    /**
     * Opens an image file.
     * @param path full path of the file to open.
     * @return the opened image or <code>null</code> if it was not possible.
     */
    public static final Image loadImage(String path) {
        // A null path must return before the cache is touched, because Hashtable rejects null
        // keys.
        if (path == null) { return null; }
        if (imageCache == null) {
            imageCache = new Hashtable();
        }
        // The cache is keyed by resource path, so each icon is decoded once and then shared by
        // every caller.
        Image image = (Image) imageCache.get(path);
        if (image == null) {
            try {
                image = Image.createImage(path);
                // Only successful loads are stored, because Hashtable cannot hold null values. A
                // failed path returns null and is tried again on the next call.
                imageCache.put(path, image);
            }
            catch (Exception e) { }
        }
        return image;
    }

    /**
     * Gets a thumbnail for a file to represent the corresponding icon.
     * @param file name of the file.
     * @return thumbnail image for the provided file name.
     */
    public static final Image iconForFile(String file) {
        if (file == null) { return null; }
        // A name without an extension skips every check and gets the generic file icon.
        String extension = ByteCodec.getExtension(file);
        if (extension != null) {
            // The first list containing the extension wins. These checks keep the same order as
            // getFileType, so the icon and the type string always agree.
            if (containsExtension(imageExtensions, extension)) {
                return loadImage("/media/image.png");
            }
            if (containsExtension(audioExtensions, extension)) {
                return loadImage("/media/music.png");
            }
            if (containsExtension(videoExtensions, extension)) {
                return loadImage("/media/movie.png");
            }
            if (containsExtension(textExtensions, extension)) {
                return loadImage("/media/text.png");
            }
            if (containsExtension(executableExtensions, extension)) {
                return loadImage("/media/exec.png");
            }
            if (containsExtension(archiveExtensions, extension)) {
                return loadImage("/media/zip.png");
            }
            if (containsExtension(webPageExtensions, extension)) {
                return loadImage("/media/net.png");
            }
            if (containsExtension(themeExtensions, extension)) {
                return loadImage("/media/thm.png");
            }
        }
        return loadImage("/media/file.png");
    }

    /**
     * Gets a thumbnail for a specific path to represent the corresponding icon.
     * @param path the path we need the icon for.
     * @return thumbnail image for the provided path.
     */
    public static final Image iconForLocation(String path) {
        // Drive roots get their own icon; every other location shares the folder icon.
        return ByteCodec.isDriveRoot(path)
                ? loadImage("/media/drive.png") : loadImage("/media/path.png");
    }

    /**
     * Gets a string representing the type of the given file.
     * @param file name of the file.
     * @return string representing the type of the given file (the string is
     * equal to <code>image</code>, <code>video</code>, <code>audio</code>,
     * <code>text</code>, <code>executable</code>, <code>archive</code>,
     * <code>web_page</code>, <code>theme</code> or <code>none</code>), or
     * <code>null</code> if the given name is <code>null</code>.
     */
    public static final String getFileType(String file) {
        if (file == null) { return null; }
        // Extensions are matched ignoring case, so "JPG" and "jpg" are both images.
        String extension = ByteCodec.getExtension(file);
        if (extension != null) {
            if (containsExtension(imageExtensions, extension)) {
                return "image";
            }
            if (containsExtension(audioExtensions, extension)) {
                return "audio";
            }
            if (containsExtension(videoExtensions, extension)) {
                return "video";
            }
            if (containsExtension(textExtensions, extension)) {
                return "text";
            }
            if (containsExtension(executableExtensions, extension)) {
                return "executable";
            }
            if (containsExtension(archiveExtensions, extension)) {
                return "archive";
            }
            if (containsExtension(webPageExtensions, extension)) {
                return "web_page";
            }
            if (containsExtension(themeExtensions, extension)) {
                return "theme";
            }
        }
        // Any non-null name gets a non-null result, including names without an extension.
        // FileFilter.matchesType relies on that.
        return "none";
    }

    /**
     * Gets the position of a file's type in the listing order by type: folders (names ending in
     * a slash) first, then images, audio, video, text, executables, archives, Web pages, themes
     * and other files.
     * @param file name of the file.
     * @return the position as a decimal string.
     */
    public static final String sortKey(String file) {
        if (file.endsWith("/")) { return "0"; }
        String[] order = { "image", "audio", "video", "text", "executable",
                           "archive", "web_page", "theme" };
        String type = getFileType(file);
        int i = 0;
        while (i < order.length && !order[i].equals(type)) { ++i; }
        return String.valueOf(i + 1);
    }

    /**
     * Gets the MIME type for a given audio file.
     * @param file name of the file.
     * @return a string with the proper MIME type, or <code>null</code> if the
     * extension is not supported.
     */
    public static final String audioMimeType(String file) {
        if (file == null) { return null; }

        // The device list is fetched again here if the earlier attempt failed or clears() reset
        // it. If it is still null, every lookup below returns null.
        if (supportedContentTypes == null) {
            loadSupportedContentTypes();
        }
        String contentType = null;
        // Only the part of the name found by getExtension is compared.
        String ext = ByteCodec.getExtension(file);
        if (ext != null) {
            //
            // .mp1, .mp2, .mp3 and .mpu = MPEG audio file.
            //
            if (containsExtensionInRange(audioExtensions, ext, 0, 3)) {
                contentType = findSupportedType(mpegMimeTypes);
            }
            //
            // .mpa or .mpga = MPEG audio file.
            //
            else if (containsExtensionInRange(audioExtensions, ext, 4, 5)) {
                // The search starts at index 10, "audio/mpa". If the device lacks that type, it
                // wraps to index 0, "audio/mpeg".
                contentType = findSupportedType(mpegMimeTypes, 10);
            }
            //
            // .m4a, .m4p, .m4b or .m4r = MPEG-4 audio file.
            //
            else if (containsExtensionInRange(audioExtensions, ext, 6, 9)) {
                contentType = findSupportedType(mp4MimeTypes);
            }
            //
            // .aac = AAC compressed file.
            //
            else if (containsExtensionInRange(audioExtensions, ext, 10, 10)) {
                // Index 14 is "audio/aac", the last entry, so the next candidate after it is
                // "audio/mp4".
                contentType = findSupportedType(mp4MimeTypes, 14);
            }
            //
            // .amr = Adaptive Multi-Rate audio.
            //
            else if (containsExtensionInRange(audioExtensions, ext, 11, 11)) {
                contentType = findSupportedType(amrMimeTypes);
            }
            //
            // .awb = Adaptive Multi-Rate Wideband audio.
            //
            else if (containsExtensionInRange(audioExtensions, ext, 12, 12)) {
                // The search starts at "audio/awb", then tries "audio/amr-wb", then wraps to
                // "audio/amr".
                contentType = findSupportedType(amrMimeTypes, 1);
            }
            //
            // .mid or .midi = MIDI file.
            //
            else if (containsExtensionInRange(audioExtensions, ext, 13, 14)) {
                contentType = findSupportedType(midiMimeTypes);
            }
            //
            // .wav or .wave = Wave format audio.
            //
            else if (containsExtensionInRange(audioExtensions, ext, 15, 16)) {
                contentType = findSupportedType(wavMimeTypes);
            }
            //
            // .wma = Windows Media Audio.
            //
            else if (containsExtensionInRange(audioExtensions, ext, 17, 17)) {
                contentType = findSupportedType(wmaMimeTypes);
            }
            //
            // .mmf = SMAF audio file.
            //
            else if (containsExtensionInRange(audioExtensions, ext, 18, 18)) {
                contentType = findSupportedType(mmfMimeTypes);
            }
            //
            // .xmf = eXtensible Music File format.
            //
            else if (containsExtensionInRange(audioExtensions, ext, 19, 19)) {
                // Index 2 is "audio/xmf". It is followed by "audio/x-xmf", "audio/mobile-xmf" and
                // so on, and wraps to the SMAF types last.
                contentType = findSupportedType(mmfMimeTypes, 2);
            }
            //
            // .mxmf = Mobile eXtensible Music File format.
            //
            else if (containsExtensionInRange(audioExtensions, ext, 20, 20)) {
                // Index 4 is "audio/mobile-xmf". The Nokia variant at index 5 is tried next.
                contentType = findSupportedType(mmfMimeTypes, 4);
            }
            //
            // .aif, .aiff or .aifc = AIFF file.
            //
            else if (containsExtensionInRange(audioExtensions, ext, 21, 23)) {
                contentType = findSupportedType(aiffMimeTypes);
            }
            //
            // .ogg or .oga = Ogg file.
            //
            else if (containsExtensionInRange(audioExtensions, ext, 24, 25)) {
                contentType = findSupportedType(oggMimeTypes);
            }
            //
            // .ac3 = AC3 audio file.
            //
            else if (containsExtensionInRange(audioExtensions, ext, 26, 26)) {
                contentType = findSupportedType(ac3MimeTypes);
            }
            //
            // .au = Au sound format.
            //
            else if (containsExtensionInRange(audioExtensions, ext, 27, 27)) {
                contentType = findSupportedType(auMimeTypes);
            }
            //
            // .nrt = Nokia ring tone.
            //
            else if (containsExtensionInRange(audioExtensions, ext, 28, 28)) {
                contentType = findSupportedType(nokiaRingtoneMimeTypes);
            }
            //
            // .qcp = QCELP audio file.
            //
            else if (containsExtensionInRange(audioExtensions, ext, 29, 29)) {
                contentType = findSupportedType(qcelpMimeTypes);
            }
            //
            // .rmf = Rich Music Format file.
            //
            else if (containsExtensionInRange(audioExtensions, ext, 30, 30)) {
                contentType = findSupportedType(rmfMimeTypes);
            }
            //
            // .pmr = PMR audio file.
            //
            else if (containsExtensionInRange(audioExtensions, ext, 31, 31)) {
                contentType = findSupportedType(pmrMimeTypes);
            }
            //
            // .cmf = CMF audio file.
            //
            else if (containsExtensionInRange(audioExtensions, ext, 32, 32)) {
                contentType = findSupportedType(cmfMimeTypes);
            }
            //
            // .imy = iMelody audio file.
            //
            else if (containsExtensionInRange(audioExtensions, ext, 33, 33)) {
                contentType = findSupportedType(imelodyMimeTypes);
            }
            //
            // .emy = eMelody audio file.
            //
            else if (containsExtensionInRange(audioExtensions, ext, 34, 34)) {
                contentType = findSupportedType(emelodyMimeTypes);
            }
            //
            // .ra and .ram = RealAudio file.
            //
            else if (containsExtensionInRange(audioExtensions, ext, 35, 36)) {
                contentType = findSupportedType(realAudioMimeTypes);
            }
        }
        return contentType;
    }

    /**
     * Gets the MIME type for a given video file.
     * @param file name of the file.
     * @return a string with the proper MIME type, or <code>null</code> if the
     * extension is not supported.
     */
    public static final String videoMimeType(String file) {
        if (file == null) { return null; }

        if (supportedContentTypes == null) {
            loadSupportedContentTypes();
        }
        String contentType = null;
        String ext = ByteCodec.getExtension(file);
        if (ext != null) {
            //
            // .3gp, .3g2, .3gpp, .3gp2 and .3gpp2 = 3GPP file.
            //
            if (containsExtensionInRange(videoExtensions, ext, 0, 4)) {
                contentType = findSupportedType(threeGpVideoMimeTypes);
            }
            //
            // .mpg or .mpeg = MPEG compressed file.
            //
            else if (containsExtensionInRange(videoExtensions, ext, 5, 6)) {
                contentType = findSupportedType(mpegVideoMimeTypes);
            }
            //
            // .mp4, .m4v, .flv, .f4v, .f4p, .f4a and .f4b = MPEG-4 video file.
            //
            else if(containsExtensionInRange(videoExtensions, ext, 7, 13)) {
                contentType = findSupportedType(mp4VideoMimeTypes);
            }
            //
            // .rm and .rv = RealMedia file.
            //
            else if (containsExtensionInRange(videoExtensions, ext, 14, 15)) {
                contentType = findSupportedType(realVideoMimeTypes);
            }
            //
            // .rmvb = RealMedia Variable Bitrate file.
            //
            else if (containsExtensionInRange(videoExtensions, ext, 16, 16)) {
                // Index 4 is "video/rmvb", the last entry, so a device without it falls back to
                // "video/rm" first.
                contentType = findSupportedType(realVideoMimeTypes, 4);
            }
            //
            // .wmv = Windows Media Video file.
            //
            else if (containsExtensionInRange(videoExtensions, ext, 17, 17)) {
                contentType = findSupportedType(wmvMimeTypes);
            }
            //
            // .asf = Windows Media file.
            //
            else if (containsExtensionInRange(videoExtensions, ext, 18, 18)) {
                contentType = findSupportedType(asfMimeTypes);
            }
            //
            // .avi = AVI (audio-video interleaved) file.
            //
            else if (containsExtensionInRange(videoExtensions, ext, 19, 19)) {
                contentType = findSupportedType(aviMimeTypes);
            }
            //
            // .mov and .qt = QuickTime file.
            //
            else if (containsExtensionInRange(videoExtensions, ext, 20, 21)) {
                contentType = findSupportedType(quickTimeMimeTypes);
            }
        }
        return contentType;
    }

    /**
     * Gets the first MIME type of the given array which is supported by the
     * device, starting from the given index, searching incrementally and
     * circularly all through the array.
     * @param mimeTypes array of types to search in.
     * @param start starting point of the search.
     * @return a supported MIME type from the given array, or <code>null</code>
     * if none is supported.
     */
    private static final String findSupportedType(String[] mimeTypes,
                                                  int start) {
        // A null device list means the supported types could not be read; no candidate can be
        // confirmed then.
        if (supportedContentTypes == null || mimeTypes == null) { return null; }
        // The loop runs exactly length times, so each entry is tested once. For example, with
        // length 3 and start 1 the order is 1, 2, 0. The start index must lie within 0..length-1.
        for (int i = 0; i < mimeTypes.length; ++i) {
            // MIME types are compared ignoring case, using the same helper as for extensions.
            if (containsExtension(supportedContentTypes, mimeTypes[start])) {
                return mimeTypes[start];
            }
            else {
                ++start;
                if (start >= mimeTypes.length) {
                    start = 0;
                }
            }
        }
        return null;
    }

    /**
     * Gets the first MIME type of the given array which is supported by the
     * device, starting from the beginning.
     * @param mimeTypes array of types to search in.
     * @return a supported MIME type from the given array, or <code>null</code>
     * if none is supported.
     */
    private static final String findSupportedType(String[] mimeTypes) {
        return findSupportedType(mimeTypes, 0);
    }

    /**
     * Checks if an array contains an element, ignoring case.
     * @param array array to search in.
     * @param extension string to search for.
     * @return <code>true</code> if the array contains the given string,
     * <code>false</code> otherwise.
     */
    private static final boolean containsExtension(String[] array,
                                                   String extension) {
        // The array must be non-null. An empty array gives end = -1, so nothing is tested and the
        // result is false.
        return containsExtensionInRange(array, extension, 0, array.length - 1);
    }

    /**
     * Checks if an array's section contains an element, ignoring case.
     * @param array array to search in.
     * @param extension string to search for.
     * @param start start index of the range to search in.
     * @param end end index (inclusive) of the range to search in.
     * @return <code>true</code> if the array contains the given string,
     * <code>false</code> otherwise.
     */
    private static final boolean containsExtensionInRange(String[] array,
                                                          String extension,
                                                          int start,
                                                          int end) {
        // Both bounds are inclusive and must be valid indices of the array; the search stops at
        // the first match.
        for (int i = start; i <= end; ++i) {
            if (array[i].equalsIgnoreCase(extension)) { return true; }
        }
        return false;
    }

    /**
     * Loads the list of MIME types supported by the device. Any exception or
     * error raised here is ignored, leaving the list unset.
     */
    private static final void loadSupportedContentTypes() {
        try {
            // A null protocol asks the Mobile Media API for the content types of every supported
            // protocol.
            supportedContentTypes = Manager.getSupportedContentTypes(null);
        }
        catch (Exception e) { }
        catch (Error e) { }
    }

    /**
     * Fills the extension and MIME type tables and loads the MIME types
     * supported by the device.
     */
    public static void cinitclone() {
        // In this array, and in the other lists without fixed indices, order matters only through
        // the first-match rule of iconForFile and getFileType.
        imageExtensions = new String[] {
            "gif",
            "jpg",
            "png",
            "bmp",
            "tif",
            "wbm",
            "wbmp",
            "jpeg"
        };

        // The order is fixed: audioMimeType addresses these 37 entries by index (0..36). New
        // extensions belong at the end, with a matching range added there.
        audioExtensions = new String[] {
            "mp1",
            "mp2",
            "mp3",
            "mpu",
            "mpa",
            "mpga",
            "m4a",
            "m4p",
            "m4b",
            "m4r",
            "aac",
            "amr",
            "awb",
            "mid",
            "midi",
            "wav",
            "wave",
            "wma",
            "mmf",
            "xmf",
            "mxmf",
            "aif",
            "aiff",
            "aifc",
            "ogg",
            "oga",
            "ac3",
            "au",
            "nrt",
            "qcp",
            "rmf",
            "pmr",
            "cmf",
            "imy",
            "emy",
            "ra",
            "ram"
        };

        // The order is fixed: videoMimeType addresses these 22 entries by index (0..21).
        videoExtensions = new String[] {
            "3gp",
            "3g2",
            "3gpp",
            "3gp2",
            "3gpp2",
            "mpg",
            "mpeg",
            "mp4",
            "m4v",
            "flv",
            "f4v",
            "f4p",
            "f4a",
            "f4b",
            "rm",
            "rv",
            "rmvb",
            "wmv",
            "asf",
            "avi",
            "mov",
            "qt"
        };

        textExtensions = new String[] {
            "txt",
            "doc",
            "docx",
            "pdf",
            "ps",
            "csv",
            "rtf",
            "ini",
            "log"
        };

        executableExtensions = new String[] {
            "jar",
            "sis",
            "sisx",
            "exe",
            "jad",
            "alx",
            "cod",
            "swf"
        };

        archiveExtensions = new String[] {
            "zip",
            "gzip",
            "gz",
            "z",
            "tar",
            "tgz",
            "taz",
            "rar",
            "bz2",
            "cab",
            "7z",
            "lha",
            "lhz",
            "arj"
        };

        webPageExtensions = new String[] {
            "htm",
            "html",
            "xml",
            "xhtml",
            "mhtml",
            "css",
            "php",
            "php5",
            "asp",
            "js",
            "url"
        };

        themeExtensions = new String[] {
            "thm",
            "nth",
            "utz",
            "mif",
            "sdt",
            "col",
            "scs"
        };

        // Within each MIME table the first entry is preferred. Some lookups start at a fixed
        // index, so reordering also changes which type those pick.
        mpegMimeTypes = new String[] {
            "audio/mpeg",
            "audio/x-mpeg",
            "audio/mpg",
            "audio/x-mpg",
            "audio/mp3",
            "audio/x-mp3",
            "audio/mpg3",
            "audio/x-mpg3",
            "audio/mpeg3",
            "audio/x-mpeg3",
            "audio/mpa"
        };

        // Index 14, "audio/aac", is a start position used by audioMimeType; keep it in place.
        mp4MimeTypes = new String[] {
            "audio/mp4",
            "audio/mpeg4",
            "audio/m4a",
            "audio/mp4a",
            "audio/x-m4a",
            "audio/mpga",
            "audio/3gp",
            "audio/3gpp",
            "audio/3gp2",
            "audio/3gpp2",
            "audio/3ga",
            "audio/mp4-latm",
            "audio/mp4a-latm",
            "audio/mpeg4-generic",
            "audio/aac"
        };

        // Index 1 is used as the start position for .awb files.
        amrMimeTypes = new String[] {
            "audio/amr",
            "audio/awb",
            "audio/amr-wb"
        };

        midiMimeTypes = new String[] {
            "audio/midi",
            "audio/x-midi",
            "audio/mid",
            "audio/x-mid",
            "audio/sp-midi",
            "audio/sp-mid",
            "application/x-midi"
        };

        wavMimeTypes = new String[] {
            "audio/wave",
            "audio/wav",
            "audio/x-wave",
            "audio/x-wav"
        };

        wmaMimeTypes = new String[] {
            "audio/x-ms-wma",
            "audio/wma",
            "audio/x-wma"
        };

        // Indices 2 and 4 are used as start positions for .xmf and .mxmf files.
        mmfMimeTypes = new String[] {
            "audio/mmf",
            "audio/x-mmf",
            "audio/xmf",
            "audio/x-xmf",
            "audio/mobile-xmf",
            "audio/vnd.nokia.mobile-xmf"
        };

        aiffMimeTypes = new String[] {
            "audio/aiff",
            "audio/aif",
            "audio/x-aiff",
            "audio/x-aif",
            "audio/x-pn-aiff",
            "sound/aiff"
        };

        oggMimeTypes = new String[] {
            "audio/ogg",
            "application/ogg"
        };

        ac3MimeTypes = new String[] {
            "audio/ac3",
            "audio/x-ac3"
        };

        auMimeTypes = new String[] {
            "audio/au",
            "audio/x-au"
        };

        nokiaRingtoneMimeTypes = new String[] {
            "audio/nrt",
            "audio/nokia_ring_tone",
            "audio/nokia_ring_tones",
            "audio/nokia_ringing_tone",
            "audio/nokia_ringing_tones",
            "application/vnd.nokia.ringing-tone"
        };

        qcelpMimeTypes = new String[] {
            "audio/qcelp",
            "audio/vnd.qcelp"
        };

        rmfMimeTypes = new String[] {
            "audio/rmf",
            "audio/x-rmf",
            "audio/x-beatnik-rmf"
        };

        pmrMimeTypes = new String[] {
            "audio/pmr"
        };

        cmfMimeTypes = new String[] {
            "audio/cmf"
        };

        imelodyMimeTypes = new String[] {
            "audio/imelody",
            "audio/i-melody",
            "text/x-imelody"
        };

        emelodyMimeTypes = new String[] {
            "audio/emelody",
            "audio/e-melody",
            "text/x-emelody"
        };

        realAudioMimeTypes = new String[] {
            "audio/x-realaudio",
            "audio/vnd.rn-realaudio",
            "audio/x-pn-realaudio",
            "audio/x-pn-realaudio-plugin",
            "application/vnd.rn-realmedia",
            "application/x-pn-realmedia",
            "audio/x-pn-multirate-realaudio-live"
        };

        threeGpVideoMimeTypes = new String[] {
            "video/3gp",
            "video/3gpp",
            "video/3gp2",
            "video/3gpp2",
            "application/3gp",
            "application/3gpp"
        };

        mpegVideoMimeTypes = new String[] {
            "video/mpeg",
            "video/mpg",
            "video/x-mpeg",
            "video/x-mpg"
        };

        mp4VideoMimeTypes = new String[] {
            "video/mp4",
            "video/mpeg4",
            "video/x-mp4",
            "video/x-mpeg4",
            "video/h264",
            "video/mp4v-es"
        };

        // Index 4 is used as the start position for .rmvb files.
        realVideoMimeTypes = new String[] {
            "video/rm",
            "video/x-pn-realvideo",
            "application/vnd.rn-realmedia",
            "application/x-pn-realmedia",
            "video/rmvb"
        };

        wmvMimeTypes = new String[] {
            "video/wmv",
            "video/x-ms-wmv"
        };

        asfMimeTypes = new String[] {
            "video/asf",
            "video/x-ms-asf"
        };

        aviMimeTypes = new String[] {
            "video/avi",
            "video/msvideo",
            "video/x-msvideo"
        };

        quickTimeMimeTypes = new String[] {
            "video/quicktime"
        };

        // This runs last so the extension and MIME tables are ready even if reading the device
        // list fails.
        loadSupportedContentTypes();
    }

    /**
     * Clears all static data.
     */
    public static void clears() {
        // Lookups that read these tables need cinitclone to run again first. loadImage and the
        // MIME lookups rebuild only the cache and the device list on their own.
        imageExtensions = null;
        audioExtensions = null;
        videoExtensions = null;
        textExtensions = null;
        executableExtensions = null;
        archiveExtensions = null;
        webPageExtensions = null;
        themeExtensions = null;
        mpegMimeTypes = null;
        mp4MimeTypes = null;
        amrMimeTypes = null;
        midiMimeTypes = null;
        wavMimeTypes = null;
        wmaMimeTypes = null;
        mmfMimeTypes = null;
        aiffMimeTypes = null;
        oggMimeTypes = null;
        ac3MimeTypes = null;
        auMimeTypes = null;
        nokiaRingtoneMimeTypes = null;
        qcelpMimeTypes = null;
        rmfMimeTypes = null;
        pmrMimeTypes = null;
        cmfMimeTypes = null;
        imelodyMimeTypes = null;
        emelodyMimeTypes = null;
        realAudioMimeTypes = null;
        threeGpVideoMimeTypes = null;
        mpegVideoMimeTypes = null;
        mp4VideoMimeTypes = null;
        realVideoMimeTypes = null;
        wmvMimeTypes = null;
        asfMimeTypes = null;
        aviMimeTypes = null;
        quickTimeMimeTypes = null;
        supportedContentTypes = null;
        imageCache = null;
    }
}
