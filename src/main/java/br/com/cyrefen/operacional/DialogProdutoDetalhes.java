/*
 * Shows a dialog with one product's code, name, unit, quantity, discount, price and tax figures.
 * The constructor first asks Calculo, configured for the given client, company, payment condition
 * and state, for the product's value map, and passes that same map to aplicaTributacoes. It then
 * reads the product row and its unit row from the database and writes the map's entries into the
 * text views, rounded up to two decimals. A missing product leaves the layout's own texts, and any
 * exception logs the error and dismisses the dialog.
 */
package br.com.cyrefen.operacional;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import br.com.cyrefen.R;
import br.com.cyrefen.bean.Produto;
import br.com.cyrefen.bean.Unidade;
import br.com.cyrefen.bean.Vendedor;
import br.com.cyrefen.database.DataBaseManager;
import br.com.zenvatec.androidtools.utils.UtilsValues;

import java.math.BigDecimal;
import java.util.Map;

public class DialogProdutoDetalhes extends Dialog implements android.view.View.OnClickListener {

	private TextView textViewIdProduto;
	private TextView textViewNomeProduto;
	private TextView textViewUnidadeMedida;
	private TextView textViewPcQtProduto;
	private TextView textViewPcVlDesconto;
	private TextView textViewPcVlFrete;
	private TextView textViewPcVlUnitVenda;
	private TextView textViewQtProduto;
	private TextView textViewVlDesconto;
	private TextView textViewMnCusto;
	private TextView textViewMnDesconto;
	
	private TextView textViewPcIPI;
	private TextView textViewMnIPI;
	private TextView textViewPcVlICMSST;
	private TextView textViewMnICMSST;

	private Button buttonOk;

	public static String	TAG	= "DialogProdutoDetalhes";

	/**
	 * cdcliente, cdempresa, cdcondicaopgto and cdestado are used only to obtain the Calculo
	 * instance; cdproduto selects both the values and the product row.
	 */
	public DialogProdutoDetalhes(Context context, int cdproduto, int cdcliente, int cdempresa, int cdcondicaopgto, int cdestado, DataBaseManager db) {
		super(context);

		setContentView(R.layout.detalha_produtos);
		setTitle("Detalhes do produto");
		
		
		textViewIdProduto = (TextView) findViewById(R.id.textViewIdProduto);
		textViewNomeProduto = (TextView) findViewById(R.id.textViewNomeProduto);
		textViewUnidadeMedida = (TextView) findViewById(R.id.textViewUnidadeMedida);
		textViewPcQtProduto = (TextView) findViewById(R.id.textViewPcQtProduto);
		textViewPcVlDesconto = (TextView) findViewById(R.id.textViewPcValorDesconto);
		textViewPcVlFrete = (TextView) findViewById(R.id.textViewPcPrecoDeCusto);
		textViewPcVlUnitVenda = (TextView) findViewById(R.id.textViewPcPrecoDesconto);
		textViewQtProduto = (TextView) findViewById(R.id.textViewQtProduto);
		textViewVlDesconto = (TextView) findViewById(R.id.textViewValorDesconto);
		textViewMnCusto = (TextView) findViewById(R.id.textViewValorPrecoDeCusto);
		textViewMnDesconto = (TextView) findViewById(R.id.textViewValorPrecoDesconto);
		
		textViewPcIPI = (TextView) findViewById(R.id.textViewPcIPI);
		textViewMnIPI = (TextView) findViewById(R.id.textViewMnIPI);
		textViewPcVlICMSST = (TextView) findViewById(R.id.textViewPcVlICMSST);
		textViewMnICMSST = (TextView) findViewById(R.id.textViewMnICMSST);

		buttonOk = (Button) findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(this);

		SQLiteDatabase dbRead = null;
		Cursor cursor = null;
		Cursor cursorUnidade = null;
		try {
			Calculo calculo = Calculo.getInstance(db, cdcliente, cdempresa, cdcondicaopgto, cdestado);
			
			// Every value shown later comes from this map, keyed by the Calculo constants, and
			// aplicaTributacoes receives the same map before any of it is read.
			Map<String, BigDecimal> values = calculo.getProdutoValues(db, cdproduto);
			calculo.aplicaTributacoes(db, cdproduto, values);
			

			dbRead = db.getReadableDatabase();
			dbRead.beginTransaction();

			cursor = dbRead.query(Produto.TABELA, null, Produto.CODIGO + "=" + String.valueOf(cdproduto),
					null, null, null, null);
			dbRead.setTransactionSuccessful();
			// This first transaction is ended here so that a new one can begin for the unit query;
			// that second one is ended in finally.
			dbRead.endTransaction();

			// With no product row the constructor returns early and the view texts stay as the
			// layout defines them; finally still closes the cursors.
			if (cursor.getCount() == 0) {
				return;
			}

			cursor.moveToFirst();
			textViewIdProduto.setText(cursor.getString(cursor.getColumnIndex(Produto.ID)));
			textViewNomeProduto.setText(cursor.getString(cursor.getColumnIndex(Produto.NOME)));
					
			// The product's CDUNIDADE value is matched against Unidade.CODIGO to look up the
			// unit's display id.
			int codigo = cursor.getInt(cursor.getColumnIndex(Produto.CDUNIDADE));

			dbRead.beginTransaction();
			cursorUnidade = dbRead.query(Unidade.TABELA, new String[] {Unidade.ID}, Unidade.CODIGO + "=" + String.valueOf(codigo),
					null, null, null, null);
			dbRead.setTransactionSuccessful();
			
			// "-" stays as the unit text unless the unit row exists and its id is non-null and
			// non-empty.
			textViewUnidadeMedida.setText("-");

			if (cursorUnidade.getCount() != 0)
			{
				cursorUnidade.moveToFirst();
				String idUnidade = cursorUnidade.getString(cursorUnidade.getColumnIndex(Unidade.ID));
				
				if(idUnidade != null && !idUnidade.isEmpty())
				{
					textViewUnidadeMedida.setText(idUnidade);
				}
			}
			
			db.closeCursor(cursorUnidade);
			
			// These keys are read without a containsKey check, so a missing entry throws inside
			// the try, which logs the error and dismisses the dialog.
			BigDecimal vlDesconto = values.get(Calculo.VLDESCONTO);
			textViewPcQtProduto.setText("");
			// ROUND_UP moves any extra digit away from zero, e.g. 10.001 becomes 10.01.
			textViewPcVlDesconto.setText(vlDesconto.setScale(2, BigDecimal.ROUND_UP).toString());
			textViewPcVlFrete.setText("");
			textViewPcVlUnitVenda.setText("");
			textViewQtProduto.setText(values.get(Calculo.QTE).setScale(2, BigDecimal.ROUND_UP).toString());
			
			BigDecimal vlVenda = values.get(Calculo.MNVENDA).setScale(2, BigDecimal.ROUND_UP);
			BigDecimal vlCusto = values.get(Calculo.MNCUSTO).setScale(2, BigDecimal.ROUND_UP);
			BigDecimal vlVendaRep = vlVenda.setScale(2, BigDecimal.ROUND_UP);
			
			textViewVlDesconto.setText(values.get(Calculo.MNDESCONTO).setScale(2, BigDecimal.ROUND_UP).toString());
			// Only a director sees the cost price; everyone else sees the sale price
			textViewMnCusto.setText(UtilsValues.getIntegerValue(System.getProperty("fgVendedorFuncao"), Vendedor.FGFUNCAO_VENDEDOR) == Vendedor.FGFUNCAO_DIRETOR ? vlCusto.toString() : vlVendaRep.toString());
			// The net price is computed from the unrounded sale and discount values and then
			// rounded, e.g. 20.005 - 2.001 = 18.004, which shows as 18.01.
			textViewMnDesconto.setText(values.get(Calculo.MNVENDA).subtract(values.get(Calculo.MNDESCONTO)).setScale(2, BigDecimal.ROUND_UP).toString());
			
			// The tax fields are filled only when the map holds the matching key; otherwise they
			// keep the layout's text.
			if (values.containsKey(Calculo.VLALIQIPI)) {
				textViewPcIPI.setText(values.get(Calculo.VLALIQIPI).setScale(2, BigDecimal.ROUND_UP).toString());
			}

			if (values.containsKey(Calculo.MNALIQIPI)) {
				textViewMnIPI.setText(values.get(Calculo.MNALIQIPI).setScale(2, BigDecimal.ROUND_UP).toString());
			}

			if (values.containsKey(Calculo.VLALIQREDICMSST)) {
				textViewPcVlICMSST.setText(values.get(Calculo.VLALIQREDICMSST).setScale(2, BigDecimal.ROUND_UP).toString());
			}

			if (values.containsKey(Calculo.MNICMSST)) {
				textViewMnICMSST.setText(values.get(Calculo.MNICMSST).setScale(2, BigDecimal.ROUND_UP).toString());
			}

		} catch (Exception e) {
			// Any failure here, including a missing map entry, closes the dialog right after
			// logging.
			Log.e(DialogProdutoDetalhes.TAG, e.getMessage(), e);
			dismiss();
		} finally {
			db.closeCursor(cursor);
			db.closeCursor(cursorUnidade);
			db.endTransaction(dbRead);
		}

	}

	/**
	 * The OK button is the only view with this listener, and it just closes the dialog.
	 */
	public void onClick(View arg0) {
		dismiss();
	}
}
