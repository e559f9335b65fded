/*
 * Holds one product line of a past order for the by-order view: product id and name, unit,
 * quantity text, unit and total values, and price table name. getListByOrder builds one from each
 * joined history row and adds it to its order's products list. Every field has a plain getter and
 * setter, and two more getters return the values formatted through Utils.formatMonetario for
 * display.
 */
package br.com.cyrefen.historicoprodutoclientes;

import br.com.cyrefen.utils.Utils;

public class ModelListViewByOrder  {

    // Tabela Produto
    String productId;
    String productName;

    // Tabela Histórico de Vendas
    String   unityType;
    /**
     * Kept as text: the caller passes String.valueOf of a double, so a quantity of 2 arrives as
     * "2.0".
     */
    String   productQuantity;
    Double   unitaryValue;
    Double   totalValue;

    // Tabela de Preço
    String   priceTableName;

    /**
     * Parameters are positional and mostly Strings, so unityType and productQuantity must be
     * passed in this order; swapping them would still compile.
     */
    public ModelListViewByOrder(
            String productId,
            String productName,
            String unityType,
            String productQuantity,
            Double unitaryValue,
            Double totalValue,
            String priceTableName) {

        this.productId = productId;

        this.productName = productName;

        this.unityType = unityType;

        this.productQuantity = productQuantity;

        this.unitaryValue = unitaryValue;

        this.totalValue = totalValue;

        this.priceTableName = priceTableName;

    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getUnityType() {
        return unityType;
    }

    public void setUnityType(String unityType) {
        this.unityType = unityType;
    }

    public String getProductQuantity() {
        return productQuantity;
    }

    public void setProductQuantity(String productQuantity) {
        this.productQuantity = productQuantity;
    }

    public Double getUnitaryValue() {
        return unitaryValue;
    }

    public void setUnitaryValue(Double unitaryValue) {
        this.unitaryValue = unitaryValue;
    }

    public Double getTotalValue() {
        return totalValue;
    }

    public void setTotalValue(Double totalValue) {
        this.totalValue = totalValue;
    }

    public String getPriceTableName() {
        return priceTableName;
    }

    public void setPriceTableName(String priceTableName) {
        this.priceTableName = priceTableName;
    }

    public String getCurrencyUnitaryValue() {
        // Formats the value for display; the raw Double remains available from getUnitaryValue for
        // any arithmetic.
        return Utils.formatMonetario(unitaryValue, true);
    }

    public String getCurrencyTotalValue() {
        return Utils.formatMonetario(totalValue, true);
    }

}
