/*
 * Builds the tab for the HTTP settings (URL, directory, uid and a use-HTTP flag), fills it from
 * the data of the ConfiguracoesDoFTP activity, and reports every later edit to that activity
 * through setAlterouDados. onAttach stores the activity before onCreate registers an event object
 * that exposes the widgets. The view is inflated once and returned again on later onCreateView
 * calls. The test button passes the current field text to the activity's testarConexaoHttp.
 */
package br.com.cyrefen.sistema;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import br.com.cyrefen.R;

public class ConfiguracoesHttpFragment extends Fragment {

    public static final String TAG = "ConfiguracoesHttpFragment";
    private ConfiguracoesDoFTP configuracoesDoFTP;

    private EditText editTextHttpUrl;
    private EditText editTextHttpDir;
    private EditText editTextHttpUid;
    private CheckBox checkBoxUtilizaHttp;

    private Button buttonTestarConexao;

    private View viewTab;
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These getters return null until onCreateView has run for the first time.
        configuracoesDoFTP.setConfiguracoesHttpFragmentEvent(new ConfiguracoesDoFTP.ConfiguracoesHttpFragmentEvent() {

            @Override
            public EditText getEditTextHttpUrl() {
                return editTextHttpUrl;
            }

            @Override
            public EditText getEditTextHttpUid() {
                return editTextHttpUid;
            }

            @Override
            public EditText getEditTextHttpDir() {
                return editTextHttpDir;
            }

            @Override
            public CheckBox getCheckBoxUtilizaHttp() {
                return checkBoxUtilizaHttp;
            }

            @Override
            public Button getButtonTestarConexao() {
                return buttonTestarConexao;
            }
        });
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // reutiliza a view já criada
        if (viewTab != null) {
            return viewTab;
        }
        if (context == null) {
            context = container.getContext();
        }
        viewTab = View.inflate(this.context, R.layout.configuracoes_http, null);

        editTextHttpUrl = (EditText) viewTab.findViewById(R.id.editTextHttpUrl);
        editTextHttpDir = (EditText) viewTab.findViewById(R.id.editTextHttpDir);
        editTextHttpUid = (EditText) viewTab.findViewById(R.id.editTextUid);
        checkBoxUtilizaHttp = (CheckBox) viewTab.findViewById(R.id.checkBoxUtilizaHttp);

        editTextHttpUrl.setText(configuracoesDoFTP.getData().getHttpUrl());
        editTextHttpDir.setText(configuracoesDoFTP.getData().getHttpDir());
        editTextHttpUid.setText(configuracoesDoFTP.getData().getHttpUid());
        // Any flag value other than 1 leaves the box unchecked.
        checkBoxUtilizaHttp.setChecked(configuracoesDoFTP.getData().getFgUtilizaHttp() == 1);

        // Listeners are attached after the stored values are written into the widgets, so loading
        // does not mark the data as altered. The early return skips this block on later calls, so
        // each listener is added only once.
        checkBoxUtilizaHttp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                configuracoesDoFTP.setAlterouDados();
            }
        });

        editTextHttpUid.addTextChangedListener(textWatcher);
        editTextHttpDir.addTextChangedListener(textWatcher);
        editTextHttpUrl.addTextChangedListener(textWatcher);

        buttonTestarConexao = (Button) viewTab.findViewById(R.id.buttonTestarConexao);

        buttonTestarConexao.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v("ConfigDoFTP1Fragment", "Clicou no botão testar conexão.");

                // Values are read when the button is clicked, so edits that have not been saved
                // are what gets tested.
                String url = editTextHttpUrl.getText().toString();
                String uid = editTextHttpUid.getText().toString();
                String dir = editTextHttpDir.getText().toString();

                configuracoesDoFTP.testarConexaoHttp(url, uid, dir);
            }
        });

        return viewTab;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Initialized when the fragment is constructed, so it exists by the time onCreateView wires
     * the fields. Only afterTextChanged acts, flagging the data as changed after each edit.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            configuracoesDoFTP.setAlterouDados();
        }
    };

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This must run before onCreate uses the field. If another kind of activity hosts this
        // fragment, the cast throws ClassCastException.
        this.configuracoesDoFTP = (ConfiguracoesDoFTP) activity;
    }
}
