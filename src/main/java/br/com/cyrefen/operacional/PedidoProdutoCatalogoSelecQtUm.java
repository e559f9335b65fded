/*
 * Shows a dialog with one row per product picked in the catalog, where the user sets each
 * product's quantity and price sub-table before the products are added to the order. The
 * constructor reads the nested Bundle from the items object and builds a row for each entry. Each
 * row gets its own UtilsCalculo helper, whose listener writes the unit price, total and quantity
 * back into that entry's inner Bundle. Stock found while building is kept for later checks, and
 * decoded photos are kept so they can be recycled when the dialog leaves the window. On OK every
 * entry is checked and added in turn, and subclasses get the result through the two abstract
 * callbacks.
 */
package br.com.cyrefen.operacional;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.cyrefen.R;
import br.com.cyrefen.bean.PedidoProd;
import br.com.cyrefen.bean.Produto;
import br.com.cyrefen.bean.ProdutoBlob;
import br.com.cyrefen.bean.TabPrecoSub;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.utils.UtilsValues;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Dialog para informar a QUANTIDADE dos produtos que serão adicionados.
 */
public abstract class PedidoProdutoCatalogoSelecQtUm extends Dialog implements android.view.View.OnClickListener {
	
	/**
	 * Atualizar o conteudo dos campos.
	 * */
	private boolean atualizarConteudo = false;
	
	public static final String TAG = "PedProdCatalogoSelQtUm";
	
	private Context context;
	
	/**
	 * Stock per product code, filled while rows are built. A product whose stock lookup threw has
	 * no entry here, so onClick checks it with zero stock and does not reload its unit price.
	 */
	private Map<Integer, BigDecimal> cdprodutoQtEstoque = null;
	
	private boolean utilizaTabPreco = false;
	
	private boolean controlaEstoque = false;
	
	private int fgprontaentrega;
	
	private boolean bloquearProdutoSemEstoque = true;
	
	private int cdtabelasubSelecionado = -1;
	
	/**
	 * Outer Bundle keyed by strings whose first "|"-separated part is the company code; each value
	 * is a Bundle for one order item. Row listeners change these inner Bundles, and onClick passes
	 * them to addPedidoProd.
	 */
	private Bundle pedidoProds = null;
	
	private PedidoProdutoCatalogoItens pedidoProdutoCatalogoItens = null;
	
	private DataBaseManager dbC = null;
	
	private int cdpedido;
	
	private Calculo calc = null;
	
	/**
	 * One helper per product code; if two entries share a product code, the later row's helper
	 * replaces the earlier one.
	 */
	private Map<Integer, UtilsCalculo> utilscalcList = null;
	
	
	/**
	 * Only non-null decoded photos are stored, and they are recycled in onDetachedFromWindow.
	 */
	private ArrayList<Bitmap> posBitmap = null;
	
	
	public PedidoProdutoCatalogoSelecQtUm(final Context context, DataBaseManager dbC, final Calculo calc, PedidoProdutoCatalogoItens pedidoProduto, int cdpedido, boolean utilizaTabPreco, boolean controlaEstoque, boolean bloquearProdutoSemEstoque, int fgprontaentrega, int cdtabelasubSelecionado) {
		
		super(context);
		this.context = context;
		this.dbC = dbC;
		this.fgprontaentrega = fgprontaentrega;
		this.cdtabelasubSelecionado = cdtabelasubSelecionado;
		
		this.utilizaTabPreco = utilizaTabPreco;
		
		this.controlaEstoque = controlaEstoque;
		this.bloquearProdutoSemEstoque = bloquearProdutoSemEstoque;
		
		posBitmap = new ArrayList<Bitmap>();
		
		// The layout must be set before findViewById below, or the table and buttons are not
		// found.
		setContentView(R.layout.pedido_catalogo_qt_produto);
		setTitle("Informe a qt. dos itens abaixo:");
		Log.v(TAG, "Entrou no dialog \"Informe a qt. dos itens abaixo:\"");
		
		pedidoProdutoCatalogoItens = pedidoProduto;
		this.calc = calc;
		
		this.cdpedido = cdpedido;
		
		TableLayout tableLayoutItens = (TableLayout) findViewById(R.id.tableLayoutItens);
		
		// Buscar os produtos selecionados:
		pedidoProds = pedidoProduto.getProdutosComQuatidadeUm();
		
		utilscalcList = new HashMap<Integer, UtilsCalculo>();
		
		cdprodutoQtEstoque = new HashMap<Integer, BigDecimal>();
		
		int indice = 0;
		
		// indice counts the rows built so far, so only the first row's quantity field takes focus.
		for (String key : pedidoProds.keySet()) {
		
			// Shadows the field on purpose: the listeners of this row capture and change only this
			// item's Bundle.
			final Bundle pedidoProds = this.pedidoProds.getBundle(key);
			
			// split takes a regex in which a bare "|" is an empty alternation, so it is quoted;
			// "3|45" gives ["3","45"] and company code 3.
			String[] splitKey = key.split(Pattern.quote("|"));
			
			int codigoEmpresa = UtilsValues.getIntegerValue(splitKey[0]);
			
			String nomeEmpresa = Utils.getStringColuna(dbC, codigoEmpresa, "TTEMPRESA", "IDFANTASIA", "CDEMPRESA");
			
			TableRow tableRow = new TableRow(tableLayoutItens.getContext());
			
			View catalogoProdutoListaLinha = View.inflate(this.context, R.layout.pedido_catalogo_qt_produto_linha, null);
		
			final TextView textViewPreco = (TextView) catalogoProdutoListaLinha.findViewById(R.id.textViewPreco);
			
			TextView textViewNmProduto = (TextView) catalogoProdutoListaLinha.findViewById(R.id.textViewNmProduto);
			
			/**
			 * Visualizar o estoque do produto
			 */
			final TextView textViewEstoque = (TextView) catalogoProdutoListaLinha.findViewById(R.id.textViewEstoque);
			
			final TextView textViewNmEmpresa = (TextView) catalogoProdutoListaLinha.findViewById(R.id.textViewNmEmpresa);
			
			final Spinner spinnerSubTabelaPreco = (Spinner) catalogoProdutoListaLinha.findViewById(R.id.spinnerSubTabelaPreco);
			
			textViewNmEmpresa.setText(nomeEmpresa);
			
			// The stored item total is shown first; setEditTextVlTotal replaces it once the helper
			// recalculates.
			BigDecimal precoFraca = BigDecimal.valueOf(pedidoProds.getDouble(PedidoProd.MNTOTALPROD));
			Object[] produtoArray = pedidoProduto.getProduto(pedidoProds.getInt(PedidoProd.CDPRODUTO), calc);
			
			final Produto produto = (Produto) produtoArray[0];
			final ProdutoBlob produtoBlob = (ProdutoBlob) produtoArray[1];
			
			textViewNmProduto.setText(produto.getNome());
			
			// Unit price after the sub-table adjustment, rounded up to two places, so 10.123
			// becomes 10.13. It is handed to the helper through getEditTextVlUnitarioVenda. A
			// missing sub-table code is passed as -1.
			final BigDecimal preco = calc.aplicarAjusteDaSubTabelaDePreco(dbC, pedidoProds.getInt(TabPrecoSub.CODIGO, -1), produto.getCodigo(), true).setScale(2, BigDecimal.ROUND_UP);
			
			textViewPreco.setText(precoFraca.toString());
			
			final EditText editTextQt = (EditText) catalogoProdutoListaLinha.findViewById(R.id.editTextQt);
			// Filled before the TextWatcher is added further down, so this first setText does not
			// start a recalculation.
			editTextQt.setText(String.valueOf(pedidoProds.getDouble(PedidoProd.QTVENDA)));
			
			final int cdproduto = pedidoProds.getInt(PedidoProd.CDPRODUTO);

			final UtilsCalculo utilscalc = new UtilsCalculo(this.context, dbC, spinnerSubTabelaPreco, cdproduto, calc);
			
			// Only the stock, spinner, quantity, unit price and total callbacks act. The row has
			// no box, unit or fraction fields, so those callbacks do nothing and
			// getEditTextQtCaixa returns null.
			utilscalc.setCalculaItensDoPedidoListener(new UtilsCalculo.CalculaItensDoPedidoListener() {
				
				@Override
				public void setTextViewVlVendaPorEmbalagem(String mnembalagemvol) {
				}
				
				@Override
				public void setTextViewUnidade(String unidadeProduto) {
				}
				
				@Override
				public void setTextViewQtVendaPorEmbalagem(String qtembalagem) {
				}
				
				@Override
				public void setTextViewEmbalagem(String idembalagem) {
				}
				
				@Override
				public void setEstoqueProduto(final String strEstoqueProduto, final int visible, BigDecimal qtEstoque) {
					textViewEstoque.setVisibility(visible);
					// INVISIBLE is turned into GONE so a hidden stock line leaves no empty space
					// in the row.
					if (visible == View.INVISIBLE) textViewEstoque.setVisibility(View.GONE);
					
					textViewEstoque.setText(strEstoqueProduto);
				}
				
				@Override
				public void setEnableSpinnerSubTabelaPreco(boolean mostrarSpinnerSubTabelaPreco) {
					spinnerSubTabelaPreco.setEnabled(mostrarSpinnerSubTabelaPreco);
				}
				
				@Override
				public EditText getEditTextQtCaixa() {
					return null;
				}
				
				@Override
				public EditText getEditTextQt() {
					return editTextQt;
				}
				
				@Override
				public void setEditTextVlUnitarioVenda(String mnvenda) {
					// A blank value is stored as 0 so the item never keeps an old unit price.
					if (mnvenda != null && !mnvenda.trim().isEmpty()) {
						pedidoProds.putDouble(PedidoProd.MNUNITVENDA, Double.parseDouble(mnvenda));
					} else {
						pedidoProds.putDouble(PedidoProd.MNUNITVENDA, 0);
					}
				}
				
				@Override
				public void setEditTextVlTotal(String mntotalString) {
					// The shown total and the total stored in the Bundle stay the same, and
					// addPedidoProd later receives that stored value.
					textViewPreco.setText(mntotalString);
					if (mntotalString != null && !mntotalString.trim().isEmpty()) {
						pedidoProds.putDouble(PedidoProd.MNTOTALPROD, Double.parseDouble(mntotalString));
					} else {
						pedidoProds.putDouble(PedidoProd.MNTOTALPROD, 0);
					}
				}
				
				@Override
				public void setEditTextValorFracao(String vlFracao) {
				}
				
				
				@Override
				public String getEditTextVlUnitarioVenda() {
					return preco.toString();
				}
			});
			
			utilscalc.setAlertNotify(new UtilsCalculo.AlertNotify() {
				
				@Override
				public void alert(String title, String mensagem) {
					alertPedidoProdutoCatalogoSelecQtUm(title, mensagem);
				}
			});
			
			utilscalc.setCdtabelasub(pedidoProds.getInt(TabPrecoSub.CODIGO, -1));
			
			spinnerSubTabelaPreco.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					Log.v("PedProdCatalagoDialog", "Spinner sub tabela de preço na posição " + position + ".");
					// The first position reloads the base unit price. atualizarConteudo is false
					// for about 1.5 s after a row's timer thread starts, so selections made in
					// that window ask the helper not to refresh the content. The total is
					// recalculated for every position.
					if (position == 0 && cdproduto != -1) {
						utilscalc.obterValorUnitProd(PedidoProdutoCatalogoSelecQtUm.this.dbC, cdproduto, atualizarConteudo);
					}
					utilscalc.calcularValorTotal(PedidoProdutoCatalogoSelecQtUm.this.dbC, cdproduto, false, true, true);
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
			
			// Starts the timer that controls atualizarConteudo. The flag is shared by all rows,
			// and each row starts its own thread.
			new NaoAtualizarContentTemp().start();
			
			
			try {
				
				// If the lookup throws, the error is only logged and the row stays usable with no
				// stock entry.
				BigDecimal qtEstoqueProduto = utilscalc.getEstoqueProduto(dbC, fgprontaentrega, produto.getCodigo(), false, controlaEstoque);
				
				cdprodutoQtEstoque.put(produto.getCodigo(), qtEstoqueProduto);
			} catch (Exception e) {
				Log.e(PedidoProdutoNovoEditarActivity.TAG, e.getMessage(), e);
			}
			
			editTextQt.addTextChangedListener(new TextWatcher() {
				
				private boolean editando = false;
				
				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
				
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
				
				@Override
				public void afterTextChanged(Editable arg0) {
					// editando stops a nested afterTextChanged, raised while this one is running,
					// from recalculating a second time.
					if (!editando) { editando = !editando;
						
						utilscalc.calcularValorTotal(PedidoProdutoCatalogoSelecQtUm.this.dbC, produto.getCodigo(), false, true);
						
						String qtString = utilscalc.getCalculaItensDoPedidoListener().getEditTextQt().getText().toString();
						
						BigDecimal qtd = BigDecimal.ONE;
						
						// An empty field or a lone "." counts as quantity 1. "2.345" is stored as
						// 2.35 because of ROUND_UP at two places.
						if (qtString != null && qtString.length() != 0 && !qtString.equals(".")) {
							qtd = new BigDecimal(qtString);
						}
						
						pedidoProds.putDouble(PedidoProd.QTVENDA, qtd.setScale(2, BigDecimal.ROUND_UP).doubleValue());
						
						editando = !editando;
					}
				}
			});

			
			final ImageView imageViewFotoProd = (ImageView) catalogoProdutoListaLinha.findViewById(R.id.imageViewFotoProd);
			
			String mncaminho = produtoBlob.getMncaminho();
			
			final File arquivoImagem;
			
			if (mncaminho != null && !mncaminho.trim().isEmpty()) arquivoImagem = new File(mncaminho);
			else arquivoImagem = null;
			
			// A photo is decoded only when the path is not blank and names an existing regular
			// file; otherwise the camera placeholder is shown.
			if (arquivoImagem != null && arquivoImagem.exists() && arquivoImagem.isFile()) {
				
				Bitmap imagem;
				
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					
					options.inDither = false; 					// Disable Dithering mode
					// Each dimension is decoded at one eighth, which cuts memory to about 1/64 of
					// the full image.
					options.inSampleSize = 8; 					// Decode at 1/8 of the original size
					options.inPurgeable = true; 				// Tell to gc that whether it needs free memory, the Bitmap can be cleared
					options.inInputShareable = true; 			// Allow the bitmap to share the input data
					options.outHeight = 84;
					options.outWidth = 84;
					
					options.inScaled = true;
					
					
					// The stream is closed in finally, so it is released even when decoding
					// throws.
					FileInputStream fisImagem = new FileInputStream(arquivoImagem);
					try {
						imagem = BitmapFactory.decodeStream(fisImagem, new Rect(), options);
					} finally {
						fisImagem.close();
					}
					
					Log.d("PedidoProdutoCatalogo", "Put bitmap file: " + mncaminho);
						
					imageViewFotoProd.setImageBitmap(imagem);
					
					// decodeStream can return null; the view is then left empty and nothing is
					// kept for recycling.
					if (imagem != null) posBitmap.add(imagem);
					
					imageViewFotoProd.setScaleType(ImageView.ScaleType.FIT_CENTER);
				} catch (Exception e) {
					Log.e("PedidoProdutoCatalogo", e.getMessage(), e);
					imageViewFotoProd.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imageViewFotoProd.setImageResource(R.drawable.ic_alert_warning);
				}
							
			} else {
				imageViewFotoProd.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageViewFotoProd.setImageResource(R.drawable.ic_image_photo_camera);
			}
			
			tableRow.addView(catalogoProdutoListaLinha);

			tableLayoutItens.addView(tableRow);
			
			if (indice == 0) {
				editTextQt.requestFocus();
			}
			
			// Keyed by the same product code that onClick reads from each Bundle to find this
			// row's helper.
			utilscalcList.put(pedidoProds.getInt(PedidoProd.CDPRODUTO), utilscalc);
			
			indice++;
		}
		
			
		Button buttonOk = (Button) findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(this);
		
		Button buttonAgendaCancelar = (Button) findViewById(R.id.buttonAgendaCancelar);
		buttonAgendaCancelar.setOnClickListener(this);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		dismiss();
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		recycleAllBitmap();
	}
	
	private void recycleAllBitmap() {
		
		Log.d("PedidoProdutoCatalogo", "Recycle bitmap from dialog...");
		
		for (int i = 0, size = posBitmap.size(); i < size; i++) {
			posBitmap.get(i).recycle();
		}
	}
	
	/**
	 * Keeps atualizarConteudo false for 1500 ms and then sets it to true. An interrupted sleep is
	 * logged and still sets the flag to true.
	 */
	public class NaoAtualizarContentTemp extends Thread {
		@Override
		public void run() {
			atualizarConteudo = false;
				try {
					sleep(1500);
				} catch (InterruptedException e) {
					Log.e(PedidoProdutoNovoEditarActivity.TAG, e.getMessage(), e);
				}
				atualizarConteudo = true;
			}
	}	
	
	/**
	 * Called once after every entry has been added, with the order code given to the constructor
	 * and a delay of 0.
	 */
	public abstract void editarPedidoPedidoProdutoCatalogoSelecQtUm(final int cdpedido, final int msec);
	/**
	 * Shows alerts from the row helpers and the error message from onClick.
	 */
	public abstract void alertPedidoProdutoCatalogoSelecQtUm(final String title, final String mensagem);
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonOk: { Log.v("PedProdCatalogoSelQtUm", "Clicou no botão ok.");
			try {
				
				for (String key : pedidoProds.keySet()) {
					
					Bundle pedidoProds = this.pedidoProds.getBundle(key);
					String[] splitKey = key.split(Pattern.quote("|"));
					
					int codigoEmpresa = UtilsValues.getIntegerValue(splitKey[0]);
					pedidoProdutoCatalogoItens.setCdempresa(UtilsValues.getIntegerValue(splitKey[0]));
					
					// Items can belong to different companies, so the calculation is set to this
					// entry's company before its prices and discounts are checked.
					calc.recalcular(dbC, calc.getCdcliente(), codigoEmpresa, calc.getCdestado(), calc.getCdcondicaopgto());
					
					// An entry without a helper skips the discount check but is still added below.
					if (utilscalcList.containsKey(pedidoProds.getInt(PedidoProd.CDPRODUTO))) {
					
						UtilsCalculo utilscalc = utilscalcList.get(pedidoProds.getInt(PedidoProd.CDPRODUTO));
					
						PedidoProd pedidoProd = new PedidoProd();
						int cdpedido = pedidoProdutoCatalogoItens.getCdpedido();
				
						if (cdpedido != 0) pedidoProd.setCdpedido(cdpedido);
						
						boolean verifyOk;
				
						BigDecimal estoqueProduto = BigDecimal.ZERO;
						BigDecimal quantidade = BigDecimal.ZERO;
				
						// The unit price is reloaded without refreshing the content, and only for
						// products whose stock is known.
						if (cdprodutoQtEstoque.containsKey(pedidoProds.getInt(PedidoProd.CDPRODUTO))) {
							estoqueProduto = cdprodutoQtEstoque.get(pedidoProds.getInt(PedidoProd.CDPRODUTO));
							quantidade = new BigDecimal(pedidoProds.getDouble(PedidoProd.QTVENDA));
							utilscalc.obterValorUnitProd(dbC, pedidoProds.getInt(PedidoProd.CDPRODUTO), false);
						}
				
						// -1 unless the item Bundle has a sub-table key; in that case the
						// sub-table currently held by the helper is used.
						int cdtabelasubSelecionado = -1;

						if (pedidoProds.containsKey(PedidoProd.CDTABELASUB)) {
							cdtabelasubSelecionado = utilscalc.getCdtabelasub();
						}

						// checkDescontos fills pedidoProd. A false result stops the loop and
						// leaves the dialog open, and items added in earlier passes of this loop
						// stay added.
						verifyOk = utilscalc.checkDescontos(dbC, pedidoProd, pedidoProds.getInt(PedidoProd.CDPRODUTO), true, utilizaTabPreco, fgprontaentrega, estoqueProduto, cdtabelasubSelecionado, controlaEstoque, bloquearProdutoSemEstoque, 0);
				
						if (!verifyOk) return;
					
						// Copies the original unit price worked out during the check into the item
						// before it is added.
						pedidoProds.putDouble(PedidoProd.MNUNITVENDAORIG, pedidoProd.getMnunitvendaorig());
					}
					
					// The cdpedido used here is the constructor's field, not the catalog value
					// read inside the block above. A false result stops the loop in the same way
					// as a failed check.
					if (!pedidoProdutoCatalogoItens.addPedidoProd(pedidoProds.getInt(PedidoProd.CDPRODUTO), pedidoProds, calc, cdpedido)) {
						return;
					}
				}
				
				// Reached only after every entry has passed its check and been added.
				editarPedidoPedidoProdutoCatalogoSelecQtUm(cdpedido, 0);
				
				dismiss();
			} catch (Exception e) {
				Log.e("PedidoProdutoCatalogo", e.getMessage(), e);
				alertPedidoProdutoCatalogoSelecQtUm("Erro:", "Não foi possível abrir um novo pedido.");
			}
		break; }
		
		case R.id.buttonAgendaCancelar: {
				// Cancel closes the dialog without adding anything. Quantity and price changes
				// already written to the item Bundles are not reset.
				Log.v("PedProdCatalogoSelQtUm", "Clicou no botão cancelar."); dismiss();
		break; }
		}
	}
}
