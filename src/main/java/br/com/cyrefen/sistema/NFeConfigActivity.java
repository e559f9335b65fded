/*
 * Edits the NFe web-service settings (CNPJ, company key, series and environment), which are kept
 * in a PersistMap backed by DataBaseManager's database. onCreate loads the stored values with
 * defaults. The user can type them or fill in the CNPJ and key by scanning a code with
 * BarcodeCaptureActivity. onPause writes every value back to the map and, when both CNPJ and key
 * are present, to the Empresa row with the matching CNPJ. The TimeOut is paused while the scanner
 * is open, resumed in onActivityResult, and restarted on each interaction; back returns to
 * ConfiguracoesSistemaActivity.
 */
package br.com.cyrefen.sistema;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import br.com.cyrefen.R;
import br.com.cyrefen.barcode.BarcodeCaptureActivity;
import br.com.cyrefen.bean.Empresa;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.utils.PersistMap;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import java.util.regex.Pattern;

public class NFeConfigActivity extends Activity {

    private static final String TAG = "BoletoConfigActivity";

    private EditText editTextCNPJ;
    private EditText editTextChaveEmpresa;
    private EditText editTextNFeSerie;
    private RadioGroup radioGroupNfeTpAmbiente;
    private Button buttonCapturarComQrCode;
    /**
     * Request code that links the scanner's result in onActivityResult back to
     * abrirLeitorQReBarraCodigo.
     */
    private static final int RC_BARCODE_CAPTURE = 9001;
    private PersistMap map;

    private TimeOut timeout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Configurações do NFeMail");
        setContentView(R.layout.activity_nfe_config);
        timeout = TimeOut.getInstancia(this);
        editTextCNPJ = (EditText) findViewById(R.id.editTextCNPJ);
        editTextChaveEmpresa = (EditText) findViewById(R.id.editTextChaveEmpresa);
        buttonCapturarComQrCode = (Button) findViewById(R.id.buttonCapturarComQrCode);
        radioGroupNfeTpAmbiente = (RadioGroup) findViewById(R.id.radioGroupNfeTpAmbiente);
        editTextNFeSerie = (EditText) findViewById(R.id.editTextNFeSerie);
        map = new PersistMap(DataBaseManager.getDb());
        editTextCNPJ.setText(map.getValue(PersistMapConstant.NFE_CNPJ));
        editTextChaveEmpresa.setText(map.getValue(PersistMapConstant.NFE_CHAVE_EMPRESA));
        // The series shows "1" when no value has been saved yet.
        editTextNFeSerie.setText(map.getValue(PersistMapConstant.NFE_SERIE, "1"));
        // A missing environment key falls back to production ("1"); any stored value other than
        // "1" selects homologação.
        if (PersistMapConstant.NFE_TIPO_AMBIENTE_PRODUCAO.equals(map.getValue(PersistMapConstant.NFE_TIPO_AMBIENTE, PersistMapConstant.NFE_TIPO_AMBIENTE_PRODUCAO))) {
            radioGroupNfeTpAmbiente.check(R.id.radioButtonNfeProducao);
        } else {
            radioGroupNfeTpAmbiente.check(R.id.radioButtonNfeHomologacao);
        }
        buttonCapturarComQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
        // voltar finishes this activity, so onPause still runs and saves the fields.
        voltar();
    }

    /**
     * Every field is written back whenever the activity is paused, so edits are saved however the
     * screen is left, even if unchanged.
     */
    @Override
    protected void onPause() {
        super.onPause();
        map.put(PersistMapConstant.NFE_CNPJ, editTextCNPJ.getText().toString());
        map.put(PersistMapConstant.NFE_CHAVE_EMPRESA, editTextChaveEmpresa.getText().toString());
        map.put(PersistMapConstant.NFE_SERIE, editTextNFeSerie.getText().toString());
        // The environment is stored as the string code of the checked radio button; anything other
        // than the production button is saved as homologação.
        map.put(PersistMapConstant.NFE_TIPO_AMBIENTE,
                radioGroupNfeTpAmbiente.getCheckedRadioButtonId() == R.id.radioButtonNfeProducao ?
                        PersistMapConstant.NFE_TIPO_AMBIENTE_PRODUCAO : PersistMapConstant.NFE_TIPO_AMBIENTE_HOMOLOGACAO);
        map.save();

        // O NFeWs lê a chave, a série e o ambiente da empresa emitente (TTEMPRESA): grava na
        // empresa deste CNPJ (só os dígitos são comparados).
        String cnpj = Utils.removerMascara(editTextCNPJ.getText().toString());
        String chave = editTextChaveEmpresa.getText().toString().trim();
        // The table update is skipped unless both the unmasked CNPJ and the trimmed key are
        // non-empty, although the map is always saved.
        if (!cnpj.isEmpty() && !chave.isEmpty()) {
            try {
                // The REPLACE chain strips dots, slashes and hyphens from the stored CNPJ before
                // comparing it, so a column value "12.345.678/0001-90" matches the parameter
                // "12345678000190". Series and environment are read back from the map just
                // written.
                DataBaseManager.getDb().getWritableDatabase().execSQL("UPDATE " + Empresa.TABELA + " SET "
                        + Empresa.CHAVE_API_NFEMAIL + "=?, " + Empresa.SERIE + "=?, " + Empresa.TIPO_AMBIENTE + "=?"
                        + " WHERE REPLACE(REPLACE(REPLACE(" + Empresa.IDCNPJ + ",'.',''),'/',''),'-','')=?",
                        new Object[]{chave, map.getValue(PersistMapConstant.NFE_SERIE), map.getValue(PersistMapConstant.NFE_TIPO_AMBIENTE), cnpj});
            } catch (Exception e) {
                // Failures are only logged, so leaving the screen is never interrupted by a
                // database error.
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    protected void voltar() {
        //Volto para as configurações do sistema
        final Intent i = new Intent(this, ConfiguracoesSistemaActivity.class);
        startActivity(i);
        finish();
    }

    public void abrirLeitorQReBarraCodigo() {
        Intent intent = new Intent(this, BarcodeCaptureActivity.class);
        intent.putExtra("AutoFocus", true);
        intent.putExtra("UseFlash", false);
        intent.putExtra("AutoCapture", true);
        startActivityForResult(intent, RC_BARCODE_CAPTURE);
        // The timeout is paused while the scanner activity is in front and resumed in
        // onActivityResult.
        timeout.pausar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Resumed before checking the request code, so any returning result restarts the timer.
        timeout.continuar();
        if (requestCode == RC_BARCODE_CAPTURE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    String code = barcode.displayValue;
                    Log.d(TAG, "Barcode capturado: " + code);
                    try {
                        // split takes a regex in which "|" means alternation, so it is quoted to
                        // split on the literal pipe; "12345678000190|abc" gives CNPJ
                        // "12345678000190" and key "abc", and any parts after the second are
                        // ignored.
                        String[] buffer = code.split(Pattern.quote("|"));
                        if (buffer.length > 1) {
                            editTextCNPJ.setText(Utils.removerMascara(buffer[0]));
                            editTextChaveEmpresa.setText(buffer[1]);
                        } else {
                            br.com.zenvatec.androidtools.utils.Utils.alert(this, "Não foi possível capturar, certifique-se de que o CNPJ e a chave da empresa esteja separado por um | (pipe). Texto capturado: " + buffer[0]);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                        br.com.zenvatec.androidtools.utils.Utils.alert(this, "Não foi possível capturar, certifique-se de que o CNPJ e a chave da empresa esteja separado por um | (pipe).");
                    }
                } else {
                    Log.d(TAG, "Nenhum barcode capturado, intent data nulo");
                    br.com.zenvatec.androidtools.utils.Utils.alert(this, "Algo deu mau na captura.");
                }
            } else {
                Log.d(TAG, String.format(getString(R.string.barcode_error), CommonStatusCodes.getStatusCodeString(resultCode)));
                br.com.zenvatec.androidtools.utils.Utils.alert(this, "Algo deu mau na captura.");
            }
        } else {
            // Results for other request codes go to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
