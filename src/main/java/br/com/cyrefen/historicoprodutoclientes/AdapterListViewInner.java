/*
 * ListView adapter listing one product's past sales to a client, nested inside AdapterRecyclerView
 * rows. Each getView call inflates a fresh row without reusing convertView. It looks up the row's
 * views, tints the row when the sale is at most 30 days old, and fills the order, date, quantity,
 * unit and value fields from a ModelListViewByProduct. The ERP order code, quantity, unit type and
 * price table views are null-checked, so a layout without them still works. The order id, sale
 * date, unit value and total views are used unchecked.
 */
package br.com.cyrefen.historicoprodutoclientes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.cyrefen.R;

import java.util.Date;
import java.util.List;

public class AdapterListViewInner extends BaseAdapter {

    Context context;
    List<ModelListViewByProduct> list;

    private LayoutInflater inflater;


    /**
     * The inflater is fetched once here and reused by every getView call.
     */
    AdapterListViewInner(Context context, List<ModelListViewByProduct> list){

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

        // Ids are simply positions, so they change if the list is reordered.
        return position;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // With a null parent, the root layout_* attributes of the row XML are not applied. Since
        // rows are never reused, each scroll builds new views.
        View view = inflater.inflate(R.layout.item_historico_produto_cliente_inner, null);

        TextView    tv_order_id = (TextView)
                view.findViewById(R.id.tv_order_id);

        TextView    tv_erp_order_code = (TextView)
                view.findViewById(R.id.tv_erp_order_code);

        TextView    tv_sale_date = (TextView)
                view.findViewById(R.id.tv_sale_date);

        TextView    tv_product_quantity = (TextView)
                view.findViewById(R.id.tv_product_quantity);

        TextView    tv_unity_type = (TextView)
                view.findViewById(R.id.tv_unity_type);

        TextView    tv_unitary_value = (TextView)
                view.findViewById(R.id.tv_unitary_value);

        TextView    tv_total_value = (TextView)
                view.findViewById(R.id.tv_total_value);

        TableRow tr = (TableRow) view.findViewById(R.id.tr_historico_inner);

        TextView price =  (TextView) view.findViewById(R.id.tv_price_table);

        ModelListViewByProduct model = this.list.get(position);

        if (model != null) {

            Date now = new Date();

            // Whole days since the sale, truncated at 86,400,000 ms per day: a sale 47 hours ago
            // counts as 1. model.saleDate must be non-null.
            int daysBetween = (int) ((now.getTime() - model.saleDate.getTime())/(1000*60*60*24));

            // Sales from 0 through 30 whole days old are highlighted, and so is a future saleDate,
            // whose count is negative. Other rows keep the layout's default background, and no
            // reset is needed because rows are never reused.
            if (daysBetween <= 30){

                tr.setBackgroundResource(R.color.hist_les_30_days_row);

            }

        }


        if (model != null) {

            tv_order_id.setText(model.orderId);

            if (tv_erp_order_code != null)
            {

                // String.valueOf turns erpOrderCode into text before setText.
                tv_erp_order_code.setText(String.valueOf(model.erpOrderCode));

            }

            tv_sale_date.setText(model.getLocalDate());

            if (tv_product_quantity != null)
            {

                // productQuantity must be non-null when the quantity view exists.
                tv_product_quantity.setText(model.productQuantity.toString());

            }

            if (tv_unity_type != null)
            {

                tv_unity_type.setText(model.unityType);

            }

            // Set first so it holds whenever the unit view exists; it is overwritten below when
            // that view is absent.
            tv_unitary_value.setText(model.getCurrencyUnitaryValue());

            // Without a unit type view the quantity is folded into the unit value, e.g. "<unit
            // value> (x2.5)"; productQuantity is the quantity as text.
            if (tv_unity_type == null)
            {

                tv_unitary_value.setText(String.format("%s (x%s)", model.getCurrencyUnitaryValue(), model.productQuantity));

            }


            if(price != null){

                // The price table name is capped at 10 characters: a 13-character name shows its
                // first 10, and shorter names show whole. getPriceTableName must not return null.
                price.setText(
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
