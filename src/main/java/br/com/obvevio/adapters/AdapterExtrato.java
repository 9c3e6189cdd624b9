/*
 * Binds a statement entry's anunciante, data, valor and total to its row, then in getView builds
 * the discount text from two fields that SimpleAdapter's one-key-per-view binding cannot combine.
 */
package br.com.obvevio.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import br.com.obvevio.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterExtrato extends SimpleAdapter {

    /**
     * Kept so getView can read the same item that SimpleAdapter has just bound.
     */
    private ArrayList<HashMap<String, Object>> lista;

    public AdapterExtrato(Context context, ArrayList<HashMap<String, Object>> lista) {
        super(context, lista, R.layout.rowlist_extrato,
                new String[]{"anunciante", "data", "valor", "total"},
                new int[]{R.id.anunciante, R.id.data, R.id.valor, R.id.total});
        this.lista = lista;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // With desconto 10, tipo_desconto "%" gives "10%"; "R$" gives "R$ 10", and any other
        // tipo_desconto is put before the number in the same way.
        HashMap<String, Object> item = lista.get(position);
        // tipo_desconto is "%" for a percentage, or "R$" for an amount.
        String desconto = item.get("tipo_desconto").equals("%")
                ? item.get("desconto") + "%"
                : item.get("tipo_desconto") + " " + item.get("desconto");
        ((TextView) view.findViewById(R.id.desconto)).setText(desconto);
        return view;
    }
}
