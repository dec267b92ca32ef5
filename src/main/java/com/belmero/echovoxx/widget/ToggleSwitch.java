/*
 * Drives a two-image on/off switch inside a parent view: tapping one image selects that state, and
 * each image shows the on drawable only while it matches the current state. The listener hears of
 * real changes only, with a flag telling taps from setOn calls.
 */
package com.belmero.echovoxx.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belmero.echovoxx.R;

/*
 Simple 2-state toggle switch shown as a pair of on/off images
 */

public class ToggleSwitch {

    private final ImageView onImage;
    private final ImageView offImage;

    private final ToggleListener listener;
    private boolean on;

    public ToggleSwitch(ViewGroup parent, boolean initialState, ToggleListener listener) {
        on = initialState;
        this.listener = listener;

        // Both ids must exist under the parent, or setting the click listeners below fails.
        onImage = (ImageView) parent.findViewById(R.id.tl_switch_on);
        offImage = (ImageView) parent.findViewById(R.id.tl_switch_off);

        // The initial images are drawn without notifying the listener.
        updateImages(on);

        onImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setState(true, true);
            }
        });
        offImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setState(false, true);
            }
        });
    }

    private static void setImageState(ImageView imgv, boolean active) {
        imgv.setImageResource(active ? R.drawable.switch_on : R.drawable.switch_off);
    }

    private void setState(boolean newState, boolean userInvoked) {
        // Repeating the current state is ignored, so tapping the already active image fires
        // nothing.
        if (on == newState)
            return;
        on = newState;
        updateImages(on);
        listener.onChanged(on, userInvoked);
    }

    private void updateImages(boolean newState) {
        setImageState(onImage, newState);
        setImageState(offImage, !newState);
    }

    public void setOn(boolean newState) {
        setState(newState, false);
    }

    public boolean isOn() {
        return on;
    }

    public interface ToggleListener {
        void onChanged(boolean newState, boolean userInvoked);
    }
}
