package jp.cyriria.sdkcore.utilities;

public class Tools {
    /**
     * The file name without its extension, as raw resources are named: "bell.mp3" gives "bell".
     */
    public static String getPrefix(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }
}
