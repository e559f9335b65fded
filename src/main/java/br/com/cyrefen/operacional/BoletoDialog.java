/*
 * Dialog that collects a due date and a bank account for an order's boleto and hands them to a
 * BoletoWs. The constructor fills the account spinner from the given adapter and prefills the due
 * date as today plus the payment condition's average term. A calendar picker writes into the same
 * text field. On confirm, the text is checked and parsed, the selected account is looked up by
 * spinner position, and the request is started on the BoletoWs before the dialog closes; the
 * result arrives through that BoletoWs listener.
 */
package br.com.cyrefen.operacional;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import br.com.cyrefen.R;
import br.com.cyrefen.bean.CondicaoPgto;
import br.com.cyrefen.bean.ContaBancaria;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.dialogs.CalendarPickerDialog;
import br.com.zenvatec.androidtools.utils.ListAdapterValues;
import br.com.zenvatec.androidtools.utils.UtilsValues;

import java.util.Date;

class BoletoDialog extends Dialog implements View.OnClickListener {

    private EditText editTextVencimento;
    private ImageButton imageButtonVencimento;
    private Button buttonGerarBoleto, buttonBoletoCancelar;

    private Pedido pedido;
    private BoletoWs boleto;
    private Spinner spinnerBanco;
    private ListAdapterValues valuesContas;
    private CalendarPickerDialog calVencimento;

    public BoletoDialog(Context context, BoletoWs boleto, Pedido pedido, ListAdapterValues valuesContas) {
        super(context);
        setContentView(R.layout.boleto_dialog);

        spinnerBanco = findViewById(R.id.spinnerBanco);
        editTextVencimento = findViewById(R.id.editTextVencimento);
        imageButtonVencimento = findViewById(R.id.imageButtonVencimento);
        buttonGerarBoleto = findViewById(R.id.buttonGerarBoleto);
        buttonBoletoCancelar = findViewById(R.id.buttonBoletoCancelar);

        this.pedido = pedido;
        this.boleto = boleto;

        this.valuesContas = valuesContas;

        // Average term in days from the order's payment condition, or 30 when the condition is not
        // found; a 45-day condition prefills today plus 45 days.
        int nrprazomedio;

        CondicaoPgto pgto = new CondicaoPgto();
        if (pgto.findById(pedido.getCdCondPgto())) nrprazomedio = pgto.getNrprazomedio();
        else nrprazomedio = 30;

        spinnerBanco.setAdapter(valuesContas);
        editTextVencimento.setText(Utils.somarDataHoje(nrprazomedio, false));

        imageButtonVencimento.setOnClickListener(this);
        buttonGerarBoleto.setOnClickListener(this);
        buttonBoletoCancelar.setOnClickListener(this);

        // The picker starts on the same date as the prefilled text, so both agree until the user
        // picks another date.
        calVencimento = new CalendarPickerDialog(context, Utils.somarDataHojeAsLong(nrprazomedio, false));
        calVencimento.setDateFormat("dd/MM/yyyy");
        calVencimento.setCalendarPickerListener(new CalendarPickerDialog.CalendarPickerListener() {
            public void updateDisplay(String data) {
                editTextVencimento.setText(data);
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case (R.id.imageButtonVencimento): {
                editTextVencimento.requestFocus();
                calVencimento.show();
            }
            break;
            case (R.id.buttonGerarBoleto): {

                // Blank text stops here with an error on the field and the dialog stays open; text
                // that fails to parse below is handled the same way.
                if ("".equals(editTextVencimento.getText().toString().trim())) {
                    editTextVencimento.setError("Faltou a data de vencimento do boleto");
                    return;
                }
                Date dtvencimento;
                try {
                    dtvencimento = UtilsValues.stringToDate(editTextVencimento.getText().toString(), "dd/MM/yyyy");
                } catch (Exception e) {
                    editTextVencimento.setError("Data de vencimento com formato incorreto");
                    return;
                }
                // The spinner position indexes the same adapter that fills the spinner, so getKey
                // returns the ContaBancaria behind the shown row.
                ContaBancaria banco = (ContaBancaria) valuesContas.getKey(spinnerBanco.getSelectedItemPosition());
                // Runs asynchronously; dismiss follows at once without waiting for the service.
                boleto.execute(BoletoWs.gerarBoleto, banco, pedido, dtvencimento.getTime());
                dismiss();

            }
            break;
            case (R.id.buttonBoletoCancelar): {
                dismiss();
            }
            break;
        }
    }
}
