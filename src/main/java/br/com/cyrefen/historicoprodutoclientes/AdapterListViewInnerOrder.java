/*
 * ListView adapter listing one order's products, nested inside AdapterRecyclerViewOrder rows. Each
 * getView call inflates a fresh row without reusing convertView and fills it from a
 * ModelListViewByOrder. Quantity, unit type and price table views are null-checked, so the row
 * layout may omit them. Product name, code, unit value and total views are used unchecked and must
 * exist in the layout.
 */
package br.com.cyrefen.historicoprodutoclientes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.cyrefen.R;

import java.util.List;

public class AdapterListViewInnerOrder extends BaseAdapter {

    Context context;

    List<ModelListViewByOrder> list;

    private final LayoutInflater inflater;


    /**
     * The inflater is obtained once and shared by all getView calls.
     */
    AdapterListViewInnerOrder(Context context, List<ModelListViewByOrder> list) {

        this.context = context;

        this.list = list;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {

        return list.size();

    }

    @Override
    public Object getItem(int position) {

        return list.get(position);

    }

    @Override
    public long getItemId(int position) {

        // Ids are the positions themselves.
        return position;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        //
        // Inflate Layout
        //
        View view = inflater.inflate(R.layout.item_historico_produto_cliente_inner_order, null);

        //
        // Things to set
        //
        TextView tv_product_name = (TextView)
                view.findViewById(R.id.tv_product_name);

        TextView tv_product_id = (TextView)
                view.findViewById(R.id.tv_product_id);

        TextView tv_price_table = (TextView)
                view.findViewById(R.id.tv_price_table);

        TextView tv_product_quantity = (TextView)
                view.findViewById(R.id.tv_product_quantity);

        TextView tv_unity_type = (TextView)
                view.findViewById(R.id.tv_unity_type);

        TextView tv_unitary_value = (TextView)
                view.findViewById(R.id.tv_unitary_value);

        TextView tv_total_value = (TextView)
                view.findViewById(R.id.tv_total_value);

        // A null model leaves the row with the layout's default texts.
        ModelListViewByOrder model = this.list.get(position);


        //
        // Set Values
        //
        if (model != null) {

            tv_product_name.setText(model.productName);

            tv_product_id.setText(model.productId);

            if (tv_product_quantity != null) {

                // productQuantity must be non-null when the quantity view exists.
                tv_product_quantity.setText(model.productQuantity.toString());

            }

            if (tv_unity_type != null) {

                tv_unity_type.setText(model.unityType);

            }

            // This value stays only when a unit type view exists; otherwise it is replaced just
            // below.
            tv_unitary_value.setText(model.getCurrencyUnitaryValue());

            // With no unit type view the quantity joins the unit value, e.g. "<unit value> (x2.5)";
            // productQuantity is the quantity as text.
            if (tv_unity_type == null) {

                tv_unitary_value.setText(String.format("%s (x%s)", model.getCurrencyUnitaryValue(), model.productQuantity));

            }


            // Same 10-character cap as the by-product list. A name of 10 characters or fewer shows
            // whole, and getPriceTableName must be non-null.
            if (tv_price_table != null) {

                tv_price_table.setText(
                        model
                                .getPriceTableName()
                                .substring(
                                        0,
                                        Math.min(model.getPriceTableName().length(), 10)
                                )
                );

            }

            tv_total_value.setText(model.getCurrencyTotalValue());

        }

        return view;

    }
}
