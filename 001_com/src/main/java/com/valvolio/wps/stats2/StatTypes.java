package com.valvolio.wps.stats2;

public interface StatTypes {
    public class StatEntry {
        public static enum FileType {PIC, MUSIC, VIDEO, DOC, APK, ZIP, OTHER}

        public String mimeType;
        public int uploadCount;
        public long uploadSize;
        public int downloadCount;
        public long downloadSize;
        public int category;

        /**
         * The argument order is (mimeType, uploadCount, downloadCount, uploadSize, downloadSize,
         * category), which is not the field order, so both counts come before both sizes.
         */
        public StatEntry(String mimeType, int uploadCount,
                         int downloadCount, long uploadSize, long downloadSize, int category) {
            super();
            this.mimeType = mimeType;
            this.uploadCount = uploadCount;
            this.uploadSize = uploadSize;
            this.downloadCount = downloadCount;
            this.downloadSize = downloadSize;
            this.category = category;
        }
    }
}
