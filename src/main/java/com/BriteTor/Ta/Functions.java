package com.BriteTor.Ta;

/** Small string helpers. */
public class Functions {
    /** The file name with its extension: what follows the last '/' or '\' of a path. */
    public static String GetFileNameNameExt(String path) {
        if (path == null) return null;
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }
}
