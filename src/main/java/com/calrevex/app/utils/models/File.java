/*
 * Describes a remote file by path, size, owner and preview path, and derives a display name from
 * the path's last segment. It builds an avatar image request for the preview, and getInfo formats
 * owner and size for a list line. The image request is returned without being queued, so nothing
 * loads until the caller adds it to a request queue.
 */
package com.calrevex.app.utils.models;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.R;
import com.calrevex.app.utils.Log;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

public class File implements Serializable{
    private String path;
    private String preview;
    private String name;
    private String owner;
    private long size;

    public File(String path, long size, String owner, String preview){
        this.path = path;
        this.size = size;
        this.owner = owner;
        this.preview = preview;
        // The path is parsed as a URI so that a query or fragment stays out of the name. If
        // parsing fails, or the URI has no path part, the raw string is split instead. A path
        // without '/' gives lastIndexOf -1, so the whole string becomes the name. For example,
        // "docs/a/report.pdf" gives "report.pdf".
        URI path_uri = null;
        try {
            path_uri = new URI(path);
        } catch (URISyntaxException e) {
            Log.e(getClass().getName(), "URI Syntax Exception with " + path);
        }
        if (path_uri != null && path_uri.getPath() != null) {
            this.name = path_uri.getPath().substring(path_uri.getPath().lastIndexOf('/') + 1);
        } else {
            // Unparseable path: take the last segment of the raw string
            this.name = path.substring(path.lastIndexOf('/') + 1);
        }
        Log.d(getClass().getName(), "File received: "+this.name);
    }

    public ImageRequest getPreviewRequest(final CircleImageView circleImageView){
        // The preview is appended straight to the base link with no separator, unlike the '//'
        // used for contact avatars.
        String imageLink = CalrevexApplication.getNetworkManager().getBaseLink()+ preview;
        ImageRequest imageRequest = new ImageRequest(imageLink,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        circleImageView.setImageBitmap(response);
                        Log.d(getClass().getName(), "Received image");
                    }
                }, 96, 96, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        circleImageView.setImageResource(R.drawable.texture);
                        Log.e(getClass().getName(), "Error during image download");
                    }
                });
        return imageRequest;
    }

    public String getPath(){
        return this.path;
    }

    public String getName(){
        return this.name;
    }

    public long getSize() {
        return size;
    }

    public String getOwner() {
        return owner;
    }

    public String getInfo(){
        // The size is printed as stored with a "Kb" label: owner "ops" and size 120 give "ops -
        // 120 Kb".
        return getOwner()+" - "+String.valueOf(getSize())+" Kb";
    }

}
