/*
 * Rebuilds the link between orders and clients in six steps: save each order's client fantasy id,
 * clear the client and address codes on orders, delete all clients and addresses, re-import
 * clients, relink orders by fantasy id, then check that no order is left unlinked. Each database
 * step runs on its own thread inside one transaction. Its result is posted to the main thread,
 * where the callback ticks a checkbox and starts the next step. An error stops the chain, colours
 * that step's checkbox red, shows the message and re-enables only the close button.
 */
package br.com.cyrefen.sistema;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.cyrefen.R;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.importexportdados.ImportFTP;

/**
 * The dialog can't be cancelled, so the close button, which is disabled while the chain runs, is
 * the only way out.
 */
public class ReestruturarClientesDialog extends Dialog {

    private Button fecharButton;
    private Button reestruturarButton;
    private TextView errorTextView;
    /**
     * There is one checkbox per step, numbered from 0 while the step classes are numbered from 1,
     * so step N ticks checkbox N-1.
     */
    private CheckBox step0CheckBox;
    private CheckBox step1CheckBox;
    private CheckBox step2CheckBox;
    private CheckBox step3CheckBox;
    private CheckBox step4CheckBox;
    private CheckBox step5CheckBox;
    private ProgressBar progressBar;

    /**
     * Kept for ImportaClientes, which passes it to the ImportFTP constructor.
     */
    private Context context;

    public ReestruturarClientesDialog(Context context) {
        super(context);
        this.context = context;
        setCancelable(false);
        setTitle("Reestruturar Clientes");
        // show() makes onCreate run, so building the dialog both displays it and binds its views.
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reestrutura_clientes_dialog);
        fecharButton = (Button) findViewById(R.id.btn_fechar);
        fecharButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        reestruturarButton = (Button) findViewById(R.id.btn_reestruturar);
        reestruturarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executarReestruturacao();
            }
        });

        errorTextView = (TextView) findViewById(R.id.text_error);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        step0CheckBox = (CheckBox) findViewById(R.id.step0);
        step1CheckBox = (CheckBox) findViewById(R.id.step1);
        step2CheckBox = (CheckBox) findViewById(R.id.step2);
        step3CheckBox = (CheckBox) findViewById(R.id.step3);
        step4CheckBox = (CheckBox) findViewById(R.id.step4);
        step5CheckBox = (CheckBox) findViewById(R.id.step5);

        // The bar stays determinate until a run starts. executarReestruturacao switches it to
        // indeterminate.
        progressBar.setIndeterminate(false);

    }


    /**
     * UI changes are posted to the main looper so this works from any thread. The restructure
     * button stays disabled afterwards, so after a failure the dialog must be closed and opened
     * again to retry.
     */
    private void onError(final CheckBox checkBox, final String message) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                checkBox.setTextColor(Color.RED);
                errorTextView.setText(message);
                fecharButton.setEnabled(true);
                progressBar.setIndeterminate(false);
                reestruturarButton.setEnabled(false);
            }
        });
    }

    /**
     * Disabling both buttons keeps a second chain from starting or the dialog from closing
     * mid-run. Fresh step objects are built on each call because a Thread can be started only
     * once.
     */
    private void executarReestruturacao() {
        progressBar.setIndeterminate(true);
        fecharButton.setEnabled(false);
        reestruturarButton.setEnabled(false);
        FirstStep step1 = new FirstStep();
        SecondStep step2 = new SecondStep();
        ThirdStep step3 = new ThirdStep();
        FourthStep step4 = new FourthStep();
        FifthStep step5 = new FifthStep();
        SixthStep step6 = new SixthStep();

        // All callbacks are attached before step1 starts, so each finished step always finds its
        // successor wired.
        step1.setOnEndCallback(new OnEndCallback() {
            @Override
            public void onFinish(boolean error, String errorMessage) {
                if (!error) {
                    step0CheckBox.setChecked(true);
                    step2.start();
                } else {
                    onError(step0CheckBox, errorMessage);
                }
            }
        });
        step2.setOnEndCallback(new OnEndCallback() {
            @Override
            public void onFinish(boolean error, String errorMessage) {
                if (!error) {
                    step1CheckBox.setChecked(true);
                    step3.start();
                } else {
                    onError(step1CheckBox, errorMessage);
                }
            }
        });
        step3.setOnEndCallback(new OnEndCallback() {
            @Override
            public void onFinish(boolean error, String errorMessage) {
                if (!error) {
                    step2CheckBox.setChecked(true);
                    // FourthStep is not a Thread. execute() starts the client import, whose
                    // aoFinalizar calls the callback below.
                    step4.execute();
                } else {
                    onError(step2CheckBox, errorMessage);
                }
            }
        });

        step4.setOnEndCallback(new OnEndCallback() {
            @Override
            public void onFinish(boolean error, String errorMessage) {
                if (!error) {
                    step3CheckBox.setChecked(true);
                    step5.start();
                } else {
                    onError(step3CheckBox, errorMessage);
                }
            }
        });
        step5.setOnEndCallback(new OnEndCallback() {
            @Override
            public void onFinish(boolean error, String errorMessage) {
                if (!error) {
                    step4CheckBox.setChecked(true);
                    step6.start();
                } else {
                    onError(step4CheckBox, errorMessage);
                }
            }
        });

        // Only this success path re-enables the close button, shows the success text and fills the
        // bar to 100.
        step6.setOnEndCallback(new OnEndCallback() {
            @Override
            public void onFinish(boolean error, String errorMessage) {
                if (!error) {
                    step5CheckBox.setChecked(true);
                    fecharButton.setEnabled(true);
                    errorTextView.setText("Reestruturação executada com sucesso");
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(100);
                } else {
                    onError(step5CheckBox, errorMessage);
                }
            }
        });


        step1.customStart();
    }

    /**
     * Template for the database steps: run() opens a transaction, calls execute, and commits only
     * if execute returns. Any exception skips setTransactionSuccessful, so endTransaction in the
     * finally block rolls back every change of that step.
     */
    private abstract class BaseStep extends Thread {
        protected boolean error = false;
        protected String errorMessage = "";
        private OnEndCallback endCallback = null;

        public void setOnEndCallback(OnEndCallback endCallback) {
            this.endCallback = endCallback;
        }

        /**
         * The callback is posted to the main looper so that callbacks can touch views. It passes
         * the errorMessage field as set by run().
         */
        public void onFinish(final boolean error) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (endCallback != null) {
                        endCallback.onFinish(error, errorMessage);
                    }
                }
            });
        }


        @Override
        public void run() {
            errorMessage = "";
            SQLiteDatabase sqLiteDatabase = DataBaseManager.getDb().getReadableDatabase();
            try {
                sqLiteDatabase.beginTransaction();
                execute(sqLiteDatabase);
                sqLiteDatabase.setTransactionSuccessful();
                onFinish(false);
            } catch (Exception e) {
                error = true;
                // A failure is reported with its prefix: for example, a message "x" becomes "Erro:
                // x".
                errorMessage = String.format("Erro: %s", e.getMessage());
                onFinish(true);
            } finally {
                sqLiteDatabase.endTransaction();
            }
        }

        protected abstract void execute(SQLiteDatabase sqLiteDatabase) throws Exception;

        public void customStart() {
            this.start();
        }
    }

    /**
     * Stores each order's client IDFANTASIA before client codes are wiped, so FifthStep can find
     * the client again after re-import.
     */
    private class FirstStep extends BaseStep {

        @Override
        protected void execute(SQLiteDatabase sqLiteDatabase) throws Exception {
            // rawQuery on an UPDATE or DELETE only runs when the cursor is stepped, so moveToFirst
            // is what executes it. Orders whose CDCLIENTE matches no client get NULL here.
            // Orders with no CDCLIENTE keep their saved value.
            Cursor cursor = sqLiteDatabase.rawQuery("UPDATE TTPEDIDO SET IDCLIENTEFANTASIA = (SELECT IDFANTASIA FROM TTCLIENTE WHERE CDCLIENTE = TTPEDIDO.CDCLIENTE) WHERE CDCLIENTE is not NULL;", new String[]{});
            cursor.moveToFirst();
            cursor.close();
        }

    }

    private class SecondStep extends BaseStep {

        @Override
        protected void execute(SQLiteDatabase sqLiteDatabase) throws Exception {
            // Clears client codes and the ERP address code on every order with a CDPEDIDO.
            // CDENDERECO is left here but is overwritten in FifthStep.
            Cursor cursor = sqLiteDatabase.rawQuery("UPDATE TTPEDIDO SET CDCLIENTE = NULL, CDCLIENTEERP = NULL, CDENDERECOERP = NULL WHERE CDPEDIDO is not NULL;", new String[]{});
            cursor.moveToFirst();
            cursor.close();
        }

    }

    private class ThirdStep extends BaseStep {

        @Override
        protected void execute(SQLiteDatabase sqLiteDatabase) throws Exception {
            // Both deletes share the step's transaction, so a failure in the second also restores
            // the rows of the first.
            Cursor cursor = sqLiteDatabase.rawQuery("DELETE FROM TTCLIENTE WHERE CDCLIENTE is not NULL;", new String[]{});
            cursor.moveToFirst();
            cursor.close();
            Cursor cursor1 = sqLiteDatabase.rawQuery("DELETE FROM TTENDERECO WHERE CDENDERECO is not NULL;", new String[]{});
            cursor1.moveToFirst();
            cursor1.close();
        }

    }

    /**
     * Wraps an ImportFTP run instead of a database transaction, and reports through the same
     * OnEndCallback as the other steps.
     */
    private class FourthStep {
        private OnEndCallback endCallback;

        public FourthStep() {

        }

        public void setOnEndCallback(OnEndCallback onEndCallback) {
            endCallback = onEndCallback;
        }

        protected void execute() {
            ImportaClientes importaclientes = new ImportaClientes();
            try {
                importaclientes.start();
            } catch (Exception e) {
                // A failure to start the import is routed into aoFinalizar, so the chain still
                // gets an error result.
                importaclientes.aoFinalizar(e.getMessage());
            }
        }

        private class ImportaClientes extends ImportFTP {

            public boolean error = false;
            public String errorMessage = "";

            public ImportaClientes() {
                super(ReestruturarClientesDialog.this.context, DataBaseManager.getDb(), false);
                setImporteEstados(false);
                setImporteCidades(false);
                setImporteUnidades(false);
                setImporteVeiculo(false);
                setImporteFabrica(false);
                setImporteProtudos(false);
                setImporteImagensProd(false);
                // Clients are the only import switched on, so only client data is brought back.
                setImporteCliente(true);
                setImporteCondicoesPgto(false);
                setImporteTpPedido(false);
                setImporteMargemPrecoCliente(false);
                setImporteTabPreco(false);
                setImporteRoteiros(false);
                setImporteTributacoesImpostos(false);
                setImporteEmpresa(false);
                setImporteProdCustoDesp(false);
                setImporteContasReceber(false);
                setImporteHisClienteMotivo(false);
                setImporteVendedor(false);
                setImportePalavrasChave(false);
                setImporteUsuarios(false);
                setImportePedidoSequencia(false);
            }

            @Override
            public void setMenssagemStatus(final String mensagem) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        errorTextView.setText(String.format("Status: %s", mensagem));
                    }
                });
            }

            @Override
            public void aoFinalizar(String message) {
                // Success is recognised only by this exact message. Any other final message counts
                // as an error and is shown as is.
                if (message.compareTo("Importação finalizada!") == 0) {
                    error = false;
                    errorMessage = "";
                } else {
                    error = true;
                    errorMessage = message;
                }
                // The callback is called directly, on whatever thread aoFinalizar runs on, not
                // through a Handler.
                if (endCallback != null) {
                    endCallback.onFinish(error, errorMessage);
                }
            }
        }
    }

    private class FifthStep extends BaseStep {

        @Override
        protected void execute(SQLiteDatabase sqLiteDatabase) throws Exception {
            // Relinks every order by matching IDCLIENTEFANTASIA to a client's IDFANTASIA, taking
            // the client's lowest CDENDERECO. For example, if client 7 has addresses 12 and 15,
            // its orders get CDENDERECO 12 and that address's ERP code. When no client matches,
            // the subqueries set the columns to NULL.
            Cursor cursor = sqLiteDatabase.rawQuery("UPDATE TTPEDIDO SET CDCLIENTE = (SELECT CDCLIENTE FROM TTCLIENTE WHERE IDFANTASIA = TTPEDIDO.IDCLIENTEFANTASIA), CDCLIENTEERP = (SELECT CDCLIENTEERP FROM TTCLIENTE WHERE IDFANTASIA = TTPEDIDO.IDCLIENTEFANTASIA), CDENDERECO = (SELECT CDENDERECO FROM TTENDERECO JOIN TTCLIENTE ON TTENDERECO.CDCLIENTE = TTCLIENTE.CDCLIENTE WHERE TTCLIENTE.IDFANTASIA = TTPEDIDO.IDCLIENTEFANTASIA ORDER BY TTENDERECO.CDENDERECO LIMIT 1), CDENDERECOERP = (SELECT CDENDERECOERP FROM TTENDERECO JOIN TTCLIENTE ON TTENDERECO.CDCLIENTE = TTCLIENTE.CDCLIENTE WHERE TTCLIENTE.IDFANTASIA = TTPEDIDO.IDCLIENTEFANTASIA ORDER BY TTENDERECO.CDENDERECO LIMIT 1)", new String[]{});
            cursor.moveToFirst();
            cursor.close();
        }

    }

    private class SixthStep extends BaseStep {

        @Override
        protected void execute(SQLiteDatabase sqLiteDatabase) throws Exception {
            // Counts orders missing any of the four links. For example, 3 such orders throw "Há 3
            // pedidos…", which BaseStep reports as the last step's error.
            Cursor cursor = sqLiteDatabase.rawQuery("SELECT * " +
                    "   FROM TTPEDIDO WHERE CDCLIENTE is NULL OR CDCLIENTEERP is NULL OR CDENDERECO is NULL OR CDENDERECOERP is NULL", new String[]{});
            int quantidade = cursor.getCount();
            cursor.moveToFirst();
            cursor.close();
            if (quantidade > 0) {
                throw new Exception(String.format("Há %d pedidos sem CDCLIENTE, CDCLIENTEERP, CDENDERECO ou CDENDERECOERP vinculado", quantidade));
            }
        }

    }


    /**
     * Reports the end of a step. errorMessage is empty on success.
     */
    public interface OnEndCallback {
        void onFinish(boolean error, String errorMessage);
    }

}
