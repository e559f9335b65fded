/*
 * Heads one product in the by-product view with its id, name and list of ModelListViewByProduct
 * sales. The list passed in is stored as given, and getListByProduct appends to it through the
 * orders field.
 */
package br.com.cyrefen.historicoprodutoclientes;

import java.util.List;

public class ModelRecyclerViewByProduct {

    // Produto
    String productId;
    String productName;

    // Pedidos do Produto
    List<ModelListViewByProduct> orders;

    public ModelRecyclerViewByProduct(
            String productId,
            String productName,
            List<ModelListViewByProduct> orders) {

        this.productId = productId;

        this.productName = productName;

        this.orders = orders;

    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public List<ModelListViewByProduct> getOrders() {
        return orders;
    }

}
