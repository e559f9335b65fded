/*
 * Lists the products sold in the orders matched by the host activity's latest selection, one row
 * per product with summed quantity, weighted average unit price and total value. getCursor builds
 * that query. onCreateView runs it once, caches the view, fills the table and shows a footer
 * total. The share action registered in onAttach runs getCursor again and hands the cursor to the
 * printer driver for a preview. onAttach must run before either of these, because it stores the
 * activity that supplies the selection.
 */
package br.com.cyrefen.operacional;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.cyrefen.R;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.bean.PedidoProd;
import br.com.cyrefen.bean.Produto;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.printer.ImpressorasBean;
import br.com.cyrefen.printer.PrintViewDialog;
import br.com.cyrefen.printer.driver.LeopardoA7;
import br.com.zenvatec.androidtools.dbhelper.EntityManager;

import java.math.BigDecimal;

/**
 * Relatório de pedidos
 *
 * */
public class PedidosPorTpPedidoECondPgtoESubTabelaProdVendaFragment extends Fragment
{
	private static final String TAG = "RelatorioProdVenda";

	private Context context;

	/**
	 * Cached report view; later onCreateView calls return it unchanged, so the table is built only
	 * once per fragment instance.
	 */
	private View   viewTab;
	private Handler handler;
	private DataBaseManager db;
	private TableLayout       linhaConteudoCondPgto;
	/**
	 * Host activity set in onAttach; its getUltimoSelection is embedded in getCursor's subquery.
	 */
	private PedidosPorTpPedidoECondPgtoESubTabela pedidosPorTpPedidoECondPgtoESubTabela;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (this.viewTab != null)
			return this.viewTab;

		if (this.db == null)
			this.db = DataBaseManager.getDb();

		if (this.handler == null)
			this.handler = new Handler();

		if (this.context == null)
			this.context = container.getContext();

		this.viewTab = View.inflate(this.context, R.layout.relatorios_pedidos, null);

		this.linhaConteudoCondPgto = (TableLayout)this.viewTab.findViewById(R.id.tabelaDetalhes);
		TableRow linhaCabecalho = (TableRow)this.viewTab.findViewById(R.id.linhaCabecalho);
		// Declared outside the try so the finally block can pass it to db.closeCursor even when
		// reading fails; it is still null there if getCursor itself threw.
		Cursor c = null;
		try
		{
			c = getCursor();

			// Header cells are only added when there are rows; an empty result shows a single
			// no-orders message in the header row instead.
			if(c.getCount() != 0)
			{
				c.moveToFirst();
				
				TextView textViewId = (TextView)View.inflate(this.context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				textViewId.setText("ID");
				
				TextView textViewNome = (TextView)View.inflate(this.context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				textViewNome.setText("Nome");
				
				TextView textViewQtd = (TextView)View.inflate(this.context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				textViewQtd.setGravity(Gravity.RIGHT);
				textViewQtd.setText("Quantidade");
				
				TextView textViewValorUnit = (TextView)View.inflate(this.context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				textViewValorUnit.setGravity(Gravity.RIGHT);
				textViewValorUnit.setText("Valor Unit.");

                TextView textViewValorTotal = (TextView)View.inflate(this.context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
                textViewValorTotal.setGravity(Gravity.RIGHT);
                textViewValorTotal.setText("Valor Total");

				linhaCabecalho.addView(textViewId);
				linhaCabecalho.addView(textViewNome);
				linhaCabecalho.addView(textViewQtd);
				linhaCabecalho.addView(textViewValorUnit);
                linhaCabecalho.addView(textViewValorTotal);

				TextView textViewTotal = (TextView)this.viewTab.findViewById(R.id.textViewTotal);
				BigDecimal valorTotal = BigDecimal.ZERO;
				
			    Resources res = getResources();
				int bgColorImpar = res.getColor(R.color.cor_fundo_lin_tabela1);
				int bgColorPar   = res.getColor(R.color.cor_fundo_lin_tabela2);
				int bgColor	  = bgColorImpar;
				// bImpar starts true, so the first data row gets cor_fundo_lin_tabela1 and the
				// colors alternate from there.
				boolean bImpar = true;

				do
				{
					bgColor = bImpar ? bgColorImpar : bgColorPar;
					bImpar  = !bImpar;

					TableRow linhaConteudo = (TableRow)View.inflate(this.context, R.layout.visualizar_dados_tabela_linha, null);
					linhaConteudo.setBackgroundColor(bgColor);

					TextView textViewIdPr = (TextView)View.inflate(this.context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
					// Column indexes follow getCursor's projection: 0 product ID, 1 name, 2 summed
					// quantity, 3 average unit price, 4 line total.
					textViewIdPr.setText(c.getString(0));

					TextView textViewNmPr = (TextView)View.inflate(this.context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
					textViewNmPr.setText(c.getString(1));

                    //QTDVENDA
					BigDecimal valorPedido = BigDecimal.valueOf(c.getDouble(2));
					TextView textViewQtdPr = (TextView)View.inflate(this.context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
					// The quantity is shown through BigDecimal.toString of the double without
					// rescaling, so 5 units display as 5.0.
					textViewQtdPr.setText(valorPedido.toString());

					//VALOR UNITARIO
					TextView textViewValorUnit2 = (TextView)View.inflate(this.context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
					textViewValorUnit2.setText(BigDecimal.valueOf(c.getDouble(3)).setScale(2, BigDecimal.ROUND_DOWN).toString());
                    textViewValorUnit2.setGravity(Gravity.RIGHT);

					//VALOR TOTAL
					BigDecimal valorUniTotal = BigDecimal.valueOf(c.getDouble(4)).setScale(2, BigDecimal.ROUND_DOWN);
					valorTotal = valorTotal.add(valorUniTotal);
					TextView textViewValorUnit3 = (TextView)View.inflate(this.context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
					textViewValorUnit3.setText(valorUniTotal.setScale(2, BigDecimal.ROUND_DOWN).toString());
					textViewValorUnit3.setGravity(Gravity.RIGHT);

					linhaConteudo.addView(textViewIdPr);
					linhaConteudo.addView(textViewNmPr);
					linhaConteudo.addView(textViewQtdPr);
                    linhaConteudo.addView(textViewValorUnit2);
                    linhaConteudo.addView(textViewValorUnit3);

					this.linhaConteudoCondPgto.addView(linhaConteudo);
				}while(c.moveToNext());

				textViewTotal.setText("Valor Total: "+valorTotal.setScale(2, BigDecimal.ROUND_DOWN).toString());

			}else
			{
				TextView textViewCabecalho = (TextView)View.inflate(this.context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				textViewCabecalho.setText("Nenhum pedido feito hoje.");
				linhaCabecalho.addView(textViewCabecalho);
			}
		}
		catch(Throwable th)
		{
			// Any error is logged with the host activity's tag, and the view is returned anyway,
			// possibly with only some rows.
			Log.e(PedidosPorTpPedidoECondPgtoESubTabela.TAG, th.getMessage(), th);
		}
		finally
		{
			db.closeCursor(c);
		}

		return this.viewTab;
	}

	private Cursor getCursor() throws Throwable
	{
		// Joins order items to products, keeps only items whose order satisfies the activity's
		// selection, and aggregates per product ID and name. The unit price is the
		// quantity-weighted average, sum(price*qty)/sum(qty): 2 units at 10.00 and 3 at 12.00 give
		// quantity 5, total 56.00 and unit price 11.20. The casts to float keep the arithmetic out
		// of integer division, and the total column reuses the MNTOTALPEDIDO alias.
		return new EntityManager(DataBaseManager.getDb()).getCursor(PedidoProd.TABELA+" PP inner join "+Produto.TABELA+" PR on PR."+Produto.CODIGO+" = PP."+PedidoProd.CDPRODUTO,
																	new String[]{"PR."+Produto.ID+" AS "+Produto.ID,
																				 "PR."+Produto.NOME+" AS "+Produto.NOME,
																				 "round(sum(cast(PP."+PedidoProd.QTVENDA+" as float)), 2) AS "+PedidoProd.QTVENDA,
																				 "round((sum(cast(PP."+PedidoProd.MNUNITVENDA+" as float)*cast(PP."+PedidoProd.QTVENDA+" as float))/sum(cast(PP."+PedidoProd.QTVENDA+" as float))), 2) AS "+PedidoProd.MNUNITVENDA,
                                                                                 "round(sum(cast(PP."+PedidoProd.MNUNITVENDA+" as float)*cast("+PedidoProd.QTVENDA+" as float)), 2) as "+Pedido.MNTOTALPEDIDO
																				},
																	"PP."+PedidoProd.CDPEDIDO+" in (select P."+Pedido.CDPEDIDO+" from "+Pedido.TABELA+" P where "+pedidosPorTpPedidoECondPgtoESubTabela.getUltimoSelection()+")",
																	"1, 2",
																	null,
																	"1, 2");
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The cast requires the host to be PedidosPorTpPedidoECondPgtoESubTabela; registering the
		// listener lets that activity's share menu reach this fragment.
		this.pedidosPorTpPedidoECondPgtoESubTabela = (PedidosPorTpPedidoECondPgtoESubTabela)activity;
		this.pedidosPorTpPedidoECondPgtoESubTabela.addMenuActionListener(new PedidosPorTpPedidoECondPgtoESubTabela.MenuActionListener()
		{
			@Override
			public void share(int nuAbaSelecionada) {
				// aba de produtos vendidos
				if(3 == nuAbaSelecionada)
				{
					// Only tab 3 is handled here. The logo comes from the default printer, else
					// the printer with code 1, else remains null.
					ImpressorasBean impressora = new ImpressorasBean();
					String logo = null;
					if(impressora.findImpressoraDefault())
				    {
						logo = impressora.getNmarqlogo();
				    }else if(impressora.findImpressoraByCdimpressora(1))
				    {
				    	logo = impressora.getNmarqlogo();
				    } 
					
					LeopardoA7 printer = new LeopardoA7();
					// The seller name comes from a system property, with an empty string when it
					// is not set.
					String vendedor = System.getProperty("mnVendedorLogado");
					if(vendedor == null) vendedor = "";
					try
					{
						// A fresh cursor is queried with the activity's current selection and
						// passed to the printer driver, so the preview can differ from the table
						// built earlier.
						Bitmap b = printer.createRelatorioPedidoPorProduto(logo, vendedor, PedidosPorTpPedidoECondPgtoESubTabelaProdVendaFragment.this.getCursor());
						PrintViewDialog printViewDialog = new PrintViewDialog(PedidosPorTpPedidoECondPgtoESubTabelaProdVendaFragment.this.context, b);
						printViewDialog.show();
					}
					catch (Throwable e) {
						Log.e(PedidosPorTpPedidoECondPgtoESubTabela.TAG, e.getMessage(), e);
					}
				}
			}

			@Override
			public void print(int nuAbaSelecionada) 
			{
			}
		});
	}
}
