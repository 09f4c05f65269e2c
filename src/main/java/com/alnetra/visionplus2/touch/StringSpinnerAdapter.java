/*
 * Spinner adapter over a string array whose drop-down hides the rows at the given positions. Each
 * row's position is checked against the disabled list by a linear scan. Hidden rows get a
 * collapsed placeholder instead of the normal drop-down view. The closed spinner view is
 * unaffected.
 */
package com.alnetra.visionplus2.touch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class StringSpinnerAdapter extends ArrayAdapter<String> {
    private int[] disabledPositions;

    private final LayoutInflater inflater;

    public StringSpinnerAdapter(Context context, int textViewResourceId,
                                String[] objects, int[] disabledPositions) {
        super(context, textViewResourceId, objects);
        this.disabledPositions = disabledPositions;

        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    private boolean isDisabled(int item) {
        boolean disabled = false;
        // Positions may repeat or lie outside the array without changing the result.
        for (int i = 0; i < disabledPositions.length; i++) {
            if (disabledPositions[i] == item) {
                disabled = true;
                break;
            }
        }
        return disabled;
    }

    @Override public View getDropDownView(int position,View convertView, ViewGroup parent) {
        View view;
        if (isDisabled(position)) {
            // Disabled entries are hidden by an empty, zero-height view
            TextView tv = new TextView(getContext());
            view = tv;
            tv.setVisibility(View.GONE);
            tv.setHeight(0);
        } else {

            // Passing null instead of convertView forces a fresh view, so a collapsed placeholder
            // from a disabled row is never reused as a normal row.
            view = super.getDropDownView(position, null, parent);
        }

        return view;
    }
}
