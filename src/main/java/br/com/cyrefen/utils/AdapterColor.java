package br.com.cyrefen.utils;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.HashSet;
import java.util.Set;

/**
 * Adapter de lista que destaca linhas: mostra as linhas do ArrayAdapter recebido em setAdapter e
 * pinta o fundo das posições a destacar com a cor de destaque.
 */
public class AdapterColor extends BaseAdapter {

	public static final String TAG = "AdapterColor";

	private ArrayAdapter<String> adapter;
	private final int corDestaque;
	private final Set<Integer> posicoesDestacar = new HashSet<Integer>();

	public AdapterColor(int corDestaque, int... posicoesDestacar) {
		this.corDestaque = corDestaque;
		for (int posicao : posicoesDestacar) {
			this.posicoesDestacar.add(posicao);
		}
	}

	/**
	 * Define as linhas da lista.
	 */
	public void setAdapter(ArrayAdapter<String> adapter) {
		this.adapter = adapter;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return adapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = adapter.getView(position, convertView, parent);
		// A view reaproveitada pode vir de uma linha destacada, por isso o fundo é sempre definido.
		view.setBackgroundColor(posicoesDestacar.contains(position) ? corDestaque : Color.TRANSPARENT);
		return view;
	}
}
