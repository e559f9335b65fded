/*
 * Builds a per-payment-type summary of orders for one tab of the host report activity.
 * getRelatorio queries orders joined with their payment rows, filtered by the activity's latest
 * selection, and folds the rows into one RelatorioFormPgto per payment code. onCreateView calls it
 * once, caches the inflated view, and fills a table with the label, count and value of each type,
 * plus a truncated grand total. onAttach must run first, because it stores the host activity that
 * supplies the selection. It also registers a share action that reruns the query and shows the
 * result as a bitmap preview.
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
import br.com.cyrefen.bean.Cliente;
import br.com.cyrefen.bean.PedidoFormaPgto;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.printer.ImpressorasBean;
import br.com.cyrefen.printer.PrintViewDialog;
import br.com.cyrefen.printer.driver.LeopardoA7;
import br.com.zenvatec.androidtools.dbhelper.EntityManager;
import br.com.zenvatec.androidtools.utils.UtilsValues;

import java.math.BigDecimal;
import java.util.LinkedHashMap;

/**
 * Relatório de pedidos
 *
 * */
public class PedidosPorTpPedidoECondPgtoESubTabelaFormPgtoFragment extends Fragment
{
	private static final String TAG = "RelatorioProdVenda";

	private Context context;

	/**
	 * Report view built on the first onCreateView call and returned unchanged afterwards, so the
	 * query runs only once per fragment instance.
	 */
	private View   viewTab;
	private Handler handler;
	private DataBaseManager db;
	/**
	 * Table that receives one data row per payment type; the header row is looked up separately in
	 * onCreateView.
	 */
	private TableLayout       linhaConteudoCondPgto;
	/**
	 * Host activity, set in onAttach; its getUltimoSelection supplies the WHERE clause of every
	 * query here, and attaching to any other activity type fails on the cast.
	 */
	private PedidosPorTpPedidoECondPgtoESubTabela pedidosPorTpPedidoECondPgtoESubTabela;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}


	/**
	 * Returns payment types keyed by the raw payment code, in the order they first appear in the
	 * cursor. An empty map means no order with payment rows matched the selection, since the join
	 * is an inner join.
	 */
	private LinkedHashMap<Integer, RelatorioFormPgto> getRelatorio() throws Throwable
	{
        boolean isRazaoSocial = "2".equals( System.getProperty("usuariofgPrefNmcliente"));
        String campoVisual = Cliente.IDFANTASIA;
        if (isRazaoSocial) campoVisual = Cliente.NMRAZAO;
		// The CASE turns payment codes 2 to 11 into localized labels and maps any other code to
		// the duplicata label. The last column sums MNVALOR, but when that sum is 0 it splits the
		// order total evenly over the order's payment rows. The count is cast to float to avoid
		// integer division and the result is rounded to 2 places, so a 100.00 order with three
		// zero-valued payment rows gets 33.33 per row.
		Cursor cursor = new EntityManager(DataBaseManager.getDb()).getCursor("ttpedido P inner join TTPEDIDOFORMAPGTO fpgto on P.cdpedido = fpgto.cdpedido",
															new String[]{	"p.cdpedido",
																			"p.idpedido",
																			"p.mntotalpedido",
																			"fpgto.FGFORMAPAG",
																			"case fpgto."+PedidoFormaPgto.FGFORMAPAG +
																			" when 2" +
																			" then '" + getString(R.string.formapgto_cheque) + "'" +
																			" when 3" +
																			" then '" + getString(R.string.formapgto_carteira) + "'" +
																			" when 4" +
																			" then '" + getString(R.string.formapgto_creditocc) + "'" +
																			" when 5" +
																			" then '" + getString(R.string.formapgto_chqterceiros) + "'" +
																			" when 6" +
																			" then '" + getString(R.string.formapgto_encdecontas) + "'" +
																			" when 7" +
																			" then '" + getString(R.string.formapgto_dinheiro) + "'" +
																			" when 8" +
																			" then '" + getString(R.string.formapgto_debito) + "'" +
																			" when 9" +
																			" then '" + getString(R.string.formapgto_credito) + "'" +
																			" when 10" +
																			" then '" + getString(R.string.formapgto_vale) + "'" +
                                                                            " when 11" +
                                                                            " then '" + getString(R.string.formapgto_pix) + "'" +
																			" else '" + getString(R.string.formapgto_duplicata) + "'" +
																			" end as "+PedidoFormaPgto.FGFORMAPAG,
																			"case sum(fpgto.MNVALOR) when 0 then sum((select round(p1.mntotalpedido/(select cast(count(*) as float) from TTPEDIDOFORMAPGTO fpgto1 where fpgto1.CDPEDIDO = P.cdpedido),2) from ttpedido p1 where p1.cdpedido = p.cdpedido) ) else sum(fpgto.MNVALOR) end as mnvalor",
																			},
																	pedidosPorTpPedidoECondPgtoESubTabela.getUltimoSelection(),
																	"1, 2, 3, 4",
																	null,
																	"5"
																	);

        // LinkedHashMap keeps first-seen order, so the on-screen and printed rows follow the
        // cursor order.
        LinkedHashMap<Integer, RelatorioFormPgto> contConfig = new LinkedHashMap<Integer, RelatorioFormPgto>();
		try
		{
		// On an empty cursor the loop is skipped and an empty map is returned; moveToFirst is only
		// called when there is at least one row.
		if(cursor.getCount()!=0)
		{
			cursor.moveToFirst();
			do
			{
                RelatorioFormPgto config;
                // Columns 3, 4 and 5 are the raw code, its label and the summed value from the
                // projection above; columns 0 to 2 are not read here.
                Integer fgformapgto = cursor.getInt(3);
                String nmformapgto = cursor.getString(4);
                double mntotalformapgto = cursor.getDouble(5);

                // The first row of a code creates its entry with that row's label, and later rows
                // with the same code reuse it. Each row adds 1 to the count and its value to the
                // total, so two orders paying 50.00 and 30.00 with the same type give count 2 and
                // total 80.00.
                if (!contConfig.containsKey(fgformapgto)) {
                    contConfig.put(fgformapgto, (config = new RelatorioFormPgto(fgformapgto, nmformapgto)));
                }
                config = contConfig.get(fgformapgto);
                config.addQtformpgto();
                config.addMntotalformpgto(mntotalformapgto);
			} while(cursor.moveToNext());
		}
		}
		finally
		{
			// Closed in finally so an exception while reading rows still releases the cursor.
			cursor.close();
		}
		return contConfig;
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Returning the cached view stops the rows from being added twice, but it also means the
		// table is not refreshed when the view is requested again.
		if (this.viewTab != null)
			return this.viewTab;

		if (this.db == null)
			this.db = DataBaseManager.getDb();

		if (this.handler == null)
			this.handler = new Handler();

		// The context is taken from the container on first use and kept for inflating rows and for
		// the print preview dialog.
		if (this.context == null)
			this.context = container.getContext();

		this.viewTab = View.inflate(this.context, R.layout.relatorios_pedidos, null);

		this.linhaConteudoCondPgto = (TableLayout)this.viewTab.findViewById(R.id.tabelaDetalhes);
		TableRow linhaCabecalho = (TableRow)this.viewTab.findViewById(R.id.linhaCabecalho);

		try
		{
			LinkedHashMap<Integer, RelatorioFormPgto> listaFormPgto = getRelatorio();
			// Header cells are added only when there is data; otherwise the header row holds a
			// single no-orders message.
			if(!listaFormPgto.isEmpty())
			{
				TextView textViewForma = (TextView)View.inflate(this.context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				textViewForma.setText("Forma de Pgto.");
				
				TextView textViewQtd = (TextView)View.inflate(this.context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				textViewQtd.setText("Quantidade");
				
				TextView textViewValor = (TextView)View.inflate(this.context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				textViewValor.setGravity(Gravity.RIGHT);
				textViewValor.setText("Valor");
				
				linhaCabecalho.addView(textViewForma);
				linhaCabecalho.addView(textViewQtd);
				linhaCabecalho.addView(textViewValor);
				
				TextView textViewTotal = (TextView)this.viewTab.findViewById(R.id.textViewTotal);
				BigDecimal valorTotal = BigDecimal.ZERO;
			    Resources res = getResources();
				int bgColorImpar = res.getColor(R.color.cor_fundo_lin_tabela1);
				int bgColorPar   = res.getColor(R.color.cor_fundo_lin_tabela2);
				// Rows alternate between the two background colors, starting with
				// cor_fundo_lin_tabela1 for the first row.
				int bgColor	  = bgColorImpar;
				boolean bImpar = true;
				

				for(RelatorioFormPgto formapgto: listaFormPgto.values())
				{
					bgColor = bImpar ? bgColorImpar : bgColorPar;
					bImpar  = !bImpar;


					TableRow linhaConteudo = (TableRow)View.inflate(this.context, R.layout.visualizar_dados_tabela_linha, null);
					linhaConteudo.setBackgroundColor(bgColor);

					TextView textViewCmpf = (TextView)View.inflate(this.context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
					textViewCmpf.setText(formapgto.getNmforpgto());

					TextView textViewFant = (TextView)View.inflate(this.context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
					textViewFant.setText(UtilsValues.getStringValue(Integer.valueOf(formapgto.getQtformpgto())));

					// Each row and the total are truncated to 2 places separately, from
					// untruncated sums. So two rows of 10.005 each show 10.00, while the total
					// shows 20.01.
					BigDecimal valorPedidoMercador = BigDecimal.valueOf(formapgto.getMntotalformpgto());
					valorTotal = valorTotal.add(valorPedidoMercador);
					
					TextView textViewValorPedido = (TextView)View.inflate(this.context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
					textViewValorPedido.setText(valorPedidoMercador.setScale(2, BigDecimal.ROUND_DOWN).toString());
					textViewValorPedido.setGravity(Gravity.RIGHT);

					linhaConteudo.addView(textViewCmpf);
					linhaConteudo.addView(textViewFant);
					linhaConteudo.addView(textViewValorPedido);

					this.linhaConteudoCondPgto.addView(linhaConteudo);
				}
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
			// Any failure, including one from the query, is logged with the host activity's tag,
			// and the view is still returned, possibly with only part of its rows.
			Log.e(PedidosPorTpPedidoECondPgtoESubTabela.TAG, th.getMessage(), th);
		}
		finally
		{
			db.closeCursor(null);
		}


		
		return this.viewTab;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The listener is registered on the host activity so that its share menu action reaches
		// this fragment.
		this.pedidosPorTpPedidoECondPgtoESubTabela = (PedidosPorTpPedidoECondPgtoESubTabela)activity;
		this.pedidosPorTpPedidoECondPgtoESubTabela.addMenuActionListener(new PedidosPorTpPedidoECondPgtoESubTabela.MenuActionListener()
		{
			@Override
			public void share(int nuAbaSelecionada) {
				// aba de pedidos por forma de pagamento
				if(4 == nuAbaSelecionada)
				{
					// Only tab 4 is handled here. The logo comes from the default printer, else
					// from the printer with code 1, else stays null.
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
					// The logged-in seller comes from a system property and falls back to an empty
					// string, so the driver always gets a non-null name.
					String vendedor = System.getProperty("mnVendedorLogado");
					if(vendedor == null) vendedor = "";
					try
					{
						// getRelatorio runs the query again with the activity's current selection,
						// so the preview reflects the selection at share time rather than the
						// table built earlier.
						Bitmap b = printer.createRelatorioPedidoPorFormaPgto(logo, vendedor, getRelatorio());
						PrintViewDialog printViewDialog = new PrintViewDialog(PedidosPorTpPedidoECondPgtoESubTabelaFormPgtoFragment.this.context, b);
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
	
	/**
	 * Per-payment-type accumulator filled by getRelatorio and read by both the table builder and
	 * the printer driver; as an inner class, each instance holds a reference to the fragment.
	 */
	public class RelatorioFormPgto
	{
		/**
		 * Raw payment code, the same value used as the map key; nmforpgto holds the label from the
		 * query's CASE column.
		 */
		private int fgformpgto;
		private String nmforpgto = "";
		private int qtformpgto = 0;
		private double mntotalformpgto = 0d;

        public RelatorioFormPgto(int fgformpgto, String nmforpgto) {
            this.fgformpgto = fgformpgto;
            this.nmforpgto = nmforpgto;
        }

        public int getFgformpgto() {
            return fgformpgto;
        }

        public String getNmforpgto() {
            return nmforpgto;
        }

        public int getQtformpgto() {
            return qtformpgto;
        }

        /**
         * Called once per cursor row, so the count is the number of cursor rows for this type.
         */
        public void addQtformpgto() {
            this.qtformpgto+=1;
        }

        public double getMntotalformpgto() {
            return mntotalformpgto;
        }

        public void addMntotalformpgto(double mntotalformpgto) {
            this.mntotalformpgto+= mntotalformpgto;
        }
    }
}
