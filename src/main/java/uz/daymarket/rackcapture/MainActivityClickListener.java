package uz.daymarket.rackcapture;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Forwards the values captured at construction, plus the clicked view, to a static MainActivity
 * handler. Every click passes the same object references.
 */
public final class MainActivityClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public final JSONObject arg10;

    public final JSONObject arg11;

    public final int arg12;

    public final JSONArray arg13;

    public final String arg14;

    public final JSONObject arg15;

    public MainActivityClickListener(
        MainActivity mainActivity,
        JSONObject firstObject,
        JSONObject secondObject,
        int index,
        JSONArray array,
        String text,
        JSONObject thirdObject) {
        activity = mainActivity;
        arg10 = firstObject;
        arg11 = secondObject;
        arg12 = index;
        arg13 = array;
        arg14 = text;
        arg15 = thirdObject;
    }

    @Override
    public final void onClick(View view) {
        // Argument order must match the handler's parameter order exactly.
        MainActivity.$r8$lambda$kFNm1kOASItUDXhU94WwxmKS2yM(
            activity,
            arg10,
            arg11,
            arg12,
            arg13,
            arg14,
            arg15,
            view);
    }
}
