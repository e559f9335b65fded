/*
 * RecyclerView adapter grouping the purchase history by order. Each row shows the order id, date
 * and product count over a nested ListView of that order's products, served by
 * AdapterListViewInnerOrder. The nested list is given a fixed height so every product shows at
 * once. That height comes from a per-product pixel size computed once in the constructor.
 */
package br.com.cyrefen.historicoprodutoclientes;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import br.com.cyrefen.R;

import java.util.List;

public class AdapterRecyclerViewOrder extends RecyclerView.Adapter<AdapterRecyclerViewOrder.ViewHolder> {

    Context context;

    List<ModelRecyclerViewByOrder> list;

    float listViewHeight;

    public AdapterRecyclerViewOrder(Context context, List<ModelRecyclerViewByOrder> list) {

        this.context = context;

        this.list = list;

        // Converts 47.5 dp to pixels at this context's density, for example 95.0 at density 2.0.
        listViewHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 47.5f, context.getResources().getDisplayMetrics());

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.item_historico_produto_cliente_recycler_order, parent, false);

        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;

    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        ModelRecyclerViewByOrder model = list.get(position);

        if (model != null) {

            // An order with three products reads as "<orderId> - dd/MM/yy (x3)".
            holder.tvOrderId.setText(String.format("%s - %s (x%d)", model.orderId, model.getLocalDate(), model.products.size()));

            AdapterListViewInnerOrder adapter = new AdapterListViewInnerOrder(context, model.products);

            holder.lvProducts.setAdapter(adapter);

            ViewGroup.LayoutParams mParam = holder.lvProducts.getLayoutParams();

            // The cast binds before the multiplication, so the per-product pixels are truncated
            // first. At density 1.5, 47.5 dp is 71.25, truncated to 71; four products then give
            // 284 px.
            mParam.height = (int) listViewHeight * model.products.size();

            holder.lvProducts.setLayoutParams(mParam);

        }


    }


    @Override
    public int getItemCount() {

        return list.size();

    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvOrderId;
        ListView lvProducts;

        public ViewHolder(View itemView) {

            super(itemView);

            tvOrderId = (TextView) itemView.findViewById(R.id.tv_order_id);

            lvProducts = (ListView) itemView.findViewById(R.id.lv_products);


        }

    }

}
