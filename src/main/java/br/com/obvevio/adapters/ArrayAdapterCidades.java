/*
 * The closed Spinner and its drop-down rows both go through nome(), which replaces ArrayAdapter's
 * default text, the map's toString(), with its "nome" entry.
 */
package br.com.obvevio.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows each map's "nome" in a Spinner, in the list's own order, so the selected position
 * indexes the caller's list.
 */
public class ArrayAdapterCidades extends ArrayAdapter<HashMap<String, String>> {

    public ArrayAdapterCidades(Context context, int resource, ArrayList<HashMap<String, String>> lista) {
        super(context, resource, lista);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return nome(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return nome(position, super.getDropDownView(position, convertView, parent));
    }

    /**
     * The view must be a TextView, so the resource given to the constructor has to be a plain text
     * layout; a map without "nome" shows empty.
     */
    private View nome(int position, View view) {
        ((TextView) view).setText(getItem(position).get("nome"));
        return view;
    }
}
