/*
 * Shows a full-screen dialog about SkinVision whose two buttons both open a SkinVision deep link
 * and log the tap to Firebase Analytics. The link and the analytics names depend only on the tag
 * the dialog was shown with, which getTag() reads when a button is clicked. onCreate fetches the
 * analytics instance, onCreateView builds the view and its listeners, and onStart resizes the
 * window.
 */
package spark64.uvlensandroidapplication.Fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;

import spark64.uvlensandroidapplication.R;
import spark64.uvlensandroidapplication.S;

/**
 * Dialog about SkinVision, with buttons that deep link into it
 */
public class SkinVisionAboutDialogFragment extends DialogFragment {
    /**
     * Set in onCreate and used by deepLink to log each tap that opens a link.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    public SkinVisionAboutDialogFragment() {}

    public static SkinVisionAboutDialogFragment newInstance() {
        SkinVisionAboutDialogFragment fragment = new SkinVisionAboutDialogFragment();
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fetched from the host activity before any button exists, so every later click can log.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_skinvision, container, false);


        // Both buttons behave the same; the tag, not the button, decides where the link goes.
        view.findViewById(R.id.aboutSkinVisionGetAppButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deepLink(getTag());
            }
        });
        view.findViewById(R.id.aboutSkinVisionCheckSkinButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deepLink(getTag());
            }
        });

        return view;
    }

    /**
     * Make the dialog fill the screen
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog() is null when the fragment is embedded as a plain view rather than shown as a
        // dialog, and the window can be absent, so both are checked before resizing.
        if (dialog != null && dialog.getWindow() != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    /**
     * Deep link into SkinVision depending on which dialog it was called from
     * @param tag tag passed into the dialog fragment (i.e., the fragment used to call it)
     */
    private void deepLink(String tag) {
        // A fragment shown without a tag, or with an empty one, does nothing on tap.
        if (tag == null || tag.length() == 0) { return; }
        Uri deepLink = null;
        String paramsId = "";
        String paramsType = "";
        //send parameters specific to the fragment that was used to call it
        if (tag.equals("skinvision_my_skin")) {
            deepLink = Uri.parse(getString(R.string.skinvision_deeplink_my_skin));
            paramsId = S.UVLensFirebase.Names.MY_SKIN_SKINVISION_LINK;
            paramsType = S.UVLensFirebase.ContentType.MY_SKIN_SKINVISION_BUTTON;
        } else if (tag.equals("skinvision_settings")) {
            deepLink = Uri.parse(getString(R.string.skinvision_deeplink_settings));
            paramsId = S.UVLensFirebase.Names.SETTINGS_SKINVISION_LINK;
            paramsType = S.UVLensFirebase.ContentType.SETTINGS_SKINVISION_BUTTON;
        }

        if (deepLink != null) {
            // ACTION_VIEW hands the URI to whichever app the system resolves for it.
            startActivity(new Intent(Intent.ACTION_VIEW, deepLink));

            //log the selection, with a different id depending on which dialog fragment it was
            Bundle bundle = new Bundle();
            // The same value is logged as both item name and item id; the content type tells which
            // screen's button was pressed.
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, paramsId);
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, paramsId);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, paramsType);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }
}
