/*
 * Holds one contact's id, display name, derived address and optional preview path, plus a dial-out
 * flag. It also builds a Volley image request that fills a circular avatar view. The address is
 * fixed at construction. The request is returned without being queued, so nothing loads until the
 * caller adds it to a request queue.
 */
package com.calrevex.app.utils.models;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.R;
import com.calrevex.app.utils.Log;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.Serializable;

public class Contact implements Serializable{
    private boolean cDialOutPermission;
    private int cId;
    private String cName;
    private String cNumber;
    private String cPreview;

    public Contact(int cId, String cName, String cDomainName, @Nullable String cPreview, boolean permission){
        this.cId = cId;
        this.cName=cName;
        // The address joins the name and domain with '@': name "ops" and domain "d" give "ops@d".
        // It is computed once here, and no setter exists to change it later.
        this.cNumber = cName +"@"+cDomainName;
        this.cPreview = cPreview;
        this.cDialOutPermission = permission;
    }

    public boolean canDialOut() {
        return cDialOutPermission;
    }

    public String getName() {
        return cName;
    }

    public String getNumber() {
        return cNumber;
    }

    public int getId() {
        return cId;
    }

    public String getPreview() {
        return cPreview;
    }

    public ImageRequest getPreviewRequest(final CircleImageView circleImageView){
        String imageLink;
        // A null or empty preview falls back to a generated image address keyed by cId % 1000, so
        // id 12345 picks 345. A stored preview is appended to the base link after a '//'
        // separator.
        if(cPreview != null && !cPreview.equals("")){
            imageLink = CalrevexApplication.getNetworkManager().getBaseLink()+ "//" +cPreview;
        }else{
            imageLink = "https://unsplash.it/96?image="+String.valueOf(cId%1000);
        }

        // The bitmap is scaled to at most 96x96 with center crop. On failure the view gets the
        // bundled texture drawable instead.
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
}
