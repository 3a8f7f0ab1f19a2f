/*
 * Loads a named asset into a single string by appending its lines one after another. It returns
 * the string "0" instead when the name is empty, the asset holds no text or reading fails.
 */
package com.syrelia.sdk.assets;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AssetReader {
    public static String readAsset(Context context, String filename) {
        try {
            if (!filename.equals("")) {
                InputStreamReader isr = new InputStreamReader(context.getResources().getAssets().open(filename));
                BufferedReader br = new BufferedReader(isr);
                String jsonData = "";
                try {
                    while (true) {
                        String line = br.readLine();
                        if (line == null) {
                            break;
                        }
                        // Line breaks are dropped, so lines "a" and "b" become "ab".
                        jsonData = jsonData + line;
                    }
                } finally {
                    br.close();
                }
                if (!jsonData.equals("")) {
                    return jsonData;
                }
                // The same "0" comes back for an empty asset and for an error, so callers cannot
                // tell these cases apart.
                return "0";
            }
            return "0";
        } catch (IOException e) {
            e.printStackTrace();
            return "0";
        }
    }
}
