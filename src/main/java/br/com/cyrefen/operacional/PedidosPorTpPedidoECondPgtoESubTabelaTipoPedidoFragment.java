/*
 * Builds a report tab that counts orders and sums their totals per order type, joining orders to
 * customers and order types and applying the host activity's current filter unchanged. The host
 * activity is captured in onAttach, before onCreateView uses its filter. onCreateView builds the
 * view once, reads the grouped result inside a transaction, and fills a header row, one
 * alternating-colour row per order type and a total line. onAttach also registers a share and
 * print listener with the host.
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
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.bean.TipoPedido;
import br.com.cyrefen.database.DataBaseManager;
import br.com.zenvatec.androidtools.utils.Utils;

import java.math.BigDecimal;

public class PedidosPorTpPedidoECondPgtoESubTabelaTipoPedidoFragment extends Fragment {
	private Context context;
    private View viewTab;
    /**
     * Table body that receives one row per order type.
     */
    private TableLayout linhaConteudoTpPedido;
    private Handler handler;
    private DataBaseManager db;
    private PedidosPorTpPedidoECondPgtoESubTabela pedidosPorTpPedidoECondPgtoESubTabela;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The view is built only once; later calls return it without querying again, which keeps
        // rows from being duplicated.
        if (viewTab != null) {
            return viewTab;
        }

        if (db == null) {
            db = DataBaseManager.getDb();
        }

        if (handler == null) {
            handler = new Handler();
        }

        if (context == null) {
            context = container.getContext();
        }

        viewTab = View.inflate(context, R.layout.relatorios_pedidos, null);
        linhaConteudoTpPedido = (TableLayout) viewTab.findViewById(R.id.tabelaDetalhes);
        TableRow linhaCabecalho = (TableRow) viewTab.findViewById(R.id.linhaCabecalho);

        SQLiteDatabase sql = null;
        Cursor cursor = null;
        // Unlike the sub-table tab, no filter of its own is added: the host filter is passed as
        // is, and a null filter means every joined order is counted.
        try {
            sql  = db.getReadableDatabase();
            sql.beginTransaction();
            
            // The inner join to customers drops orders whose customer code has no matching
            // customer row, so counts and totals cover only orders with both a customer and an
            // order type. Columns: 0 type name, 1 order count, 2 summed order total; rows are
            // grouped by name and sorted by column 1, the name.
            cursor = sql.query(Pedido.TABELA+" P INNER JOIN "+Cliente.TABELA+" C ON P."+Pedido.CDCLIENTE+"=C."+Cliente.CODIGO+" INNER JOIN "+TipoPedido.TABELA+" TP ON P."+Pedido.CDTIPOPEDIDO+"=TP."+TipoPedido.CODIGO , 
                               new String[]{"TP."+TipoPedido.NOME,
                                            "count(P."+Pedido.CDPEDIDO+") AS "+Pedido.CDPEDIDO,
                                            "sum(P."+Pedido.MNTOTALPEDIDO+") AS "+Pedido.MNTOTALPEDIDO}, 
                               pedidosPorTpPedidoECondPgtoESubTabela.getUltimoSelection(), 
                               null,
                               "TP."+TipoPedido.NOME,    //GROUP BY
                               null,
                               "1");   //POR NOME
            
            // Empty result: a single message in the header row, the transaction marked successful,
            // and an early return whose finally block still closes the cursor and ends the
            // transaction.
            if (cursor.getCount() ==0){
            	TextView textViewHeader = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
                textViewHeader.setText("Nenhum pedido encontrado.");
                linhaCabecalho.addView(textViewHeader);
                sql.setTransactionSuccessful();
                return viewTab;
            }
            
            // Positions the cursor on row 0 for the do-while, which reads before advancing.
            cursor.moveToFirst();
            
            //CABECALHO
            TextView textViewHeader = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
            textViewHeader.setText("Tipo Pedido");
            
            final TextView textViewHeader2 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
            textViewHeader2.setGravity(Gravity.RIGHT);
            textViewHeader2.setText("Quantidade");
            
            final TextView textViewHeader3 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
            textViewHeader3.setGravity(Gravity.RIGHT);
            textViewHeader3.setText("Valor");
            
            linhaCabecalho.addView(textViewHeader);
            linhaCabecalho.addView(textViewHeader2);
            linhaCabecalho.addView(textViewHeader3);
            
          //TOTAL
            final TextView textViewTotal   = (TextView) viewTab.findViewById(R.id.textViewTotal);
            BigDecimal total = BigDecimal.ZERO;

          //LAYOUT DAS LINHAS
            boolean colorirLinha = true;
            Resources res = getResources();
            final int cor_fundo_lin_tabela1 = res.getColor(R.color.cor_fundo_lin_tabela1);
            final int cor_fundo_lin_tabela2 = res.getColor(R.color.cor_fundo_lin_tabela2);
            
            do {
            	// Colours alternate starting with the first colour on the first row.
            	int corLinha =  colorirLinha ? cor_fundo_lin_tabela1 : cor_fundo_lin_tabela2;
            	colorirLinha = !colorirLinha;
            	
	        	TableRow tableRowLinha = (TableRow) View.inflate(context, R.layout.visualizar_dados_tabela_linha, null);
	        	tableRowLinha.setBackgroundColor(corLinha);
	        	
	        	TextView textView = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
	        	textView.setText(cursor.getString(0));
	        	
	        	TextView textView2 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
	        	textView2.setText(String.valueOf(cursor.getInt(1)));
	        	textView2.setGravity(Gravity.RIGHT);
	        	
	        	TextView textView3 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
	        	// Each value is truncated to cents rather than rounded, e.g. 10.009 becomes 10.00,
	        	// and the grand total is the sum of these truncated values.
	        	BigDecimal bgTotMedio = BigDecimal.valueOf(cursor.getDouble(2)).setScale(2, BigDecimal.ROUND_DOWN);
	        	total = total.add(bgTotMedio);
	        	textView3.setText(bgTotMedio.toString());
	        	textView3.setGravity(Gravity.RIGHT);

	        	tableRowLinha.addView(textView);
	        	tableRowLinha.addView(textView2);
	        	tableRowLinha.addView(textView3);
	        	
	        	linhaConteudoTpPedido.addView(tableRowLinha);
           	} while (cursor.moveToNext());
            
            // The sum already has two decimals, so truncating again does not change it; rows of
            // 10.00 and 2.50 give "Valor Total: 12.50".
            textViewTotal.setText("Valor Total: "+total.setScale(2, BigDecimal.ROUND_DOWN).toString());
            
            // Marked successful only after all rows were added; an exception skips this, is
            // logged, and the partly built view is returned.
            sql.setTransactionSuccessful();
        }catch (Exception e){
        	Log.e(PedidosPorTpPedidoECondPgtoESubTabela.TAG, e.getMessage(), e);
        }finally{
        	db.closeCursor(cursor);
        	db.endTransaction(sql);
        }

        return viewTab;
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	// Fails with a ClassCastException if the fragment is attached to any other activity.
    	pedidosPorTpPedidoECondPgtoESubTabela = ((PedidosPorTpPedidoECondPgtoESubTabela)activity);
    	final PedidosPorTpPedidoECondPgtoESubTabela.MenuActionListener listener = new PedidosPorTpPedidoECondPgtoESubTabela.MenuActionListener() {
			
			@Override
			public void share(int tab) {
				// This tab answers share requests only for tab index 0.
				if (tab == 0)
					Utils.alert(context, "Impressão e compartilhamento deste relatório ainda não é suportado");
			}
			
			@Override
			public void print(int tab) {
				
			}
		};
    	pedidosPorTpPedidoECondPgtoESubTabela.addMenuActionListener(listener);
    }
}
