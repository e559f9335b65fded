/*
 * Shows the products of a client's recent orders in an expandable list so the user can tick some
 * and return them through a callback. The constructor runs every query up front. It collects the
 * current order's product codes, then reads the client's orders newest first. For each order that
 * has items, it stores a header row in cdpedido_pedidos and the item rows in
 * pos_cdpedido_cdproduto_produtos, both under the same position. The inner adapter draws rows from
 * those two structures, and its checkbox listeners fill cdprodutosSelecionados. Pressing OK hands
 * those values to the registered action and closes the dialog.
 */
package br.com.cyrefen.utils;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import br.com.cyrefen.R;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.bean.PedidoProd;
import br.com.cyrefen.bean.Produto;
import br.com.cyrefen.bean.TipoPedido;
import br.com.cyrefen.database.DataBaseManager;
import br.com.zenvatec.androidtools.dbhelper.EntityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Dialogo que exibe os produtos dos ultimos pedidos do cliente para selecao.
 */

public class PedidosAnterioresDialog extends Dialog implements
		View.OnClickListener {

	private DataBaseManager db;
	private Button buttonOk;
	/**
	 * Current selection, keyed by cdpedido + "||" + cdproduto. Each value is {cdproduto, quantity
	 * sold, unit code, cdtabelasub, cdempresa, cdpedido}, which is the array passed on to onOk.
	 */
	private Map<String, Object[]> cdprodutosSelecionados = null;
	/**
	 * One header per displayed order, indexed by group position: {cdpedido, text with id, date and
	 * total, order type as "- name" or empty}.
	 */
	private LinkedList<Object[]> cdpedido_pedidos = null;

	/**
	 * Items of each displayed order, keyed by the same Integer position as cdpedido_pedidos. Each
	 * row is {cdpedido, cdproduto, id and name, quantity sold, unit code, whether the product is
	 * in the current order, cdtabelasub, cdempresa, formatted unit price}.
	 */
	private LinkedHashMap<Object, LinkedList<Object[]>> pos_cdpedido_cdproduto_produtos = null;

	/**
	 * Re-entry guard: true while code itself changes checkboxes or the selection map, so the
	 * change listeners that setChecked triggers skip their own handling.
	 */
	private boolean inExecucao = false;

	public static final String TAG = "PedidosAnterioresDialog";

	private PedidosAnterioresDialogAction pedidosAnterioresDialogAction;

	private ExpandableListView expandableListView;

	/**
	 * The list given to onOk is built from the map's values, so its order follows HashMap
	 * iteration, not the order on screen.
	 */
	public interface PedidosAnterioresDialogAction {
		public void onOk(ArrayList<Object[]> produtos);
	}

	public void setPedidosAnterioresDialogAction(
			PedidosAnterioresDialogAction pedidosAnterioresDialogAction) {
		this.pedidosAnterioresDialogAction = pedidosAnterioresDialogAction;
	}

	/**
	 * A cdpedidoAtual of 0 means there is no current order, so no product gets flagged as already
	 * present in it.
	 */
	public PedidosAnterioresDialog(final Context context, final int cdcliente,
			int cdpedidoAtual) {
		super(context);
		setContentView(R.layout.pedidos_anteriores_dialog);

		expandableListView = (ExpandableListView) findViewById(R.id.expandableListView);
		this.setTitle("Produtos dos últimos 10 pedidos:");

		this.cdprodutosSelecionados = new HashMap<String, Object[]>();

		db = DataBaseManager.getDb();
		EntityManager manager = new EntityManager(this.db);

		cdpedido_pedidos = new LinkedList<Object[]>();
		pos_cdpedido_cdproduto_produtos = new LinkedHashMap<Object, LinkedList<Object[]>>();

		buttonOk = (Button) this.findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(this);

		Cursor cursor = null, cursor2 = null, cursor3 = null;
		try {

			ArrayList<Integer> cdprodutosAtuais = new ArrayList<Integer>();
			if (cdpedidoAtual != 0) {
				cursor = manager.getCursor(Pedido.TABELA + " P INNER JOIN "
						+ PedidoProd.TABELA + " PP ON P." + Pedido.CDPEDIDO
						+ "=PP." + PedidoProd.CDPEDIDO, new String[] {
						"PP." + PedidoProd.CDPRODUTO, },
						"P." + Pedido.CDPEDIDO + "=" + cdpedidoAtual, null,
						null, null);
				// getCount is checked before the do-while because the loop reads a row before
				// testing moveToNext, and an empty cursor has no first row.
				if (cursor.getCount() != 0) {
					cursor.moveToFirst();
					do {
						cdprodutosAtuais.add(cursor.getInt(0));
					} while (cursor.moveToNext());
				}
			}

			// Orders of this client with FGPROCERP at least 2 and FGEXCLUIDO not 1, sorted by
			// DTPEDIDO descending; the "10" argument goes with the dialog title's ten orders.
			cursor2 = manager.getCursor(Pedido.TABELA + " P INNER JOIN "
					+ TipoPedido.TABELA + " TP ON TP." + TipoPedido.CODIGO
					+ "=P." + Pedido.CDTIPOPEDIDO, new String[] { "P."
					+ Pedido.CDPEDIDO, "P." + Pedido.IDPEDIDO, "P."
					+ Pedido.DTPEDIDO, "P." + Pedido.MNTOTALPEDIDO,
					"TP." + TipoPedido.NOME }, Pedido.CDCLIENTE + "="
					+ String.valueOf(cdcliente) + " AND " + Pedido.FGPROCERP
					+ " >= " + String.valueOf(2) + " AND "
					+ Pedido.FGEXCLUIDO + "!=1", null, null,
					Pedido.DTPEDIDO + " DESC", "10");
			if (cursor2.getCount() != 0) {
				cursor2.moveToFirst();
				// pos only advances for orders that yielded items, so group positions stay
				// contiguous. Example: orders A (3 items), B (none), C (2 items) give A at 0 and C
				// at 1, and B is never shown.
				int pos = 0;
				do {
					int cdpedido = cursor2.getInt(0);
					// A null id becomes empty text. A null type name becomes "", otherwise "- "
					// plus the name, so the header never prints "null".
					String idPedido = cursor2.getString(1) != null ? cursor2
							.getString(1) : "";
					long dtpedido = cursor2.getLong(2);
					double mnpedido = cursor2.getDouble(3);
					String tp = cursor2.getString(4) == null ? "" : "- "
							+ cursor2.getString(4);

					// Closes the previous order's item cursor before the reference is replaced;
					// the finally block closes the last one.
					db.closeCursor(cursor3);
					cursor3 = manager.getCursor(PedidoProd.TABELA + " PP"
							+ " INNER JOIN " + Produto.TABELA + " P ON PP."
							+ PedidoProd.CDPRODUTO + "=P." + Produto.CODIGO,
							new String[] { "P." + Produto.CODIGO,
									"P." + Produto.ID, "P." + Produto.NOME,
									"PP." + PedidoProd.MNUNITVENDA,
									"PP." + PedidoProd.QTVENDA,
									"P." + Produto.CDUNIDADE,
									"PP." + PedidoProd.CDTABELASUB,
									"PP." + PedidoProd.CDEMPRESA, }, "PP."
									+ PedidoProd.CDPEDIDO + " = " + cdpedido,
							null, null, "3");
					if (cursor3.getCount() != 0) {
						cursor3.moveToFirst();
						LinkedList<Object[]> produtos = new LinkedList<Object[]>();
						do {
							int cdproduto = cursor3.getInt(0);
							String idProduto = cursor3.getString(1);
							String nomeProduto = cursor3.getString(2);
							double mnunitario = cursor3.getDouble(3);
							double qtvendida = cursor3.getDouble(4);
							int cdunidade = cursor3.getInt(5);
							int cdtabelasub = cursor3.getInt(6);
							int cdempresa = cursor3.getInt(7);

							// Index 5 marks products already in the current order. Indexes 1, 3,
							// 4, 6, 7 and 0 are the ones copied into a selection entry.
							produtos.add(new Object[] {
									cdpedido,
											cdproduto,
											idProduto + " " + nomeProduto,
											qtvendida,
											cdunidade,
											cdprodutosAtuais
													.contains(cdproduto),
											cdtabelasub,
											cdempresa,
											Utils.formatDecimal(mnunitario),
									});

						} while (cursor3.moveToNext());
						// Header and items are written under the same pos, which the adapter
						// relies on to pair group position with its children.
						this.pos_cdpedido_cdproduto_produtos.put(pos, produtos);
						this.cdpedido_pedidos
								.add(pos,
										new Object[] {
												cdpedido,
												idPedido
														+ " "
														+ br.com.zenvatec.androidtools.utils.Utils
																.formatDate(dtpedido)
														+ " "
														+ Utils.formatDecimal(mnpedido)
												, tp,

										});
						pos++;
					}

				} while (cursor2.moveToNext());
			} else {
				// With no orders at all the dialog is dismissed and an alert is shown. The adapter
				// is still attached afterwards, with zero groups.
				this.dismiss();
				br.com.zenvatec.androidtools.utils.Utils.alert(context,
						"Este cliente não possui histórico de pedidos.");
			}

		} catch (Throwable e) {
			// Failures are only logged; the adapter below is still set on whatever rows were read
			// before the error.
			Log.e(PedidosAnterioresDialog.TAG, e.getMessage(), e);
		} finally {
			db.closeCursor(cursor2);
			db.closeCursor(cursor3);
			db.closeCursor(cursor);
		}

		expandableListView.setAdapter(new AdapterPedidosAnteriores());
	}

	@Override
	public void onBackPressed() {
		Log.v("PedProdCatalagoDialog", "Clicou em voltar.");
		super.onBackPressed();
		this.dismiss();
	}

	/**
	 * Copies the selected values into a new list for the callback. With no action registered, the
	 * selection is dropped and the dialog just closes.
	 */
	@Override
	public void onClick(View v) {
		if (v == buttonOk) {
			if (this.pedidosAnterioresDialogAction != null) {

				ArrayList<Object[]> pedidosAnterioresDialogActions = new ArrayList<Object[]>();
				for (Object[] object : this.cdprodutosSelecionados.values()) {
					pedidosAnterioresDialogActions.add(object);
				}
				pedidosAnterioresDialogAction
						.onOk(pedidosAnterioresDialogActions);
			}
			this.dismiss();
		}
	}

	/**
	 * Reads the dialog's structures directly and ignores observers, so the list is fixed once set.
	 * getGroup and getChild return null, so rows come only from getGroupView and getChildView.
	 */
	private class AdapterPedidosAnteriores implements ExpandableListAdapter {

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public int getGroupCount() {
			return cdpedido_pedidos.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			if (pos_cdpedido_cdproduto_produtos.get(groupPosition) == null
					|| pos_cdpedido_cdproduto_produtos.get(groupPosition)
							.isEmpty())
				return 0;
			return pos_cdpedido_cdproduto_produtos.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			// The group id is the order's cdpedido, parsed from the header row.
			return Long.parseLong( PedidosAnterioresDialog.this.cdpedido_pedidos.get(groupPosition)[0].toString());
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// The child id is the item's cdproduto, or 0 when the position has no items.
			if (pos_cdpedido_cdproduto_produtos.containsKey(groupPosition)) {
				LinkedList<Object[]> produto = pos_cdpedido_cdproduto_produtos
						.get(groupPosition);
				if (!produto.isEmpty()) {
					Object[] itens = produto.get(childPosition);
					return Long.parseLong(itens[1].toString());
				}
			}
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, final ViewGroup parent) {
			final Object [] pedidoItem = cdpedido_pedidos.get(groupPosition);
			View view;
			if (convertView == null) {
				view = View.inflate(parent.getContext(),
						R.layout.pedidos_anteriores_dialog_item, null);
			} else {
				//se ja tem e for o mesmo não desenha novamente
				if (pedidoItem[0].equals( convertView.getTag())) {
					return convertView;
				}
				view = convertView;
			}
			//preenche os campos txt
			TextView textPedido = (TextView) view
					.findViewById(R.id.textViewPedido);
			TextView textTipoPedido = (TextView) view
					.findViewById(R.id.textViewTpPedido);
			textPedido.setText((String) pedidoItem[1]);
			textTipoPedido.setText((String) pedidoItem[2]);
			view.setTag(pedidoItem[0]);
			//adiciona um listener no checkbox que marca todos os subitens
			CheckBox checkboxAll = (CheckBox) view
					.findViewById(R.id.checkBoxAll);
			// The listener is detached before the reset to unchecked so that refilling a reused
			// header does not run checkAllItens and wipe that order's selection.
			checkboxAll.setOnCheckedChangeListener(null);
			checkboxAll.setChecked(false);
			checkboxAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
					// parent is passed so checkAllItens can reach the child rows currently on
					// screen.
					checkAllItens(pedidoItem[0], isChecked, parent);
				}
			});

			return view;
		}
		/**
		 * Marca todos os subitens do pedido
		 * @param cdpedido
		 *            - codigo do pedido
		 * @param isCheck
		 *            - marcado ou não
		 * @param viewG
		 *            -view que contem marcar todos
		 */
		private void checkAllItens(Object cdpedido, boolean isCheck,
				ViewGroup viewG) {

			// Walks every order's items and acts on those whose cdpedido matches. Each match's old
			// entry is removed, and re-added with current values when checking, so unchecking
			// clears the whole order. Example: checking order 15 with products 7 and 9 stores
			// "15||7" and "15||9". Entries for the same products under other orders are left as
			// they are.
			if (!inExecucao) {
				inExecucao = !inExecucao;// try to ensure mutual exclusion

				Iterator<Object> iterator = pos_cdpedido_cdproduto_produtos
						.keySet().iterator();
				while (iterator.hasNext()) {
					Object nextKey = iterator.next();
					LinkedList<Object[]> itemList = pos_cdpedido_cdproduto_produtos
							.get(nextKey);
					for (int i = 0; i < itemList.size(); i++) {
						Object[] itemPedido = itemList.get(i);
						if (cdpedido.equals(itemPedido[0])) {//cdpedido
							//SE já contem, remove e ADD novamente com os dados atualizado
							if (cdprodutosSelecionados
									.containsKey(itemPedido[0] + "||"
											+ itemPedido[1])) {
								cdprodutosSelecionados.remove(itemPedido[0]
										+ "||" + itemPedido[1]);
							}
							if (isCheck) {
								cdprodutosSelecionados.put(itemPedido[0] + "||"
										+ itemPedido[1], new Object[] {
										itemPedido[1], //cdproduto
										itemPedido[3], //qtdatual
										itemPedido[4], //unidade
										itemPedido[6],//tabela
										itemPedido[7],//empresa
										itemPedido[0],//cdpedido

								});

							}
						}
					}

				}
				//atualiza os checkboxes visiveis dos itens do pedido
				int itemCount = viewG.getChildCount();
				// Only rows attached to the list are updated here; off-screen rows pick up their
				// state from the map when getChildView draws them. Item checkboxes carry cdpedido
				// as tag. inExecucao is still true, so their listeners leave the map alone.
				for (int i = 0; i < itemCount; i++) {
					View view = viewG.getChildAt(i);
					CheckBox checkBox = (CheckBox) view
							.findViewById(R.id.checkBox);
					if (checkBox != null
							&& cdpedido.equals(checkBox.getTag())) {
						Log.d(TAG, "checkBox==setChecked=" + isCheck);
						checkBox.setChecked(isCheck);
					}

				}
				// Releases the guard so later user clicks are handled again.
				inExecucao = !inExecucao;

			}
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView,
				final ViewGroup parentGroup) {
			//verifica se ainda tem a view
			View view;
			if (convertView == null) {

				view = View.inflate(parentGroup.getContext(),
						R.layout.pedidos_anteriores_dialog_subitens, null);
			} else {

				view = convertView;
			}
			//se já tem e for o mesmo não desenha novamente
			if (pos_cdpedido_cdproduto_produtos.containsKey(groupPosition)) {
				LinkedList<Object[]> produtoList = pos_cdpedido_cdproduto_produtos
						.get(groupPosition);
				if (!produtoList.isEmpty()) {

					final Object[] produtoItem = produtoList.get(childPosition);
					// A recycled row already showing this "cdpedido||cdproduto" only has its
					// checkbox synced with the map. This is how an item deselected by another
					// row's action appears unchecked. The guard is forced on around setChecked so
					// the listener does nothing, then restored to its earlier value rather than
					// cleared.
					if ((produtoItem[0] + "||" + produtoItem[1])
							.equals(view.getTag())) {
						CheckBox checkBoxAtual = (CheckBox) view
								.findViewById(R.id.checkBox);
						boolean emExecucao = inExecucao;
						inExecucao = true;
						checkBoxAtual.setChecked(cdprodutosSelecionados
								.containsKey(produtoItem[0] + "||" + produtoItem[1]));
						inExecucao = emExecucao;
						return view;
					} else {
						TextView textT2 = (TextView) view
								.findViewById(R.id.textViewQtItens);
						CheckBox checkBox = (CheckBox) view
								.findViewById(R.id.checkBox);

						// The checkbox tag is cdpedido, which checkAllItens matches on. The row
						// tag is the full key used by the recycled-row check above.
						checkBox.setTag(produtoItem[0]);
						// Shows quantity sold, " X ", then the formatted unit price, e.g. quantity
						// 2.0 gives "2.0 X " followed by the price text.
						textT2.setText(produtoItem[3] + " X "
								+ (String) produtoItem[8]);
						checkBox.setText((String) produtoItem[2]);
						view.setTag(produtoItem[0] + "||" + produtoItem[1]);
						// Detached before the state is set from the map, so filling a reused row
						// cannot add or remove a selection.
						checkBox.setOnCheckedChangeListener(null);
						if (cdprodutosSelecionados.containsKey(produtoItem[0]
								+ "||" + produtoItem[1])) {
							checkBox.setChecked(true);

						} else {
							checkBox.setChecked(false);
						}
						checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(CompoundButton arg0,
									boolean isChecked) {

								if (!inExecucao) {
									inExecucao = !inExecucao;// try to ensure mutual exclusion
									// remove o produto caso já tenha sido marcado em algum pedido
									Iterator<String> iterator = cdprodutosSelecionados
											.keySet().iterator();
									// If this exact key was not selected, the first key from
									// another order ending in "||" + cdproduto is dropped, so a
									// product is held under only one order. Example: with "12||7"
									// selected, checking product 7 in order 15 removes "12||7" and
									// then adds "15||7". The loop breaks right after removing, so
									// the iterator is not advanced over the changed map.
									if (cdprodutosSelecionados.remove(produtoItem[0] + "||"
											+ produtoItem[1]) == null)
									while (iterator.hasNext()) {
										String key = iterator.next();
										if (key.endsWith("||"+ produtoItem[1])) {
											cdprodutosSelecionados.remove(key);
											break;
										}
									}

									if (isChecked) {
										cdprodutosSelecionados.put(
												produtoItem[0] + "||"
														+ produtoItem[1],
												new Object[] {
														produtoItem[1],//cdproduto
														produtoItem[3],//qtdatual
														produtoItem[4],//unidade
														produtoItem[6],//tabela
														produtoItem[7],//empresa
														produtoItem[0],//cdpedido

												});
									}

									inExecucao = !inExecucao;
								}

								
							}
						});
					}
				}
			}

			return view;

		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Rows are not selectable; interaction happens only through the checkboxes.
			return false;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public void onGroupExpanded(int groupPosition) {

		}

		@Override
		public void onGroupCollapsed(int groupPosition) {

		}

		@Override
		public long getCombinedChildId(long groupId, long childId) {
			return 0l;
		}

		@Override
		public long getCombinedGroupId(long groupId) {
			return 0l;
		}
	}

}
