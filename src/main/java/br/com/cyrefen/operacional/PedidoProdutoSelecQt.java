/*
 * Shows the items of one order as editable rows, one per item, so the user can change their
 * quantities and save them. When somenteQtComUmItem is set, only items whose quantity is 1 are
 * shown. The constructor runs one joined query and builds each row. Each row gets its own
 * UtilsCalculo, wired through a listener to that row's views and to a PedidoProd copy of the item,
 * and a quantity watcher recalculates through it as the user types. On OK, each item's discount is
 * checked again, the item is written back and logged, and then the subclass's editarSelecQt runs
 * before the dialog closes. Photo bitmaps decoded for the rows are kept and recycled when the
 * dialog leaves the window.
 */
package br.com.cyrefen.operacional;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.cyrefen.R;
import br.com.cyrefen.bean.PedidoLog;
import br.com.cyrefen.bean.PedidoProd;
import br.com.cyrefen.bean.Produto;
import br.com.cyrefen.bean.ProdutoBlob;
import br.com.cyrefen.database.DataBaseManager;
import br.com.zenvatec.androidtools.dbhelper.EntityManager;
import br.com.zenvatec.androidtools.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class PedidoProdutoSelecQt extends Dialog implements View.OnClickListener {

	private Context context;
	private Handler handler;
	
	/**
	 * Only bitmaps that decoded to non-null are added here, so recycleAllBitmap frees exactly what
	 * this dialog created.
	 */
	private ArrayList<Bitmap> posBitmap = null;
	private DataBaseManager dbC = null;
	/**
	 * Free stock per product code, read once while the rows are built. A product has no entry if
	 * getEstoqueProduto threw for it, and the OK handler then uses zero.
	 */
	private Map<Integer, BigDecimal> cdprodutoQtEstoque = null;
	
	private Calculo calc;
	
	private int cdpedido;

	/**
	 * Keyed by product code. If a product appears on two items of the order, the later row's
	 * calculator replaces the earlier one here, while both PedidoProd entries stay in pedidoProd.
	 */
	private Map<Integer, UtilsCalculo> utilscalcList;
	
	private boolean utilizaTabPreco = false;
	private boolean controlaEstoque = false;
	private boolean bloquearProdutoSemEstoque = true;
	private int fgprontaentrega;
	/**
	 * One entry per loaded row, in the query's item-number order. The OK handler walks this list
	 * to save the items.
	 */
	private ArrayList<PedidoProd> pedidoProd = null;

	public static final String TAG = "PedidoProdutoSelecQt";
	
	public PedidoProdutoSelecQt(final Context context, DataBaseManager db, Calculo calc, final int cdpedido, 
			boolean utilizaTabPreco, boolean controlaEstoque, boolean bloquearProdutoSemEstoque, final int fgprontaentrega, boolean somenteQtComUmItem) {
		super(context);

		this.context = context;
		this.dbC = db;
		this.fgprontaentrega = fgprontaentrega;
		
		handler = new Handler();
		
		this.utilizaTabPreco = utilizaTabPreco;
		this.controlaEstoque = controlaEstoque;
		this.bloquearProdutoSemEstoque = bloquearProdutoSemEstoque;
		this.posBitmap = new ArrayList<Bitmap>();
		
		setContentView(R.layout.pedido_catalogo_qt_produto);
		setTitle("Informe a qt. dos itens abaixo:");
		Log.v(TAG, "Entrou no dialog \"Informe a qt. dos itens abaixo:\"");
		
		this.calc=calc;

		this.cdpedido = cdpedido;

		final TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayoutItens);
		
		utilscalcList = new HashMap<Integer, UtilsCalculo>();
		cdprodutoQtEstoque = new HashMap<Integer, BigDecimal>();
		pedidoProd = new ArrayList<PedidoProd>();
		
		EntityManager em = new EntityManager(db);
		try {
			// Column indexes read below: 0 product code, 1 total, 2 unit price, 3 quantity, 4
			// product id, 5 name, 6 image path (from the subquery), 7 item code, 8 sub-table. The
			// WHERE clause adds the quantity = 1 filter only when somenteQtComUmItem is true.
			Cursor c = em.getCursor(PedidoProd.TABELA + " PP INNER JOIN " + Produto.TABELA + " P ON PP." + PedidoProd.CDPRODUTO + "=" + "P." + Produto.CODIGO,
					new String[] {"PP." + PedidoProd.CDPRODUTO, "PP." + PedidoProd.MNTOTALPROD, "PP." + PedidoProd.MNUNITVENDA, "PP." + PedidoProd.QTVENDA, "P." + Produto.ID, "P." + Produto.NOME, "(SELECT PB." + ProdutoBlob.MNCAMINHO + " FROM " + ProdutoBlob.TABELA + " PB WHERE PB." + ProdutoBlob.CDPRODUTO + "=P." + Produto.CODIGO + ") as " + ProdutoBlob.MNCAMINHO, "PP." + PedidoProd.CODIGO, "PP." + PedidoProd.CDTABELASUB },
					"PP." + PedidoProd.CDPEDIDO + "="+cdpedido + (somenteQtComUmItem ? " and PP." + PedidoProd.QTVENDA + "=1" : ""), "PP." + PedidoProd.NRITEM);
			
			// On an empty result, dismiss is posted to the handler rather than called directly, so
			// it runs after the constructor has returned.
			if (c.getCount() != 0) {
				c.moveToFirst();
				int linha = 0;
				do {
					final TableRow tableLayoutRow = new TableRow(tableLayout.getContext());
					View view = View.inflate(this.context, R.layout.pedido_catalogo_qt_produto_linha, null);
					
					final TextView textViewPreco =  (TextView) view.findViewById(R.id.textViewPreco);
					final TextView textViewPrecoTotal =  (TextView) view.findViewById(R.id.textViewPrecoTotal);
					TextView textViewNmProduto =  (TextView) view.findViewById(R.id.textViewNmProduto);
					final TextView textViewEstoque =  (TextView) view.findViewById(R.id.textViewEstoque);
					
					BigDecimal mnTotal = BigDecimal.valueOf(c.getDouble(1));
					BigDecimal mnUnit = BigDecimal.valueOf(c.getDouble(2));
					
					textViewPreco.setText(mnUnit.toString());
					textViewPrecoTotal.setText(mnTotal.toString());
					
					// Holds only the fields set here and the ones the listener and the OK handler
					// set later; it is this object that gets written back to the table.
					final PedidoProd pedidoprod = new PedidoProd();
					pedidoprod.setCdpedido(cdpedido);
					pedidoprod.setCodigo(c.getInt(7));
					textViewNmProduto.setText(c.getString(5));
					
					final EditText editTextQt =  (EditText) view.findViewById(R.id.editTextQt);
					double d = c.getDouble(3); 
					editTextQt.setText(String.valueOf(d));
					pedidoprod.setQtvenda(d);
					
					final int cdproduto = c.getInt(0);
					pedidoprod.setCdproduto(cdproduto);
					pedidoprod.setMnunitvenda(c.getDouble(2));
					pedidoprod.setCdtabelasub(c.getInt(8));

					final UtilsCalculo utilscalc = new UtilsCalculo(this.context, dbC, cdproduto, calc);
					utilscalc.setCalculaItensDoPedidoListener(new UtilsCalculo.CalculaItensDoPedidoListener() {
						
						@Override
						public void setEstoqueProduto(String inf, int visibilidade, BigDecimal qtEstoque) {
							// Colours the text after the first '/' blue; for example, "10/4"
							// leaves "10/" plain and colours "4". Text without a slash is shown
							// uncoloured.
							int indexBarra = inf.indexOf('/');
							
							Spannable wordToSpan = new SpannableString(inf);
							if (indexBarra != -1) {
								ForegroundColorSpan fcs1 = new ForegroundColorSpan(Color.BLUE);
								wordToSpan.setSpan(fcs1, indexBarra+1, inf.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
							textViewEstoque.setVisibility(visibilidade);
							textViewEstoque.setText(wordToSpan);
						}
						
						@Override
						public void setEnableSpinnerSubTabelaPreco(boolean inf) {}
						
						@Override
						public EditText getEditTextQtCaixa() {return null;}
						
						@Override
						public EditText getEditTextQt() {
							return editTextQt;
						}
						
						// The calculator pushes the new total here. Null or blank text stores 0,
						// and any other text must parse as a double.
						@Override
						public void setEditTextVlTotal(String inf) {
							textViewPrecoTotal.setText(inf);
							if (inf != null && !inf.trim().isEmpty()) {
								pedidoprod.setMntotalprod(Double.parseDouble(inf));
							} else {
								pedidoprod.setMntotalprod(0D);
							}
						}
						
						@Override
						public String getEditTextVlUnitarioVenda() {
							return String.valueOf(pedidoprod.getMnunitvenda());
						}
						
						@Override
						public void setEditTextVlUnitarioVenda(String inf) {
							if (inf != null && !inf.trim().isEmpty()) {
								pedidoprod.setMnunitvenda(Double.parseDouble(inf));
							} else {
								pedidoprod.setMnunitvenda(0D);
							}
						}
						
						@Override
						public void setEditTextValorFracao(String inf) {}
						
						@Override
						public void setTextViewVlVendaPorEmbalagem(String inf) {}
						
						@Override
						public void setTextViewUnidade(String inf) {}
						
						@Override
						public void setTextViewQtVendaPorEmbalagem(String inf) {}
						
						@Override
						public void setTextViewEmbalagem(String inf) {}
					});
					// Alerts raised by the calculator go to the subclass's alertPedidoSelecQt.
					utilscalc.setAlertNotify(new UtilsCalculo.AlertNotify() {
						
						@Override
						public void alert(String titulo, String mensagem) {
							alertPedidoSelecQt(titulo, mensagem);
						}
					});
					pedidoProd.add(pedidoprod);
					BigDecimal qtLivre2;
					// A failed stock lookup is only logged, and the product then has no entry in
					// cdprodutoQtEstoque.
					try {
						qtLivre2 = utilscalc.getEstoqueProduto(db, fgprontaentrega, cdproduto, false, controlaEstoque);
						cdprodutoQtEstoque.put(cdproduto, qtLivre2);
					} catch (Exception e1) {
						Log.e(TAG, e1.getMessage(), e1);
					}	
					
				    TextWatcher watcherEditTextQt = new TextWatcher() {
						
						// Guards against re-entry in case calcularValorTotal changes the quantity
						// text and fires afterTextChanged again.
						private boolean editando = false;

				        @Override
				        public void afterTextChanged(Editable s) {

				        	if(!editando){
				        		editando = true;
								utilscalc.calcularValorTotal(dbC, -1, false, true);
								String quantValue = utilscalc.getCalculaItensDoPedidoListener().getEditTextQt().getText().toString();
				        		// An empty field counts as quantity 1. Text that BigDecimal cannot
				        		// parse, such as "1,5" or "-", leaves the item's quantity
				        		// unchanged.
				        		if(quantValue == null || quantValue.length() == 0){
				        			quantValue = BigDecimal.ONE.toString();
				        		}
				        		BigDecimal qtvenda;
				        		try {
				        			qtvenda = new BigDecimal(quantValue);
				        		} catch (NumberFormatException e) {
				        			editando = false;
				        			return;
				        		}
				        		// Rounds away from zero to two decimals; for example, 1.231
				        		// becomes 1.24.
				        		pedidoprod.setQtvenda(qtvenda.setScale(2, BigDecimal.ROUND_UP).doubleValue());
				        		editando = false;
				        		
				        	}
				        	
				        }

				        @Override
				        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				        @Override
				        public void onTextChanged(CharSequence s, int start, int before, int count) {}
				    };
					
					editTextQt.addTextChangedListener(watcherEditTextQt);

					final ImageView imageViewProduto = ( ImageView ) view.findViewById(R.id.imageViewFotoProd);
					File file = null;
					// Obter o valor do banco de dados do caminho onde esta o arquivo da imagem
					String mnCaminhoArquivo = c.getString(6);
		
					// Identificar se tem arquivo no caminho
					if ( mnCaminhoArquivo != null && !mnCaminhoArquivo.trim().isEmpty() ) {
		
						// Obter o objeto file
						file = new File(mnCaminhoArquivo);
		
					}
		
					// Se existir o arquivo carregar ele
					if ( file != null && file.exists() && file.isFile() ) {
		
						// Obter o arquivo no formato de bitmap
						try {
		
							BitmapFactory.Options bmOptions = new BitmapFactory.Options();
						    bmOptions.inDither = false;                     //Disable Dithering mode
							// Decodes at one eighth of the width and height; for example, an
							// 800x640 photo becomes 100x80, which keeps the thumbnails small.
							bmOptions.inSampleSize = 8;
							
							bmOptions.inPurgeable = true; 
						    bmOptions.inInputShareable = true;
						    bmOptions.outHeight = 84;
						    bmOptions.outWidth = 84;
						    bmOptions.inScaled = true;
							
							FileInputStream fis = new FileInputStream(file);
							Bitmap bitmap;
							try {
								// The finally block closes the stream even when the decode throws.
								// A null result still reaches setImageBitmap, but it is not kept
								// in posBitmap.
								bitmap = BitmapFactory.decodeStream(fis, new Rect(), bmOptions);
							} finally {
								fis.close();
							}
							
							Log.d(TAG, "Put bitmap file: " + mnCaminhoArquivo);
							// Carregar a imagem no layout
							imageViewProduto.setImageBitmap( bitmap );
							if (bitmap != null) {
								posBitmap.add(bitmap);
							}
							imageViewProduto.setScaleType(ImageView.ScaleType.FIT_CENTER);
						} catch ( Exception e ) {
							Log.e(TAG, e.getMessage(), e);
							imageViewProduto.setScaleType(ImageView.ScaleType.FIT_CENTER);
							imageViewProduto.setImageResource(R.drawable.ic_alert_warning);
						}
						
					} else {
						imageViewProduto.setScaleType(ImageView.ScaleType.FIT_CENTER);
						imageViewProduto.setImageResource(R.drawable.ic_image_photo_camera);
					}
		
					tableLayoutRow.addView(view);
					tableLayout.addView(tableLayoutRow);
					
					// Gives focus to the first row's quantity field.
					if(linha == 0){
						editTextQt.requestFocus();
					}
					
					// Registers the calculator so the OK handler can check this product's
					// discount.
					utilscalcList.put(pedidoprod.getCdproduto(), utilscalc);
					
					linha++;
					
				} while (c.moveToNext());
			} else {
				Utils.alert(context, "Nenhum produto com unidade única adicionada.");
				this.handler.post(new Thread() {
					@Override
					public void run() {
						dismiss();
					}
				});
			}
			c.close();
		} catch (Throwable e) {
			// Any failure while the rows are being built is logged, alerted and followed by a
			// posted dismiss, just as for an empty result.
			Log.e(PedidoNovoEditarActivity.TAG,e.getMessage(),e);
			Utils.alert(context, "Erro ao carregar os itens do pedido.");
			this.handler.post(new Thread() {
				@Override
				public void run() {
					dismiss();
				}
			});
		}
		
		( ( Button ) findViewById(R.id.buttonOk) ).setOnClickListener(this);
		( ( Button ) findViewById(R.id.buttonAgendaCancelar) ).setOnClickListener(this);
		
	}
	
	/**
	 * Dismisses even when super.onBackPressed has not cancelled, for example when the dialog is
	 * not cancelable.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		dismiss();
	}
	
	/**
	 * Subclasses show alerts from the calculator and from save errors. editarSelecQt is called
	 * once after all items are saved, with the order code and 0.
	 */
	public abstract void alertPedidoSelecQt(String titulo, String mensagem);
	public abstract void editarSelecQt(int cdpedidoVenda, int cdproduto);
	
	/**
	 * After this call the bitmaps are recycled, so the rows' image views must no longer be drawn.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		recycleAllBitmap();
	}
	
	private void recycleAllBitmap(){
		Log.d("PedidoProdutoCatalogo", "Recycle bitmap from dialog...");
		int len = posBitmap.size();
		for (int i = 0; i < len; i++) {
			posBitmap.get(i).recycle();
		}
	}

	@Override
	public void onClick(View v) {

		switch ( v.getId() ) {
		case R.id.buttonOk :
			
			Log.v(TAG, "Clicou no botão ok.");
			try {
				
				// The loop stops at the first item that fails checkDescontos and leaves the dialog
				// open; items earlier in the list have already been updated and logged.
				int len = pedidoProd.size();
				for (int i = 0; i < len; i++) {
					PedidoProd prod = pedidoProd.get(i);
					if(utilscalcList.containsKey(prod.getCdproduto())){
						
						UtilsCalculo utilsCalculo = utilscalcList.get(prod.getCdproduto());
	
						// A scratch item that checkDescontos fills; only its discount is copied
						// onto the saved item.
						PedidoProd pp = new PedidoProd();
						utilsCalculo.obterValorUnitProd(dbC, prod.getCdproduto(), false);
						
						int codigo = prod.getCdpedido();
						if (codigo != 0) {
							pp.setCdpedido(codigo);
						}
	
						// Uses zero stock when the lookup failed while the rows were built.
						BigDecimal qtEstoque = BigDecimal.ZERO;
						if(cdprodutoQtEstoque.containsKey(prod.getCdproduto())){
							qtEstoque = cdprodutoQtEstoque.get(prod.getCdproduto());
						}
						
						// -1 is passed when the item carries no sub-table value (the item without a
						// table is saved with 0).
						int nrtabelasub = (prod.getAsContentValues().containsKey(PedidoProd.CDTABELASUB) && prod.getCdtabelasub() > 0 ? prod.getCdtabelasub() : -1);
						// Passes the stock and store flags given to the constructor, so the same
						// limits apply as when the item was first priced.
						if (!utilsCalculo.checkDescontos(dbC, pp, prod.getCdproduto(), true, utilizaTabPreco, fgprontaentrega, qtEstoque, nrtabelasub, controlaEstoque, bloquearProdutoSemEstoque, 0)) {	      				
	      					return;
	      				}
						// O desconto validado vale para a quantidade nova.
						prod.setMndesconto(pp.getMndesconto());
					}

					EntityManager em = new EntityManager(dbC);
					try {
						// Updates the row by item code. A failure is only logged, and the loop
						// still logs this item and moves on to the next.
						em.update(PedidoProd.TABELA, prod.getAsContentValues(), PedidoProd.CODIGO + "=" + prod.getCodigo());
					} catch (Throwable e) {
						Log.e(TAG,e.getMessage(),e);
					}
					
					PedidoLog pedidoLog = new PedidoLog();
					pedidoLog.logPedido(prod, 2);
					
				}
				
				// Runs only after every item has passed and been processed.
				editarSelecQt(cdpedido, 0);
				dismiss();
				
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				alertPedidoSelecQt("Erro:", "Erro ao atualizar as quantidades.");
			}
			break;

		case R.id.buttonAgendaCancelar :
			Log.v(TAG, "Clicou no botão cancelar.");
			dismiss();
			break;
			
		default:
			break;
		}
	}
	
}
