/*
 * Shows a product catalog as a swipeable photo gallery in which each page displays one product's
 * photo, price, NCM and barcode text and badges, and a double tap on the photo opens a dialog that
 * adds the product to an order. onCreate loads the filters and order state from the Intent extras
 * or the saved Bundle and builds a PedidoProdutoCatalogoItens that holds the item selection. That
 * object is handed to MyPagerAdapter, which asks it for the product at each position and decodes
 * photos in a background task. The order row is created by gerarPedido the first time the dialog
 * needs an order code. Going back writes a changed slideshow speed to AdmData and reopens
 * PedidoProdutoCatalogo with all state packed into the Intent.
 */
package br.com.cyrefen.operacional;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.cyrefen.R;
import br.com.cyrefen.bean.BeanFactory;
import br.com.cyrefen.bean.Endereco;
import br.com.cyrefen.bean.Ncm;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.bean.PedidoProd;
import br.com.cyrefen.bean.Produto;
import br.com.cyrefen.bean.ProdutoBlob;
import br.com.cyrefen.bean.Vendedor;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.printer.PrintViewDialog;
import br.com.cyrefen.sistema.AdmData;
import br.com.cyrefen.sistema.TimeOut;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.utils.PersistMap;
import br.com.zenvatec.androidtools.views.RecyclableImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

public class PedidoProdutoCatalogoGallery extends FragmentActivity {

	public static final String TAG = "PedProdCatalogoGallery";
	private int cdempresa = 0;
	private Object cdclasse;
	private int cdcliente = 0;
	private int cdagenda = 0;//pode não vir nada aqui
	private int cdvendedor;
	private int cdestado = 0;
	private int cdcondicaopgto;
	private int fgprontaentrega;
	private int fgprocerp;
	private int cdpedido;
	
	/**
	 * Order type used when a new order is created; -1 means none was passed, and gerarPedido then
	 * stores type 0.
	 */
	private int pedidoPadraoCod = -1;
	/**
	 * Set in onCreate when no user code is logged in (property missing or "0"); it lifts the
	 * printed-order and ERP-status limits in gerarPedido, insertUpdatePedido and the order button.
	 */
	private boolean userMaster = false;
	/**
	 * Comes from the AdmData setting, which defaults to "1" (block); it is passed on to the
	 * quantity dialogs.
	 */
	private boolean bloquearProdutoSemEstoque = true;
	private String stringLocalizarProduto = null;
	private int nrordemapresenta = 0;
	/**
	 * Value range filters passed to every count and product lookup; onSaveInstanceState keeps them
	 * only when greater than zero, and onCreate reads them back with default 0.
	 */
	private double mnmax = 0;
	private double mnmin = 0;	
	/**
	 * Set by the product dialog callback and copied into the order by gerarPedido only when
	 * positive.
	 */
	private int cdvendaprovdesc;
	private int cdclienteClasseVirtual = 0;
	
	private ViewPager galleryFoto;
	private DataBaseManager db = null;
	private MyPagerAdapter pagerAdapter = null;
	private Context context = null;
	private Calculo calc = null;
	private boolean utilizaTabPreco;
	private boolean controlaEstoque;
	
	/**
	 * Selected price subtable; 0 means none, so prices show the base sale value, and gerarPedido
	 * refuses to run while it is 0 if price tables are in use.
	 */
	private int cdtabelasubSelecionado;
	private SeekBar seekBarVelocidadeSlide;
	private Handler handlerGal = null;
	private ImageButton imageButtonSlideShow;
	private Bundle cdprodutocdtipopedido;
	/**
	 * Printed-order flags, both defaulting to 2; fgpedimpresso 1 together with fgaltpedimp 2
	 * disables order editing for non-master users.
	 */
	private int fgpedimpresso = 2;
	private int fgaltpedimp = 2;
	private int fgvendedorfuncao;
	private TimeOut timeout;
	/**
	 * Used only as a Runnable posted to handlerGal, so its run executes on the main thread and may
	 * touch the pager and button; it advances one page per call.
	 */
	Thread slideapp = new Thread() {
		public void run() {
			int maxCount = pagerAdapter.getCount() - 1;
			int position = galleryFoto.getCurrentItem();
			
			// On the last page it clears showSlide, which makes the loop in slideShow exit after
			// its current sleep, and restores the play icon.
			if(position >= maxCount) {
				showSlide = false;
				
				imageButtonSlideShow.setImageResource(R.drawable.ic_action_play_padding);
				
				Utils.toastDC(context, "Fim da apresentação automática.", Toast.LENGTH_LONG).show();
			} else {
				galleryFoto.setCurrentItem(position + 1);
			}
		}
	};
	/**
	 * Read by the slideshow loop thread and written on the main thread; toggled only through
	 * slideShow and reset by slideapp at the last page.
	 */
	private boolean showSlide = false;
	/**
	 * Seconds between automatic page changes, 1 to 5; velocidadeSlideDefinidoNoAdmData keeps the
	 * starting value so onBackPressed writes the setting only when the user changed it.
	 */
	private int velocidadeSlide;
	private int velocidadeSlideDefinidoNoAdmData;	
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, otherwise the
		// indeterminate progress indicator used by progressBar cannot be shown.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		context = this;
		handlerGal = new Handler();
		timeout = TimeOut.getInstancia(this);
		
		setContentView(R.layout.pedido_catalogo_gallery);
		
		// A logged user supplies the seller code and function; with no user the screen runs as
		// master with cdvendedor and fgvendedorfuncao left at 0.
		String idVendedor = System.getProperty("codUsuarioLogado");
		if(idVendedor != null && !"0".equals(idVendedor)) {
			cdvendedor = Integer.parseInt(System.getProperty("codVendedorLogado"));
			fgvendedorfuncao = Integer.parseInt(System.getProperty("fgVendedorFuncao"));
		} else {
			userMaster = true;
		}
		
		galleryFoto = (ViewPager)findViewById(R.id.galleryFoto);

		Intent intentCall = getIntent();
		
		utilizaTabPreco = intentCall.getBooleanExtra("utilizaTabPreco", false);
		controlaEstoque = intentCall.getBooleanExtra("controlaEstoque", false);
	
		db = DataBaseManager.getDb();

		// The class filter may be an Integer, a String or a String array, so it is held as Object
		// and written back by type in onBackPressed and onSaveInstanceState.
		if(intentCall.hasExtra("cdclasse")) {
			cdclasse = intentCall.getSerializableExtra("cdclasse");
			cdempresa = intentCall.getIntExtra("cdempresa", 0);
			cdestado = intentCall.getIntExtra("cdestado", 0);
		} else if(savedInstanceState != null) {
			cdclasse = savedInstanceState.getInt("cdclasse");
			cdempresa = savedInstanceState.getInt("cdempresa");
			cdestado = savedInstanceState.getInt("cdestado");
		}

		fgprontaentrega = intentCall.getIntExtra("fgprontaentrega", 0);	
		cdcliente = intentCall.getIntExtra("cdcliente", 0);		
		fgprocerp = intentCall.getIntExtra("fgprocerp", 0);		
		cdpedido = intentCall.getIntExtra("cdpedido", 0);
		cdcondicaopgto = intentCall.getIntExtra("cdcondicaopgto", 0);	
		//velocidade slide em segundos
		velocidadeSlideDefinidoNoAdmData = velocidadeSlide = intentCall.getIntExtra("velocidadeSlide", 3);
		pedidoPadraoCod = intentCall.getIntExtra("pedidoPadraoCod", -1);
		fgpedimpresso = intentCall.getIntExtra("fgpedimpresso", 2);
		fgaltpedimp = intentCall.getIntExtra("fgaltpedimp", 2);
		stringLocalizarProduto = intentCall.getStringExtra("stringLocalizarProduto");
		cdprodutocdtipopedido = intentCall.getBundleExtra("cdprodutocdtipopedido");
		nrordemapresenta = intentCall.getIntExtra("nrordemapresenta", 0);
		mnmax = intentCall.getDoubleExtra("mnmax", 0);
		mnmin = intentCall.getDoubleExtra("mnmin", 0);
		cdclienteClasseVirtual = intentCall.getIntExtra("cdclienteClasseVirtual", 0);
		
		// Setting stored as text: "1" blocks products without stock, any other value allows them.
		PersistMap persist = new PersistMap(db);
		String fgbloquearprodutosemestoque = persist.getValue(AdmData.FGBLOQUEARPRODUTOSEMESTOQUE, "1");
		if("1".equals(fgbloquearprodutosemestoque)) {
			bloquearProdutoSemEstoque = true;
		} else {
			bloquearProdutoSemEstoque = false;
		}		
		
		// After recreation the saved Bundle overrides the Intent; pedidoPadraoCod is the one value
		// taken from the Bundle only when the Intent did not supply it.
		if(savedInstanceState != null) {
			if(pedidoPadraoCod == -1) {
				pedidoPadraoCod = savedInstanceState.getInt("pedidoPadraoCod", -1);
			}
			if(savedInstanceState.containsKey("stringLocalizarProduto")) {
				stringLocalizarProduto = savedInstanceState.getString("stringLocalizarProduto");
			}
			// cdvendaprovdesc is loaded only in this branch, preferring the saved value and
			// falling back to the Intent extra.
			if(savedInstanceState.containsKey(Pedido.CDVENDAPROVDESC)) {
				cdvendaprovdesc = savedInstanceState.getInt(Pedido.CDVENDAPROVDESC);
			} else {
				cdvendaprovdesc = intentCall.getIntExtra(Pedido.CDVENDAPROVDESC, 0);
			}
			if(savedInstanceState.containsKey("cdprodutocdtipopedido")) {
				cdprodutocdtipopedido = savedInstanceState.getBundle("cdprodutocdtipopedido");
			}
			
			fgpedimpresso = savedInstanceState.getInt("fgpedimpresso", 2);
			fgaltpedimp = savedInstanceState.getInt("fgaltpedimp", 2);
			
			cdempresa = savedInstanceState.getInt("cdempresa", 0);
			cdclasse = savedInstanceState.getSerializable("cdclasse");
			cdtabelasubSelecionado = savedInstanceState.getInt("cdtabelasubSelecionado", 0);
			fgprontaentrega = savedInstanceState.getInt("fgprontaentrega", 0);
			fgprocerp = savedInstanceState.getInt("fgprocerp", 0);
			cdpedido = savedInstanceState.getInt("cdpedido", 0);
			cdcliente = savedInstanceState.getInt("cdcliente", 0);		
			cdcondicaopgto = savedInstanceState.getInt("cdcondicaopgto", 0);
			velocidadeSlide = savedInstanceState.getInt("velocidadeSlide", 0);
			velocidadeSlideDefinidoNoAdmData = savedInstanceState.getInt("velocidadeSlideDefinidoNoAdmData", 0);
			cdagenda = savedInstanceState.getInt("cdagenda", 0);
			cdvendedor = savedInstanceState.getInt("cdvendedor", 0);
			cdestado = savedInstanceState.getInt("cdestado", 0);
			fgvendedorfuncao = savedInstanceState.getInt("fgvendedorfuncao", 0);
			
			utilizaTabPreco = savedInstanceState.getBoolean("utilizaTabPreco", false);
			controlaEstoque = savedInstanceState.getBoolean("controlaEstoque", false);
			mnmax = savedInstanceState.getDouble("mnmax", 0);
			mnmin = savedInstanceState.getDouble("mnmin", 0);	
			cdclienteClasseVirtual = savedInstanceState.getInt("cdclienteClasseVirtual", 0);
			nrordemapresenta = savedInstanceState.getInt("nrordemapresenta", 0);
			savedInstanceState.putBoolean("utilizaTabPreco", utilizaTabPreco);
			savedInstanceState.putBoolean("", controlaEstoque);
		}		
				
		// Price calculation exists only when a company is known; with calc null each page shows
		// "0.00" as its price.
		if(cdempresa != 0) {
			calc = Calculo.getInstance(db, cdcliente, cdempresa, cdcondicaopgto, cdestado);
		}		
		
		// The anonymous subclass sends item alerts to this activity's dialog; restoring its state
		// right after rebuilds the selected items before the adapter first asks for pages.
		PedidoProdutoCatalogoItens pedidoProdutoCatalogoItens = new PedidoProdutoCatalogoItens(db, null, null, 
				cdpedido, fgprontaentrega, utilizaTabPreco, controlaEstoque, cdcliente, cdempresa, cdcondicaopgto, 
				cdtabelasubSelecionado) {
			@Override
			public void alertItens(String title, String message) {
				PedidoProdutoCatalogoGallery.this.alert(title, message);
			}
		};
		
		pedidoProdutoCatalogoItens.retaureState(savedInstanceState, intentCall);
		
		pagerAdapter = new MyPagerAdapter(this, pedidoProdutoCatalogoItens, cdclasse);	
		//informa o Adapter
		galleryFoto.setAdapter(pagerAdapter);
	
		// Reopens the gallery on the page that the caller passed, which is how a return from the
		// list keeps the position.
		if(intentCall.hasExtra("pos")) {
			galleryFoto.setCurrentItem(intentCall.getIntExtra("pos", 0));
		}
		
		if(intentCall.hasExtra("cdtabelasubSelecionado")) {
			cdtabelasubSelecionado = intentCall.getIntExtra("cdtabelasubSelecionado", 0);
		}

		imageButtonSlideShow = (ImageButton) findViewById(R.id.imageButtonSlideShow);
		imageButtonSlideShow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão passar as fotos automaticamente.");
				slideShow();
			}
		});
		
		ImageButton imageButtonPedido = (ImageButton) findViewById(R.id.imageButtonPedido);
		imageButtonPedido.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão pedido.");
				irParaTelaPedido();
			}
		});
		// Order-button limits apply only up to the plain seller function: master without an order
		// cannot open one, and neither can anyone when the ERP status is outside 0–1 or a
		// non-master faces a printed order that may not be altered.
		if(fgvendedorfuncao <= Vendedor.FGFUNCAO_VENDEDOR) {
			if(cdpedido == 0 && userMaster) {
				imageButtonPedido.setEnabled(false);
			}
			if((fgprocerp != 0 && fgprocerp != 1) || (fgpedimpresso == 1 && fgaltpedimp == 2 && !userMaster)) {
				imageButtonPedido.setEnabled(false);
			}
		}
		
		// A restored running slideshow is restarted by clearing the flag first, because slideShow
		// toggles it and would otherwise stop the show instead of starting it.
		if(savedInstanceState != null) {
			showSlide = savedInstanceState.getBoolean("showSlide", false);
			velocidadeSlide = savedInstanceState.getInt("velocidadeSlide", 3);
		} else {
			showSlide = false;	
		}
		
		if(showSlide) {
			showSlide = false;
			slideShow();
		}
		
		// The bar has five steps, 0 to 4, mapped to 5 down to 1 seconds, so moving right speeds
		// the slideshow up; for example a stored speed of 3 seconds puts the thumb on step 2.
		seekBarVelocidadeSlide = (SeekBar) findViewById(R.id.seekBarVelocidadeSlide);
		seekBarVelocidadeSlide.setMax(4);
		seekBarVelocidadeSlide.setProgress(converterIntVelocidadeSlidevelocidadeSlideTOSeekBar(velocidadeSlide));
		seekBarVelocidadeSlide.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The new speed is picked up by the running loop at its next sleep, so the current
				// wait finishes at the old speed.
				velocidadeSlide = converterIntVelocidadeSlideSeekBarTOvelocidadeSlide(progress);
					
				Log.i("SeekBar: ", String.valueOf(velocidadeSlide));
			}
		});
		
		// The agenda code from the Intent wins; the saved value is used only when the Intent gave
		// none.
		if(intentCall.getExtras().containsKey("AgendaActivity.cdagenda")) {
			cdagenda = intentCall.getExtras().getInt("AgendaActivity.cdagenda");
		}
		if(savedInstanceState != null && cdagenda == 0 && savedInstanceState.containsKey("AgendaActivity.cdagenda")) {
			cdagenda = savedInstanceState.getInt("AgendaActivity.cdagenda");
		}
	}
	
	@SuppressLint("InlinedApi")
	private void slideShow() {
		// Each call flips the state: starting spawns a loop thread, stopping only clears the flag
		// so the loop ends after its current sleep.
		showSlide = !showSlide;
		
		if(showSlide) {
			imageButtonSlideShow.setImageResource(R.drawable.ic_action_pause_padding);
			
			Utils.toastDC(this, "Iniciando apresentação automática.", Toast.LENGTH_LONG).show();
			
			// Background loop that posts one page change and then sleeps velocidadeSlide seconds,
			// for example 3 × 1000 = 3000 ms; the sleep's exception is swallowed so the loop just
			// continues.
			new Thread() {
				public void run() {
					while(showSlide) {
						handlerGal.post(slideapp);
						try {
							Thread.sleep(velocidadeSlide * 1000);
						} catch(Exception e) {}
					}
				}
			}.start();
		} else {
			imageButtonSlideShow.setImageResource(R.drawable.ic_action_play_padding);
			
			Utils.toastDC(this, "Apresentação automática parada.", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Every touch or key restarts the inactivity timeout shared through TimeOut.
	 */
	public void onUserInteraction() {
		super.onUserInteraction();
		timeout.reiniciar(this);
	}	

	@Override
	public void onBackPressed() {
		Log.v(TAG, "Clicou em voltar.");
		
		super.onBackPressed();
		
		// The speed is written only when it differs from the starting value; the update has no
		// where clause, so it is applied to every row of the AdmData table inside one transaction.
		if(velocidadeSlideDefinidoNoAdmData != velocidadeSlide) {
			SQLiteDatabase writableDatabase = null;
			try {
				writableDatabase = db.getWritableDatabase();
				writableDatabase.beginTransaction();
				AdmData data = new AdmData();
				data.setNrsegundosslides(velocidadeSlide);
				writableDatabase.update(AdmData.TABELA, data.getAsContentValues(), null, null);
				writableDatabase.setTransactionSuccessful();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				db.endTransaction(writableDatabase);
			}
		}

		// Rebuilds the list screen with the whole catalog state, including the selected items and
		// the adapter's position, then finishes so the gallery does not stay on the back stack.
		Intent intent = new Intent(this, PedidoProdutoCatalogo.class);
		pagerAdapter.getPedidoProdutoCatalogoItens().saveInstanceStateIntent(intent); 
		if(cdclasse != null) {
			if(cdclasse instanceof Integer) {
				intent.putExtra("cdclasse", (Integer) cdclasse);
			} else if(cdclasse instanceof String) {
				intent.putExtra("cdclasse", (String) cdclasse);
			} else if(cdclasse instanceof String[]) {
				intent.putExtra("cdclasse", (String[]) cdclasse);
			}
		}
		intent.putExtra("cdempresa", cdempresa);
		intent.putExtra("cdestado", cdestado);
		intent.putExtra("cdtabelasubSelecionado", cdtabelasubSelecionado);
		intent.putExtra("fgprontaentrega", fgprontaentrega);		
		intent.putExtra("fgprocerp", fgprocerp);		
		intent.putExtra("cdpedido", cdpedido);
		intent.putExtra("cdcliente", cdcliente);		
		intent.putExtra("cdcondicaopgto", cdcondicaopgto);	
		intent.putExtra("fgpedimpresso", fgpedimpresso);
		intent.putExtra("fgaltpedimp", fgaltpedimp);
		if(cdagenda != 0) {
			intent.putExtra("AgendaActivity.cdagenda", cdagenda);
		}		
		
		if(cdprodutocdtipopedido != null) {
			intent.putExtra("cdprodutocdtipopedido", cdprodutocdtipopedido);
		}
		
		intent.putExtra(Pedido.CDVENDAPROVDESC, cdvendaprovdesc);
		// atualposition holds the position most recently passed to instantiateItem.
		intent.putExtra("pos", pagerAdapter.getAtualposition());
		intent.putExtra("pedidoPadraoCod", pedidoPadraoCod);
		if(stringLocalizarProduto != null) {
			intent.putExtra("stringLocalizarProduto", stringLocalizarProduto);
		}
		intent.putExtra("nrordemapresenta", nrordemapresenta);
		intent.putExtra("mnmax", mnmax);
		intent.putExtra("mnmin", mnmin);
		intent.putExtra("cdclienteClasseVirtual", cdclienteClasseVirtual);
		startActivity(intent);
		finish();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Item selection is saved first, then this screen's own values; zero values are skipped
		// because onCreate reads each with a default of 0.
		pagerAdapter.getPedidoProdutoCatalogoItens().saveInstanceState(outState); 		

		outState.putBoolean("showSlide", showSlide);
		outState.putInt("velocidadeSlide", velocidadeSlide);
		outState.putInt(Pedido.CDVENDAPROVDESC, cdvendaprovdesc);
		
		outState.putInt("pedidoPadraoCod", pedidoPadraoCod);
		outState.putInt("fgpedimpresso", fgpedimpresso);
		outState.putInt("fgaltpedimp", fgaltpedimp);
		
		if(cdempresa != 0) {
			outState.putInt("cdempresa", cdempresa);
		}
		if(cdclasse != null) {
			if(cdclasse instanceof Integer) {
				outState.putSerializable("cdclasse", (Integer) cdclasse);
			} else if(cdclasse instanceof String) {
				outState.putSerializable("cdclasse", (String) cdclasse);
			} else if(cdclasse instanceof String[]) {
				outState.putSerializable("cdclasse", (String[]) cdclasse);
			}
		}
		if(cdtabelasubSelecionado != 0) {
			outState.putInt("cdtabelasubSelecionado", cdtabelasubSelecionado);
		}
		if(fgprontaentrega != 0) {
			outState.putInt("fgprontaentrega", fgprontaentrega);		
		}
		if(fgprocerp != 0) {
			outState.putInt("fgprocerp", fgprocerp);		
		}
		if(cdpedido != 0) {
			outState.putInt("cdpedido", cdpedido);
		}
		if(cdcliente != 0) {
			outState.putInt("cdcliente", cdcliente);
		}
		if(cdcondicaopgto != 0) {
			outState.putInt("cdcondicaopgto", cdcondicaopgto);	
		}
		if(velocidadeSlide != 0) {
			outState.putInt("velocidadeSlide", velocidadeSlide);
		}
		if(velocidadeSlideDefinidoNoAdmData != 0) {
			outState.putInt("velocidadeSlideDefinidoNoAdmData", velocidadeSlideDefinidoNoAdmData);
		}
		if(cdagenda != 0) {
			outState.putInt("cdagenda", cdagenda);
		}
		if(cdvendedor != 0) {
			outState.putInt("cdvendedor", cdvendedor);
		}
		if(cdestado != 0) {
			outState.putInt("cdestado", cdestado);
		}
		if(fgvendedorfuncao != 0) {
			outState.putInt("fgvendedorfuncao", fgvendedorfuncao);
		}
		
		outState.putBoolean("utilizaTabPreco", utilizaTabPreco);
		outState.putBoolean("controlaEstoque", controlaEstoque);
		
		if(stringLocalizarProduto != null) {
			outState.putString("stringLocalizarProduto", stringLocalizarProduto);
		}
		if(cdprodutocdtipopedido != null) {
			outState.putBundle("cdprodutocdtipopedido", cdprodutocdtipopedido);
		}
		
		outState.putInt("nrordemapresenta", nrordemapresenta);
		if(mnmax > 0) {
			outState.putDouble("mnmax", mnmax);
		}
		if(mnmin > 0) {
			outState.putDouble("mnmin", mnmin);
		}
		if(cdclienteClasseVirtual != 0) {
			outState.putInt("cdclienteClasseVirtual", cdclienteClasseVirtual);
		}
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recycles the bitmaps of every page that has loaded a photo so their memory is freed with
		// the activity.
		pagerAdapter.recycleAllBitmaps();
	}
	
	@SuppressWarnings("deprecation")
	private void progressBar(boolean isEnable) {
		setProgressBarIndeterminateVisibility(isEnable);
	}
	
	public void gerarPedido() {
		// A price subtable is required first when price tables are in use; otherwise only an alert
		// is shown and no order is written.
		if(utilizaTabPreco && cdtabelasubSelecionado == 0) {
			alert("Alerta:", "Você deve selecionar uma tabela de preço.");
		} else {
			Pedido obj = BeanFactory.createPedido();
			obj.setCdEmpresa(cdempresa);
			// For a new order the next order code for the seller is taken, it is marked as a sale,
			// and the type comes from pedidoPadraoCod with -1 mapped to 0.
			if(cdpedido == 0) {
				obj.setCdPedido(Utils.getNextCdPedido(db, cdvendedor));
				obj.setFgVenda(1);
				obj.setCdTipoPedido((pedidoPadraoCod == -1) ? 0 : pedidoPadraoCod);
			}
			if(cdvendedor != 0) {
				obj.setCdVendedor(cdvendedor);
			}
			if(cdcliente != 0) {
				obj.setCdCliente(cdcliente);
			}
			if(cdvendaprovdesc > 0) {
				obj.setCdVendaProvDesc(cdvendaprovdesc);
			}
			try {
				// The row is written only when the order is not in ERP status 2 or 3 and is
				// neither printed nor locked, or when the user is master; the resulting code
				// replaces cdpedido.
				if((fgprocerp != 2 && fgprocerp != 3 && fgpedimpresso == 2 && fgaltpedimp == 2) 
						|| userMaster) {
					cdpedido = insertUpdatePedido(obj);
				}
			} catch (Exception e) {
				Log.e("PedidoProdutoCatalogo", e.getMessage(), e);
				alert("Erro:", "Erro ao salvar o pedido.");
			}
		}
	}
	
	private void irParaTelaPedido() {
		// With items whose quantity is still one, a selection dialog is shown first and its
		// callbacks lead on to editarPedido or an alert; otherwise the order screen opens directly
		// with status 0.
		if(!pagerAdapter.getPedidoProdutoCatalogoItens().getProdutosComQuatidadeUm().isEmpty()) { //possui pelo menos 1 item com quantidade 1
			new PedidoProdutoCatalogoSelecQtUm(this, db, calc, pagerAdapter.getPedidoProdutoCatalogoItens(), 
					cdpedido, utilizaTabPreco, controlaEstoque, bloquearProdutoSemEstoque, 
					fgprontaentrega, cdtabelasubSelecionado) {
				
				@Override
				public void editarPedidoPedidoProdutoCatalogoSelecQtUm(int codpedido, int fgstatus) {
					PedidoProdutoCatalogoGallery.this.editarPedido(codpedido, fgstatus);
				}
				
				@Override
				public void alertPedidoProdutoCatalogoSelecQtUm(String title, String message) {
					PedidoProdutoCatalogoGallery.this.alert(title, message);
				}
			}.show();
		} else {
			editarPedido(cdpedido, 0);
		}	
	}
	
	/**
	 * The parameter fgprocerp is the status to store on the order, while the check uses the
	 * activity's field; orders whose field is 3 are not updated.
	 */
	private void editarPedido(int cdpedido, int fgprocerp) {
		if (this.fgprocerp != 3) {
	       	SQLiteDatabase writableDatabase = null;
	    
    		try {
    			 writableDatabase = db.getWritableDatabase();
    			 
    			 writableDatabase.beginTransaction();
    			 Pedido pedido = BeanFactory.createPedido();
    			 pedido.setFgProcErp(fgprocerp);
    			 writableDatabase.update(Pedido.TABELA, pedido.getAsContentValues(), Pedido.CDPEDIDO+"="+String.valueOf(cdpedido), null);
    			 writableDatabase.setTransactionSuccessful();	
    		} catch (Exception e) {
    			Log.e(PedidoProdutoNovoEditarActivity.TAG, e.getMessage(), e);
    		} finally {
    			db.endTransaction(writableDatabase);
    		}
		}
		
		Intent intent = new Intent(this, PedidoNovoEditarActivity.class);
		intent.putExtra(PedidoProdutoNovoEditarActivity.TAG + ".codpedido", cdpedido);
		if(cdestado != 0) {
			// The state code is put into the client search's shared static filter rather than into
			// the Intent.
			PedidoLocalizarClientes.getFiltro().put(Endereco.CDESTADO, this.cdestado);
		}
		intent.putExtra(PedidoListActivity.TAG+".fgprocerp", fgprocerp);
		if(cdagenda != 0) {
			intent.putExtra("AgendaActivity.cdagenda", cdagenda);
		}
		Bundle cdprodutocdtppedido = pagerAdapter.getPedidoProdutoCatalogoItens().getCdprodutoCdtipopedido();
		if(cdprodutocdtppedido != null && !cdprodutocdtppedido.isEmpty()) {
			intent.putExtra("PedProdCatalogoItens.cdprodutocdtppedido", cdprodutocdtppedido);
		}
		// Finishing before starting the order screen keeps this gallery off the back stack.
		finish();
		startActivity(intent);		
	}	
	
	/**
	 * Inserts the order when cdpedido is 0 and updates it otherwise, in one transaction that is
	 * ended in finally whether or not it succeeded; exceptions reach gerarPedido, which shows an
	 * alert.
	 */
	private int insertUpdatePedido(Pedido obj) throws Exception {
		SQLiteDatabase writableDatabase = null;
		try {
			writableDatabase = db.getWritableDatabase();
			writableDatabase.beginTransaction();

			obj.getUserInsert();
			
			// insert returns the new row id, which becomes cdpedido and is what the dialogs
			// receive from checkProdutoAntes.
			if(cdpedido == 0) {
				obj.setIdPedido(Utils.nextId(this, db, cdvendedor));
				this.cdpedido = (int) writableDatabase.insert(Pedido.TABELA, null, obj.getAsContentValues());
			} else {
				// A non-master edit resets the ERP status to 0 in both the row and the field,
				// unless the status is 3.
				if(!userMaster && fgprocerp != 3) {
					obj.setFgProcErp(0);
					fgprocerp = 0; 
				}
				writableDatabase.update(Pedido.TABELA, obj.getAsContentValues(), Pedido.CDPEDIDO+"="+String.valueOf(cdpedido), null);
			}

			writableDatabase.setTransactionSuccessful();
			return cdpedido;
		} finally {
			db.endTransaction(writableDatabase);
		}
	}
	/**
	 * Modal message with a single OK button; used for the validation and error messages of this
	 * screen and its dialogs.
	 */
	private void alert(String title, String message) {
		AlertDialog.Builder alerta = new AlertDialog.Builder(this);
		
		alerta.setTitle(title);
		alerta.setMessage(message);
		alerta.setNeutralButton("OK", null);
		alerta.show();
	}
	
	@SuppressWarnings("unused")
	private class MyPagerAdapter  extends PagerAdapter {
		/**
		 * posBitmap maps a page position to the image view whose bitmap must be recycled, and
		 * threads maps it to the decode task that is still running, so destroyItem can cancel and
		 * free both.
		 */
		private Map<Integer, RecyclableImageView> posBitmap = null;
		private Map<Integer, DisplayImageProcessTask> threads = null;
		private Object cdclasse;
		private PedidoProdutoCatalogoItens pedidoProdutoCatalogoItens;
		/**
		 * Two taps on a photo within this many milliseconds open the product dialog; the tap state
		 * below is shared by all pages.
		 */
		protected static final long DOUBLE_CLICK_MAX_DELAY = 500;
		private long thisTime = 0;
		private long prevTime = 0;
		private boolean firstTap = true;
		private Handler handler = null;
		private int atualposition;
		public int getAtualposition() {
			return atualposition;
		}

		public PedidoProdutoCatalogoItens getPedidoProdutoCatalogoItens() {
			return pedidoProdutoCatalogoItens;
		}

		public MyPagerAdapter(Context ctx, PedidoProdutoCatalogoItens pedidoProdutoCatalogoItens, Object cdclasse)  {
			this.cdclasse = cdclasse;
			posBitmap = new HashMap<Integer, RecyclableImageView>();
			handler = new Handler();
			this.pedidoProdutoCatalogoItens = pedidoProdutoCatalogoItens;
			threads = new HashMap<Integer, DisplayImageProcessTask>();
		}

		public int getCount() {
			// The page count comes from the items object with the same class and range filters
			// used for each product lookup.
			return pedidoProdutoCatalogoItens.getCount(cdclasse, mnmax, mnmin, cdclienteClasseVirtual);
		}

		@Override
		public void startUpdate(View arg0) {
		}

		//Necessário para varrer os elementos da galeria.
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// Records the position most recently instantiated; onBackPressed passes it on as the
			// position to reopen.
			atualposition = position;
			RelativeLayout imageLayout = null;
		
			// A layout already in the container with the position as its id is returned without
			// being added again.
			if (container != null) {
				imageLayout = (RelativeLayout)container.findViewById(position);
				if(imageLayout != null && imageLayout.getId() == position) {
					return imageLayout;
				} else {
					imageLayout = null;
				}
			}
			
			if(imageLayout == null) {
				// The position is used as the view id, which is how destroyItem and the reuse
				// check above find this page again.
				imageLayout = (RelativeLayout)View.inflate(container.getContext(), R.layout.pedido_catalogo_gallery_view_product, null);
				imageLayout.setId(position);
			}
			
			// The lookup returns an array holding the Produto, its ProdutoBlob (photo path) and
			// its Ncm, in that order.
			Object[] objects = pedidoProdutoCatalogoItens.getProduto(cdclasse, position, 3, 
					stringLocalizarProduto, nrordemapresenta, mnmax, mnmin, cdclienteClasseVirtual, calc);

			Produto produto = (Produto)objects[0];
			ProdutoBlob produtoBlob = (ProdutoBlob)objects[1];
			Ncm ncm = (Ncm)objects[2];
			
			// This local shadows the activity field, so the badge switch below uses the product's
			// own presentation value.
			int nrordemapresenta = produto.getNrordemapresenta();
			//carrega layout
			final RecyclableImageView imageViewFoto = (RecyclableImageView) imageLayout.findViewById(R.id.imageViewFoto);
			final ImageButton imageButtonZoom = (ImageButton) imageLayout.findViewById(R.id.imageButtonZoom);
			ImageView imageViewPromocao = (ImageView) imageLayout.findViewById(R.id.imageViewPromocao);
			final ImageView imageViewVendido = (ImageView) imageLayout.findViewById(R.id.imageViewVendido);
			ImageView imageViewNovo = (ImageView) imageLayout.findViewById(R.id.imageViewNovo);
			TextView textViewNmProduto = (TextView) imageLayout.findViewById(R.id.textViewNmProduto);
			TextView textViewMnValorOld = (TextView) imageLayout.findViewById(R.id.textViewMnValorOld);

			textViewNmProduto.setText(produto.getId()+" - "+produto.getNome());
			
			final int cdproduto = produto.getCodigo();
			
			// Quantity-per-unit text is appended after the price with a leading space.
			String qtdStr = pedidoProdutoCatalogoItens.getQuantidadePorUnidade(produto.getCodigo());
			String qtdReal = " "+qtdStr;

			final TextView textViewMnValor = (TextView) imageLayout.findViewById(R.id.textViewMnValor);
			
			String nmbarcode = produto.getNmbarcode();
			String nmbarcode2 = produto.getNmbarcode2();
			// Falls back to the second barcode when the first is null or blank.
			if(nmbarcode == null || "".equals(nmbarcode.trim())) {
				nmbarcode = nmbarcode2;
			}
			String idncm =  ncm.getIdncm();
			if(idncm != null && !"".equals(idncm.trim())) {
				idncm = "NCM: "+idncm;
			}
			
			// The NCM digit is cut to its first three characters in upper case and joined to the
			// NCM text; for example NCM "1234" and digit "abcd" give "NCM: 1234 - ABC", and the
			// digit alone gives "NCM Digito: ABC".
			String iddigncm = ncm.getIddigncm();
			if(iddigncm != null && !"".equals(iddigncm.trim())) {
				if(iddigncm.length() > 3) {
					iddigncm = iddigncm.substring(0, 3).toUpperCase();
				}
				if(idncm != null && !"".equals(idncm.trim())) {
					idncm = idncm+" - "+iddigncm;
				} else {
					idncm = "NCM Digito: "+iddigncm;
				}
			}
			
			String textoCodBarraNcm = null;
			// With both present the text reads "NCM: ... / barcode"; otherwise whichever part
			// exists is shown, and the view is hidden when the result is blank.
			if(nmbarcode != null && !"".equals(nmbarcode.trim()) && idncm != null && !"".equals(idncm.trim())) {
				textoCodBarraNcm = idncm+" / "+nmbarcode;
			} else {
				textoCodBarraNcm = (nmbarcode != null ? nmbarcode : "")+(idncm != null ? idncm : "");
			}
			
			TextView textViewCodBarraNcm = (TextView) imageLayout.findViewById(R.id.textViewCodBarraNcm);
			if(textoCodBarraNcm == null || "".equals(textoCodBarraNcm.trim())) {
				textViewCodBarraNcm.setVisibility(View.GONE);
			} else {
				textViewCodBarraNcm.setText(textoCodBarraNcm);
			}
			
			Resources resources = context.getResources();
			BigDecimal vlrvenda = BigDecimal.ZERO;
			// A product already in the order shows the unit price stored on its order item, one
			// not in the order shows the calculated price, and without calc it shows "0.00".
			if(pedidoProdutoCatalogoItens.produtoEstaSelecionado(cdproduto)) {
				Bundle pedidoProd = pedidoProdutoCatalogoItens.getPedidoProd(cdproduto);
				textViewMnValor.setText(String.valueOf(pedidoProd.getDouble(PedidoProd.MNUNITVENDA))+qtdReal);
			} else if(calc != null) {
				Map<String, BigDecimal> valores = calc.getProdutoValues(db, cdproduto);
				StringBuilder mensagemTxt = new StringBuilder();
				String sep = " /";

				if(valores.containsKey(Calculo.VLALIQIPI)) {
					if("".equals(qtdReal)) {
						sep = "";
					}
					mensagemTxt.append(sep+" % IPI: "+valores.get(Calculo.VLALIQIPI).setScale(2, RoundingMode.UP)+" ");
					sep = ""; 
				}
				if(valores.containsKey(Calculo.VLSUBTRIBMVA)) {
					if(!"".equals(qtdReal) || !"".equals(mensagemTxt.toString())) {
						sep = "/";
					}
					mensagemTxt.append(sep+" % MVA: "+valores.get(Calculo.VLSUBTRIBMVA).setScale(2, RoundingMode.UP));
				}
				
				// Without a subtable the base sale value is rounded up to two places, for example
				// 10.123 becomes 10.13; with a subtable the adjusted price from calc is used.
				if(cdtabelasubSelecionado == 0) {
					valores = calc.getProdutoValues(db, cdproduto);					
					vlrvenda = valores.get(Calculo.MNVENDA).setScale(2, RoundingMode.UP);
					if(vlrvenda == null) {
						vlrvenda = BigDecimal.ZERO;
					}
					textViewMnValor.setText(vlrvenda.setScale(2, RoundingMode.UP).toString()+qtdReal);
				} else {
					vlrvenda = calc.aplicarAjusteDaSubTabelaDePreco(db, cdtabelasubSelecionado, cdproduto, false);
					if(vlrvenda == null) {
						vlrvenda = BigDecimal.ZERO;
					}
					textViewMnValor.setText(vlrvenda.setScale(2, RoundingMode.UP).toString()+qtdReal);
				}				
			} else {
				textViewMnValor.setText("0.00"+qtdReal);
			}
			
			//ImageView 
			imageViewFoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageViewFoto.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			// The loading image stays until the background task posts the decoded photo.
			imageViewFoto.setImageResource(R.drawable.loading_wait);
			String mncaminho = produtoBlob.getMncaminho();
			// Decoding starts only when the stored path names an existing file; otherwise the
			// camera placeholder is shown at once.
			if(mncaminho != null && !mncaminho.trim().isEmpty() && new File(mncaminho).exists()) {
				progressBar(true);
				File file = new File(mncaminho);
				
				DisplayImageProcessTask task = new DisplayImageProcessTask();
				// From API 11 plain execute runs tasks one after another, so the thread pool
				// executor lets neighbouring pages decode in parallel.
				if(Build.VERSION.SDK_INT >= 11) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageViewFoto, imageButtonZoom, position, file);
				} else {
					task.execute(imageViewFoto, imageButtonZoom, position, file);
				}
				// The task is registered so destroyItem can cancel it when the page leaves.
				threads.put(position, task);
				//seta default
			} else {
				imageViewFoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageViewFoto.setImageResource(R.drawable.ic_image_photo_camera_big);
			}
			
			//Eventos
			imageViewFoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.v(TAG, "Clicou na foto do produto "+produto.getId()+" - "+produto.getNome()+".");
					// Any tap on a photo stops a running slideshow.
					if(showSlide) {
						slideShow();
					}
					// Double-tap detection: the first tap records its time and the second
					// compares; taps at 1000 and 1400 ms differ by 400 and open the dialog, while
					// 1000 and 1700 differ by 700 and reset, so the next tap counts as a first one
					// again.
					if (firstTap) {
						thisTime = SystemClock.uptimeMillis();
						firstTap = false;
					} else {
						prevTime = thisTime;
						thisTime = SystemClock.uptimeMillis();
						if (thisTime >= prevTime) {
							if (thisTime -prevTime <= DOUBLE_CLICK_MAX_DELAY) {
								PedidoProdutoCatalagoDialog dialogCalc = new PedidoProdutoCatalagoDialog(context, db, calc, produto,
										pedidoProdutoCatalogoItens, textViewMnValor, cdtabelasubSelecionado, utilizaTabPreco, controlaEstoque
										, bloquearProdutoSemEstoque, fgprontaentrega, userMaster, fgprocerp, 
										fgpedimpresso, fgaltpedimp, fgvendedorfuncao, cdempresa) {
									
									@Override
									public void setCdtabelasubSelecionado(int cdtabelasubSelecionado) {
										PedidoProdutoCatalogoGallery.this.cdtabelasubSelecionado = cdtabelasubSelecionado;
									}
									@Override
									public void alertMenssagePedidoProdutoCatalagoDialog(String title, String obs) {
										PedidoProdutoCatalogoGallery.this.alert(title, obs);
									}
									@Override
									public int checkProdutoAntes() {
										if(PedidoProdutoCatalogoGallery.this.cdpedido == 0) {
											PedidoProdutoCatalogoGallery.this.gerarPedido();
										}
										return PedidoProdutoCatalogoGallery.this.cdpedido;
									}
									@Override
									public void checkProdutoDepois(boolean produtoEstaSelecionado) {
										if(produtoEstaSelecionado) {
											imageViewVendido.setVisibility(View.VISIBLE);
										} else {
											imageViewVendido.setVisibility(View.INVISIBLE);
										}
									}
									@Override
									public void setCdvendaprovdesc(int cdvendaprovdesc) {
										PedidoProdutoCatalogoGallery.this.cdvendaprovdesc = cdvendaprovdesc;
										PedidoProdutoCatalogoGallery.this.gerarPedido();
									}
								};
								dialogCalc.show();
								firstTap = true;
							} else {
								firstTap = true;
							}
						} else {
							firstTap = true;
						}
					}
				}
			});
		
			imageViewFoto.setBackgroundColor(resources.getColor(R.color.catalogo_imageview_background));
			imageLayout.setBackgroundColor(resources.getColor(R.color.catalogo_imageview_background));
	
			// The sold badge marks products that already have an item in the current order.
			if(pedidoProdutoCatalogoItens.produtoEstaSelecionado(cdproduto)) {
				imageViewVendido.setVisibility(View.VISIBLE);
			} else {
				imageViewVendido.setVisibility(View.INVISIBLE);	
			}
			
			// Badges follow the product's presentation value: 1 shows the new badge, 2 the
			// promotion badge with a struck-through old price, any other value neither.
			switch (nrordemapresenta) {
			case 0:
				imageViewNovo.setVisibility(View.INVISIBLE);
				imageViewPromocao.setVisibility(View.INVISIBLE);
				textViewMnValorOld.setVisibility(View.GONE);
				break;
			case 1:
				imageViewNovo.setVisibility(View.VISIBLE);
				imageViewPromocao.setVisibility(View.INVISIBLE);
				textViewMnValorOld.setVisibility(View.GONE);
				break;
			case 2:
				imageViewNovo.setVisibility(View.INVISIBLE);
				imageViewPromocao.setVisibility(View.VISIBLE);
				
				Map<String, BigDecimal> calcProdutoValues = calc.getProdutoValues(db, cdproduto);
				BigDecimal mnvendaOld = calcProdutoValues.get(Calculo.MNVENDA).setScale(2, RoundingMode.UP);
				
				// The base price is shown struck through only when the price computed above is
				// lower; for example 9.00 against 10.00 shows "10.00".
				if(vlrvenda.compareTo(mnvendaOld) >= 0) {
					textViewMnValorOld.setVisibility(View.GONE);
				} else {
					textViewMnValorOld.setVisibility(View.VISIBLE);
					textViewMnValorOld.setPaintFlags(textViewMnValorOld.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					textViewMnValorOld.setText(mnvendaOld.toString());
				}
				break;
			default:
				imageViewNovo.setVisibility(View.INVISIBLE);
				imageViewPromocao.setVisibility(View.INVISIBLE);
				textViewMnValorOld.setVisibility(View.GONE);
				break;
			}
			
			((ViewPager) container).addView(imageLayout);
			
			return imageLayout;
		}
		
		public Object getCdclasse() {
			return cdclasse;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The task is stopped both by its own flag, checked between decode steps, and by
			// AsyncTask.cancel.
			if(threads.containsKey(position)) {
				DisplayImageProcessTask displayImageProcessTask = threads.get(position);
				displayImageProcessTask.cancelProcess();
				displayImageProcessTask.cancel(true);
				threads.remove(position);
			}
			// The page is found through the position id set in instantiateItem, its photo
			// recycled, and the view removed from the pager.
			RelativeLayout layout = (RelativeLayout)((View)object).findViewById(position);
			((RecyclableImageView) layout.findViewById(R.id.imageViewFoto)).recycle();
			((ViewPager) container).removeView(layout);
			if(posBitmap.containsKey(position)) {
				Log.d(TAG, "Recicle bitmap: "+position);
				posBitmap.get(position).recycle();
				posBitmap.remove(position);
			}
		}
		
		public void recycleAllBitmaps() {
			// Recycles every registered image view; the entries stay in the map.
			for(Integer pos : posBitmap.keySet()) {
				Log.d(TAG, "Recicle all bitmap: "+pos);
				posBitmap.get(pos).recycle();
			}
		}

		@Override
		public void finishUpdate(View view) {
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page layout itself, so identity comparison is enough.
			return view == (View)object;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// The adapter keeps no state of its own; position and selection are restored through
			// the activity's Bundle.
			return null;
		}
		
		/**
		 * Parameters are passed in a fixed order: image view, zoom button, position and photo
		 * file.
		 */
		private class DisplayImageProcessTask extends AsyncTask<Object, Void, Void> {
			private boolean cancel = false;
			
			@Override
			protected Void doInBackground(Object... params) {
				final RecyclableImageView imageViewFoto =  (RecyclableImageView)params[0];
				final ImageButton imageButtonZoom =  (ImageButton)params[1];
				final int position = (int)params[2];
				
				// Registering the view here lets destroyItem and recycleAllBitmaps free its bitmap
				// later.
				posBitmap.put(position, imageViewFoto);
			
				File file = (File)params[3];
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// A very coarse first decode gives a fast preview; the decoder uses a power of
					// two at or below 20, so a 4000×3000 photo comes out near 250×187.
					options.inSampleSize = 20;
					options.inJustDecodeBounds = false;
					
					InputStream inputStream = new FileInputStream(file);
					final Bitmap bitmapPequeno = BitmapFactory.decodeStream(inputStream, new Rect(), options);
					// Stops before posting when the page was destroyed during decoding, freeing
					// the preview.
					if(cancel) {
						bitmapPequeno.recycle();
						return null;
					}
					
					
					// Views may only be changed on the main thread, so the preview is posted
					// through the adapter's Handler.
					handler.post(new Thread() {
						@Override
						public void run() {
							try {
								imageViewFoto.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
								imageViewFoto.setImageBitmap(bitmapPequeno);
								imageViewFoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
							} catch (Exception e) {
								Log.e(TAG, e.getMessage(), e);
								imageViewFoto.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
								imageViewFoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
								imageViewFoto.setImageResource(R.drawable.ic_alert_warning_big);
							}
						}
					});
					
					// Target size is the screen minus 250 pixels in each direction when both
					// exceed 250; for example 1080×1920 becomes 830×1670.
					Display display = getWindowManager().getDefaultDisplay();
					Point size = new Point();
					display.getSize(size);
					int width = size.x;
					int height = size.y;
					if(width > 250 && height > 250) {
						width = width - 250;
						height = height - 250;
					}
					
					//Até a API 19 decodifica com redução fixa; nas demais,
					//redimensiona conforme o tamanho da tela.
					final Bitmap bitmapAjustado;
					if(Build.VERSION.SDK_INT <= 19) {
						options = new BitmapFactory.Options();
						options.inSampleSize = 2;
						options.inJustDecodeBounds = false;

						InputStream inputTempStream = new FileInputStream(file);
						bitmapAjustado = BitmapFactory.decodeStream(inputTempStream, new Rect(), options);
					} else {
						bitmapAjustado = Utils.decodeBitmapFromFile(file.getAbsolutePath(), width, height);
					}

					// A second cancel check frees both bitmaps when the page left during the
					// larger decode.
					if(cancel) {
						bitmapPequeno.recycle();
						bitmapAjustado.recycle();
						return null;
					}
					
					handler.post(new Thread() {
						@Override
						public void run() {
							try {
								imageViewFoto.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
								imageViewFoto.setImageBitmap(bitmapAjustado);
								// The preview is recycled once the fitted bitmap has replaced it
								// in the view.
								if(!bitmapPequeno.isRecycled()) {
									bitmapPequeno.recycle();
								}
								Log.d(TAG, "Put bitmap: "+position);
								Drawable drawable = imageViewFoto.getDrawable();
								drawable.setFilterBitmap(true);
								imageButtonZoom.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										PrintViewDialog dialog = new PrintViewDialog(context, bitmapAjustado, false);
										// The dialog is told not to recycle the bitmap because the
										// page's image view still displays it.
										dialog.setRecycleBitmap(false);
										dialog.show();
									}
								});
							} catch (Exception e) {
								Log.e(TAG, e.getMessage(), e);
								imageViewFoto.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
								imageViewFoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
								imageViewFoto.setImageResource(R.drawable.ic_alert_warning_big);
							}
							// The indeterminate progress indicator is cleared when each photo
							// finishes, whether it loaded or failed.
							progressBar(false);
						}
					});
						
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					// The views belong to the main thread, so the warning is posted there too.
					handler.post(new Thread() {
						@Override
						public void run() {
							imageViewFoto.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
							imageViewFoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
							imageViewFoto.setImageResource(R.drawable.ic_alert_warning_big);
							progressBar(false);
						}
					});
				}
				return null;
			}
			
			public void cancelProcess() {
				// Flag read after each decode step so a cancelled page's bitmaps are freed instead
				// of being posted.
				cancel = true;
			}
		}
	}
	
	/**
	 * Maps the seek bar step to seconds: 0→5, 1→4, 3→2, 4→1, and step 2 or any other value gives
	 * 3.
	 */
	private int converterIntVelocidadeSlideSeekBarTOvelocidadeSlide(int progress) {
		int progressResult;
		switch (progress) {
			case 0: {
				progressResult = 5;
				break;
			}
			case 1: {
				progressResult = 4;
				break;
			}		
			case 3: {
				progressResult = 2;
				break;
			}
			case 4: {
				progressResult = 1;
				break;
			}
			default:
				progressResult = 3;
				break;
		}
		return progressResult;
	}	
	
	/**
	 * Inverse of the mapping above: 1→4, 2→3, 4→1, 5→0, and 3 or any other value, including 0,
	 * gives the middle step 2.
	 */
	private int converterIntVelocidadeSlidevelocidadeSlideTOSeekBar(int progress) {
		int progressResult;
		switch (progress) {
			case 1: {
				progressResult = 4;
				break;
			}
			case 2: {
				progressResult = 3;
				break;
			}		
			case 4: {
				progressResult = 1;
				break;
			}
			case 5: {
				progressResult = 0;
				break;
			}
			default:
				progressResult = 2;
				break;
		}
		return progressResult;
	}	
}
