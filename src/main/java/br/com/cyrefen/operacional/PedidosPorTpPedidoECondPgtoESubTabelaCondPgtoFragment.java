/*
 * Builds the report tab that totals orders per payment condition, with how many orders each has
 * and their summed value under the host activity's current filter. onAttach casts the host
 * activity and registers a menu listener. onCreateView then queries inside a read transaction and
 * fills the table row by row. The inflated view is cached in a field, so the query runs only on
 * the first onCreateView of a fragment instance.
 */
package br.com.cyrefen.operacional;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import br.com.cyrefen.bean.CondicaoPgto;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.database.DataBaseManager;
import br.com.zenvatec.androidtools.utils.Utils;

import java.math.BigDecimal;

public class PedidosPorTpPedidoECondPgtoESubTabelaCondPgtoFragment extends Fragment{

	private PedidosPorTpPedidoECondPgtoESubTabela pedidosPorTpPedidoECondPgtoESubTabela;
	private TableLayout linhaConteudoCondPgto;
	/**
	 * Root of the inflated report layout; null until the first onCreateView.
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
		// Returning the cached view skips the query, so later filter changes are not reflected in
		// this instance.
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
		
		SQLiteDatabase sqLiteDatabase=null;
		Cursor cursor=null;
		try{
			sqLiteDatabase = db.getReadableDatabase();
			// The transaction is marked successful only after the table is filled and is ended in
			// finally, so a failure ends it without that mark.
			sqLiteDatabase.beginTransaction();
			
			String tabela = Pedido.TABELA+" P "+
							"INNER JOIN "+Cliente.TABELA+" C ON P."+Pedido.CDCLIENTE+"=C."+Cliente.CODIGO+" "+
							"INNER JOIN "+CondicaoPgto.TABELA+" TP ON P."+Pedido.CDCONDPGTO+"=TP."+CondicaoPgto.CODIGO;
			String[] colunasSelecao = {
								"TP."+CondicaoPgto.NOME,
								"count(P."+Pedido.CDPEDIDO+") AS "+Pedido.CDPEDIDO,
								"sum(P."+Pedido.MNTOTALPEDIDO+") AS "+Pedido.MNTOTALPEDIDO,
			};
			String condicao = pedidosPorTpPedidoECondPgtoESubTabela.getUltimoSelection();
			// Grouping on the name alone merges two payment conditions that share a name into one
			// row.
			String grupoBy = "TP."+CondicaoPgto.NOME;
			// "1" sorts by the first selected column, the condition name.
			String ordenacao = "1";
			cursor = sqLiteDatabase.query(tabela, colunasSelecao, condicao, null, grupoBy, null, ordenacao);
			
			// Header cells appear only when rows exist; otherwise the header row holds a single
			// no-orders message.
			if(cursor.getCount()!=0){
				cursor.moveToFirst();
				
				TextView campoCabCondPgto = (TextView)View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				campoCabCondPgto.setText("Cond. Pgto.");
				
				TextView campoCabQuantidade = (TextView)View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				campoCabQuantidade.setGravity(Gravity.RIGHT);
				campoCabQuantidade.setText("Quantidade");
				
				TextView campoCabValor = (TextView)View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				campoCabValor.setGravity(Gravity.RIGHT);
				campoCabValor.setText("Valor");
				
				linhaCabecalho.addView(campoCabCondPgto);
				linhaCabecalho.addView(campoCabQuantidade);
				linhaCabecalho.addView(campoCabValor);
				
				TextView campoTotal = (TextView)viewTab.findViewById(R.id.textViewTotal);
				
				BigDecimal total = BigDecimal.ZERO;
				
				Resources resources = getResources();
				int corFundo1 = resources.getColor(R.color.cor_fundo_lin_tabela1);
				int corFundo2 = resources.getColor(R.color.cor_fundo_lin_tabela2);
				// Toggled on every row, so row backgrounds alternate between the two colors,
				// starting with the first.
				boolean par = true;
				do{
					int corFundo;
					if(par){
						corFundo = corFundo1;
						par = false;
					}else{
						corFundo = corFundo2;
						par = true;
					}
					
					TableRow linhaConteudo = (TableRow)View.inflate(context, R.layout.visualizar_dados_tabela_linha, null);
					linhaConteudo.setBackgroundColor(corFundo);
					
					TextView campoConteudoCondPgto = (TextView)View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
					campoConteudoCondPgto.setText(cursor.getString(0));
					
					TextView campoConteudoQuantidade = (TextView)View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
					campoConteudoQuantidade.setText(String.valueOf(cursor.getInt(1)));
					campoConteudoQuantidade.setGravity(Gravity.RIGHT);
					
					TextView campoConteudoValor = (TextView)View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
					// Values are truncated, not rounded: 120.456 shows 120.45, and the total adds
					// the truncated values so it matches the cells.
					BigDecimal vlDecimal = BigDecimal.valueOf(cursor.getDouble(2)).setScale(2, BigDecimal.ROUND_DOWN);
					total = total.add(vlDecimal);
					campoConteudoValor.setText(vlDecimal.toString());
					campoConteudoValor.setGravity(Gravity.RIGHT);
					
					linhaConteudo.addView(campoConteudoCondPgto);
					linhaConteudo.addView(campoConteudoQuantidade);
					linhaConteudo.addView(campoConteudoValor);
					
					linhaConteudoCondPgto.addView(linhaConteudo);
				}while(cursor.moveToNext());
				
				// total already has scale 2, so this setScale leaves its value unchanged.
				campoTotal.setText("Valor Total: ".concat(total.setScale(2, BigDecimal.ROUND_DOWN).toString()));
			}else{
				TextView campoConteudoValTotal = (TextView)View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				campoConteudoValTotal.setText("Nenhum pedido encontrado.");
				linhaCabecalho.addView(campoConteudoValTotal);
			}
			
			sqLiteDatabase.setTransactionSuccessful();
		}catch (Exception e) {
			Log.e(PedidosPorTpPedidoECondPgtoESubTabela.TAG, e.getMessage(),e);
		}finally {
			// The cursor is closed before the transaction ends.
			db.closeCursor(cursor);
			db.endTransaction(sqLiteDatabase);
		}
		
		return viewTab;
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
				// This listener answers only tab index 1, and sharing there shows a notice instead
				// of producing a report.
				if(1==indexTab){
					Utils.alert(context, "Impressão e compartilhamento deste relatório ainda não é suportado");
				}
			}
		});
	}
}
