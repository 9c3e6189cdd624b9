/*
 * Shows each map's "categoria" value in a rowlist_categorias row, with SimpleAdapter's default
 * text binding.
 */
package br.com.obvevio.adapters;

import android.content.Context;
import android.widget.SimpleAdapter;

import br.com.obvevio.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterCategorias extends SimpleAdapter {

    public AdapterCategorias(Context context, ArrayList<HashMap<String, String>> lista) {
        super(context, lista, R.layout.rowlist_categorias, new String[]{"categoria"}, new int[]{R.id.categoria});
    }
}
