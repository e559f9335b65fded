/*
 * A fragment that shows the FTP connection fields, filled from the data held by the hosting
 * ConfiguracoesDoFTP activity. onAttach casts the activity to that type, and onCreate then
 * registers callbacks that hand this fragment's widgets to the host. onCreateView inflates the
 * layout once and returns the same view afterwards. onViewCreated attaches the host's radio
 * listener every time, but adds the host's text watchers only once. The test button asks the host
 * to test the connection.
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

public class ConfiguracoesDoFTP1Fragment extends Fragment {
	public static final String TAG = "ConfigDoFTP1Fragment";
	private DataBaseManager db;
	private View viewTab;
	private Handler handler;
	private Context context;
	private EditText editTextFtpEndereco;
	private EditText editTextFtpPorta;
	private EditText editTextFtpLogin;
	private EditText editTextFtpSenha;
	private EditText editTextFtpDiretorio;
	private Button buttonTestarConexao;
	private RadioGroup radioGroupModoTransferencia;
	private ConfiguracoesDoFTP configuracoesDoFTP;
	/**
	 * Guards against adding the watchers again, because the same widgets are reused whenever the
	 * view is recreated and each call would add another registration to every field.
	 */
	private boolean textWatchersAdicionados;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Depends on onAttach having already set configuracoesDoFTP. The getters return the
		// current fields, which stay null until onCreateView has run.
		configuracoesDoFTP.setConfiguracoesDoFTP1FragmentEvent(new ConfiguracoesDoFTP.ConfiguracoesDoFTP1FragmentEvent(){
			@Override
			public RadioGroup getRadioGroupModoTransferencia() {
				return radioGroupModoTransferencia;
			}
			@Override
			public EditText getEditTextFtpSenha() {
				return editTextFtpSenha;
			}
			@Override
			public EditText getEditTextFtpPorta() {
				return editTextFtpPorta;
			}
			@Override
			public EditText getEditTextFtpLogin() {
				return editTextFtpLogin;
			}
			@Override
			public EditText getEditTextFtpEndereco() {
				return editTextFtpEndereco;
			}
			@Override
			public EditText getEditTextFtpDiretorio() {
				return editTextFtpDiretorio;
			}
			@Override
			public Button getButtonTestarConexao() {
				return buttonTestarConexao;
			}
			
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuses the view already inflated
		if (viewTab != null){
			return viewTab;
		}
		if (db == null){
			db = DataBaseManager.getDb();
		}
		if (handler == null){
			handler = new Handler();
		}
		if (context == null){
			context = container.getContext();
		}
		viewTab = View.inflate(context, R.layout.configuracoes_ftp, null);
		
		editTextFtpEndereco = (EditText) viewTab.findViewById(R.id.editTextFtpEndereco);
		editTextFtpEndereco.setText(configuracoesDoFTP.getData().getFtpEndereco());
		
		editTextFtpPorta = (EditText) viewTab.findViewById(R.id.editTextFtpPorta);
		int ftpPort = 0;
		// The port is read only when the data holds the key, and 0 is shown as an empty field. For
		// example, a port of 21 shows "21", while an absent or zero port shows "".
		if (configuracoesDoFTP.getData().getAsContentValues().containsKey(AdmData.FTPPORT)){
			ftpPort = configuracoesDoFTP.getData().getFtpPort();
		}
		if (ftpPort != 0){
			editTextFtpPorta.setText(String.valueOf(configuracoesDoFTP.getData().getFtpPort()));
		} else {
			editTextFtpPorta.setText("");
		}
		
		editTextFtpLogin = (EditText) viewTab.findViewById(R.id.editTextFtpLogin);
		editTextFtpLogin.setText(configuracoesDoFTP.getData().getFtpLogin());
		
		editTextFtpSenha = (EditText) viewTab.findViewById(R.id.editTextFtpSenha);
		editTextFtpSenha.setText(configuracoesDoFTP.getData().getFtpSenha());
		
		editTextFtpDiretorio = (EditText) viewTab.findViewById(R.id.editTextFtpDiretorio);
		editTextFtpDiretorio.setText(configuracoesDoFTP.getData().getFtpDiretorio());

		radioGroupModoTransferencia = (RadioGroup) viewTab.findViewById(R.id.radioGroupModoTransferencia);
		// Modes 1 to 5 select their own buttons; any other value, including 0, selects EPRT.
		switch (configuracoesDoFTP.getData().getFtpModTrans()){
		case 1:
			radioGroupModoTransferencia.check(R.id.radioButtonFTPLocalAtivo);
			break;
		case 2:
			radioGroupModoTransferencia.check(R.id.radioButtonFTPLocalPassivo);
			break;
		case 3:
			radioGroupModoTransferencia.check(R.id.radioButtonFTPRemotoAtivo);
			break;
		case 4:
			radioGroupModoTransferencia.check(R.id.radioButtonFTPRemotoPassivo);
			break;
		case 5:
			radioGroupModoTransferencia.check(R.id.radioButtonFTPPASV);
			break;
		default:
			radioGroupModoTransferencia.check(R.id.radioButtonFTPEPRT);
			break;
		}
		buttonTestarConexao = (Button) viewTab.findViewById(R.id.buttonTestarConexao);
		buttonTestarConexao.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Log.v(TAG, "Clicou no botão testar conexão.");
				configuracoesDoFTP.testarConexao(true);
			}
		});
		
		return viewTab;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Set outside the guard on every call, replacing whatever checked listener the group had
		// before.
		radioGroupModoTransferencia.setOnCheckedChangeListener(configuracoesDoFTP.getCheckedListener());
		if (textWatchersAdicionados){
			return;
		}
		textWatchersAdicionados = true;
		editTextFtpDiretorio.addTextChangedListener(configuracoesDoFTP.getTextWatcher());
		editTextFtpSenha.addTextChangedListener(configuracoesDoFTP.getTextWatcher());
		editTextFtpLogin.addTextChangedListener(configuracoesDoFTP.getTextWatcher());
		editTextFtpEndereco.addTextChangedListener(configuracoesDoFTP.getTextWatcher());
		editTextFtpPorta.addTextChangedListener(configuracoesDoFTP.getTextWatcher());
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement ConfiguracoesDoFTP;
		// onCreate relies on this field being set.
		configuracoesDoFTP = (ConfiguracoesDoFTP) activity;
	}
}
