/*
 * Shows a plan's nome, valor and dias in a rowlist_planos row with SimpleAdapter's plain text
 * binding.
 */
package br.com.obvevio.adapters;

import android.content.Context;
import android.widget.SimpleAdapter;

import br.com.obvevio.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterPlanos extends SimpleAdapter {

    public AdapterPlanos(Context context, ArrayList<HashMap<String, String>> lista) {
        super(context, lista, R.layout.rowlist_planos,
                new String[]{"nome", "valor", "dias"}, new int[]{R.id.nome, R.id.valor, R.id.dias});
    }
}
