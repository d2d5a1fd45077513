/*
 * Maps each URL to a file named by its hashCode, inside an images folder of the app's files
 * directory.
 */
package com.melvovio.app.utils.image;

import android.content.Context;

import java.io.File;

public class DiskCache {
    private File cacheDir;

    public DiskCache(Context context) {
        if (context == null) return;
        cacheDir = new File(context.getFilesDir() + "/images");
        if (!cacheDir.exists())
        	cacheDir.mkdirs();
    }
    
    public File getFile(String url) {
    	// URLs with equal hash codes share one file.
    	String filename = String.valueOf(url.hashCode());
        File f = new File(cacheDir, filename);
        return f;
    }

}
