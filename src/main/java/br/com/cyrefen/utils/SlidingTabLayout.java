package br.com.cyrefen.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Barra de abas rolável ligada a um ViewPager: uma aba por página, com o título do adapter
 * (getPageTitle). Tocar numa aba abre a página. A aba da página atual é sublinhada com a cor de
 * TabColorizer.getIndicatorColor, e entre as abas é desenhada uma linha com a cor de
 * getDividerColor (0, transparente, não desenha a linha).
 */
public class SlidingTabLayout extends HorizontalScrollView {

	public static final String TAG = "SlidingTabLayout";

	/**
	 * Cores da barra por posição da aba.
	 */
	public interface TabColorizer {

		/** Cor da linha sob a aba selecionada. */
		int getIndicatorColor(int position);

		/** Cor da linha à direita da aba; 0 não desenha a linha. */
		int getDividerColor(int position);
	}

	private static final int DESLOCAMENTO_TITULO_DP = 24;
	private static final int PADDING_ABA_DP = 16;
	private static final int TAMANHO_TEXTO_ABA_SP = 12;

	private final FaixaAbas faixaAbas;
	private final int deslocamentoTitulo;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener onPageChangeListener;
	private final OuvintePaginas ouvintePaginas = new OuvintePaginas();
	private boolean distribuirIgualmente = false;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setHorizontalScrollBarEnabled(false);
		// Faz a faixa ocupar toda a largura, necessário para distribuir as abas igualmente.
		setFillViewport(true);

		deslocamentoTitulo = (int) (DESLOCAMENTO_TITULO_DP * getResources().getDisplayMetrics().density);

		faixaAbas = new FaixaAbas(context);
		addView(faixaAbas, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void setCustomTabColorizer(TabColorizer tabColorizer) {
		faixaAbas.setTabColorizer(tabColorizer);
	}

	/**
	 * true: as abas dividem a largura da barra em partes iguais (sem rolagem). Deve ser chamado
	 * antes de setViewPager.
	 */
	public void setDistributeEvenly(boolean distributeEvenly) {
		this.distribuirIgualmente = distributeEvenly;
	}

	/**
	 * Recebe os eventos de troca de página do ViewPager ligado por setViewPager.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.onPageChangeListener = listener;
	}

	/**
	 * Liga a barra ao ViewPager e cria uma aba por página do seu adapter, que já deve estar
	 * definido. A aba marcada é a da página atual do ViewPager.
	 */
	public void setViewPager(ViewPager viewPager) {
		faixaAbas.removeAllViews();

		if (this.viewPager != null) {
			this.viewPager.removeOnPageChangeListener(ouvintePaginas);
		}
		this.viewPager = viewPager;
		if (viewPager != null) {
			viewPager.addOnPageChangeListener(ouvintePaginas);
			criarAbas();
		}
	}

	private void criarAbas() {
		PagerAdapter adapter = viewPager.getAdapter();
		if (adapter == null) {
			return;
		}

		int atual = viewPager.getCurrentItem();
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView aba = criarAba(getContext());
			aba.setText(adapter.getPageTitle(i));

			if (distribuirIgualmente) {
				aba.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
			}

			final int posicao = i;
			aba.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(posicao);
				}
			});

			aba.setSelected(i == atual);
			faixaAbas.addView(aba);
		}
		faixaAbas.selecionar(atual, 0f);
	}

	private TextView criarAba(Context context) {
		TextView aba = new TextView(context);
		aba.setGravity(Gravity.CENTER);
		aba.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAMANHO_TEXTO_ABA_SP);
		aba.setTypeface(Typeface.DEFAULT_BOLD);
		aba.setAllCaps(true);
		aba.setSingleLine(true);

		TypedValue fundo = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, fundo, true)) {
			aba.setBackgroundResource(fundo.resourceId);
		}

		int padding = (int) (PADDING_ABA_DP * getResources().getDisplayMetrics().density);
		aba.setPadding(padding, padding, padding, padding);
		return aba;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (viewPager != null) {
			rolarParaAba(viewPager.getCurrentItem(), 0);
		}
	}

	/**
	 * Rola a barra para deixar visível a aba indice, deslocada em pixels durante o arrasto.
	 */
	private void rolarParaAba(int indice, int deslocamento) {
		int total = faixaAbas.getChildCount();
		if (total == 0 || indice < 0 || indice >= total) {
			return;
		}

		View aba = faixaAbas.getChildAt(indice);
		int x = aba.getLeft() + deslocamento;
		if (indice > 0 || deslocamento > 0) {
			// Deixa um pedaço da aba anterior à vista.
			x -= deslocamentoTitulo;
		}
		scrollTo(x, 0);
	}

	private class OuvintePaginas implements ViewPager.OnPageChangeListener {
		private int estadoRolagem = ViewPager.SCROLL_STATE_IDLE;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			int total = faixaAbas.getChildCount();
			if (total != 0 && position >= 0 && position < total) {
				faixaAbas.selecionar(position, positionOffset);

				View aba = faixaAbas.getChildAt(position);
				rolarParaAba(position, (int) (positionOffset * aba.getWidth()));
			}

			if (onPageChangeListener != null) {
				onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			estadoRolagem = state;

			if (onPageChangeListener != null) {
				onPageChangeListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// Trocas sem arrasto (setCurrentItem, toque na aba) não passam por onPageScrolled.
			if (estadoRolagem == ViewPager.SCROLL_STATE_IDLE) {
				faixaAbas.selecionar(position, 0f);
				rolarParaAba(position, 0);
			}
			for (int i = 0; i < faixaAbas.getChildCount(); i++) {
				faixaAbas.getChildAt(i).setSelected(i == position);
			}

			if (onPageChangeListener != null) {
				onPageChangeListener.onPageSelected(position);
			}
		}
	}

	/**
	 * Linha das abas: desenha a borda inferior, o indicador da aba selecionada e os divisores.
	 */
	private static class FaixaAbas extends LinearLayout {
		private static final int ALTURA_INDICADOR_DP = 3;
		private static final int ALTURA_BORDA_DP = 1;
		private static final int LARGURA_DIVISOR_DP = 1;
		private static final int COR_INDICADOR_PADRAO = 0xFF33B5E5;
		private static final int COR_BORDA = 0x26000000;

		private final Paint pintura = new Paint();
		private final int alturaIndicador;
		private final int alturaBorda;
		private final int larguraDivisor;
		private TabColorizer tabColorizer;
		private int posicaoSelecionada = 0;
		private float deslocamentoSelecao = 0f;

		FaixaAbas(Context context) {
			super(context);
			setWillNotDraw(false);
			setOrientation(HORIZONTAL);

			float densidade = getResources().getDisplayMetrics().density;
			alturaIndicador = (int) (ALTURA_INDICADOR_DP * densidade);
			alturaBorda = (int) (ALTURA_BORDA_DP * densidade);
			larguraDivisor = Math.max(1, (int) (LARGURA_DIVISOR_DP * densidade));
		}

		void setTabColorizer(TabColorizer tabColorizer) {
			this.tabColorizer = tabColorizer;
			invalidate();
		}

		void selecionar(int posicao, float deslocamento) {
			posicaoSelecionada = posicao;
			deslocamentoSelecao = deslocamento;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int altura = getHeight();
			int total = getChildCount();

			pintura.setColor(COR_BORDA);
			canvas.drawRect(0, altura - alturaBorda, getWidth(), altura, pintura);

			if (total == 0 || posicaoSelecionada < 0 || posicaoSelecionada >= total) {
				return;
			}

			// Indicador: sob a aba selecionada, acompanhando o arrasto até a próxima.
			View aba = getChildAt(posicaoSelecionada);
			int esquerda = aba.getLeft();
			int direita = aba.getRight();
			if (deslocamentoSelecao > 0f && posicaoSelecionada < total - 1) {
				View proxima = getChildAt(posicaoSelecionada + 1);
				esquerda = (int) (deslocamentoSelecao * proxima.getLeft() + (1f - deslocamentoSelecao) * esquerda);
				direita = (int) (deslocamentoSelecao * proxima.getRight() + (1f - deslocamentoSelecao) * direita);
			}
			pintura.setColor(tabColorizer != null ? tabColorizer.getIndicatorColor(posicaoSelecionada) : COR_INDICADOR_PADRAO);
			canvas.drawRect(esquerda, altura - alturaIndicador, direita, altura, pintura);

			// Divisores entre as abas, na metade central da altura.
			int alturaDivisor = altura / 2;
			int topo = (altura - alturaDivisor) / 2;
			for (int i = 0; i < total - 1; i++) {
				int corDivisor = tabColorizer != null ? tabColorizer.getDividerColor(i) : 0;
				if (corDivisor == 0) {
					continue;
				}
				pintura.setColor(corDivisor);
				int x = getChildAt(i).getRight();
				canvas.drawRect(x, topo, x + larguraDivisor, topo + alturaDivisor, pintura);
			}
		}
	}
}
