/*
 * Exports orders joined with their items from the local SQLite database into a pipe-delimited text
 * file in the system temp directory, then uploads that file over FTP. The work runs on an
 * AsyncTask and reports percentage progress and a final message to the host activity through
 * UpdateTaskProgress. The fragment is retained across activity recreation, so the task and its
 * cancel flag outlive the activity. Callers use execute with the WHERE clause at filtros[0] and an
 * optional file-name prefix at filtros[1], and may call cancelar, which the task checks after each
 * exported row.
 */
package br.com.cyrefen.operacional;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.bean.PedidoProd;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.importexportdados.FTPData;
import br.com.cyrefen.importexportdados.FTPDataConnection;
import br.com.cyrefen.sistema.AdmData;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.SystemContext;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ExpRelatorioDePedidosProgressFragment extends Fragment {
    /**
     * Listener that receives progress and the result; null while detached, and cleared after the
     * result is delivered.
     */
    private UpdateTaskProgress progress;
    private EnviaRelatorio enviaRelatorio;
    /**
     * Written from the UI thread by cancelar and read by the background task between rows; reset
     * at the start of each run.
     */
    private boolean cancelado = false;

    public ExpRelatorioDePedidosProgressFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Mantem a instância deste fragment durante a recriação da sua activity
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        onAttachToContext(context);
    }

    /**
     * On API 23 and later the framework also calls onAttach(Context), so the version check keeps
     * the listener cast from running twice.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (Build.VERSION.SDK_INT < 23) {
            onAttachToContext(activity);
        }
    }

    /**
     * The host activity must implement UpdateTaskProgress; any other activity fails here with a
     * ClassCastException that names the interface.
     */
    public void onAttachToContext(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;

            try {
                progress = (UpdateTaskProgress) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement ExpRelatorioDePedidosProgressFragment.UpdateTaskProgress");
            }
        }
    }

    /**
     * filtros[0] becomes the query's selection and filtros[1] the optional file prefix, so at
     * least two elements are required.
     */
    public void execute(String... filtros) {
        enviaRelatorio = new EnviaRelatorio();
        enviaRelatorio.execute(filtros);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        progress = null;
    }

    public void cancelar() {
        cancelado = true;
    }

    /**
     * Lets a recreated activity reconnect to the retained fragment, since onDetach dropped the old
     * listener.
     */
    public void setProgress(UpdateTaskProgress progress) {
        this.progress = progress;
    }

    private class EnviaRelatorio extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Progress published while no activity is attached is dropped rather than queued.
            if (progress != null) {
                progress.onUpdateProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(String msg) {
            super.onPostExecute(msg);

            // The result and the cleanup are both skipped when no listener is attached, so a run
            // that finishes during detachment leaves enviaRelatorio set.
            if (progress != null) {
                progress.finishProgress(msg);

                progress = null;
                enviaRelatorio = null;
            }
        }

        @Override
        protected String doInBackground(String... filtros) {
            DataBaseManager db = DataBaseManager.getDb();
            SQLiteDatabase database = null;
            FTPData ftpConn = null;
            FileWriter mFileWriter = null;
            Cursor cursor = null;
            cancelado = false;

            try {
                AdmData admData = new AdmData();
                admData.loadPropertiesSystem(db);
                database = db.getReadableDatabase();
                // The transaction wraps only the query and is marked successful right after it;
                // the finally block ends it through DataBaseManager.
                database.beginTransaction();

                String tabelas = Pedido.TABELA + " P INNER JOIN " +
                        PedidoProd.TABELA + " PP ON P." + Pedido.CDPEDIDO + "=PP." + PedidoProd.CDPEDIDO;
                String[] cols = {
                        "P." +Pedido.CDPEDIDOERP,
                        "P." +Pedido.IDPEDIDOERP,
                        "P." +Pedido.CDVENDEDOR,
                        "P." +Pedido.MNCOMISSAO,
                        "P." +Pedido.MNDESCONDPGTO,
                        "P." +Pedido.MNDESCONTO,
                        "P." +Pedido.MNDESCTROCA,
                        "P." +Pedido.MNFRETE,
                        "P." +Pedido.MNICMSST,
                        "P." +Pedido.MNIPI,
                        "P." +Pedido.MNPRODUTOS,
                        "P." +Pedido.MNTOTALPEDIDO,
                        "P." +Pedido.MNTOTALPEDIDOTRI,
                        "P." +Pedido.MNTOTPEDENTR,
                        "PP." +PedidoProd.CODIGO,
                        "PP." +PedidoProd.CDTABELASUB,
                        "PP." +PedidoProd.NRITEM,
                        "PP." +PedidoProd.CDPRODUTO,
                        "PP." +PedidoProd.CDUNIDADE,
                        "PP." +PedidoProd.MNCUSTO,
                        "PP." +PedidoProd.QTVENDA,
                        "PP." +PedidoProd.MNDESCONTO,
                        "PP." +PedidoProd.MNUNITVENDA,
                        "P." +Pedido.CDPEDIDO,
                        "P." + Pedido.FGPROCERP};
                // Ordering by column 1 (CDPEDIDOERP) and then column 24 (CDPEDIDO) keeps one
                // order's rows together even when orders share a CDPEDIDOERP. The PED/PRO grouping
                // below depends on that.
                cursor = database.query(tabelas, cols, filtros[0], null, null, null, "1, 24");
                database.setTransactionSuccessful();
                int cursorLength = cursor.getCount();
                publishProgress(0);

                // With no rows the method returns before any file is created or any FTP connection
                // is opened, though finally still publishes 100.
                if (cursorLength == 0) {
                    return "Não tem nada para exportar.";
                }

                String prefixo = filtros[1];

                // A blank or null prefix produces just EXHISPEDPRO.DCT. Otherwise the trimmed
                // prefix is passed through Utils.fixString and followed by a hyphen, so the file
                // name is that result plus "-EXHISPEDPRO.DCT".
                if (prefixo != null && !prefixo.trim().isEmpty()) {
                    prefixo = Utils.fixString(prefixo.trim(), false, "0", 5) + "-";
                }
                else {
                    prefixo = "";
                }

                cursor.moveToFirst();
                // Starting at 0 means the first row's order opens a PED line whenever its CDPEDIDO
                // is nonzero.
                int idPedido = 0;
                File file = new File(SystemContext.getSystemTempDir(), prefixo + "EXHISPEDPRO.DCT");
                mFileWriter = new FileWriter(file);

                do {
                    // Column 23 is CDPEDIDO, so a new PED header is written only when the order
                    // changes. Every row then adds one PRO line, for example an order with three
                    // items gives PED, PRO, PRO, PRO.
                    if (cursor.getInt(23) != idPedido) {
                        // Categoria: PED
                        idPedido = cursor.getInt(23);
                        int cdPedidoErp = cursor.getInt(0);
                        String idPedidoErp = cursor.getString(1);
                        int cdVendedor = cursor.getInt(2);
                        double mnComissao = cursor.getDouble(3);
                        double mnDescCondPgto = cursor.getDouble(4);
                        double mnDesconto = cursor.getDouble(5);
                        double mnDescTroca = cursor.getDouble(6);
                        double mnFrete = cursor.getDouble(7);
                        double mnIcmsSt = cursor.getDouble(8);
                        double mnIpi = cursor.getDouble(9);
                        double mnProdutos = cursor.getDouble(10);
                        double mnTotalPedido = cursor.getDouble(11);
                        double mnTotalPedidoTri = cursor.getDouble(12);
                        double mnTotPedEntr = cursor.getDouble(13);
                        // FGPROCERP is the last selected column, so it sits at index 24 even
                        // though it is written at the end of the PED line.
                        int fgProcErp = cursor.getInt(24);
                        mFileWriter.write("PED||" + String.valueOf(cdPedidoErp) + "||" + br.com.zenvatec.androidtools.utils.Utils.blankIfIsNull(idPedidoErp)
                                + "||" + String.valueOf(cdVendedor) + "||" + String.valueOf(mnComissao) + "||" +
                                String.valueOf(mnDescCondPgto) + "||" + String.valueOf(mnDesconto) + "||" + String.valueOf(mnDescTroca) + "||" +
                                String.valueOf(mnFrete) + "||" + String.valueOf(mnIcmsSt) + "||" + String.valueOf(mnIpi) + "||" +
                                String.valueOf(mnProdutos) + "||" + String.valueOf(mnTotalPedido) + "||" + String.valueOf(mnTotalPedidoTri) + "||" +
                                String.valueOf(mnTotPedEntr) + "||" + String.valueOf(fgProcErp) + "\r\n");
                    }

                    // Categoria: PRO
                    int codigo = cursor.getInt(14);
                    int cdTabelaSub = cursor.getInt(15);
                    int nrItem = cursor.getInt(16);
                    int cdProduto = cursor.getInt(17);
                    int cdUnidade = cursor.getInt(18);
                    double mnCusto = cursor.getDouble(19);
                    double qtVenda = cursor.getDouble(20);
                    double mnDesconto = cursor.getDouble(21);
                    double mnUnitVenda = cursor.getDouble(22);
                    mFileWriter.write("PRO||" + String.valueOf(codigo) + "||" + String.valueOf(cdTabelaSub) + "||" +
                            String.valueOf(nrItem) + "||" + String.valueOf(cdProduto) + "||" + String.valueOf(cdUnidade) + "||" +
                            String.valueOf(mnCusto) + "||" + String.valueOf(qtVenda) + "||" + String.valueOf(mnDesconto) + "||" +
                            String.valueOf(mnUnitVenda) + "\r\n");
                    // The position is zero-based and the division is integer. With 4 rows this
                    // reports 0, 25, 50 and 75, and the finally block supplies the final 100.
                    publishProgress(cursor.getPosition() * 100 / cursorLength);

                    // Cancellation is checked only after a row's PRO line is written. It returns
                    // before the upload, and finally still closes the partial file.
                    if (cancelado) {
                        return "Processo cancelado.";
                    }
                }
                while (cursor.moveToNext());

                // o arquivo vai completo para o servidor: o escritor é fechado antes do envio
                mFileWriter.close();
                // Nulling the writer stops the finally block from closing it a second time.
                mFileWriter = null;

                // The status callbacks are left empty because this task reports only through
                // publishProgress and its return value.
                ftpConn = new FTPDataConnection(admData) {
                    @Override
                    public void setMenssagemStatusConn(String msg) {
                    }

                    @Override
                    public void aoFinalizarConn(String status) {
                    }
                }.connectLogin();
                // Any file of the same name in exhispedpro/ is deleted before the new one is sent
                // into that directory.
                ftpConn.deletarArquivo("exhispedpro/" + file.getName());
                boolean result = ftpConn.enviarArquivo("exhispedpro/", file);

                // Only the boolean returned by enviarArquivo decides between the success and error
                // messages. Exceptions are handled by the catch block, which returns a different
                // message.
                if (result) {
                    return "Relatório exportado com sucesso.";
                }

                return "Houve um erro ao enviar o relatório.";
            }
            catch (Exception e) {
                // Any failure in querying, writing or FTP ends up here and becomes a generic error
                // message for finishProgress.
                Log.e("ExpRelatorioDePedidos", e.getMessage(), e);
                return "Houve um erro ao exportar o relatório.";
            } finally {
                db.closeCursor(cursor);
                db.endTransaction(database);

                if (mFileWriter != null) {
                    try {
                        mFileWriter.flush();
                        mFileWriter.close();
                    }
                    catch (IOException e) {
                        Log.e("ExpRelatorioDePedidos", e.getMessage(), e);
                    }
                }

                // This runs on every exit path, including the empty-result and cancel returns, so
                // the listener always sees 100 before finishProgress.
                publishProgress(100);

                // Logout and disconnect are in separate try blocks, so a failed logout still lets
                // the disconnect run.
                if (ftpConn != null && ftpConn.isConectado()) {
                    try {
                        ftpConn.logout();
                    }
                    catch (Exception e) {
                        Log.e("ExpRelatorioDePedidos", e.getMessage(), e);
                    }

                    try {
                        ftpConn.desconectar();
                    }
                    catch (Exception e) {
                        Log.e("ExpRelatorioDePedidos", e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Callback contract for the host activity: onUpdateProgress receives 0 to 100, and
     * finishProgress receives the message that doInBackground returned.
     */
    public interface UpdateTaskProgress {
        void onUpdateProgress(int progress);
        void finishProgress(String msg);
    }
}
