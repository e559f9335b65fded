/*
 * Builds and shows a dialog listing every past sale of one product to one client, read from
 * TTHISTORICOPRODUTOCLIENTE joined to the client table. All the work happens in the constructor:
 * it inflates the layout, runs a single query inside a read transaction, then fills a header row
 * and one table row per result, with alternating row colours. When the query returns nothing, a
 * single header cell says there is no history. The OK button only dismisses the dialog.
 */
package br.com.cyrefen.operacional;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.cyrefen.R;
import br.com.cyrefen.bean.Cliente;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.utils.Utils;

import java.math.BigDecimal;
import java.sql.Date;

public class DialogHistoricoProd extends Dialog implements android.view.View.OnClickListener 
{
	private Button buttonOk;
	public static String TAG = "DialogHistoricoProd";
	private Context context;
	private DataBaseManager db;

	/**
	 * cdproduto and cdcliente drive the query below; db supplies the readable database and is also
	 * used in finally to close the cursor and end the transaction.
	 */
	public DialogHistoricoProd(Context context, int cdproduto, int cdcliente, int cdpedidoAtual, DataBaseManager db)
	{
		super(context);
		this.context = context;
		setContentView(R.layout.list_itens_tabela_dialog);
		setTitle("Histórico de venda do produto");
	
		TableLayout tableLayoutHistorico = (TableLayout)findViewById(R.id.tableLayoutHistorico);

		buttonOk = (Button) findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(this);
	
		SQLiteDatabase dbRead = null;
		Cursor cursor = null;
		this.db = db;
		try
		{
			dbRead = db.getReadableDatabase();
			// The transaction opened here is ended only in finally, so it stays open while the
			// rows are being read.
			dbRead.beginTransaction();
			// The history rows carry the client's ERP code, not its local code, so the join on
			// CDCLIENTEERP is what lets the local cdcliente filter them.
			String tabela = String.format("%s HIS JOIN %s CLI on HIS.%s = CLI.%s", "TTHISTORICOPRODUTOCLIENTE", Cliente.TABELA, "CDCLIENTEERP", Cliente.CDCLIENTEERP);
			// Both ids are formatted straight into the SQL with %d, e.g. product 15 and client 7
			// give "HIS.CDPRODUTO = 15 AND CLI.<client code column> = 7".
			String whereClause = String.format("%s = %d AND %s = %d", "HIS.CDPRODUTO", cdproduto, "CLI."+Cliente.CODIGO, (int)cdcliente);
			// The column order here is what cursor indexes 0 to 4 rely on in the loop below;
			// reordering this array reorders the displayed fields.
			String[] colunas = new String[]{"IDPEDIDO", "DTVENDA", "VLUNITARIO", "QTPRODUTO", "VLTOTAL"};

			// There is no ORDER BY, so rows appear in whatever order SQLite returns them.
			cursor = dbRead.query(tabela, colunas,whereClause, null, null, null, null);
			dbRead.setTransactionSuccessful();
			
			if (cursor.getCount() != 0)
			{
				cursor.moveToFirst();
				// The header row comes from the layout, and its cells are added only here, so an
				// empty result never shows column titles.
				TableRow linhaCabecalho = (TableRow)tableLayoutHistorico.findViewById(R.id.linhaCabecalho);
					
				TextView textViewCabecNumeroPlanilha = (TextView)View.inflate(this.context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				textViewCabecNumeroPlanilha.setText("ID");
				TextView textViewCabecValor = (TextView)View.inflate(this.context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				textViewCabecValor.setText("Vl. Unit.");
				TextView textViewCabecPesoTotal = (TextView)View.inflate(this.context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				textViewCabecPesoTotal.setText("Data");
				TextView textViewCabecPesoTotalUS = (TextView)View.inflate(this.context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				textViewCabecPesoTotalUS.setText("Qt.");
				TextView textViewCabecValorTotal = (TextView)View.inflate(this.context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				textViewCabecValorTotal.setText("Vl. Total");
				
			
				// This add order (ID, Data, Vl. Unit., Qt., Vl. Total) must match the cell order
				// added to each data row further down.
				linhaCabecalho.addView(textViewCabecNumeroPlanilha);
				linhaCabecalho.addView(textViewCabecPesoTotal);
				linhaCabecalho.addView(textViewCabecValor);
				linhaCabecalho.addView(textViewCabecPesoTotalUS);
				linhaCabecalho.addView(textViewCabecValorTotal);
				
	
				Resources resources = context.getResources();
	
				int corFundoLinhaTabela1 = resources.getColor(R.color.cor_fundo_lin_tabela1);
				int corFundoLinhaTabela2 = resources.getColor(R.color.cor_fundo_lin_tabela2);
	
				// Alternates the background colour of each row
				boolean colorirInvertida = true;
	
				int cor;

				do
				{
					// The flag starts true, so the first row gets colour 1, the second colour 2,
					// and so on.
					cor = colorirInvertida ? corFundoLinhaTabela1: corFundoLinhaTabela2;
					colorirInvertida = !colorirInvertida;

					TableRow tableRowLinha = (TableRow) View.inflate(this.context,R.layout.visualizar_dados_tabela_linha,null);
					tableRowLinha.setBackgroundColor(cor);
					TextView textViewNumeroPlanilha = (TextView)	View.inflate(this.context,R.layout.visualizar_dados_textfiled_tabconteudo,null);
					textViewNumeroPlanilha.setText(cursor.getString(0));
					
					// DTVENDA is read as a long and treated as milliseconds since the epoch by
					// java.sql.Date.
					Date data = new Date(cursor.getLong(1));
					TextView textViewDtVenda = (TextView) View.inflate(this.context,R.layout.visualizar_dados_textfiled_tabconteudo,null);
					textViewDtVenda.setText(Utils.dateToString(data));
	
					TextView textViewVlProduto = (TextView) View.inflate(this.context,R.layout.visualizar_dados_textfiled_tabconteudo,null);
					textViewVlProduto.setGravity(Gravity.RIGHT);
					// ROUND_DOWN truncates rather than rounds, e.g. a stored 12.349 is shown as
					// 12.34.
					textViewVlProduto.setText(BigDecimal.valueOf(cursor.getDouble(2)).setScale(2,BigDecimal.ROUND_DOWN).toString());

					TextView textViewQtProduto = (TextView)	View.inflate(this.context,R.layout.visualizar_dados_textfiled_tabconteudo,null);
					// The quantity keeps no fixed scale, so a stored 3 shows as "3.0", as produced
					// by BigDecimal.valueOf(double).
					textViewQtProduto.setText(BigDecimal.valueOf(cursor.getDouble(3)).toString());
					
					TextView textViewVlTotal = (TextView) View.inflate(this.context,R.layout.visualizar_dados_textfiled_tabconteudo,null);
					textViewVlTotal.setGravity(Gravity.RIGHT);
					textViewVlTotal.setText(BigDecimal.valueOf(cursor.getDouble(4)).setScale(2,BigDecimal.ROUND_DOWN).toString());
					
					tableRowLinha.addView(textViewNumeroPlanilha);
					tableRowLinha.addView(textViewDtVenda);
					tableRowLinha.addView(textViewVlProduto);
			        tableRowLinha.addView(textViewQtProduto);
					tableRowLinha.addView(textViewVlTotal);
					
					tableLayoutHistorico.addView(tableRowLinha);
				}
				while (cursor.moveToNext());
			}
			else
			{
				TableRow linhaCabecalho = (TableRow)tableLayoutHistorico.findViewById(R.id.linhaCabecalho);
				
				TextView textViewCabecNumeroPlanilha = (TextView)View.inflate(this.context, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
				textViewCabecNumeroPlanilha.setText("Sem histórico nos pedidos anteriores");
				
				linhaCabecalho.addView(textViewCabecNumeroPlanilha);
			}
		}
		catch (Exception e) 
		{
			// Errors are only logged; the dialog still opens with whatever rows were added before
			// the failure.
			Log.e(DialogHistoricoProd.TAG, e.getMessage(),e);
		}
		finally 
		{
			// This runs on the empty path, the filled path and the error path alike.
			db.closeCursor(cursor);
			db.endTransaction(dbRead);
		}
	}

	public void onClick(View arg0) 
	{
		dismiss();
	}

}
