/*
 * Shows each city map's "nome" value in a rowlist_cidades row, with SimpleAdapter's default text
 * binding.
 */
package br.com.obvevio.adapters;

import android.content.Context;
import android.widget.SimpleAdapter;

import br.com.obvevio.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterCidades extends SimpleAdapter {

    public AdapterCidades(Context context, ArrayList<HashMap<String, String>> lista) {
        super(context, lista, R.layout.rowlist_cidades, new String[]{"nome"}, new int[]{R.id.nome});
    }
}
