/*
 * Builds the tab that edits the second FTP server's address, port, login, password, directory and
 * transfer mode, filling each field from the data of the hosting ConfiguracoesDoFTP activity.
 * onAttach stores that activity, and onCreate needs it to be set already, because it registers an
 * event object that lets the activity reach this tab's widgets. onCreateView inflates the layout
 * once and returns the same view on later calls. onViewCreated then attaches the activity's shared
 * change listeners after the stored values are loaded, so loading them is not reported as an edit.
 * The connection test itself is left to the activity.
 */
package br.com.cyrefen.sistema;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import br.com.cyrefen.R;
import br.com.cyrefen.database.DataBaseManager;

public class ConfiguracoesDoFTP2Fragment extends Fragment {

    public static final String TAG = "ConfigDoFTP2Fragment";
    private ConfiguracoesDoFTP configuracoesDoFTP;

    private EditText editTextFtpPorta2;
    private EditText editTextFtpLogin2;
    private EditText editTextFtpSenha2;
    private EditText editTextFtpEndereco2;
    private EditText editTextFtpDiretorio2;
    private RadioGroup radioGroupModoTransferencia2;

    private Button buttonTestarConexao2;

    private View viewTab;
    /**
     * Guards against adding the text watchers twice. The view is reused across onCreateView calls,
     * and addTextChangedListener accumulates listeners, so without this flag each edit would
     * notify the activity once for every time onViewCreated had run.
     */
    private boolean watchersAdicionados;
    private DataBaseManager db;
    private Handler handler;
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Gives the activity access to this tab's widgets. The getters read the current fields, so
        // they return null until onCreateView has inflated the layout.
        configuracoesDoFTP.setConfiguracoesDoFTP2FragmentEvent(new ConfiguracoesDoFTP.ConfiguracoesDoFTP2FragmentEvent() {
            public RadioGroup getRadioGroupModoTransferencia2() {
                return radioGroupModoTransferencia2;
            }

            public EditText getEditTextFtpSenha2() {
                return editTextFtpSenha2;
            }

            public EditText getEditTextFtpPorta2() {
                return editTextFtpPorta2;
            }

            public EditText getEditTextFtpLogin2() {
                return editTextFtpLogin2;
            }

            public EditText getEditTextFtpEndereco2() {
                return editTextFtpEndereco2;
            }

            public EditText getEditTextFtpDiretorio2() {
                return editTextFtpDiretorio2;
            }

            public Button getButtonTestarConexao2() {
                return buttonTestarConexao2;
            }
        });
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // reutiliza a view já criada
        if (viewTab != null) {
            // Returning the cached view also skips reloading from the stored data, so unsaved text
            // in the fields survives the tab being rebuilt.
            return viewTab;
        }
        if (db == null) {
            db = DataBaseManager.getDb();
        }
        if (handler == null) {
            handler = new Handler();
        }
        if (context == null) {
            // The first call relies on a non-null container to obtain the context.
            context = container.getContext();
        }
        viewTab = View.inflate(context, R.layout.configuracoes_ftp, null);

        editTextFtpEndereco2 = (EditText) viewTab.findViewById(R.id.editTextFtpEndereco);
        editTextFtpEndereco2.setText(configuracoesDoFTP.getData().getFtpEndereco2());

        editTextFtpPorta2 = (EditText) viewTab.findViewById(R.id.editTextFtpPorta);

        // A port is shown only when the data has the FTPPORT2 key and its value is non-zero. For
        // example, a missing key and a stored 0 both leave the field empty instead of showing "0".
        int porta = this.configuracoesDoFTP.getData().getAsContentValues().containsKey(AdmData.FTPPORT2) ? this.configuracoesDoFTP.getData().getFtpPort2() : 0;

        if (porta != 0) {
            editTextFtpPorta2.setText(String.valueOf(configuracoesDoFTP.getData().getFtpPort2()));
        } else {
            editTextFtpPorta2.setText("");
        }
        editTextFtpLogin2 = (EditText) viewTab.findViewById(R.id.editTextFtpLogin);
        editTextFtpLogin2.setText(configuracoesDoFTP.getData().getFtpLogin2());

        editTextFtpSenha2 = (EditText) viewTab.findViewById(R.id.editTextFtpSenha);
        editTextFtpSenha2.setText(configuracoesDoFTP.getData().getFtpSenha2());

        editTextFtpDiretorio2 = (EditText) viewTab.findViewById(R.id.editTextFtpDiretorio);
        editTextFtpDiretorio2.setText(configuracoesDoFTP.getData().getFtpDiretorio2());

        radioGroupModoTransferencia2 = (RadioGroup) viewTab.findViewById(R.id.radioGroupModoTransferencia);

        int modoTransferencia = this.configuracoesDoFTP.getData().getFtpModTrans2();
        // Stored codes 1 to 5 map to the five named modes. Any other value, including 0, selects
        // the EPRT button.
        switch (modoTransferencia) {
            case 1:
                radioGroupModoTransferencia2.check(R.id.radioButtonFTPLocalAtivo);
                break;
            case 2:
                radioGroupModoTransferencia2.check(R.id.radioButtonFTPLocalPassivo);
                break;
            case 3:
                radioGroupModoTransferencia2.check(R.id.radioButtonFTPRemotoAtivo);
                break;
            case 4:
                radioGroupModoTransferencia2.check(R.id.radioButtonFTPRemotoPassivo);
                break;
            case 5:
                radioGroupModoTransferencia2.check(R.id.radioButtonFTPPASV);
                break;
            default:
                radioGroupModoTransferencia2.check(R.id.radioButtonFTPEPRT);
        }

        //================
        // TESTAR CONEXAO
        //================
        buttonTestarConexao2 = (Button) viewTab.findViewById(R.id.buttonTestarConexao);
        buttonTestarConexao2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v(TAG, "Clicou no botão testar conexão.");
                // The test is run by the activity, which reads this tab's fields through the event
                // object registered in onCreate.
                configuracoesDoFTP.testarConexao(false);
            }
        });
        return viewTab;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setOnCheckedChangeListener replaces any earlier listener, so unlike the watchers it can
        // be set on every call. It is attached only after onCreateView has checked the stored
        // mode, so that initial check is not reported as a change.
        radioGroupModoTransferencia2.setOnCheckedChangeListener(configuracoesDoFTP.getCheckedListener());
        if (!watchersAdicionados) {
            editTextFtpDiretorio2.addTextChangedListener(configuracoesDoFTP.getTextWatcher());
            editTextFtpSenha2.addTextChangedListener(configuracoesDoFTP.getTextWatcher());
            editTextFtpLogin2.addTextChangedListener(configuracoesDoFTP.getTextWatcher());
            editTextFtpEndereco2.addTextChangedListener(configuracoesDoFTP.getTextWatcher());
            editTextFtpPorta2.addTextChangedListener(configuracoesDoFTP.getTextWatcher());
            watchersAdicionados = true;
        }
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This runs before onCreate, which dereferences the field. The cast throws
        // ClassCastException if any other kind of activity hosts this fragment.
        this.configuracoesDoFTP = (ConfiguracoesDoFTP) activity;
    }
}
