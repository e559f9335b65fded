/*
 * Pager adapter whose pages are fragments built from class names. The page count is the numTabs
 * value given at construction, each title comes from titulos and each fragment class name comes
 * from fragmentos at the same index.
 */
package br.com.cyrefen.utils;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class ViewPagerAdapter extends FragmentPagerAdapter {

	private CharSequence[] titulos;
	private int numTabs;
	private Fragment fragment;
	private List<String> fragmentos;
	private Context context;
	private Bundle argumentos;

	public ViewPagerAdapter(Context context, FragmentManager fm,
			CharSequence titulos[], int numTabs, List<String> fragmentos,
			Bundle argumentos) {
		super(fm);
		this.titulos = titulos;
		this.numTabs = numTabs;
		this.fragmentos = fragmentos;
		this.context = context;
		this.argumentos = argumentos;
	}

	@Override
	public int getCount() {
		return numTabs;
	}

	@Override
	public Fragment getItem(int position) {
		fragment = getFragment(position);
		return fragment;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titulos[position];
	}

	private Fragment getFragment(int position) {
		// A new fragment is instantiated from the class name on each call, and when argumentos is
		// set, the same Bundle object is given to every page.
		Fragment fragment = Fragment.instantiate(context,
				fragmentos.get(position));

		if (argumentos != null) {
			fragment.setArguments(argumentos);
		}

		return fragment;
	}
}
