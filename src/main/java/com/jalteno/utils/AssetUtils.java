/*
 * Looks up entries in an Android asset folder: exists scans one folder's listing for an exact name
 * match, and list returns that folder's entry names sorted into natural String order.
 */
package com.jalteno.utils;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.Arrays;

public class AssetUtils
{
    public static boolean exists(String file, String root, AssetManager am)
            throws IOException
    {
        for (String entry : am.list(root))
        {
            if (entry.equals(file))
            {
                return true;
            }
        }
        return false;
    }

    public static String[] list(String file, AssetManager am)
            throws IOException
    {
        String[] entries = am.list(file);
        Arrays.sort(entries);
        return entries;
    }
}
