package com.alnetra.visionplus2.view;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.Switch;

// Facade for Switch that allows turning its listener on and off so that programmatically
// turning the Switch on or off does not generate a listener event
public class SilentSwitch extends Switch {
    /**
     * Checked state and listener calls all go to this delegate, not to the SilentSwitch itself.
     * With the one-argument constructor it stays null and the SilentSwitch itself takes them.
     */
    private Switch delegate;
    private CompoundButton.OnCheckedChangeListener checkedListener = null;

    public SilentSwitch(Context context) {
        super(context);
    }

    public SilentSwitch(Context context, Switch delegate) {
        this(context);
        this.delegate = delegate;

    }

    /**
     * Only the first listener is remembered for restoring. Later listeners reach the delegate but
     * are not remembered.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        if (checkedListener == null) {
            checkedListener = listener;
        }

        if (delegate == null) super.setOnCheckedChangeListener(listener);
        else delegate.setOnCheckedChangeListener(listener);
    }

    public void setCheckedSilently(boolean checked) {
        // The order matters: detach, set, then reattach, so the change fires no listener event.
        setListenerEnabled(false);
        (delegate == null ? this : delegate).setChecked(checked);
        setListenerEnabled(true);
    }

    private void setListenerEnabled(boolean on) {
        if (on) {
            setOnCheckedChangeListener(this.checkedListener);
        } else {
            setOnCheckedChangeListener(null);
        }
    }
}
