/*
 * Builds a report tab that groups order items by their price sub-table and shows, for each
 * sub-table, its percentage, summed quantity and summed value, plus a grand total. The host
 * activity is captured in onAttach and supplies the current filter (getUltimoSelection) that
 * onCreateView appends to its own. onCreateView inflates the layout once, runs one grouped query
 * inside a transaction, and fills the header row and one coloured row per result. onAttach also
 * registers a menu listener with the host for its share and print actions.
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
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.bean.PedidoProd;
import br.com.cyrefen.bean.TabPrecoSub;
import br.com.cyrefen.database.DataBaseManager;
import br.com.zenvatec.androidtools.utils.Utils;

import java.math.BigDecimal;

public class PedidosPorTpPedidoECondPgtoESubTabelaTabelaDePrecoFragment extends Fragment {
	private Context context;
    private View viewTab;
    /**
     * Table body that receives one inflated row per sub-table returned by the query.
     */
    private TableLayout linhaConteudoSubTabela;
    private Handler handler;
    private DataBaseManager db;
    /**
     * Host activity, set in onAttach before onCreateView runs; onCreateView reads its last filter
     * from it, so the report always reflects the filter active when the view is first built.
     */
    private PedidosPorTpPedidoECondPgtoESubTabela pedidosPorTpPedidoECondPgtoESubTabela;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The built view is cached, so a later call returns it as is: the query is not rerun and
        // rows are not appended a second time.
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
            // The context comes from the container only on the first build and is reused
            // afterwards.
            context = container.getContext();
        }

        viewTab = View.inflate(context, R.layout.relatorios_pedidos, null);
        linhaConteudoSubTabela = (TableLayout) viewTab.findViewById(R.id.tabelaDetalhes);
        TableRow linhaCabecalho = (TableRow) viewTab.findViewById(R.id.linhaCabecalho);

        SQLiteDatabase sql = null;
        Cursor cursor = null;
        try {
        	// Keeps only order items that carry a non-null, non-zero sub-table code; the host
        	// filter is ANDed on only when it is non-blank, e.g. a host filter "P.X = 3" gives
        	// "... != 0 AND P.X = 3".
        	String selection = "PP."+PedidoProd.CDTABELASUB+" is not null and PP."+PedidoProd.CDTABELASUB+"!= 0";
        	selection += (pedidosPorTpPedidoECondPgtoESubTabela.getUltimoSelection()!=null && !pedidosPorTpPedidoECondPgtoESubTabela.getUltimoSelection().trim().isEmpty() ? " AND "+pedidosPorTpPedidoECondPgtoESubTabela.getUltimoSelection() : "" );
            sql  = db.getReadableDatabase();
            // The transaction is ended in the finally block whichever way the method leaves,
            // including the early return for an empty result.
            sql.beginTransaction();
            // Result columns by position: 0 sub-table code, 1 IDTABELA and 2 percentage (both from
            // scalar subqueries on the sub-table), 3 summed quantity, 4 summed value. GROUP BY "1"
            // groups on the code and ORDER BY "2" sorts on IDTABELA, so reordering the column list
            // changes both the grouping and the getX indexes used below.
            cursor = sql.query(Pedido.TABELA+" P INNER JOIN " + PedidoProd.TABELA +" PP ON P."+ Pedido.CDPEDIDO+"=PP."+PedidoProd.CDPEDIDO, 
                               new String[]{"PP."+PedidoProd.CDTABELASUB,
            				            "(select stp."+TabPrecoSub.IDTABELA+" from "+TabPrecoSub.TABELA+" stp where stp."+TabPrecoSub.CODIGO+"=PP."+PedidoProd.CDTABELASUB+" ) as "+TabPrecoSub.IDTABELA,
            				            "(select stp."+TabPrecoSub.VLPERCENTUAL+" from "+TabPrecoSub.TABELA+" stp where stp."+TabPrecoSub.CODIGO+"=PP."+PedidoProd.CDTABELASUB+" ) as "+TabPrecoSub.VLPERCENTUAL,
                                            "sum(PP."+PedidoProd.QTVENDA+") AS "+PedidoProd.QTVENDA,
                                            "sum(PP."+PedidoProd.MNTOTALPROD+") AS "+PedidoProd.MNTOTALPROD}, 
                               selection, 
                               null,
                               "1",    //GROUP BY
                               null,
                               "2");   //POR IDTABELA
            
            // With no rows, only a message is placed in the header row; the transaction is still
            // marked successful before returning.
            if (cursor.getCount() ==0){
            	TextView textViewHeader = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
                textViewHeader.setText("Nenhum pedido encontrado.");
                linhaCabecalho.addView(textViewHeader);
                sql.setTransactionSuccessful();
                return viewTab;
            }
            
            // The do-while reads the current row before its first moveToNext, so the cursor must
            // first sit on row 0.
            cursor.moveToFirst();
            
            //CABECALHO
            TextView textViewHeader = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
            textViewHeader.setText("Tabela");
            
            final TextView textViewHeader2 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
            textViewHeader2.setGravity(Gravity.RIGHT);
            textViewHeader2.setText("%");
            
            final TextView textViewHeader3 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
            textViewHeader3.setGravity(Gravity.RIGHT);
            textViewHeader3.setText("Qt. Prod.");
            
            final TextView textViewHeader4 = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
            textViewHeader4.setGravity(Gravity.RIGHT);
            textViewHeader4.setText("Total");
            
            linhaCabecalho.addView(textViewHeader);
            linhaCabecalho.addView(textViewHeader2);
            linhaCabecalho.addView(textViewHeader3);
            linhaCabecalho.addView(textViewHeader4);
            
          //TOTAL
            final TextView textViewTotal   = (TextView) viewTab.findViewById(R.id.textViewTotal);
            // Grand total is built from the already rounded row totals, not from the raw sums.
            BigDecimal total = BigDecimal.ZERO;
 
          //LAYOUT DAS LINHAS
            boolean colorirLinha = true;
            Resources res = getResources();
            final int cor_fundo_lin_tabela1 = res.getColor(R.color.cor_fundo_lin_tabela1);
            final int cor_fundo_lin_tabela2 = res.getColor(R.color.cor_fundo_lin_tabela2);
            
            do {
            	// Rows alternate colours starting with the first colour: row 1 uses colour 1, row
            	// 2 colour 2, row 3 colour 1 again.
            	int corLinha =  colorirLinha ? cor_fundo_lin_tabela1 : cor_fundo_lin_tabela2;
            	colorirLinha = !colorirLinha;
            	
	        	TableRow tableRowLinha = (TableRow) View.inflate(context, R.layout.visualizar_dados_tabela_linha, null);
	        	tableRowLinha.setBackgroundColor(corLinha);
	        	
	        	TextView textViewTabela = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
	        	// Shows IDTABELA (column 1), not the sub-table code in column 0.
	        	textViewTabela.setText(cursor.getString(1));
	        	
	        	TextView textFieldPercentual = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
	        	textFieldPercentual.setGravity(Gravity.RIGHT);
	        	// The percentage is rounded away from zero to two places, so 5.001 shows as 5.01
	        	// and 5.00 stays 5.00.
	        	textFieldPercentual.setText(BigDecimal.valueOf(cursor.getDouble(2)).setScale(2, BigDecimal.ROUND_UP).toString());
	        	
	        	TextView textViewQtdeProd = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
	        	textViewQtdeProd.setGravity(Gravity.RIGHT);
	        	textViewQtdeProd.setText(String.valueOf(cursor.getInt(3)));
	        	
	        	TextView textViewTotalRow = (TextView) View.inflate(context, R.layout.visualizar_dados_textfiled_tabconteudo, null);
	        	textViewTotalRow.setGravity(Gravity.RIGHT);
	        	// Each row total is rounded to the nearest cent before it is added to the grand total,
	        	// so 10.001 becomes 10.00.
	        	BigDecimal bgTotal = BigDecimal.valueOf(cursor.getDouble(4)).setScale(2, BigDecimal.ROUND_HALF_UP);
	        	textViewTotalRow.setText(bgTotal.toString());
	        	
	        	// Adding values of scale 2 keeps the total at scale 2.
	        	total = total.add(bgTotal);

	        	tableRowLinha.addView(textViewTabela);
	        	tableRowLinha.addView(textFieldPercentual);
	        	tableRowLinha.addView(textViewQtdeProd);
	        	tableRowLinha.addView(textViewTotalRow);
	        	
	        	linhaConteudoSubTabela.addView(tableRowLinha);
           	} while (cursor.moveToNext());
            
            // The total already has two decimals, so this rounding leaves it unchanged; rows of
            // 10.00 and 5.25 give "Total Geral: 15.25".
            textViewTotal.setText("Total Geral: "+total.setScale(2, BigDecimal.ROUND_DOWN).toString());
            
            // Reached only when every row was built; an exception skips this, is logged below, and
            // the partly filled view is still returned.
            sql.setTransactionSuccessful();
        }catch (Exception e){
        	Log.e(PedidosPorTpPedidoECondPgtoESubTabela.TAG, e.getMessage(), e);
        }finally{
        	// Runs on the normal, empty-result and exception paths alike.
        	db.closeCursor(cursor);
        	db.endTransaction(sql);
        }

        return viewTab;
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	// The host activity must be this report activity; any other activity makes this cast throw
    	// during attach.
    	pedidosPorTpPedidoECondPgtoESubTabela = ((PedidosPorTpPedidoECondPgtoESubTabela)activity);
    	// A new listener is added on each attach; the host calls it with the index of the tab the
    	// menu action applies to.
    	final PedidosPorTpPedidoECondPgtoESubTabela.MenuActionListener listener = new PedidosPorTpPedidoECondPgtoESubTabela.MenuActionListener() {
			
			@Override
			public void share(int tab) {
				// This report answers only for tab index 2; other indexes are left to the other
				// tabs' listeners.
				if (2 == tab)
					Utils.alert(context, "Impressão e compartilhamento deste relatório ainda não é suportado");
			}
			
			@Override
			public void print(int tab) {
				
			}
		};
		
    	pedidosPorTpPedidoECondPgtoESubTabela.addMenuActionListener(listener);
    }
}
