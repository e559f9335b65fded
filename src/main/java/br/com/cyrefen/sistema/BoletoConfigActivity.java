/*
 * Screen for the boleto web service code and secret. Values load from the PersistMap keys
 * "boletows.cd" and "boletows.secret" and can be filled by scanning a QR code holding JSON with
 * "cd" and "secret". onPause saves them back to those keys and copies them into the company table.
 * Each user interaction restarts the session TimeOut, which is paused while the scanner is open.
 */
package br.com.cyrefen.sistema;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import br.com.cyrefen.R;
import br.com.cyrefen.barcode.BarcodeCaptureActivity;
import br.com.cyrefen.bean.Empresa;
import br.com.cyrefen.database.DataBaseManager;
import br.com.zenvatec.androidtools.utils.PersistMap;
import br.com.zenvatec.androidtools.utils.Utils;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import org.json.JSONException;
import org.json.JSONObject;

public class BoletoConfigActivity extends Activity {

    private static final String TAG = "BoletoConfigActivity";
    /**
     * Request code that onActivityResult matches to recognise the scanner's result.
     */
    private static final int RC_BARCODE_CAPTURE = 9001;

    private TimeOut timeout;

    private EditText editTextCd;
    private EditText editTextSecret;
    private Button buttonCapturarComQrCode;

    private PersistMap map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boleto_config);

        timeout = TimeOut.getInstancia(this);

        editTextCd = (EditText) findViewById(R.id.editTextCd);
        editTextSecret = (EditText) findViewById(R.id.editTextSecret);
        buttonCapturarComQrCode = (Button) findViewById(R.id.buttonCapturarComQrCode);

        map = new PersistMap(DataBaseManager.getDb());
        editTextCd.setText(map.getValue("boletows.cd"));
        editTextSecret.setText(map.getValue("boletows.secret"));

        buttonCapturarComQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abrirLeitorQReBarraCodigo();
            }
        });

    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        timeout.reiniciar(this);
    }

    @Override
    public void onBackPressed() {
        Log.v(CadastroUsuarios.TAG, "Clicou em voltar.");
        // Back opens ConfiguracoesSistemaActivity and finishes this screen instead of popping the
        // stack.
        voltar();
    }

    @Override
    protected void onPause() {
        // Runs whenever the screen leaves the foreground, including when the scanner opens, so
        // typed values are saved before scanning; the PersistMap gets the raw text, the table the
        // trimmed text.
        super.onPause();
        map.put("boletows.cd", editTextCd.getText().toString());
        map.put("boletows.secret", editTextSecret.getText().toString());
        map.save();

        // O BoletoWs lê o código e a chave da empresa do pedido (TTEMPRESA): grava nelas quando
        // informados. Com outra credencial, o token guardado deixa de valer.
        String cd = editTextCd.getText().toString().trim();
        String secret = editTextSecret.getText().toString().trim();
        // Both values must be non-blank after trimming; otherwise the company table is left
        // untouched.
        if (!cd.isEmpty() && !secret.isEmpty()) {
            try {
                // IS NOT compares with NULL as a value, so a row whose code or secret differs,
                // NULL included, gets the new pair and a NULL token, while a row already holding
                // cd "12" and secret "ab" keeps its token.
                DataBaseManager.getDb().getWritableDatabase().execSQL("UPDATE " + Empresa.TABELA + " SET "
                        + Empresa.BOLETOWS_CD + "=?, " + Empresa.BOLETOWS_SECRET + "=?, " + Empresa.BOLETOWS_ACCCESS_TOKEN + "=NULL"
                        + " WHERE " + Empresa.BOLETOWS_CD + " IS NOT ? OR " + Empresa.BOLETOWS_SECRET + " IS NOT ?",
                        new Object[]{cd, secret, cd, secret});
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    protected void voltar(){
        Intent intent  = new Intent(this, ConfiguracoesSistemaActivity.class);
        startActivity(intent );
        finish();
    }

    public void abrirLeitorQReBarraCodigo(){
        Intent intent = new Intent(this, BarcodeCaptureActivity.class);
        intent.putExtra("AutoFocus", true);
        intent.putExtra("UseFlash", false);
        intent.putExtra("AutoCapture", true);

        startActivityForResult(intent, RC_BARCODE_CAPTURE);
        // Paused while the scanner is in front and resumed in onActivityResult, for any request or
        // result code.
        timeout.pausar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        timeout.continuar();

        if (requestCode == RC_BARCODE_CAPTURE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    String codigo = barcode.displayValue;
                    // O codigo lido contem o secret, por isso nao e registrado no log
                    Log.d(TAG, "Barcode capturado.");

                    try {
                        // Expects JSON such as {"cd":"12","secret":"ab"}. If "secret" is missing,
                        // cd is already set when the JSONException leads to the alert.
                        JSONObject json = new JSONObject(codigo);
                        editTextCd.setText(json.getString("cd"));
                        editTextSecret.setText(json.getString("secret"));
                    } catch(JSONException e){
                        Log.e(TAG, e.getMessage(), e);
                        Utils.alert(BoletoConfigActivity.this, "Algo deu mau na captura.");
                    }
                } else {
                    Log.d(TAG, "Nenhum barcode capturado, intent data nulo");
                    Utils.alert(BoletoConfigActivity.this, "Algo deu mau na captura.");
                }
            } else {
                // The status code is logged by name; the fields are not changed.
                Log.d(TAG, String.format(getString(R.string.barcode_error),
                        CommonStatusCodes.getStatusCodeString(resultCode)));
                Utils.alert(BoletoConfigActivity.this, "Algo deu mau na captura.");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
