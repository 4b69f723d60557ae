/*
 * Locates files under the app's private files folder and writes whole strings to a path.
 */
package cn.jpush.android.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    public static File getFile(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    /**
     * Replaces any existing content with the UTF-8 bytes of text, and closes the stream even if
     * the write throws.
     */
    public static void writeString(String path, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            IOUtils.close(out);
        }
    }
}
