/*
 * Binds pergunta and resposta through SimpleAdapter and resets the answer's visibility when a row
 * view is reused.
 */
package br.com.obvevio.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import br.com.obvevio.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The answer starts hidden; PerguntasFrequentes' row click shows or hides it.
 */
public class AdapterPerguntasFrequentes extends SimpleAdapter {

    public AdapterPerguntasFrequentes(Context context, ArrayList<HashMap<String, String>> lista) {
        super(context, lista, R.layout.rowlist_perguntas,
                new String[]{"pergunta", "resposta"}, new int[]{R.id.pergunta, R.id.resposta});
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Only reused views are reset: a view whose answer was opened for another question would
        // otherwise come back showing it.
        if (convertView != null)
            view.findViewById(R.id.resposta).setVisibility(View.GONE);
        return view;
    }
}
