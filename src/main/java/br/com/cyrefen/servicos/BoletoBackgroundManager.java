/*
 * Runs bank slip web service calls and slip printing off the main thread with AsyncTask, and hands
 * each result to a callback from onPostExecute. GetContasBancarias and GerarBoleto each build
 * their own BoletoWs for the company code, let it do the work in doInBackground, and pass its
 * result on unchanged, null included. ImprimirBoleto renders the slip to a bitmap with the
 * LeopardoA7 driver and sends it to the default printer. It reports problems through a separate
 * alert callback before the completion callback runs.
 */
package br.com.cyrefen.servicos;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import br.com.cyrefen.bean.Boleto;
import br.com.cyrefen.bean.ContaBancaria;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.operacional.BoletoWs;
import br.com.cyrefen.operacional.DCException;
import br.com.cyrefen.printer.ImpressorasBean;
import br.com.cyrefen.printer.driver.LeopardoA7;
import br.com.zenvatec.androidtools.SystemContext;
import br.com.zenvatec.androidtools.utils.BitmapManager;

import java.util.ArrayList;

public class BoletoBackgroundManager {

    public interface GetContasBancariasCallback {
        void execute(ArrayList<ContaBancaria> contas);
    }

    public static void GetContasBancarias(final Integer cdEmpresa, final GetContasBancariasCallback callback) {
        // The service object is built on the calling thread and then used only inside
        // doInBackground.
        final BoletoWs boletoWsInstance = new BoletoWs(cdEmpresa);

        AsyncTask<Object, Integer, ArrayList<ContaBancaria>> asyncTask = new AsyncTask<Object, Integer, ArrayList<ContaBancaria>>() {
            @Override
            protected ArrayList<ContaBancaria> doInBackground(Object... objects) {
                // Whatever the service returns, null included, reaches the callback as is.
                return boletoWsInstance.getContasBancarias();
            }

            protected void onPostExecute(ArrayList<ContaBancaria> contasBancarias) {
                // Runs on the main thread.
                callback.execute(contasBancarias);
            }
        };

        asyncTask.execute();
    }

    public interface GerarBoletoCallback {
        void execute(Boleto boleto);
    }

    public static void GerarBoleto(final Integer cdEmpresa, final ContaBancaria contaBancaria, final Pedido pedido, final String vlBoleto, final long dtVencimento, final int parcela, final GerarBoletoCallback callback) {
        final BoletoWs boletoWsInstance = new BoletoWs(cdEmpresa);

        AsyncTask<Object, Integer, Boleto> asyncTask = new AsyncTask<Object, Integer, Boleto>() {
            @Override
            protected Boleto doInBackground(Object... objects) {
                // All arguments are captured from the caller and forwarded unchanged to the web
                // service.
                return boletoWsInstance.gerarBoleto(contaBancaria, pedido, vlBoleto, dtVencimento, parcela);
            }

            protected void onPostExecute(Boleto boleto) {
                callback.execute(boleto);
            }
        };

        asyncTask.execute();
    }

    // Print
    public interface SendAlert {
        /**
         * Called from doInBackground in ImprimirBoleto, so it runs off the main thread, and
         * implementations that touch views must switch to the UI thread themselves.
         */
        void execute(String alert);
    }

    public interface ImprimirBoletoCallback {
        void execute();
    }

    /**
     * Renders the slip for the given installment, prints it on the default printer, and always
     * ends by calling callback on the main thread, whether printing worked or not.
     */
    public static void ImprimirBoleto(final Pedido pedido, final Boleto boleto, final Integer nParcela, final SendAlert sendAlertCallback, final ImprimirBoletoCallback callback) {
        AsyncTask<Void, Integer, Void> asyncTask = new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                final LeopardoA7 impressora = new LeopardoA7();

                try {
                    Bitmap bmBoleto = impressora.createBoleto(SystemContext.currentContext(), pedido, boleto, nParcela);

                    final ImpressorasBean ibBean = new ImpressorasBean();
                    if (ibBean.findImpressoraDefault()) {
                        boolean impresso = impressora.print(ibBean, bmBoleto);
                        // The bitmap is recycled right after the print attempt, before its result
                        // is checked.
                        BitmapManager.getInstance().recycleBitmap(bmBoleto);
                        // A failed print is turned into a DCException so it reaches the same alert
                        // path as other print errors.
                        if (!impresso)
                            throw new DCException("Desculpe, não foi possível imprimir. Verifique se esta realmente pareado e conectado com a impressora de destino");
                    } else
                        sendAlertCallback.execute("Impressora não foi localizada ou não esta marcada como padrão");

                } catch (DCException e) {
                    // The alert text wraps the exception message as "Erro na impressão: ...".
                    sendAlertCallback.execute(String.format("Erro na impressão: %s", e.getMessage()));
                }

                return null;
            }

            protected void onPostExecute(Void param) {
                // Runs after any alert has been sent, so callers can treat it as the end of the
                // print attempt.
                callback.execute();
            }
        };

        asyncTask.execute();
    }

}
