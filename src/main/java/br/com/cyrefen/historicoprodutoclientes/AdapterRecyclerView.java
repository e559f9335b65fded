/*
 * RecyclerView adapter grouping a client's purchase history by product. Each row shows "code -
 * name" over a nested ListView of that product's sales, served by AdapterListViewInner. Because
 * the inner ListView sits inside the scrolling RecyclerView, onBindViewHolder sets its height
 * explicitly so all of its sale rows are laid out.
 */
package br.com.cyrefen.historicoprodutoclientes;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import br.com.cyrefen.R;

import java.util.List;

public class AdapterRecyclerView extends RecyclerView.Adapter<AdapterRecyclerView.ViewHolder> {

    Context context;

    List<ModelRecyclerViewByProduct> list;

    public AdapterRecyclerView(Context context, List<ModelRecyclerViewByProduct> list) {

        this.context = context;

        this.list = list;

    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.item_historico_produto_cliente_recyler, parent, false);

        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        ModelRecyclerViewByProduct model = list.get(position);

        if (model != null) {

            holder.tvProductId.setText(String.format("%s - %s", model.productId, model.productName));

            // A new inner adapter is built on every bind; model.orders must be non-null.
            holder.lvOrders.setAdapter(new AdapterListViewInner(context, model.orders));

            ViewGroup.LayoutParams mParam = holder.lvOrders.getLayoutParams();

            float scale = context.getResources().getDisplayMetrics().density;

            // The height is the per-row dp times the sale count times density: 24 dp when
            // tvErpOrderCodeRecycler exists, else 23. For example, 3 sales at density 2.0 give 24
            // * 3 * 2 = 144 px, truncated after multiplying.
            mParam.height = (int) ((holder.tvErpOrderCodeRecycler == null ? 23 : 24) *
                    model.orders.size() * scale);

            holder.lvOrders.setLayoutParams(mParam);

        }


    }


    @Override
    public int getItemCount() {

        return list.size();

    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvProductId;
        TextView tvErpOrderCodeRecycler;
        ListView lvOrders;

        public ViewHolder(View itemView) {

            super(itemView);

            tvProductId = (TextView) itemView.findViewById(R.id.tv_product_id);

            // Only its presence or absence is used, to choose the per-row height on bind.
            tvErpOrderCodeRecycler = (TextView) itemView.findViewById(R.id.tv_erp_order_code_recycler);

            lvOrders = (ListView) itemView.findViewById(R.id.lv_orders);

        }

    }

}
