/*
 * Builds the report tab that lists orders summed per client and product, and hands the same query
 * to a printer driver to render an image for sharing. onAttach binds the fragment to its host
 * activity, which supplies the shared filter through getUltimoSelection and the menu callbacks.
 * onCreateView later runs getCursor with that filter and fills a table row by row. The inflated
 * view is kept in a field, so the query and table are built only on the first onCreateView of a
 * fragment instance.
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
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.bean.PedidoProd;
import br.com.cyrefen.bean.Produto;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.printer.ImpressorasBean;
import br.com.cyrefen.printer.PrintViewDialog;
import br.com.cyrefen.printer.driver.LeopardoA7;
import br.com.zenvatec.androidtools.dbhelper.EntityManager;

import java.math.BigDecimal;

public class PedidosPorTpPedidoECondPgtoESubTabelaClienteFragment extends Fragment{

	private PedidosPorTpPedidoECondPgtoESubTabela pedidosPorTpPedidoECondPgtoESubTabela;
	private TableLayout linhaConteudoCondPgto;
	/**
	 * Root of the inflated report layout; null until the first onCreateView completes its inflate.
	 */
	private View viewTab;
	private DataBaseManager db;
	private Handler handler;
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reusing the first view means the query does not run again, so the table keeps the rows
		// from that first build.
		if(viewTab!=null){
			return viewTab;
		}	
		
		if(db==null){
			db = DataBaseManager.getDb();
		}
		
		if(handler==null){
			handler = new Handler();
		}
		
		if(context==null){
			// container is dereferenced without a check, so the first call needs a non-null
			// container.
			context = container.getContext();
		}
		
		viewTab = View.inflate(context, R.layout.relatorios_pedidos, null);
		linhaConteudoCondPgto = (TableLayout)viewTab.findViewById(R.id.tabelaDetalhes);
		TableRow linhaCabecalho = (TableRow)viewTab.findViewById(R.id.linhaCabecalho);
		Cursor cursor=null;
		try{
			cursor = getCursor();
			// Header cells are added only when at least one row matches; on an empty result the
			// header row holds a single no-orders message instead.
			if(cursor.getCount()!=0){
				cursor.moveToFirst();
				
				TextView campoCabCliente = (TextView)View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				campoCabCliente.setText("Cliente");
				
				TextView campoCabProduto = (TextView)View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				campoCabProduto.setText("Produto");
				
				TextView campoCabQttProduto = (TextView)View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				campoCabQttProduto.setGravity(Gravity.RIGHT);
				campoCabQttProduto.setText("Qt.");

				TextView campoCabVlUnit = (TextView)View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				campoCabVlUnit.setGravity(Gravity.RIGHT);
				campoCabVlUnit.setText("Valor Unit.");

				TextView campoCabVlTotal = (TextView)View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				campoCabVlTotal.setGravity(Gravity.RIGHT);
				campoCabVlTotal.setText("Valor Total");
				
				linhaCabecalho.addView(campoCabCliente);
				linhaCabecalho.addView(campoCabProduto);
				linhaCabecalho.addView(campoCabQttProduto);
				linhaCabecalho.addView(campoCabVlUnit);
				linhaCabecalho.addView(campoCabVlTotal);
				
				TextView campoTotal = (TextView)viewTab.findViewById(R.id.textViewTotal);
				
				BigDecimal total = BigDecimal.ZERO;
				
				Resources resources = getResources();
				int corFundo1 = resources.getColor(R.color.cor_fundo_lin_tabela1);
				int corFundo2 = resources.getColor(R.color.cor_fundo_lin_tabela2);
				// Toggled on every row, so rows alternate between the two background colors,
				// starting with the first color.
				boolean par = true;
				do{
					TableRow linhaConteudo = (TableRow)View.inflate(context, R.layout.visualizar_dados_tabela_linha, null);
					
					// Column 1 is the client name column chosen in getCursor from the user
					// preference.
					String nmVendedor = cursor.getString(1);
					TextView campoConteudoVendedor = (TextView)View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
					campoConteudoVendedor.setText(nmVendedor);
					
					linhaConteudo.addView(campoConteudoVendedor);
					
					int corFundo;
					if(par){
						corFundo = corFundo1;
						par = false;
					}else{
						corFundo = corFundo2;
						par = true;
					}
					
					String nmProduto = cursor.getString(2);
					// Columns 4, 5 and 6 are the summed quantity, the summed total and the
					// weighted unit value, in the order getCursor selects them.
					double qtProduto = cursor.getDouble(4);
					double vlTotal = cursor.getDouble(5);
					double vlUnit = cursor.getDouble(6);
					
					linhaConteudo.setBackgroundColor(corFundo);

					TextView campoConteudoProduto = (TextView)View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
					campoConteudoProduto.setText(nmProduto);
					
					TextView campoConteudoQtProduto = (TextView)View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
					// The quantity is printed as a double, so a summed quantity of 3 shows as 3.0.
					campoConteudoQtProduto.setText(String.valueOf(qtProduto));
					campoConteudoQtProduto.setGravity(Gravity.RIGHT);

					TextView campoConteudoVlUnit = (TextView)View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
					// BigDecimal.valueOf uses the double's shortest decimal text, so an
					// SQL-rounded 9.67 stays 9.67; ROUND_DOWN only cuts longer values, e.g. 9.679
					// to 9.67.
					campoConteudoVlUnit.setText(BigDecimal.valueOf(vlUnit).setScale(2, BigDecimal.ROUND_DOWN).toString());
					campoConteudoVlUnit.setGravity(Gravity.RIGHT);
					
					TextView campoConteudoVlTotal = (TextView)View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
					BigDecimal vlDecimal = BigDecimal.valueOf(vlTotal).setScale(2, BigDecimal.ROUND_DOWN);
					// The total adds the already truncated row values, so it matches the displayed
					// cells: rows of 10.999 and 5.005 show 10.99 and 5.00 and a total of 15.99.
					total = total.add(vlDecimal);
					campoConteudoVlTotal.setText(vlDecimal.toString());
					campoConteudoVlTotal.setGravity(Gravity.RIGHT);
					
					linhaConteudo.addView(campoConteudoProduto);
					linhaConteudo.addView(campoConteudoQtProduto);
					linhaConteudo.addView(campoConteudoVlUnit);
					linhaConteudo.addView(campoConteudoVlTotal);
					
					linhaConteudoCondPgto.addView(linhaConteudo);
					
				}while(cursor.moveToNext());
				
				// total already has scale 2 here, so this setScale leaves its value unchanged.
				campoTotal.setText("Valor Total: ".concat(total.setScale(2, BigDecimal.ROUND_DOWN).toString()));
			}else{
				TextView campoConteudoValTotal = (TextView)View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				campoConteudoValTotal.setText("Nenhum pedido encontrado.");
				linhaCabecalho.addView(campoConteudoValTotal);
			}
		}catch (Throwable e) {
			Log.e(PedidosPorTpPedidoECondPgtoESubTabela.TAG, e.getMessage(),e);
		}finally {
			// Closing in finally releases the cursor on both the success and the failure path.
			db.closeCursor(cursor);
		}
		
		return viewTab;
	}
	
	/**
	 * Each call opens a new grouped query over orders joined to clients, order products and
	 * products, so the caller owns the returned cursor and must close it; both the table and the
	 * shared image use it.
	 */
	private Cursor getCursor() throws Throwable{
		EntityManager manager = new EntityManager(DataBaseManager.getDb());
		
		// preferência "2": exibir a razão social em vez do nome fantasia
		String opcaoCliente = System.getProperty("usuariofgPrefNmcliente");
		String nmCliente = Cliente.IDFANTASIA;
		if("2".equals(opcaoCliente)){
			nmCliente = Cliente.NMRAZAO;
		}
		
		String tabela = Pedido.TABELA+" P "+
						"INNER JOIN "+Cliente.TABELA+" C ON P."+Pedido.CDCLIENTE+"=C."+Cliente.CODIGO+" "+
						"INNER JOIN "+PedidoProd.TABELA+" PP ON P."+Pedido.CDPEDIDO+"=PP."+PedidoProd.CDPEDIDO+" "+
						"INNER JOIN "+Produto.TABELA+" PR ON PP."+PedidoProd.CDPRODUTO+"=PR."+Produto.CODIGO;
		// Quantity and total are summed within a group. The unit value is the average weighted by
		// quantity, as in the products tab: 2 at 10.00 and 1 at 9.00 for the same client and
		// product show 9.67.
		String[] colunasSelecao = {
							"C."+Cliente.IDCLIENTE,
							"C."+nmCliente,
							"PR."+Produto.ID,
							"PR."+Produto.NOME,
							"sum(PP."+PedidoProd.QTVENDA+") AS "+PedidoProd.QTVENDA,
							"sum(PP."+PedidoProd.MNTOTALPROD+") AS "+PedidoProd.MNTOTALPROD,
							"round((sum(cast(PP."+PedidoProd.MNUNITVENDA+" as float)*cast(PP."+PedidoProd.QTVENDA+" as float))/sum(cast(PP."+PedidoProd.QTVENDA+" as float))), 2) AS "+PedidoProd.MNUNITVENDA,
		};
		// The where clause comes from the host activity, so onAttach must have set this field
		// before any call.
		String condicao = pedidosPorTpPedidoECondPgtoESubTabela.getUltimoSelection();
		// Grouping on the ids as well as the names keeps two clients or products that share a name
		// on separate rows.
		String grupoBy = "C."+Cliente.IDCLIENTE+", C."+nmCliente+", PR."+Produto.ID+", PR."+Produto.NOME;
		// "1" orders by the first selected column, the client id.
		String ordenacao = "1";
		
		return manager.getCursor(tabela, colunasSelecao, condicao, grupoBy, null, ordenacao);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be the report activity; any other activity makes this cast throw
		// ClassCastException.
		pedidosPorTpPedidoECondPgtoESubTabela = (PedidosPorTpPedidoECondPgtoESubTabela)activity;
		pedidosPorTpPedidoECondPgtoESubTabela.addMenuActionListener(new PedidosPorTpPedidoECondPgtoESubTabela.MenuActionListener(){
			// Printing from this tab does nothing.
			@Override
			public void print(int indexTab) {
			}

			@Override
			public void share(int indexTab) {
				// Listeners from several tabs are registered on the same activity, so each one
				// acts only on its own tab index.
				if(5==indexTab){
					ImpressorasBean impressorasBean = new ImpressorasBean();
					
					String nmarqlogo = null;
					// The logo file comes from the default printer, falling back to the printer
					// with code 1; if neither is found the logo stays null.
					if(impressorasBean.findImpressoraDefault()){
						nmarqlogo = impressorasBean.getNmarqlogo();
					}else{
						if(impressorasBean.findImpressoraByCdimpressora(1)){
							nmarqlogo = impressorasBean.getNmarqlogo();
						}
					}
					
					LeopardoA7 driver = new LeopardoA7();
					
					String nmvendedor = System.getProperty("mnVendedorLogado");
					// A missing logged-in seller property becomes an empty string before it
					// reaches the driver.
					if(nmvendedor==null){
						nmvendedor = "";
					}
					
					try{
						// getCursor queries again with the selection current at share time, which
						// may differ from the cached table if the filter changed.
						Bitmap bitmap = driver.createRelatorioPedidoPorCliente(nmarqlogo, nmvendedor, getCursor());
						new PrintViewDialog(context, bitmap).show();
					}catch (Throwable e) {
						// Failures while rendering or showing are only logged, and no dialog
						// appears.
						Log.e(PedidosPorTpPedidoECondPgtoESubTabela.TAG, e.getMessage(), e);
					}
				}
			}
		});
	}
}
