/*
 * Builds and wires the identification tab of an order form: company, seller, client, delivery
 * address, order type, sale type, dates and notes. Most data comes from the host activity's shared
 * value bundle, which this fragment both reads and writes, and several selections call back into
 * the activity to refresh products, addresses, payment terms and the closing tab. onAttach must
 * store the activity before onCreate registers an event object that lets the activity reach these
 * widgets. Spinner listeners turn a position and item text into a code through maps kept in the
 * bundle, then query the local SQLite database for the order type or client details.
 */
package br.com.cyrefen.operacional;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.cyrefen.R;
import br.com.cyrefen.bean.Cliente;
import br.com.cyrefen.bean.TipoPedido;
import br.com.cyrefen.bean.Vendedor;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.sistema.AdmData;
import br.com.cyrefen.utils.ObservacoesClienteAlert;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.utils.PersistMap;
import br.com.zenvatec.androidtools.utils.UtilsValues;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PedidoNovoEditarIdentificacaoFragment extends Fragment {

	public static final String TAG = "PedNovoEditIdFragment";
	/**
	 * Taken once in onCreateView and used by both listener queries and by the default
	 * delivery-days lookup in getPrazoEntrega.
	 */
	private DataBaseManager db;
	/**
	 * Created in onCreateView on the thread that builds the view, so the delayed client runnable
	 * posted through it runs on that same thread.
	 */
	private Handler handler;
	
	/**
	 * Kept after the first inflation so a later onCreateView hands back the same tree instead of
	 * inflating again and adding a second set of listeners.
	 */
	private View view;
	private Context context;
	/**
	 * Set in onAttach; every listener below reaches the shared bundle and the activity callbacks
	 * through this reference.
	 */
	private PedidoNovoEditarActivity pedidoNovoEditarActivity;
	
	/**
	 * These widgets are exposed to the activity by the getters registered in onCreate, and they
	 * stay null until onCreateView has run.
	 */
	private Spinner spinnerEmpresa;
	private Spinner spinnerVendedor;
	private Spinner spinnerCliente;
	private ImageButton imageButtonProcurarCliente;
	private Spinner spinnerEnderecoEntrega;
	private EditText editTextContato;
	private ImageButton imageButtonDataEmissao;
	private ImageButton imageButtonDataEntrega;
	private EditText editTextEntrega;
	private EditText editTextEmissao;
	private ImageButton imageButtonObservacoes;
	private RadioGroup radioGroupTpVenda;
	private EditText editTextObs;
	private Spinner spinnerTpPedido;
	
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Relies on onAttach having already run, because the activity reference is null until
		// then. The anonymous getters read the fields when they are called, so the activity sees
		// the widgets only after onCreateView has assigned them.
		this.pedidoNovoEditarActivity.setOnPedidoNovoEditarIdentificacaoFragmentEvent(new PedidoNovoEditarActivity.PedidoNovoEditarIdentificacaoFragmentEvent() {
			@Override
			public Spinner getSpinnerEmpresa() {
				return spinnerEmpresa;
			}
			@Override
			public Spinner getSpinnerVendedor() {
				return spinnerVendedor;
			}
			@Override
			public Spinner getSpinnerCliente() {
				return spinnerCliente;
			}
			@Override
			public Spinner getSpinnerTpPedido() {
				return spinnerTpPedido;
			}
			@Override
			public Spinner getSpinnerEnderecoEntrega() {
				return spinnerEnderecoEntrega;
			}
			@Override
			public EditText getEditTextContato() {
				return editTextContato;
			}
			@Override
			public EditText getEditTextEmissao() {
				return editTextEmissao;
			}
			@Override
			public EditText getEditTextEntrega() {
				return editTextEntrega;
			}
			@Override
			public EditText getEditTextObs() {
				return editTextObs;
			}
			@Override
			public RadioGroup getRadioGroupTpVenda() {
				return radioGroupTpVenda;
			}
			@Override
			public ImageButton getImageButtonObservacoes() {
				return imageButtonObservacoes;
			}
		});
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// On the second and later calls the cached view and its listeners are returned as they
		// are, and none of the bundle-driven setup below runs again.
		if(this.view != null){
			return this.view;
		}
		
		if(db == null){
			db = DataBaseManager.getDb();
		}
		
		if(handler == null){
			handler = new Handler();
		}
		
		if(context == null){
			// The context comes from the container, so this method expects a non-null parent the
			// first time it runs.
			context = container.getContext();
		}
		
		this.view = View.inflate(container.getContext(), R.layout.pedido_identificacao, null);

		spinnerEmpresa = (Spinner) view.findViewById(R.id.spinnerEmpresa);
		ArrayAdapter<String> dataAdapterEmpresa = new ArrayAdapter<String>(container.getContext(), android.R.layout.simple_spinner_item, 
				(ArrayList<String>)this.pedidoNovoEditarActivity.getBundleValores().getSerializable("empresas"));
			spinnerEmpresa.setAdapter(dataAdapterEmpresa);
		
		// Keys in this map are the spinner position joined to the item text, matching the key
		// built in the listener below.
		final Map<String, Integer> cdEmpresaMap = (Map<String, Integer>)this.pedidoNovoEditarActivity.getBundleValores().getSerializable("cdEmpresa");
		
		spinnerEmpresa.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> parent,
					final View view, final int position, final long id) {
				Log.v(TAG, "Spinner empresa posição " + String.valueOf(position) + ".");

				// Example: selecting position 1 whose text is "ABC" gives the key "1ABC".
				// Including the position keeps two entries with the same text apart.
				String key = String.valueOf(position) + parent.getItemAtPosition(position).toString();
				if (cdEmpresaMap.containsKey(key)) {
					// The company code is stored before obterInfoProdutos is called, so the
					// product refresh runs with the new company.
					PedidoNovoEditarIdentificacaoFragment.this.pedidoNovoEditarActivity.getBundleValores().putInt("cdempresa", cdEmpresaMap.get(key));
					PedidoNovoEditarIdentificacaoFragment.this.pedidoNovoEditarActivity.obterInfoProdutos();
				}
				
				Map<String, Integer> fgTipoFretePadrao = (Map<String, Integer>)PedidoNovoEditarIdentificacaoFragment.this.pedidoNovoEditarActivity.getBundleValores().getSerializable("fgTipoFretePadrao");
				// The freight map may be absent from the bundle, in which case the default freight
				// value is left untouched.
				if (fgTipoFretePadrao != null) {
					if (fgTipoFretePadrao.containsKey(key)) {
						PedidoNovoEditarIdentificacaoFragment.this.pedidoNovoEditarActivity.getBundleValores().putInt("fgtipofretepadrao", fgTipoFretePadrao.get(key));
					}
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> arg0) {
							
			}
			
		});
		
		// With exactly two entries the entry at index 1 is chosen without asking; the listener
		// above then stores its code.
		if(((ArrayList<String>)this.pedidoNovoEditarActivity.getBundleValores().getSerializable("empresas")).size() == 2) {
			spinnerEmpresa.setSelection(1); // primeira empresa do array.
		} else {
			// When there are more entries, a default company is selected by code, but only when
			// insertUpdateDelete is 1 and a nonzero default exists.
			if(this.pedidoNovoEditarActivity.getBundleValores().getInt("insertUpdateDelete") == 1) {
				if(this.pedidoNovoEditarActivity.getBundleValores().getInt("cdempresapadrao") != 0) {
					Utils.getSetSelectionSpinner(spinnerEmpresa, cdEmpresaMap, this.pedidoNovoEditarActivity.getBundleValores().getInt("cdempresapadrao"));
				}
			}
		}
		
		spinnerVendedor = (Spinner) this.view.findViewById(R.id.spinnerVendedor);
		spinnerVendedor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> arg0, final View arg1,
					final int posicao, final long arg3) {
					Log.v(TAG, "Spinner vendedor na posição " + posicao + ".");
			}

			@Override
			public void onNothingSelected(final AdapterView<?> arg0) {
				
			}
		});
			
		spinnerCliente = (Spinner) view.findViewById(R.id.spinnerCliente);
		// Called before the client listener is attached further down.
		this.pedidoNovoEditarActivity.setClientesOnSpinnerCliente(false);
	
		spinnerEnderecoEntrega = (Spinner) this.view.findViewById(R.id.spinnerEnderecoEntrega);
		
		editTextContato = (EditText) this.view.findViewById(R.id.editTextContato);
		editTextContato.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(final TextView textView, final int editorAction, final KeyEvent keyEvent) {
				// Only the Done action sends the contact text to the activity. Returning true for
				// every action consumes the event whatever the action was.
				if (editorAction == EditorInfo.IME_ACTION_DONE) {
					PedidoNovoEditarIdentificacaoFragment.this.pedidoNovoEditarActivity.updateContatoEndereco(editTextContato.getText().toString());
				}
				return true;
			}
			
		});
		
		spinnerTpPedido = (Spinner) this.view.findViewById(R.id.spinnerTpPedido);
		ArrayAdapter<TipoPedido> dataAdapterTpPedido = new ArrayAdapter<TipoPedido>(container.getContext(), android.R.layout.simple_spinner_item, 
					(List<TipoPedido>)this.pedidoNovoEditarActivity.getBundleValores().getSerializable("tpPedido"));
		spinnerTpPedido.setAdapter(dataAdapterTpPedido);
		
		// A stored position of 0 leaves the spinner on its first entry.
		if (this.pedidoNovoEditarActivity.getBundleValores().getInt("pedidoPadraoPos") != 0)
			spinnerTpPedido.setSelection(this.pedidoNovoEditarActivity.getBundleValores().getInt("pedidoPadraoPos"));

		spinnerTpPedido.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> parent, final View arg1, 
					final int position, final long id) {
					Log.v(TAG, "Spinner tipo de pedido na posição " + position + ".");
					// Same position-plus-text key scheme as the company spinner, resolved through
					// the "tpPedidoCod" map.
					String key = String.valueOf(position) + parent.getItemAtPosition(position).toString();

					Map<String, Integer> tpPedidoCod = (Map<String, Integer>)
							PedidoNovoEditarIdentificacaoFragment.this.pedidoNovoEditarActivity.getBundleValores().getSerializable("tpPedidoCod");
					if (tpPedidoCod.containsKey(key)) {
						int codigo = tpPedidoCod.get(key);
						
						// The payment-terms spinner belongs to the closing tab and stays null if
						// that tab has not registered its event object.
						Spinner spinnerCondPgto = null;
						
						PedidoNovoEditarActivity.PedidoNovoEditarFechamentoFragmentEvent listener = 
								PedidoNovoEditarIdentificacaoFragment.this.pedidoNovoEditarActivity.getOnPedidoNovoEditarFechamentoFragmentEvent();
						if(listener != null) {
							spinnerCondPgto = listener.getSpinnerCondPgto();
						}
						
						SQLiteDatabase database = null;
						Cursor cursor = null;
						try {

							database = db.getReadableDatabase();
							database.beginTransaction();
							
							cursor = database.query(TipoPedido.TABELA, 
							        	new String[] { TipoPedido.FGCONTAREC, TipoPedido.NOME, TipoPedido.FGMOVESTOQUE },
							        	TipoPedido.CODIGO + "=" + String.valueOf(codigo), 
							        	null, null, null, null);
							
							// Defaults to 2, the value the code treats as not generating
							// receivables, so a missing order-type row leaves payment terms
							// locked.
							int fgContaRec = 2;
							if (cursor.getCount() != 0) {
								cursor.moveToNext();
								fgContaRec = cursor.getInt(0);						
								
								String nome = cursor.getString(1);
								int fgMovEstoque = cursor.getInt(2);
								
								if(nome != null) {
									// The check ignores case, so any type whose name contains
									// "carga" in any casing counts as a load order; that enables
									// the restock button and sets the flag in the bundle.
									boolean carga = nome.toUpperCase().contains("CARGA");
									PedidoNovoEditarIdentificacaoFragment
										.this.pedidoNovoEditarActivity.getOnPedidoNovoEditarProdutosFragmentEvent()
											.getImageButtonReporCarga().setEnabled(carga);
									PedidoNovoEditarIdentificacaoFragment
										.this.pedidoNovoEditarActivity.getBundleValores().putBoolean("pedidoTipoCarga", carga);
								}
								
								
								// This block only ever writes false to "controlaEstoque"; a type
								// with any other value leaves the earlier setting as it was.
								if(fgMovEstoque == 1) { // não controla estoque.
									PedidoNovoEditarIdentificacaoFragment
										.this.pedidoNovoEditarActivity.getBundleValores().putBoolean("controlaEstoque", false);
								}
							}
							
							if(spinnerCondPgto != null) {
								if(fgContaRec == 2) { // Não gera contas a receber.
									spinnerCondPgto.setClickable(false);
								} else {
									// Types that do generate receivables unlock payment terms only
									// when the bundle allows changing them; otherwise the
									// clickable state is left as it was.
									if(PedidoNovoEditarIdentificacaoFragment
											.this.pedidoNovoEditarActivity.getBundleValores().getBoolean("alterarCondPgto")) {
										spinnerCondPgto.setClickable(true);
									}
								}
							}
							
							database.setTransactionSuccessful();
						} catch(Exception erro) {
							// When the lookup fails, payment terms are locked, the same as for a
							// type without receivables.
							if(spinnerCondPgto != null) {
								spinnerCondPgto.setClickable(false);
							}
							Log.e(PedidoNovoEditarActivity.TAG, erro.getMessage(), erro);
						} finally {
							db.closeCursor(cursor);
							// The cursor and the transaction are closed through the manager in
							// every case, including when the query throws.
							db.endTransaction(database);
						}
					}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> arg0) {
						
			}
		});
	
		spinnerCliente.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> parent, final View arg1, final int position, final long id) {
					Log.v(TAG, "Spinner cliente na posição " + position + ".");
					
					// Client codes come from "clientesCod", using the same position-plus-text key
					// as the other spinners.
					String key = String.valueOf(position) + parent.getItemAtPosition(position).toString();
		
					Map<String, Integer> clientesCod = (Map<String, Integer>) 
							PedidoNovoEditarIdentificacaoFragment.this.pedidoNovoEditarActivity.getBundleValores().getSerializable("clientesCod");
					
					if (clientesCod.containsKey(key)) {
						int cdcliente = clientesCod.get(key);
					
						// Defaults to true, so addresses and the financial tab are refreshed
						// unless the bundle has turned this off.
						boolean popularEndereco = PedidoNovoEditarIdentificacaoFragment
								.this.pedidoNovoEditarActivity.getBundleValores().getBoolean("popularlistaEndereco", true);
	
						if (popularEndereco) {
							PedidoNovoEditarIdentificacaoFragment.this.pedidoNovoEditarActivity.populateSpinnerEndereco(cdcliente);
							PedidoNovoEditarIdentificacaoFragment.this.pedidoNovoEditarActivity.popularTabFinanceiro(cdcliente);
						}
						
						// Payment terms are refreshed on every client selection, even when the
						// same client is selected again.
						PedidoNovoEditarIdentificacaoFragment.this.pedidoNovoEditarActivity.populateSpinnerCondPgtoOnSelectClient();
											
						// The database step runs only for a first client (stored code 0 or
						// missing) or a different one, so selecting the current client again skips
						// the query and the note alert.
						if((PedidoNovoEditarIdentificacaoFragment.
								this.pedidoNovoEditarActivity.getBundleValores().getInt("cdcliente", 0) == 0) || 
								(cdcliente != PedidoNovoEditarIdentificacaoFragment.
								this.pedidoNovoEditarActivity.getBundleValores().getInt("cdcliente"))) {
							SQLiteDatabase database = null;
							Cursor cursor = null;
							try {
								// The code is stored before obterInfoProdutos so the product
								// refresh sees the new client; it stays stored even if the query
								// below fails.
								PedidoNovoEditarIdentificacaoFragment.
									this.pedidoNovoEditarActivity.getBundleValores().putInt("cdcliente", cdcliente);
								
								database = db.getReadableDatabase();
								database.beginTransaction();
								
								PedidoNovoEditarIdentificacaoFragment.
									this.pedidoNovoEditarActivity.obterInfoProdutos();
									
								int selectedClientCode = PedidoNovoEditarIdentificacaoFragment.
									this.pedidoNovoEditarActivity.getBundleValores().getInt("cdcliente");
									
								cursor = database.query(Cliente.TABELA, 
											new String[] { Cliente.CDCONDPGTO, Cliente.FGFORMAPAG, Cliente.DSOBSERVACAO, Cliente.CDTIPOPEDIDO },
											Cliente.CODIGO + "=" + String.valueOf(selectedClientCode), 
											null, null, null, null);
									
								if (cursor.getCount() != 0) {
									cursor.moveToFirst();
									// The values the delayed task needs are copied into final
									// locals, since the cursor is closed in the finally block long
									// before the task runs.
									final int cdcondpgto = cursor.getInt(0);
									PedidoNovoEditarIdentificacaoFragment.
										this.pedidoNovoEditarActivity.getBundleValores().putInt("fgformapagCadastroCliente", cursor.getInt(1));
									PedidoNovoEditarIdentificacaoFragment.
										this.pedidoNovoEditarActivity.getBundleValores().putInt("cdcondpgtoCadastroCliente", cdcondpgto);
										final int cdtipopedido_cliente = cursor.getInt(3);
											
										// Runs one second later, giving the closing tab time to
										// exist and fill its spinners. It sets the client's
										// payment terms, refreshes the closing view, and when the
										// client has an order type above 0 selects it, which fires
										// the order-type listener above.
										handler.postDelayed(new Runnable() {
											
											@Override
											public void run() {
												Spinner spinnerCondPgto = null;
												PedidoNovoEditarActivity.PedidoNovoEditarFechamentoFragmentEvent listener = 
														PedidoNovoEditarIdentificacaoFragment.this.pedidoNovoEditarActivity.getOnPedidoNovoEditarFechamentoFragmentEvent();
												if(listener != null) {
													spinnerCondPgto = listener.getSpinnerCondPgto();
												}
												
												if(spinnerCondPgto != null) { // Você está na tab fechamento.
													Utils.getSetSelectionSpinner(spinnerCondPgto, 
															 (Map<String, Integer>)PedidoNovoEditarIdentificacaoFragment
																	 .this.pedidoNovoEditarActivity.getBundleValores().getSerializable("cdCondPgto"), cdcondpgto);
												}
	
												PedidoNovoEditarIdentificacaoFragment.this.pedidoNovoEditarActivity.disbledEnabledCondPgto();
												PedidoNovoEditarIdentificacaoFragment.this.pedidoNovoEditarActivity.visualizarDadosFechamento();
	
												if (spinnerTpPedido != null) {
													if (cdtipopedido_cliente > 0) {
														Utils.getSetSelectionSpinner(spinnerTpPedido, 
															(Map<String, Integer>)pedidoNovoEditarActivity.getBundleValores().getSerializable("tpPedidoCod"), 
															cdtipopedido_cliente);
													}
												}
											}
										},1000);
										
										// Blank or null notes are skipped. Otherwise each "/|"
										// becomes a line break, so "A/|B" is shown as two lines,
										// and the text is stored in the bundle and shown at once.
										String dsobservacao = cursor.getString(2);
										if ((dsobservacao != null) && (!"".equals(dsobservacao.trim()))) {
											dsobservacao = dsobservacao.replace("/|", "\n");
											PedidoNovoEditarIdentificacaoFragment.this.pedidoNovoEditarActivity
												.getBundleValores().putString("OBSERVACOES_CLIENTE", dsobservacao);
											br.com.zenvatec.androidtools.utils.Utils.alert(context, "Observação do cliente", dsobservacao);
										}
									}
									database.setTransactionSuccessful();
								} catch(Exception erro) {
									// Failures are only logged as warnings, so the selection stays
									// in place without the client defaults.
									Log.w(PedidoNovoEditarActivity.TAG, erro.getMessage(), erro);
								}finally {
									db.closeCursor(cursor);
									db.endTransaction(database);
								}
						}
	
					}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> arg0) {
								
			}
		});
		
		imageButtonProcurarCliente = (ImageButton) view.findViewById(R.id.imageButtonProcurarCliente);
		imageButtonProcurarCliente.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View arg0) {
				Log.v(TAG, "Clicou no botão procurar cliente.");
				
				PedidoNovoEditarIdentificacaoFragment
					.this.pedidoNovoEditarActivity.localizarClientes();
			}
		});
		
		editTextEmissao = (EditText) view.findViewById(R.id.editTextEmissao);
		imageButtonDataEmissao = (ImageButton) this.view.findViewById(R.id.imageButtonDataEmissao);
		imageButtonDataEmissao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				Log.v(TAG, "Clicou no botão abrir calendário na data de emissão.");
				editTextEmissao.requestFocus();
				PedidoNovoEditarIdentificacaoFragment
					.this.pedidoNovoEditarActivity.onPenCalendar(false);
			}
		});
		
		editTextEntrega = (EditText) view.findViewById(R.id.editTextEntrega);
		imageButtonDataEntrega = (ImageButton) this.view.findViewById(R.id.imageButtonDataEntrega);
		imageButtonDataEntrega.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				Log.v(TAG, "Clicou no botão abrir calendário na data de entrega.");
				editTextEntrega.requestFocus();
				PedidoNovoEditarIdentificacaoFragment
					.this.pedidoNovoEditarActivity.onPenCalendar(true);
			}
		});
		
		// Starts disabled and is reached by the activity through the getter registered in
		// onCreate.
		imageButtonObservacoes = (ImageButton) this.view.findViewById(R.id.imageButtonObservacoes);
		imageButtonObservacoes.setEnabled(false);		
		imageButtonObservacoes.setOnClickListener(new View.OnClickListener() { // Sempre falso até preencher

		      @Override
		      public void onClick(final View view) {
		    	  // Both checks show the same message: no stored note text, or no client chosen
		    	  // yet (code 0). Only when both pass is the notes dialog opened for the client
		    	  // code.
		    	  if (PedidoNovoEditarIdentificacaoFragment.
						  this.pedidoNovoEditarActivity.getBundleValores().getString("OBSERVACOES_CLIENTE") == null) {
		    		  br.com.zenvatec.androidtools.utils.Utils.alert(context, "Alerta", "Cliente sem observações cadastrada");
		    		  return;
	    		  }
		    	  
		    	  int cdcliente = PedidoNovoEditarIdentificacaoFragment.this.pedidoNovoEditarActivity.getBundleValores().getInt("cdcliente");
		    	  if (cdcliente == 0) {
		    		  br.com.zenvatec.androidtools.utils.Utils.alert(context, "Alerta", "Cliente sem observações cadastrada");
		    		  return;
	    		  }
		    	  ObservacoesClienteAlert.Open(context, cdcliente);
		      }
		    });
		
		radioGroupTpVenda = (RadioGroup) this.view.findViewById(R.id.radioGroupTpVenda);
		// Registered before the initial radio choice below is made, so that setChecked call also
		// runs getPrazoEntrega.
		radioGroupTpVenda.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                getPrazoEntrega(checkedId);
            }

        });
		
		RadioButton radioButtonEntregaFutura = (RadioButton) radioGroupTpVenda.findViewById(R.id.radioEntregaFutura);
		RadioButton radioButtonProntaEntrega = (RadioButton) radioGroupTpVenda.findViewById(R.id.radioProntaEntrega);
		
		// O tipo de venda do vendedor define a opção inicial e se ela pode ser alterada.
		int fgtipovendaVendedor = this.pedidoNovoEditarActivity.getBundleValores().getInt("fgtipovendaVendedor");
		// Case 2 forces future delivery and case 3 forces immediate delivery, and both disable the
		// group. Case 4 starts on future delivery but leaves it editable. Any other value,
		// including 0 for a missing key, starts on immediate delivery.
		switch(fgtipovendaVendedor) {
			case 2:
				radioButtonEntregaFutura.setChecked(true);
	    		radioGroupTpVenda.setEnabled(false);
				break;
			case 3:
				radioButtonProntaEntrega.setChecked(true);
	    		radioGroupTpVenda.setEnabled(false);
				break;
			case 4:
				radioButtonEntregaFutura.setChecked(true);
				break;
			default:
				radioButtonProntaEntrega.setChecked(true);
		}
		
		editTextObs = (EditText) this.view.findViewById(R.id.editTextObs);
		
		// The address spinner is not clickable here.
		spinnerEnderecoEntrega.setClickable(false);
			
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
				(ArrayList<String>)this.pedidoNovoEditarActivity.getBundleValores().getSerializable("vendedores"));
		
		spinnerVendedor.setAdapter(dataAdapter);
		// In the same mode used for the default company, the seller is preselected by code through
		// the "cdvendedores" map.
		if (this.pedidoNovoEditarActivity.getBundleValores().getInt("insertUpdateDelete") == 1) {
			Utils.getSetSelectionSpinner(
					spinnerVendedor, (Map<String, Integer>)this.pedidoNovoEditarActivity.getBundleValores().getSerializable("cdvendedores"), 
					this.pedidoNovoEditarActivity.getBundleValores().getInt("cdvendedor"));
		}
		
		// A non-master user whose function equals the plain seller value cannot change the seller.
		if (!this.pedidoNovoEditarActivity.getBundleValores().getBoolean("userMaster")) {
			if(this.pedidoNovoEditarActivity.getBundleValores().getInt("fgvendedorfuncao") == Vendedor.FGFUNCAO_VENDEDOR) {
				spinnerVendedor.setClickable(false);
			}
		}
		
		// When the ERP flag is 2 or 3, or the order is marked printed, a non-master user with a
		// function at or below the seller value can no longer change the client, either through
		// the spinner or through the search button.
		if (this.pedidoNovoEditarActivity.getBundleValores().getInt("fgprocerp") == 2 ||
				this.pedidoNovoEditarActivity.getBundleValores().getInt("fgprocerp") == 3 ||
				this.pedidoNovoEditarActivity.getBundleValores().getInt("fgpedimpresso") == 1) {
			if (!this.pedidoNovoEditarActivity.getBundleValores().getBoolean("userMaster")) {
				if(this.pedidoNovoEditarActivity.getBundleValores().getInt("fgvendedorfuncao") <= Vendedor.FGFUNCAO_VENDEDOR) {
					spinnerCliente.setClickable(false);
					imageButtonProcurarCliente.setEnabled(false);
				}
			}
		}
				
		// Values passed by the agenda screen take priority. The agenda code is always copied, and
		// a nonzero client code selects the client, loads its addresses and then selects the given
		// address through "enderecoCod".
		Bundle bIntencao = this.pedidoNovoEditarActivity.getBundleValores().getBundle("intencao");
		if (bIntencao.containsKey("AgendaActivity.cdagenda")) {// temos a informação.
			// Carregar propriedade.
			this.pedidoNovoEditarActivity.getBundleValores().putInt("cdagenda", bIntencao.getInt("AgendaActivity.cdagenda"));
			
			if (bIntencao.containsKey("AgendaActivity.cdcliente")) {// temos a informação.
				final int cdcliente = bIntencao.getInt("AgendaActivity.cdcliente");
				if (cdcliente != 0) {
					Utils.getSetSelectionSpinner(spinnerCliente, (Map<String, Integer>)this.pedidoNovoEditarActivity.getBundleValores().getSerializable("clientesCod"), cdcliente);
					spinnerCliente.setFocusable(false);
					
					this.pedidoNovoEditarActivity.populateSpinnerEndereco(cdcliente);
					
					if (bIntencao.containsKey("AgendaActivity.cdendereco")) {// temos a informação do endereço.
						final int cdenderecoentrega = bIntencao.getInt("AgendaActivity.cdendereco");
						Utils.getSetSelectionSpinner(spinnerEnderecoEntrega, (Map<String, Integer>)this.pedidoNovoEditarActivity.getBundleValores().getSerializable("enderecoCod"), cdenderecoentrega);
					}
				}
			}
		} else if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("AgendaActivity.cdagenda")) {
				this.pedidoNovoEditarActivity.getBundleValores().putInt("cdagenda", savedInstanceState.getInt("AgendaActivity.cdagenda"));
			}
		}
		
		// Any nonzero ERP flag disables the identification inputs listed below.
		if (this.pedidoNovoEditarActivity.getBundleValores().getInt("fgprocerp") != 0) {
			spinnerVendedor.setEnabled(false);
			spinnerEmpresa.setEnabled(false);
			spinnerCliente.setEnabled(false);
			imageButtonProcurarCliente.setEnabled(false);
			spinnerEnderecoEntrega.setEnabled(false);
	        spinnerTpPedido.setEnabled(false);
	        radioGroupTpVenda.setEnabled(false);
	        imageButtonDataEmissao.setEnabled(false);
	        imageButtonDataEntrega.setEnabled(false);
	        editTextObs.setEnabled(false);
		}

		return this.view;	
	}

	/**
	 * Changes the delivery date only while both dates still hold the defaults this method would
	 * produce, so dates the user typed are kept. The default offset is read from persisted
	 * settings and falls back to "1". Example: with an offset of 1, emission today and delivery
	 * today, picking future delivery sets delivery to today plus one day; picking immediate
	 * delivery again puts it back to today.
	 */
	private void getPrazoEntrega(final int checkedId) {
		String dtemissao = editTextEmissao.getText().toString();
		String dtentrega = editTextEntrega.getText().toString();
		
		String hoje = Utils.getDataHoje();
		String outroDia = Utils.somarDataHoje(
				UtilsValues.getIntegerValue(new PersistMap(db).getValue(AdmData.NRDIASPRAZOENTREGAPADRAO, "1")), true);
		
		switch (checkedId) {
        case R.id.radioProntaEntrega:
            Log.v(TAG, "Radio botão pronta entrega selecionado.");
            // The comparisons are on strings, so they match only when the fields use the same date
            // format that Utils produces.
            if (hoje.equals(dtemissao) && outroDia.equals(dtentrega)) {
            	editTextEntrega.setText(hoje);
            }
            break;
        // Every id other than immediate delivery is handled as future delivery.
        default:
            Log.v(TAG, "Radio botão entrega futura selecionado.");
            if (hoje.equals(dtemissao) && hoje.equals(dtentrega)) {
            	editTextEntrega.setText(outroDia);
            }
        }
	}
	
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// The cast means this fragment can only be attached to a PedidoNovoEditarActivity; any
		// other host throws ClassCastException.
		this.pedidoNovoEditarActivity = (PedidoNovoEditarActivity) activity;
	}

	
}
