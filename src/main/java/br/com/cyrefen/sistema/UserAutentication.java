package br.com.cyrefen.sistema;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.cyrefen.R;
import br.com.cyrefen.activity.CommerceMobileActivity;
import br.com.cyrefen.bean.Usuario;
import br.com.cyrefen.bean.Vendedor;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.servicos.ImportService;
import br.com.cyrefen.servicos.LogService;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.utils.PersistMap;

/**
 * Tela de login e entrada do aplicativo. O master entra com o login "master" e a senha da
 * ADMDATA; os demais usuários com o login e a senha da TTUSUARIO. As senhas são comparadas
 * codificadas com DCcriptografia.criptografar(senha, 5), como as telas de usuários e de troca de
 * senha as gravam.
 *
 * Após o login grava nas propriedades do sistema (System.getProperty) o usuário e o vendedor
 * logados, inicia o logoff automático (TimeOut) e os serviços de importação e de log, e abre a tela
 * principal.
 *
 * "Bases da nuvem" (BasesFTPDialog) baixa uma base do servidor e passa a usá-la antes do login.
 *
 * Aberta com o extra EXIT (logoff automático, SystemContext.finishALLActivity) fecha as telas que
 * ficaram abertas e reabre o login limpo.
 */
public class UserAutentication extends Activity {

	public static final String TAG = "UserAutentication";

	private static final String LOGIN_MASTER = "master";

	/**
	 * Senha do master gravada na ADMDATA quando a tabela ainda não tem registro (instalação nova).
	 * Pode ser trocada em Configurações > Alterar senha.
	 */
	private static final String SENHA_MASTER_PADRAO = "master";

	private EditText editTextUsuario;
	private EditText editTextSenha;
	private Button buttonEntrar;
	private TextView textViewMensagem;

	private DataBaseManager db;
	private TimeOut timeout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent().getBooleanExtra("EXIT", false)) {
			Log.i(TAG, "Sessão encerrada por inatividade.");
			// Recomeça a tarefa só com o login, fechando as telas que ficaram abaixo desta.
			Intent intent = new Intent(this, UserAutentication.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			finish();
			startActivity(intent);
			return;
		}

		setContentView(R.layout.user_autentication);

		// Ninguém logado: a contagem do logoff fica parada até o próximo login.
		timeout = TimeOut.getInstancia(this);
		timeout.parar();

		db = DataBaseManager.getDb();
		criarAdmData();

		editTextUsuario = (EditText) findViewById(R.id.editTextUsuario);
		editTextSenha = (EditText) findViewById(R.id.editTextSenha);
		textViewMensagem = (TextView) findViewById(R.id.textViewMensagem);
		buttonEntrar = (Button) findViewById(R.id.buttonEntrar);
		buttonEntrar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão entrar.");
				entrar();
			}
		});

		// Escolha de uma base preparada na nuvem (o servidor das configurações de FTP ou HTTP).
		findViewById(R.id.buttonBasesNuvem).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Clicou no botão bases da nuvem.");
				new BasesFTPDialog(UserAutentication.this, new BasesFTPDialog.OnSuccess() {
					@Override
					public void execute(String base) {
						trocarBase(base);
					}
				});
			}
		});
	}

	/**
	 * Passa a usar a base baixada da nuvem, já na pasta dos bancos do aplicativo. O login
	 * seguinte vale nos usuários dela; o serviço de importação percebe a troca pelo nome.
	 */
	private void trocarBase(String base) {
		db.close();
		DataBaseManager.DATABASE_NAME = base;
		db = DataBaseManager.getDb();
		criarAdmData();
		Log.i(TAG, "Base selecionada: " + base);
		textViewMensagem.setText("Base " + base + " selecionada.");
	}

	/**
	 * Numa instalação nova a ADMDATA está vazia: grava o registro 1 com a senha padrão do master,
	 * o modo de transferência FTP padrão (6, o mesmo da atualização do banco para a versão 4) e o
	 * logoff automático desligado.
	 */
	private void criarAdmData() {
		SQLiteDatabase sqdb = null;
		try {
			sqdb = db.getWritableDatabase();
			sqdb.beginTransaction();
			if (DatabaseUtils.queryNumEntries(sqdb, AdmData.TABELA) == 0) {
				AdmData admData = new AdmData();
				admData.setCdadmdata(1);
				admData.setSenhaMaster(DCcriptografia.criptografar(SENHA_MASTER_PADRAO, 5));
				admData.setFtpModTrans(6);
				admData.setFtpModTrans2(6);
				admData.setTimeOutLogoff(0);
				sqdb.insert(AdmData.TABELA, null, admData.getAsContentValues());
				Log.i(TAG, "Configurações do sistema criadas.");
			}
			sqdb.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			db.endTransaction(sqdb);
		}
	}

	private void entrar() {
		String login = editTextUsuario.getText().toString().trim();
		String senha = editTextSenha.getText().toString();

		textViewMensagem.setText("");
		if (login.isEmpty()) {
			textViewMensagem.setText("Informe o usuário.");
			editTextUsuario.requestFocus();
			return;
		}

		String erro;
		if (LOGIN_MASTER.equals(login)) {
			erro = autenticarMaster(senha);
		} else {
			erro = autenticarUsuario(login, senha);
		}

		if (erro != null) {
			Log.i(TAG, "Login recusado para " + login + ": " + erro);
			editTextSenha.setText("");
			editTextSenha.requestFocus();
			textViewMensagem.setText(erro);
			return;
		}

		Log.i(TAG, "Usuário " + login + " entrou no sistema.");
		abrirSistema();
	}

	/**
	 * @return null se a senha confere, senão a mensagem para o usuário.
	 */
	private String autenticarMaster(String senha) {
		AdmData admData = new AdmData();
		if (!admData.loadPropertiesSystem(db)) {
			return "Não foi possível ler as configurações do sistema.";
		}
		if (!DCcriptografia.criptografar(senha, 5).equals(admData.getSenhaMaster())) {
			return "Usuário ou senha incorretos.";
		}

		definirPropriedade(ConfiguracoesSistemaActivity.CDUSERLOGED, "0");
		definirPropriedade(ConfiguracoesSistemaActivity.USERLOGED, LOGIN_MASTER);
		definirPropriedade(ConfiguracoesSistemaActivity.MNVENDEDOR, LOGIN_MASTER);
		// O master não é vendedor: código de vendedor "0" (o que as telas assumem quando falta,
		// e o fechamento de vendas converte em número) e a função de vendedor, a mesma que as
		// telas assumem para ele.
		definirPropriedade(ConfiguracoesSistemaActivity.CDVENDEDORLOGED, "0");
		definirPropriedade(ConfiguracoesSistemaActivity.FGVENDEDORFUNCAO, String.valueOf(Vendedor.FGFUNCAO_VENDEDOR));
		definirPropriedade(ConfiguracoesSistemaActivity.FGVENDTODCLI, null);
		definirPropriedade(ConfiguracoesSistemaActivity.FGPREFNMCLIENTE, null);
		definirPropriedade(ConfiguracoesSistemaActivity.CDEMPRESAPADRAOVENDEDOR, null);
		return null;
	}

	/**
	 * @return null se o usuário existe, a senha confere e o vendedor dele foi encontrado, senão a
	 *         mensagem para o usuário.
	 */
	private String autenticarUsuario(String login, String senha) {
		SQLiteDatabase sqdb = null;
		Cursor c = null;
		try {
			sqdb = db.getReadableDatabase();

			c = sqdb.query(Usuario.TABELA,
					new String[]{Usuario.CODIGO, Usuario.SENHA, Usuario.CDVENDEDOR,
							Usuario.FGVENDTODCLI, Usuario.FGPREFNMCLIENTE, Usuario.CDEMPRESAPADRAO},
					Usuario.LOGIN + "=?", new String[]{login}, null, null, null);
			if (!c.moveToFirst()
					|| !DCcriptografia.criptografar(senha, 5).equals(c.getString(1))) {
				return "Usuário ou senha incorretos.";
			}
			String codUsuario = String.valueOf(c.getInt(0));
			String codVendedor = c.getString(2);
			String vendPraTodosClientes = c.getString(3);
			String prefNmCliente = c.getString(4);
			String cdEmpresaPadrao = c.getString(5);
			db.closeCursor(c);
			c = null;

			if (codVendedor == null) {
				return "O vendedor do usuário não foi encontrado.";
			}
			c = sqdb.query(Vendedor.TABELA,
					new String[]{Vendedor.NOME, Vendedor.FGFUNCAO},
					Vendedor.CODIGO + "=?", new String[]{codVendedor}, null, null, null);
			if (!c.moveToFirst()) {
				return "O vendedor do usuário não foi encontrado.";
			}
			String nmVendedor = c.getString(0);
			// Sem função informada, vale a de vendedor, como nas telas que leem a propriedade.
			String fgFuncao = c.isNull(1) ? String.valueOf(Vendedor.FGFUNCAO_VENDEDOR) : String.valueOf(c.getInt(1));

			definirPropriedade(ConfiguracoesSistemaActivity.CDUSERLOGED, codUsuario);
			definirPropriedade(ConfiguracoesSistemaActivity.USERLOGED, login);
			definirPropriedade(ConfiguracoesSistemaActivity.MNVENDEDOR, nmVendedor);
			definirPropriedade(ConfiguracoesSistemaActivity.CDVENDEDORLOGED, codVendedor);
			definirPropriedade(ConfiguracoesSistemaActivity.FGVENDEDORFUNCAO, fgFuncao);
			definirPropriedade(ConfiguracoesSistemaActivity.FGVENDTODCLI, vendPraTodosClientes);
			definirPropriedade(ConfiguracoesSistemaActivity.FGPREFNMCLIENTE, prefNmCliente);
			definirPropriedade(ConfiguracoesSistemaActivity.CDEMPRESAPADRAOVENDEDOR, cdEmpresaPadrao);
			return null;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return "Não foi possível validar o usuário.";
		} finally {
			db.closeCursor(c);
		}
	}

	/**
	 * Valor null remove a propriedade (as telas leem a ausência como "não se aplica").
	 */
	private void definirPropriedade(String chave, String valor) {
		if (valor == null) {
			System.clearProperty(chave);
		} else {
			System.setProperty(chave, valor);
		}
	}

	private void abrirSistema() {
		// Inicia a contagem do logoff automático com o tempo da ADMDATA.
		timeout.reiniciar(this);

		// Remove os pedidos anteriores ao período de Configurações > Remover pedidos antigos, mantendo os não enviados.
		int periodoRemoverPedidos = Integer.parseInt(new PersistMap(db).getValue(PersistMapConstant.REMOVER_PEDIDOS, String.valueOf(0)));
		if (periodoRemoverPedidos != 0) {
			Utils.removerPedidos(periodoRemoverPedidos, true);
		}

		// O serviço roda enquanto o aplicativo estiver vivo; novos pedidos de início ficam na fila.
		startService(new Intent(this, ImportService.class));
		// Guarda as últimas linhas do log para a tela Visualizar log (LogViewActivity).
		startService(new Intent(this, LogService.class));

		Intent intent = new Intent(this, CommerceMobileActivity.class);
		finish();
		startActivity(intent);
	}
}
