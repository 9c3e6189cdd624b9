/*
 * Binds each advertiser map's text fields to a row through SimpleAdapter, then in getView hides an
 * empty distance and loads the first photo, if any, through ImageLoader.
 */
package br.com.obvevio.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import br.com.obvevio.R;
import br.com.obvevio.utils.ImageLoader;
import br.com.obvevio.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The advertiser rows. It holds the caller's list, which the callers clear or append to before
 * calling notifyDataSetChanged.
 */
public class AdapterAnunciantes extends SimpleAdapter {

    private ArrayList<HashMap<String, Object>> lista;
    private ImageLoader imageLoader;

    public AdapterAnunciantes(Context context, ArrayList<HashMap<String, Object>> lista) {
        super(context, lista, R.layout.rowlist_anunciantes,
                new String[]{"nome", "tipo", "distancia", "desconto1", "vantagens1"},
                new int[]{R.id.nome, R.id.tipo, R.id.distancia, R.id.desconto1, R.id.vantagens1});
        this.lista = lista;
        imageLoader = new ImageLoader(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        HashMap<String, Object> item = lista.get(position);

        View distancia = view.findViewById(R.id.distancia);
        // Every item must carry "distancia" and "fotos", since both are read without null checks;
        // an empty distance string removes that view from the row.
        distancia.setVisibility(item.get("distancia").toString().length() == 0 ? View.GONE : View.VISIBLE);

        ImageView foto = (ImageView) view.findViewById(R.id.foto);
        ArrayList<String> fotos = (ArrayList<String>) item.get("fotos");
        // Clearing the drawable and tag first keeps a recycled row from showing the previous
        // advertiser's photo; ImageLoader then tags the view with the new url and only applies a
        // bitmap whose url still matches the tag.
        foto.setImageDrawable(null);
        foto.setTag(null);
        if (fotos.isEmpty()) {
            foto.setVisibility(View.GONE);
        } else {
            foto.setVisibility(View.VISIBLE);
            // Only the first photo is shown, at URL_UPLOADS followed by its file name.
            imageLoader.DisplayImage(Utils.URL_UPLOADS + fotos.get(0), foto);
        }
        return view;
    }
}
