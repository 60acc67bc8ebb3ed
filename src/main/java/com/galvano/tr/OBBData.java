/*
 * Declares the expansion files the app expects: one main entry with version string "181332" and a
 * size of 855248916 bytes, held in immutable fields.
 */
package com.galvano.tr;

public class OBBData {
    public static final String AppType = "";
    public static final XAPKFile[] xAPKS = {new XAPKFile(true, "181332", 855248916L)};

    public static class XAPKFile {
        public final long mFileSize;
        public final boolean mIsMain;
        public final String mFileVersion;

        XAPKFile(boolean isMain, String fileVersion, long fileSize) {
            this.mIsMain = isMain;
            this.mFileVersion = fileVersion;
            this.mFileSize = fileSize;
        }
    }
}
