package br.com.zenvatec.androidtools.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import br.com.zenvatec.androidtools.R;
import br.com.zenvatec.androidtools.utils.ListAdapterValues;

/**
 * Este componente exibe uma janela contendo uma lista de dados para que o sistema ao clicar em um
 * desta lista tenha uma função de retorno
 */
public class ListViewSelectableItemDialog extends Dialog implements View.OnClickListener {
	public interface OnItemAction {
		/**
		 * Ação quando selecionar algum item da lista
		 * 
		 * @param key chave passada par ao controle
		 * @param position posição do item a lista foi selecionada
		 * @param element texto que esta na posição selecionada
		 * @return true para encerrar a tela e false o contrário
		 */
		public boolean onItemAction(final Object key, final int position, String element);
	}
	public interface OnButtonAction {
		public void onButtonAction();
	}
	
	public static final String TAG = "ListViewSelectableItemDialog";

	private ListView listViewDialog = null;
	private Button button = null;
	private Context context = null;
	private OnButtonAction onButtonAction = null;
	private OnItemAction onItemAction = null;
	private ListAdapterValues values = null;
	
	/**
	 * Cria um componente para entrada de dados completamente genérico e deve
	 * ser usado quando se quer exibir o conteudo do sistema por padrão selecionado.
	 * 
	 * @param context
	 * @param title titulo deste componente
	 * @param textButton texto a ser exibido no botão, defina null para que use o texto padrão
	 * @param values conteudo desta lista, caso não existam elementos a lista não é preenchida
	 * @param visibleButton false esconde o botão e de outro modo a função é exibir o botão
	 */
	public ListViewSelectableItemDialog(Context context, String title,String textButton,
			ListAdapterValues values, boolean visibleButton) {
		super(context);
		init(context, title, textButton, values, visibleButton);
	}
	
	/**
	 * Cria um componente para entrada de dados completamente genérico e deve
	 * ser usado quando se quer exibir o conteudo do sistema por padrão selecionado.
	 * 
	 * @param context
	 * @param title objeto R do id do titulo deste componente
	 * @param textButton objeto R texto a ser exibido no botão
	 * @param values conteudo desta lista, caso não existam elementos a lista não é preenchida
	 * @param visibleButton false esconde o botão e de outro modo a função é exibir o botão
	 */
	public ListViewSelectableItemDialog(Context context, int title, int textButton,
			ListAdapterValues values, boolean visibleButton) {
		super(context);
		// The button text is resolved from an id here, so this constructor has no null option for
		// the default text, and a valid string id is required.
		init(context, context.getString(title), context.getString(textButton), values, visibleButton);
	}
	
	/**
	 * Cria um componente para entrada de dados completamente genérico e deve
	 * ser usado quando se quer exibir o conteudo do sistema por padrão selecionado.
	 * 
	 * @param context
	 * @param title titulo deste componente
	 * @param textButton texto a ser exibido no botão, defina null para que use o texto padrão
	 * @param values conteudo desta lista, caso não existam elementos a lista não é preenchida
	 */
	public ListViewSelectableItemDialog(Context context, String title,String textButton, ListAdapterValues values) {
		super(context);
		init(context, title, textButton, values, true);
	}
	
	/**
	 * Cria um componente para entrada de dados completamente genérico e deve
	 * ser usado quando se quer exibir o conteudo do sistema por padrão selecionado.
	 * 
	 * @param context
	 * @param title objeto R do id do titulo deste componente
	 * @param textButton objeto R texto a ser exibido no botão
	 * @param values conteudo desta lista, caso não existam elementos a lista não é preenchida
	 */
	public ListViewSelectableItemDialog(Context context, int title, int textButton, ListAdapterValues values) {
		super(context);
		init(context, context.getString(title), context.getString(textButton), values, true);
	}
	
	/**
	 * values must be non-null: the click handler and show() both use it without a check.
	 */
	private void init(Context context,String title,String textButton,final ListAdapterValues values, boolean visibleButton) {
		setContentView(R.layout.list_view_selectable_item_dialog);
		setTitle(title);
		this.context = context;
		this.values = values;
		listViewDialog = (ListView) findViewById(R.id.listViewDialog);
		listViewDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	         public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
	        	 // The position is passed to values as an index. The dialog closes only when the
	        	 // listener returns true, and with no listener a click does nothing.
	        	 if (onItemAction != null 
	        			 && onItemAction.onItemAction(values.getKey(position), position, values.getValue(position))) {
	        		 ListViewSelectableItemDialog.this.dismiss();
	        	 }
	         }
	    });
		
		button = (Button) findViewById(R.id.button);
		button.setOnClickListener(this);
		
		// A null textButton keeps the button text from the layout.
		if (textButton != null) {
			button.setText(textButton);
		}
		if (!visibleButton) {
			button.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void show() {
		// The adapter is attached at show time, so changes made to values before show() are
		// included. An empty values shows a blank list.
		if (!values.isEmpty()) {
			listViewDialog.setAdapter(values);
		}
		super.show();
	}

	@Override
	public void onClick(View v) {
		// The button listener runs first, and then the dialog always closes.
		if (v == button) {
			if (onButtonAction != null) {
				onButtonAction.onButtonAction();
			}
			dismiss();
		}
	}

	public void setOnButtonAction(OnButtonAction onButtonAction) {
		this.onButtonAction = onButtonAction;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch outside the window closes the dialog, and the event still goes on to the default
		// handling.
		if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
			// clique no plano de fundo desativa a janela
			dismiss();
		}
		return super.onTouchEvent(event);
	}

	public void setOnItemAction(OnItemAction onItemAction) {
		this.onItemAction = onItemAction;
	}
}
