/*
 * Shows a client's contact history, oldest first, in a RecyclerView. onCreate reads the order,
 * client and ERP client codes from the launching Intent's extras. getList then queries
 * TTHISTCONTCLI rows for the ERP client code and hands them to AdapterRecyclerView. With no rows,
 * it shows a toast and goes back at once; on any error, it shows an alert and an empty list. Going
 * back always opens the order editing screen with the order and client codes.
 */
package br.com.cyrefen.crm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import br.com.cyrefen.R;
import br.com.cyrefen.activity.CadastroClientesActivity;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.operacional.PedidoNovoEditarActivity;
import br.com.cyrefen.operacional.PedidoProdutoNovoEditarActivity;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.dbhelper.EntityManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CRMActivity extends Activity {

    public static String TAG = "HistoricoClienteActivity";

    RecyclerView recyclerView;

    /**
     * codpedido and cdcliente are kept only so they can be handed back to the order screen in
     * onBackPressed; cdclienteerp filters the history query.
     */
    private int codpedido;
    private int cdclienteerp;
    private int cdcliente;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crm);

        Intent parent = getIntent();

        // getExtras() is null when the Intent carries no extras, so this activity has to be
        // started with them. A missing int key reads as 0.
        codpedido = parent.getExtras().getInt(PedidoNovoEditarActivity.TAG + ".codpedido");

        cdclienteerp = parent.getExtras().getInt(PedidoNovoEditarActivity.TAG + ".cdclienteerp");

        cdcliente = parent.getExtras().getInt(PedidoNovoEditarActivity.TAG + ".cdcliente");

        String cliente = parent.getExtras().getString(PedidoNovoEditarActivity.TAG + ".clientenome");

        this.setTitle(String.format("Histórico - %s", cliente));

        recyclerView = (RecyclerView) findViewById(R.id.rv_crm);

        // define o layout para a lista
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // define o adapter para a recycler view
        recyclerView.setAdapter(new AdapterRecyclerView(this, getList()));


    }


    @Override
    public void onBackPressed() {

        // The extras are keyed with the PedidoProdutoNovoEditarActivity and
        // CadastroClientesActivity TAG prefixes. These differ from the PedidoNovoEditarActivity
        // prefix that onCreate reads with.
        Intent next = new Intent(this, PedidoNovoEditarActivity.class);

        next.putExtra(PedidoProdutoNovoEditarActivity.TAG + ".codpedido", codpedido);

        next.putExtra(CadastroClientesActivity.TAG + ".cdcliente", cdcliente);

        finish();

        startActivity(next);

    }


    /**
     * Builds one ModelRecyclerView per history row, ordered by DTCONTATO ascending. It runs on the
     * main thread inside onCreate. When there are no rows, it calls onBackPressed, which finishes
     * this activity and opens the order screen. It still returns the empty list, so onCreate can
     * set the adapter.
     */
    private List<ModelRecyclerView> getList() {

        Cursor c = null;

        try {

            // For client 123 the filter text is "CDCLIENTEERP = 123". Because it is formatted from
            // an int, only digits and a sign can appear in it.
            c = new EntityManager(DataBaseManager.getDb()).getCursor("TTHISTCONTCLI",
                    new String[]{
                            "DTCONTATO",
                            "NMUSUARIO",
                            "NMCONTATO",
                            "DSOBSERVACAO"
                    },
                    String.format("%s = %d", "CDCLIENTEERP", cdclienteerp),
                    String.format("%s ASC", "DTCONTATO")
            );



            List<ModelRecyclerView> list = new ArrayList<>();

            // The getCount guard keeps moveToFirst off an empty cursor. The do/while then reads
            // each row once.
            if (c.getCount() > 0) {

                c.moveToFirst();

                do {

                    // DTCONTATO is read as epoch milliseconds. Column indexes 0 to 3 follow the
                    // order of the projection array above.
                    Date dtContato = new Date(c.getLong(0));

                    String user = c.getString(1);

                    String contact = c.getString(2);

                    String note = c.getString(3);

                    list.add(new ModelRecyclerView(dtContato, user, contact, note));

                } while (c.moveToNext());


            } else {

                Utils.toastDC(this, "Cliente sem histórico de vendas", Toast.LENGTH_LONG).show();

                onBackPressed();

            }

            return list;

        } catch (Throwable e) {

            // Any Throwable lands here, including a null cursor failing at getCount. The user gets
            // an alert, and the RecyclerView still gets an adapter over an empty list.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Erro");

            builder.setMessage("Não foi possível listar o histórico de vendas do cliente");

            builder.setNeutralButton("OK", null);

            builder.show();

            return new ArrayList<>();

        } finally {

            // Runs on every path, including the early returns in try and catch.
            if (c != null) {
                c.close();
            }

        }

    }
}
