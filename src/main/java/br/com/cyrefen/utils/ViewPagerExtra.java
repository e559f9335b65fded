package br.com.cyrefen.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager das telas com abas (SlidingTabLayout). Declarado nos layouts pelo nome completo da
 * classe.
 */
public class ViewPagerExtra extends ViewPager {

	public ViewPagerExtra(Context context) {
		super(context);
	}

	public ViewPagerExtra(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
