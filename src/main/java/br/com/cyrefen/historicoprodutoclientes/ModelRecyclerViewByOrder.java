/*
 * Heads one order in the by-order view: order id, ERP order code, company, customer and seller
 * codes, and sale date, plus its list of ModelListViewByOrder product lines. getListByOrder
 * creates one per ERP order code from the first row seen, then appends each further row's product
 * line through the products field.
 */
package br.com.cyrefen.historicoprodutoclientes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ModelRecyclerViewByOrder {

    // Histórico de Vendas
    String orderId;
    Integer erpOrderCode;
    Integer companyCode;
    Integer customerErpCode;
    Integer sellerCode;
    Date saleDate;

    // Produtos do Pedido
    List<ModelListViewByOrder> products;

    /**
     * customerErpCode comes before sellerCode here; the caller passes them positionally in that
     * order.
     */
    public ModelRecyclerViewByOrder(
            String orderId,
            Integer erpOrderCode,
            Integer companyCode,
            Integer customerErpCode,
            Integer sellerCode,
            Date saleDate) {

        this.orderId = orderId;

        this.erpOrderCode = erpOrderCode;

        this.companyCode = companyCode;

        this.customerErpCode = customerErpCode;

        this.sellerCode = sellerCode;

        this.saleDate = saleDate;

        // Starts as an empty list so the caller can add lines straight after construction;
        // setProducts replaces it wholesale.
        this.products = new ArrayList<>();

    }

    public List<ModelListViewByOrder> getProducts() {
        return products;
    }

    public void setProducts(List<ModelListViewByOrder> products) {
        this.products = products;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public Integer getErpOrderCode() {
        return erpOrderCode;
    }

    public void setErpOrderCode(Integer erpOrderCode) {
        this.erpOrderCode = erpOrderCode;
    }

    public Integer getCompanyCode() {
        return companyCode;
    }

    public void setCompanyCode(Integer companyCode) {
        this.companyCode = companyCode;
    }

    public Integer getCustomerErpCode() {
        return customerErpCode;
    }

    public void setCustomerErpCode(Integer customerErpCode) {
        this.customerErpCode = customerErpCode;
    }

    public Integer getSellerCode() {
        return sellerCode;
    }

    public void setSellerCode(Integer sellerCode) {
        this.sellerCode = sellerCode;
    }

    public Date getSaleDate() {
        return saleDate;
    }

    public void setSaleDate(Date saleDate) {
        this.saleDate = saleDate;
    }

    public String getLocalDate() {
        // Same short-date format as ModelListViewByProduct, applied to the date of the order's
        // first, newest row.
        return new SimpleDateFormat("dd/MM/yy").format(saleDate);
    }

}
