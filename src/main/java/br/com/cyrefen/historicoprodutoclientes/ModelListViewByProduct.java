/*
 * Holds one past sale of a product for the by-product view: ERP order, company, seller and
 * customer codes, order id, sale date, unit, quantity text, values and price table name.
 * getListByProduct builds one from each joined history row and adds it to its product's orders
 * list. It has getters only; the fields are package-private, so after construction only code in
 * this package can change them. Extra getters give currency text and a short date.
 */
package br.com.cyrefen.historicoprodutoclientes;

import br.com.cyrefen.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ModelListViewByProduct {

    // Histórico de Vendas
    Integer   erpOrderCode;
    Integer   companyCode;
    Integer   sellerCode;
    Integer   customerErpCode;
    String    orderId;
    Date      saleDate;
    String    productQuantity;
    Double    unitaryValue;
    Double    totalValue;
    /**
     * Declared last among the history fields, but passed to the constructor before
     * productQuantity.
     */
    String    unityType;

    // Tabela de Preço
    String    priceTableName;

    /**
     * Parameter order differs from field order: unityType comes before productQuantity. Both are
     * Strings, so swapped arguments would compile without notice.
     */
    public ModelListViewByProduct(

            // Histórico de Vendas
            Integer erpOrderCode,
            Integer companyCode,
            Integer sellerCode,
            Integer customerErpCode,
            String orderId,
            Date saleDate,
            String unityType,
            String productQuantity,
            Double unitaryValue,
            Double totalValue,

            // Tabela de Preço
            String priceTableName) {

        // Histórico de Vendas
        this.erpOrderCode = erpOrderCode;
        this.companyCode = companyCode;
        this.sellerCode = sellerCode;
        this.customerErpCode = customerErpCode;
        this.orderId = orderId;
        this.saleDate = saleDate;
        this.productQuantity = productQuantity;
        this.unitaryValue = unitaryValue;
        this.totalValue = totalValue;
        this.unityType = unityType;

        // Tabela de Preço
        this.priceTableName = priceTableName;

    }

    public Integer getErpOrderCode() {
        return erpOrderCode;
    }

    public Integer getCompanyCode() {
        return companyCode;
    }

    public Integer getSellerCode() {
        return sellerCode;
    }

    public Integer getCustomerErpCode() {
        return customerErpCode;
    }

    public String getOrderId() {
        return orderId;
    }

    public Date getSaleDate() {
        return saleDate;
    }

    public String getProductQuantity() {
        return productQuantity;
    }

    public String getUnityType() {
        return unityType;
    }

    public Double getUnitaryValue() {
        return unitaryValue;
    }

    public Double getTotalValue() {
        return totalValue;
    }

    public String getCurrencyUnitaryValue() {
        return Utils.formatMonetario(unitaryValue, true);
    }

    public String getCurrencyTotalValue() {
        return Utils.formatMonetario(totalValue, true);
    }

    public String getLocalDate() {
        // Builds a new SimpleDateFormat on each call, using the default locale and time zone, and
        // gives two-digit day, month and year separated by slashes.
        return new SimpleDateFormat("dd/MM/yy").format(saleDate);
    }

    public String getPriceTableName() {
        return priceTableName;
    }

}
