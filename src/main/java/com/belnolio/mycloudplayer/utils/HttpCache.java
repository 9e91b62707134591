/*
 * Stores JSON responses as plain files in the app's cache folder and reads them back only while
 * they are younger than interval, judged by file modification time. The writers create the folder
 * if needed, overwrite the named file, then sweep the folder with deleteOldFiles, so expired
 * entries are pruned on every write. The readers return an empty JSONObject or JSONArray, never
 * null, when caching is off, the file is missing or stale, or parsing fails, so callers must treat
 * empty as a miss. Every method except getF, writeContentToFile and deleteOldFiles first checks
 * mcpVars.enableHttpCache.
 */
package com.belnolio.mycloudplayer.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpCache {
    // cache lifetime: 4 hours
    public static final int interval = (1000 * 60 * 60 * 4);


    public static String getF(Context c, String name) {
        // Plain concatenation with no separator added, so the name is appended directly to
        // whatever Utils.getCachePath returns.
        return Utils.getCachePath(c) + name;
    }

    public static JSONObject readFromCache(Context c, String file) {
        JSONObject obj = new JSONObject();
        // With caching off, the empty object goes back at once, the same value a cache miss
        // produces.
        if (!mcpVars.enableHttpCache) return obj;
        try {
            // An InterruptedException from this pause is caught below like any other failure and
            // yields the empty object.
            Thread.sleep(400);
            File fl = new File(getF(c, file));
            // A file last modified 5 hours ago gives lastModified + 4 h < now, so it counts as a
            // miss; one modified 3 hours ago is read.
            if (!fl.exists() || (fl.exists() && fl.lastModified() + interval < new Date().getTime()))
                return obj;
            String json = readFromFile(new File(getF(c, file)));
            // Null or malformed text makes the constructor throw; the catch keeps obj as the empty
            // object created above.
            obj = new JSONObject(json);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return obj;
    }

    public static JSONArray readFromCacheJArray(Context c, String file) {
        // Same miss rules as readFromCache, but parses a JSONArray and pauses 300 ms instead of
        // 400.
        JSONArray obj = new JSONArray();
        if (!mcpVars.enableHttpCache) return obj;
        try {
            Thread.sleep(300);
            File fl = new File(getF(c, file));
            if (!fl.exists() || (fl.exists() && fl.lastModified() + interval < new Date().getTime()))
                return obj;
            String json = readFromFile(new File(getF(c, file)));
            obj = new JSONArray(json);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return obj;
    }

    public static String readFromFile(File f) {
        // Returns null when caching is off or on any I/O error.
        if (!mcpVars.enableHttpCache) return null;
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(f));
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();

            // Lines are appended without their line breaks; JSON still parses, because a literal
            // newline can only sit between tokens.
            while ((receiveString = bufferedReader.readLine()) != null) {
                stringBuilder.append(receiveString);
            }

            bufferedReader.close();
            inputStreamReader.close();
            return stringBuilder.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static void deleteOldFiles(Context c) {
        // Removes only expired files; see the two-argument overload.
        deleteOldFiles(c, false);
    }


    public static void writeContentToFile(String path, String contents) {
        // Runs whatever the cache flag says, creates no parent folders, and FileWriter overwrites
        // an existing file; failures are only printed.
        try {
            FileWriter fileWriter = new FileWriter(path);
            fileWriter.write(contents);
            fileWriter.close();
            Utils.l("written: " + path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeToCache(Context c, String name, JSONObject obj) {
        if (!mcpVars.enableHttpCache) return;
        try {
            File folder = new File(Utils.getCachePath(c));
            if (!folder.exists()) {
                // Creating the folder first lets the FileWriter below open a file inside it.
                folder.mkdirs();
            }
            FileWriter fileWriter = new FileWriter((folder.toString() + "/" + name));
            fileWriter.write(obj.toString());
            fileWriter.close();

            // The file just written has a fresh modification time, so this sweep keeps it and
            // removes only older entries.
            deleteOldFiles(c);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void writeToCacheJArray(Context c, String name, JSONArray obj) {
        // JSONArray counterpart of writeToCache, with the same folder, write and sweep steps.
        if (!mcpVars.enableHttpCache) return;
        try {
            File folder = new File(Utils.getCachePath(c));
            if (!folder.exists()) {
                folder.mkdirs();
            }
            FileWriter fileWriter = new FileWriter((folder.toString() + "/" + name));
            fileWriter.write(obj.toString());
            fileWriter.close();

            deleteOldFiles(c);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void deleteOldFiles(Context c, boolean all) {
        // Logout calls this with all = true to empty the cache. Otherwise only files older than
        // interval are deleted.
        File folder = new File(Utils.getCachePath(c));
        if (!folder.exists()) {
            folder.mkdirs();
        }
        try {
            if (folder.isDirectory()) {
                for (String children : folder.list()) {
                    File fl = new File(folder, children);
                    // With all false, a file modified 5 hours ago is deleted and one modified 3
                    // hours ago survives. With all true, every entry goes.
                    if (fl.lastModified() + interval < new Date().getTime() || all) {
                        fl.delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
