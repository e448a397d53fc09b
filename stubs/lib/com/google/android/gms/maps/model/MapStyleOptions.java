/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.MapStyleOptions (play-services-maps is not
 * taken, see README): a map style, the JSON text of a raw resource.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class MapStyleOptions {
    private final String json;

    private MapStyleOptions(String json) {
        this.json = json;
    }

    /** Throws Resources.NotFoundException when the resource is missing or can't be read. */
    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return new MapStyleOptions(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new Resources.NotFoundException("map style " + resourceId + ": " + e.getMessage());
        }
    }

    /** The style's JSON, read by the stand-in GoogleMap. */
    public String getJson() {
        return json;
    }
}
