/*
 * Binds one photo's draft, check, slot and path data to a view and, on click, forwards all of it
 * together with the clicked view to MainActivity.openPhoto.
 */
package uz.daymarket.rackcapture;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivityClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public final JSONObject draft;

    public final JSONObject photo;

    public final int slot;

    public final JSONArray photos;

    public final String path;

    public final JSONObject check;

    public MainActivityClickListener(
        MainActivity mainActivity,
        JSONObject draft,
        JSONObject photo,
        int slot,
        JSONArray photos,
        String path,
        JSONObject check) {
        activity = mainActivity;
        this.draft = draft;
        this.photo = photo;
        this.slot = slot;
        this.photos = photos;
        this.path = path;
        this.check = check;
    }

    @Override
    public final void onClick(View view) {
        // The JSON objects are held by reference, so openPhoto sees any changes made to them after
        // this listener was created.
        MainActivity.openPhoto(
            activity,
            draft,
            photo,
            slot,
            photos,
            path,
            check,
            view);
    }
}
