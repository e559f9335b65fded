/*
 * Shows a dialog that cannot be cancelled. It lists one row per installment of an order and has a
 * spinner of bank accounts. Tapping a row's button generates a boleto for that installment through
 * BoletoBackgroundManager, using the account selected at that moment. Control runs from the row
 * button through ButtonBoletoCallback to gerarBoletoEvent, then through the GerarBoletoCallback to
 * boletoGeradoEvent. That method hands the boleto to the owner's BoletoGeradoCallback and offers
 * to copy or print, and printing goes through imprimirBoletoEvent. One shared progress dialog is
 * shown when each background call starts and is dismissed in that call's callback.
 */
package br.com.cyrefen.sistema;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.cyrefen.R;
import br.com.cyrefen.bean.Boleto;
import br.com.cyrefen.bean.Cliente;
import br.com.cyrefen.bean.ContaBancaria;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.servicos.BoletoBackgroundManager;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.dialogs.ConfirmationDialog;
import br.com.zenvatec.androidtools.utils.ListAdapterValues;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Dialog para seleção do banco para gerar boleto(s).
 */
public class GerarBoletoDialog extends Dialog {
    /**
     * pode ser usado para callback do formulário super
     * para efetivar o boleto.
     */
    private BoletoGeradoCallback boletoGeradoCallback = null;
    /**
     * Context given to the constructor, used for the progress dialog, toasts, the row adapter and
     * the confirmation dialog.
     */
    private Context parentContext;
    /**
     * Installments indexed from 0; the row position that BoletoAdapter reports is used directly as
     * the index into this array.
     */
    private Pedido.Vencimento[] vencimentos;
    private ListView listView;
    private Button buttonBoletoCancelar;
    private Spinner spinnerBanco;
    private Pedido pedido;
    /**
     * Adapter shared with spinnerBanco; its key at the selected position is cast to ContaBancaria
     * when a boleto is generated.
     */
    private ListAdapterValues valuesContas;
    /**
     * Created in onCreate, so gerarBoletoEvent and imprimirBoletoEvent only work after the dialog
     * has been shown.
     */
    private ProgressDialog progressDialog;

    /**
     * Construtor que recebe os detalhes para geração do boleto e exibe a dialog.
     * @param context
     * @param pedido
     * @param vencimentos
     * @param valuesContas
     * @param callback
     */
    public GerarBoletoDialog(Context context, Pedido pedido, Pedido.Vencimento[] vencimentos,
                             ListAdapterValues valuesContas, BoletoGeradoCallback callback){
        super(context);
        // The dialog can then be closed only through buttonBoletoCancelar.
        setCancelable(false);
        setContentView(R.layout.gerar_boleto_dialog);
        this.boletoGeradoCallback = callback;
        this.parentContext = context;
        this.pedido = pedido;
        this.valuesContas = valuesContas;
        this.vencimentos = vencimentos;
        // show() leads to onCreate, which reads every field assigned above, so these assignments
        // must stay before this call.
        show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceStates) {
        super.onCreate(savedInstanceStates);
        setContentView(R.layout.gerar_boleto_dialog);
        spinnerBanco = findViewById(R.id.spinnerBanco);
        buttonBoletoCancelar = findViewById(R.id.buttonBoletoCancelar);
        spinnerBanco.setAdapter(valuesContas);
        buttonBoletoCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        listView = findViewById(R.id.list_view_boleto);
        // Progress dialog is indeterminate and not cancellable, so the user is blocked until a
        // background callback dismisses it.
        progressDialog = new ProgressDialog(parentContext);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Processando...");

        // The adapter reports the tapped row's position, which arrives here as the installment
        // index parcela.
        BoletoAdapter boletoAdapter = new BoletoAdapter(parentContext, this.vencimentos, new ButtonBoletoCallback() {
            @Override
            public void execute(Integer parcela) {
                gerarBoletoEvent(parcela);
            }
        });


        listView.setAdapter(boletoAdapter);
        new Cliente();
    }

    /**
     * Posts the toast to the main looper, so it can be called from any thread; the print error
     * alert relies on this.
     */
    public void toastInUiThread(final String msg){
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(parentContext, msg, Toast.LENGTH_LONG).show();
            }
        });
    }
    public void gerarBoletoEvent(final Integer parcela){
        progressDialog.show();
        // The account is read when the button is tapped, so changing the spinner between rows
        // generates later boletos with another account.
        final ContaBancaria contaBancaria = (ContaBancaria) valuesContas.getKey(spinnerBanco.getSelectedItemPosition());
        // Sends the value and due date taken from vencimentos[parcela], together with the 0-based
        // parcela itself.
        BoletoBackgroundManager.GerarBoleto(pedido.getCdEmpresa(),
                contaBancaria,
                pedido,
                vencimentos[parcela].valor,
                vencimentos[parcela].dtVencimento,
                parcela,
                new BoletoBackgroundManager.GerarBoletoCallback() {
                    @Override
                    public void execute(Boleto boleto) {
                        // Dismissed before the result is examined, so it also closes when
                        // generation fails and boleto is null.
                        progressDialog.dismiss();
                        boletoGeradoEvent(boleto, parcela);
                    }
                });
    }
    public void boletoGeradoEvent(final Boleto boleto, final Integer parcela){
        // A null boleto means generation failed: the error toast is shown, and the owner callback
        // and confirmation dialog are skipped.
        if(boleto == null){
            Utils.toastDC(parentContext, "Erro ao gerar boleto", Toast.LENGTH_SHORT).show();
            return;
        }
        // Yes/no dialog whose buttons are labelled "Copiar" and "Imprimir", showing the boleto's
        // digitable line in the message.
        final ConfirmationDialog confirmationDialog = new ConfirmationDialog(parentContext, String.format("Boleto gerado com sucesso! Código de barras: %s Para imprimir, use a opção imprimir ou clique no botão imprimir abaixo.", boleto.getNmlinhadigitavel()), "Copiar", "Imprimir");

        // The owner is notified as soon as a boleto is generated, before and regardless of whether
        // the user then copies or prints.
        boletoGeradoCallback.execute(boleto);
        /*
         * quando clicado  em copiar o codigo de barras será copiado para area de transferencia
         * */
        confirmationDialog.setOnClickYesOption(new ConfirmationDialog.OnClickYesOption() {
            @Override
            public void yesOption() {
                Utils.copiarTexto(parentContext, "Codigo de barras", boleto.getNmlinhadigitavel());
                Utils.toastDC(parentContext, "Copiado!", Toast.LENGTH_SHORT).show();
            }
        });
        // The "Imprimir" button is wired as the no option and starts printing the same boleto and
        // installment.
        confirmationDialog.setOnClickNoOption(new ConfirmationDialog.OnClickNoOption() {
            @Override
            public void noOption() {
                imprimirBoletoEvent(boleto, parcela);
            }
        });
        confirmationDialog.show();
    }

    /**
     * nParcela is 0-based; the print call receives nParcela + 1, so the installment at index 0
     * prints as number 1.
     */
    public void imprimirBoletoEvent(Boleto boleto, Integer nParcela){
        progressDialog.show();
        AtomicReference<Boolean> impresso = new AtomicReference<Boolean>(false);
            BoletoBackgroundManager.ImprimirBoleto(pedido, boleto, nParcela + 1, new BoletoBackgroundManager.SendAlert() {
                @Override
                public void execute(String msg) {
                    // Goes through toastInUiThread so the message is shown on the main thread
                    // whichever thread runs this alert.
                    toastInUiThread(String.format("Erro ao imprimir boleto: %s", msg));
                }
            }, new BoletoBackgroundManager.ImprimirBoletoCallback() {
        		
                @Override
                public void execute() {
                    // Closes the progress dialog opened at the start of imprimirBoletoEvent.
                    progressDialog.dismiss();
                }
        });

           
    }

    /**
     * adapter responsável pela view da listview de boletos: monta uma linha para cada vencimento
     * e o callback para gerar boleto é implementado no método principal da
     * dialog @See {@link GerarBoletoDialog#gerarBoletoEvent}
     */
    private class BoletoAdapter extends BaseAdapter {
        Context parent;
        Pedido.Vencimento[] vencimentos;
        public ButtonBoletoCallback callback = null;

        public BoletoAdapter(Context context, Pedido.Vencimento[] arrData, ButtonBoletoCallback callback) {
            this.parent = context;
            this.vencimentos = arrData;
            this.callback = callback;
        }

        @Override
        public int getCount() {
            // One row per installment; the row position matches the index into vencimentos.
            return vencimentos.length;
        }

        @Override
        public Pedido.Vencimento getItem(int i) {
            return vencimentos[i];
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the row id.
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call; the recycled view argument is not reused.
            LayoutInflater inflater = (LayoutInflater) parent
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView = inflater.inflate(R.layout.boleto_listview_row, viewGroup,
                    false);

            TextView boletoDescricao = rowView.findViewById(R.id.boleto_descricao_text_view);
            Button baixarBoleto = rowView.findViewById(R.id.gerar_boleto_button);
            // dtVencimento is read as milliseconds for java.util.Date and formatted as
            // day/month/year in the device's default time zone.
            final String data = new SimpleDateFormat("dd/MM/yyyy").format(new Date(vencimentos[i].dtVencimento));
            // The value is appended with its default string form after "R$ ", with no currency
            // formatting.
            boletoDescricao.setText(String.format("%s - R$ %s", data, vencimentos[i].valor));
            baixarBoleto.setText("Boleto");

            baixarBoleto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports the final position i captured for this row, which becomes the
                    // installment index in gerarBoletoEvent.
                    callback.execute(i);
                }

            });
            return rowView;
        }
    }
    //callback do botao de gerar boleto da lista de boletos
    private interface ButtonBoletoCallback {
        /**
         * Receives the 0-based row position of the tapped button.
         */
        void execute(Integer param);
    }
    /**
     * Implemented by the dialog's owner to receive each boleto that was generated successfully
     * (never null here).
     */
    public interface BoletoGeradoCallback {
        void execute(Boleto boleto);
    }
}
