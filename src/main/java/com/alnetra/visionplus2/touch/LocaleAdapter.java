/*
 * Feeds a list of Locale objects to a spinner-style AdapterView, naming each locale in the
 * language of MyApplication.currentLocale. The closed view is a fresh white TextView, and
 * drop-down rows use the platform's simple spinner drop-down layout. Count, items and ids all come
 * from the list given to the constructor, which the field holds by reference.
 */
package com.alnetra.visionplus2.touch;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alnetra.visionplus2.MyApplication;

import java.util.ArrayList;
import java.util.Locale;

public class LocaleAdapter extends ArrayAdapter {
    private Context context;
    private ArrayList<Locale> locales;

    private final LayoutInflater inflater;

    public LocaleAdapter(Context _context, int textViewResourceId, ArrayList<Locale> _locales) {
        super(_context, textViewResourceId, _locales);
        context = _context;
        locales = _locales;

        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return locales.size();
    }

    public Locale getLocale(int i) {
        return locales.get(i);
    }

    @Override
    public Object getItem(int i) {
        return getLocale(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids follow list order rather than the locale.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new TextView is built on every call; the recycled view is ignored, so nothing from an
        // earlier row carries over.
        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setText(locales.get(i).getDisplayName(MyApplication.currentLocale));

        return text;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Inflated against the parent but not attached (false), since the spinner adds the row
        // itself.
        View view = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        TextView v = (TextView) view.findViewById(android.R.id.text1);
        v.setText(locales.get(position).getDisplayName(MyApplication.currentLocale));
        return view;
    }


}
