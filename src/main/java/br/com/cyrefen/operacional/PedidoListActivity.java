/*
 * Lists the sales orders stored in the local SQLite database as a table, one row per order, and
 * lets the user filter, open, create, delete, restore, resend and export them. onCreate loads the
 * client and order-type lists for the search dialog and reads the user's role from System
 * properties. It then calls populateTable with a where clause; the search dialog, deletions and
 * the end of a send clear the table with limparTabela and reload it the same way. Row actions map
 * a visible row number back to an order code through numLinhaCdPedido. Sends go through the static
 * Export, whose progress dialog is detached in onPause and reattached on resume while
 * showingDialog is set.
 */
package br.com.cyrefen.operacional;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import br.com.cyrefen.R;
import br.com.cyrefen.activity.CommerceMobileActivity;
import br.com.cyrefen.activity.VendasFragment;
import br.com.cyrefen.bean.Agenda;
import br.com.cyrefen.bean.BeanFactory;
import br.com.cyrefen.bean.Boleto;
import br.com.cyrefen.bean.Cliente;
import br.com.cyrefen.bean.DescFlexProduto;
import br.com.cyrefen.bean.NFeMail;
import br.com.cyrefen.bean.NFePedido;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.bean.PedidoLog;
import br.com.cyrefen.bean.PedidoProd;
import br.com.cyrefen.bean.TipoPedido;
import br.com.cyrefen.bean.Vendedor;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.importexportdados.SincronizarFTP;
import br.com.cyrefen.mail.GerarEmail;
import br.com.cyrefen.sistema.AdmData;
import br.com.cyrefen.sistema.TimeOut;
import br.com.cyrefen.utils.ConfirmDialog;
import br.com.cyrefen.utils.PopupInputText;
import br.com.cyrefen.utils.Utils;
import br.com.zenvatec.androidtools.dbhelper.EntityManager;
import br.com.zenvatec.androidtools.dialogs.CalendarPickerDialog;
import br.com.zenvatec.androidtools.dialogs.ConfirmationDialog;
import br.com.zenvatec.androidtools.dialogs.FileChooseDialog;
import br.com.zenvatec.androidtools.dialogs.InputTextDialog;
import br.com.zenvatec.androidtools.utils.PersistMap;
import br.com.zenvatec.androidtools.utils.UtilsValues;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PedidoListActivity extends Activity {

    /**
     * Used both as the log tag and as the prefix of intent extra keys, such as TAG + ".codpedido"
     * for PedidoNovoEditarActivity and TAG + ".ultimoSelection" for the report screen, so changing
     * it changes those keys as well.
     */
    public static String TAG = "PedidoListActivity";

    /**
     * Número de linhas da tabela.
     */
    private int numLinhas = 1;

    /**
     * Representa qual fragmento estava em execução.
     */
    private int fragmento = 0;

    /**
     * Informa se foi solicitado localizar.
     */
    public boolean localizar = false;

    /**
     * Verifica-se o usuário é user master.
     */
    public boolean userMaster = false;

    /**
     * Lista dos clientes para o filtro.
     */
    private List<CharSequence> clientes = null;

    /**
     * Lista dos tipos de pedidos para o filtro.
     */
    private List<CharSequence> tpPedido = null;

    /**
     * Lista o código dos clientes para o filtro.
     */
    private Map<String, Integer> clientesCod = null;

    /**
     * Lista o código dos tipos de pedidos para o filtro.
     */
    private Map<String, Integer> tpPedidoCod = null;

    /**
     * Onde o filtro por vendedor é preenchido.
     */
    private String pedidoFiltroPorVendedor = "";

    /**
     * Onde o filtro da última consulta é salvo.
     */
    private String ultimoSelection = null;

    /**
     * Tabela do List.
     */
    private TableLayout table;

    /**
     * Acesso ao banco de dados SQLite.
     */
    private DataBaseManager db;

    /**
     * Relaciona o número da linha da tabela ao código do pedido.
     */
    private Map<String, Integer> numLinhaCdPedido;

    /**
     * Controle do tempo de inatividade.
     */
    private TimeOut timeout;

    /**
     * Função do vendedor logado.
     */
    private int fgvendedorfuncao;

    /**
     * imagem novo.
     */
    private ImageButton imageButtonNovo;

    /**
     * Imagem excluir dados.
     */
    private ImageButton imageButtonExcluir;

    /**
     * Imagem agenda.
     */
    private ImageButton imageButtonAgenda;

    /**
     * Imagem para procurar
     */
    private ImageButton imageButtonProcurar;

    /**
     * Imagem de relatório para pedido
     */
    private ImageButton imageButtonRelatorioPedido;

    /**
     * Imagem para sincronizar
     */
    private ImageButton imageButtonSincronizar;

    /**
     * Imagem de retransmitir
     */
    private ImageButton imageButtonRetransmitir;

    /**
     * Imagem de exportar
     */
    private ImageButton imageButtonExportar;

    /**
     * Imgem de enviar por email
     */
    private ImageButton imageButtonExportarEmail;

    /**
     * Imagem para restaurar os pedidos excluídos.
     */
    private ImageButton imageButtonRestaurar;

    /**
     * View onde fica a imagem.
     */
    private LinearLayout layoutImageButtonRestaurar;

    /**
     * Aonde o filtro em uso serão salvos.
     */
    private String selection = null;

    /**
     * Campo do cliente exibido na tabela (fantasia ou razão).
     */
    private String campoidfantasiaourazao = Cliente.IDFANTASIA;

    /**
     * Mantem na memória as propriedades.
     */
    private PersistMap map = null;

    /**
     * Instância única para enviar os pedidos de venda.
     */
    private static Export exportArquiv = null;

    /**
     * Pedidos do último envio por e-mail.
     */
    private ArrayList<String> pedidosEmail = null;

    /**
     * Dialog show/hide.
     */
    private static boolean showingDialog = false;

    /**
     * Dialog apresentado quando está fazendo a exportação.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Indica se o conteúdo deve ser repopulado ou não.
     */
    private boolean repopularTable = true;

    /**
     * Executa as atualizações na thread da interface.
     */
    private Handler handler = null;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The progress dialog is dismissed before saving, while the send keeps running in the
        // static exportArquiv; onRestoreInstanceState or onResume later builds a new dialog and
        // attaches it to that Export.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // The filter is stored only when one exists; onCreate checks containsKey, so a missing key
        // leaves selection null and the default filter is used.
        if (selection != null) {
            savedInstanceState.putString("selection", selection);
        }

        // Kept so that voltar can hand the same fragment index back to CommerceMobileActivity
        // after the screen is recreated.
        savedInstanceState.putInt(VendasFragment.TAG + ".fragmento", fragmento);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // setUpDialog creates a dialog only when progressDialog is null, as it is on a fresh
        // instance. The new dialog is given to the running Export and shows the last text Export
        // stored through setMenssagemStatus, so the user sees the current step rather than the
        // default "Processando...".
        setUpDialog();
        if (exportArquiv != null && showingDialog) {
            if (progressDialog != null) {
                exportArquiv.setProgressDialog(progressDialog);
                progressDialog.setMessage(exportArquiv.getMsg());
            }
            Log.d(TAG, "show ProgressDialog onRestoreInstanceState");
            showDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // The reference is dropped, not only dismissed, so that setUpDialog in onResume creates a
        // fresh dialog for the resumed window.
        progressDialog = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new dialog is prepared whenever an Export exists, but it is attached and shown only
        // while showingDialog is still true; aoFinalizar clears that flag through killDialog when
        // the send ends.
        if (exportArquiv != null) {
            setUpDialog();
            if (showingDialog) {
                if (progressDialog != null) {
                    exportArquiv.setProgressDialog(progressDialog);
                    progressDialog.setMessage(exportArquiv.getMsg());
                }
                Log.d(TAG, "show ProgressDialog onRestoreInstanceState");
                showDialog();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visualizar_dados_tabela_pedido);

        // One inactivity timer is shared through TimeOut.getInstancia; onUserInteraction restarts
        // it on every touch.
        timeout = TimeOut.getInstancia(this);

        db = DataBaseManager.getDb();
        map = new PersistMap(db);
        new AdmData().loadPropertiesSystem(db);
        // exportArquiv and showingDialog are static and outlive this activity instance. A new
        // Export is built only when none exists or no send is flagged as running, so a send
        // started before a rotation stays tied to the same Export object.
        if (exportArquiv == null || !showingDialog) {
            exportArquiv = new Export(this, getFilesDir(), db);
        }

        Cursor cClientes = null;
        Cursor cTpPedidoCursor = null;
        int fgCursorVazio = 0; // diferente de 0 quando algum cursor está vazio
        SQLiteDatabase dbWrite = null;
        try {
            // Both lookup queries share one transaction. Any exception is only logged, so the
            // lists may stay partly filled and the screen still opens.
            dbWrite = db.getReadableDatabase();
            dbWrite.beginTransaction();

            cClientes = dbWrite.query(Cliente.TABELA, new String[]{Cliente.CODIGO, Cliente.IDFANTASIA}, null, null, null, null, Cliente.IDFANTASIA);

            clientes = new ArrayList<CharSequence>();
            clientesCod = new HashMap<String, Integer>();

            if (cClientes.getCount() != 0) {
                cClientes.moveToFirst();
                int i = 0;
                String idfantasia = "Todos";
                clientes.add(idfantasia);

                do {
                    idfantasia = cClientes.getString(cClientes.getColumnIndex(Cliente.IDFANTASIA));
                    clientes.add(idfantasia);
                    clientesCod.put((i + 1) + idfantasia, cClientes.getInt(cClientes.getColumnIndex(Cliente.CODIGO)));
                    i++;
                } while (cClientes.moveToNext());
            } else {
                fgCursorVazio++;
            }

            cTpPedidoCursor = dbWrite.query(TipoPedido.TABELA, new String[]{TipoPedido.CODIGO, TipoPedido.NOME}, null, null, null, null, TipoPedido.NOME);

            tpPedido = new ArrayList<CharSequence>();
            tpPedidoCod = new HashMap<String, Integer>();

            if (cTpPedidoCursor.getCount() != 0) {
                cTpPedidoCursor.moveToFirst();
                int i = 0;
                String idTipo = "Todos";
                tpPedido.add(idTipo);
                do {
                    idTipo = cTpPedidoCursor.getString(cTpPedidoCursor.getColumnIndex(TipoPedido.NOME));
                    tpPedido.add(idTipo);
                    tpPedidoCod.put((i + 1) + idTipo, cTpPedidoCursor.getInt(cTpPedidoCursor.getColumnIndex(TipoPedido.CODIGO)));
                    i++;
                } while (cTpPedidoCursor.moveToNext());
            } else {
                fgCursorVazio++;
            }

            dbWrite.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        } finally {
            db.closeCursor(cClientes);
            db.closeCursor(cTpPedidoCursor);
            db.endTransaction(dbWrite);
        }

        // Each toolbar button only logs and delegates. Delete passes mode 1 (flag as deleted) and
        // restore passes mode 3 to excluirDadosConfirmDialog. Sync sends every pending order, and
        // retransmit passes neither a folder nor an e-mail, which retransmitirPedidos treats as a
        // plain resend of the checked rows.
        imageButtonNovo = (ImageButton) findViewById(R.id.imageButtonNovo);
        imageButtonNovo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Clicou no botão novo.");
                abrirNovoPedido();
            }
        });

        imageButtonExcluir = (ImageButton) findViewById(R.id.imageButtonExcluir);
        imageButtonExcluir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Clicou no botão excluir.");
                excluirDadosConfirmDialog(1);
            }
        });

        imageButtonProcurar = (ImageButton) findViewById(R.id.imageButtonProcurar);
        imageButtonProcurar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Clicou no botão procurar.");
                localizar();
            }
        });

        imageButtonRelatorioPedido = (ImageButton) findViewById(R.id.imageButtonRelatorioPedido);
        imageButtonRelatorioPedido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Clicou no botão relatório de pedidos.");
                relatorioPedido();
            }
        });

        imageButtonSincronizar = (ImageButton) findViewById(R.id.imageButtonSincronizar);
        imageButtonSincronizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Clicou no botão sincronizar.");
                enviarPedidos();
            }
        });

        imageButtonRetransmitir = (ImageButton) findViewById(R.id.imageButtonRetransmitir);
        imageButtonRetransmitir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Clicou no botão retransmitir.");
                retransmitirPedidos(null, null);
            }
        });

        imageButtonExportar = (ImageButton) findViewById(R.id.imageButtonExportar);
        imageButtonExportar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Clicou no botão exportar.");
                exportaPedidos();
            }
        });

        imageButtonExportarEmail = (ImageButton) findViewById(R.id.imageButtonExportarEmail);
        imageButtonExportarEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Clicou no botão exportar por e-mail.");
                exportaPedidosEmail();
            }
        });

        imageButtonAgenda = (ImageButton) findViewById(R.id.imageButtonAgenda);
        imageButtonAgenda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Clicou no botão agenda.");
                abrirAgenda();
            }
        });

        imageButtonRestaurar = (ImageButton) findViewById(R.id.imageButtonRestaurar);
        imageButtonRestaurar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Clicou no botão restaurar.");
                //Restaura o pedido
                excluirDadosConfirmDialog(3);
            }
        });

        layoutImageButtonRestaurar = (LinearLayout) findViewById(R.id.LayoutImageButtonRestaurar);

        // Without any client or any order type, the search dialog's spinners would have no
        // entries, so creating and searching stay disabled.
        if (fgCursorVazio != 0) {
            imageButtonNovo.setEnabled(false);
            imageButtonProcurar.setEnabled(false);
        }

        String loginFgPrefNmcliente = null;
        // A missing login code or "0" means nobody is logged in. A logged-in user whose role
        // equals Vendedor.FGFUNCAO_VENDEDOR sees only their own orders through
        // pedidoFiltroPorVendedor, e.g. "P." + Pedido.CDVENDEDOR + "=12" for salesperson 12. Any
        // other role, or a blank role, sees every order.
        String codLoginUsuario = System.getProperty("codUsuarioLogado");
        if (codLoginUsuario != null && !"0".equals(codLoginUsuario)) {
            String fgVendedorFuncao = System.getProperty("fgVendedorFuncao");
            if (fgVendedorFuncao != null && !"".equals(fgVendedorFuncao.trim())) {
                // A role value that is not a number makes parseInt throw, and onCreate does not
                // catch it here.
                fgvendedorfuncao = Integer.parseInt(fgVendedorFuncao);
                if (fgvendedorfuncao == Vendedor.FGFUNCAO_VENDEDOR) {
                    pedidoFiltroPorVendedor = "P." + Pedido.CDVENDEDOR + "=" + System.getProperty("codVendedorLogado");
                } else {
                    pedidoFiltroPorVendedor = "";
                }
            } else {
                pedidoFiltroPorVendedor = "";
            }
            loginFgPrefNmcliente = System.getProperty("usuariofgPrefNmcliente");
            // A preference of "2" switches the client column to Cliente.NMRAZAO, and any other
            // value keeps Cliente.IDFANTASIA. populateTable splices the chosen column into its
            // client subquery.
            if ("2".equals(loginFgPrefNmcliente)) {
                campoidfantasiaourazao = Cliente.NMRAZAO;
            }
        } else {
            pedidoFiltroPorVendedor = "";
            //Usuário não fez o login
            imageButtonNovo.setEnabled(false);
            // Without a login the screen runs in master mode. Sending and creating are disabled,
            // and userMaster makes populateTable include rows flagged as deleted and keeps the
            // restore button visible. A long press on delete requests mode 2, which removes orders
            // from the database instead of flagging them.
            imageButtonSincronizar.setEnabled(false);
            imageButtonRetransmitir.setEnabled(false);
            imageButtonExportar.setEnabled(false);

            //Irá fazer o marcar como excluido.
            userMaster = true;

            imageButtonExcluir.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Log.v(TAG, "Clicou e segurou o botão excluir.");
                    excluirDadosConfirmDialog(2);
                    return true;
                }
            });
        }

        if (!userMaster) {
            // The restore button is visible only in master mode, the only mode in which rows with
            // FGEXCLUIDO 1 are listed.
            layoutImageButtonRestaurar.setVisibility(View.GONE);
        }

        Bundle extras = getIntent().getExtras();
        // Saved state takes priority over intent extras, so after a rotation the filter in use
        // survives even if the starting intent carried another one. Extras are how another screen
        // passes a filter in when it starts this one.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("selection")) {
                selection = savedInstanceState.getString("selection");
            }
            if (savedInstanceState.containsKey(VendasFragment.TAG + ".fragmento")) {
                fragmento = savedInstanceState.getInt(VendasFragment.TAG + ".fragmento");
            }
        } else if (extras != null) {
            if (extras.containsKey("selection")) {
                selection = getIntent().getExtras().getString("selection");
            }
            if (extras.containsKey(VendasFragment.TAG + ".fragmento")) {
                fragmento = getIntent().getExtras().getInt(VendasFragment.TAG + ".fragmento");
            }
        }

        if (selection != null && !selection.trim().isEmpty()) {
            populateTable(selection);
        } else {
            // Default filter: an order is listed when it is dated at or after
            // Utils.getDataHojeAsLong(), has no date, or has FGPROCERP 0, 1 or 2. So only orders
            // with another status, such as 3, that are dated earlier are hidden: a status 3 order
            // from yesterday drops out, while one from today stays.
            populateTable("((P." + Pedido.DTPEDIDO + ">=" + String.valueOf(Utils.getDataHojeAsLong()) + " OR P." + Pedido.DTPEDIDO + " IS NULL) OR (" + Pedido.FGPROCERP + " = " + String.valueOf(0) + ") OR (" + Pedido.FGPROCERP + " = " + String.valueOf(2) + ") OR (" + Pedido.FGPROCERP + " = " + String.valueOf(1) + "))");
        }

    }

    /**
     * Asks whether to empty the export folder first. "Yes" deletes the plain files directly inside
     * it and leaves subfolders and their contents alone; "No" keeps everything. Both answers then
     * export the checked orders into the folder without e-mail. A failure while deleting is only
     * logged, and the export still runs.
     */
    private void removerArquivosAntesExportar(final File localExportar) {
        final Resources res = getResources();

        new ConfirmDialog(this, res.getString(R.string.remover_arquivos_antes_de_exportar), res.getString(R.string.sim), res.getString(R.string.nao)) {
            @Override
            public void yesOption() {
                try {
                    File[] files = localExportar.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        File f = files[i];
                        if (!f.isDirectory()) {
                            f.delete();
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
                retransmitirPedidos(localExportar, null);
            }

            @Override
            public void noOption() {
                retransmitirPedidos(localExportar, null);
            }
        }.show();
    }

    private void exportaPedidosEmail() {
        final Resources res = getResources();
        // The address comes from the PersistMap key "idEmailExportPed". When it is blank the user
        // is asked for one. A non-blank answer is saved before exporting, so later calls go
        // straight to the else branch. A blank answer or cancel does nothing.
        String idemail = map.getValue("idEmailExportPed");
        if ("".equals(idemail.trim())) {
            new PopupInputText(this, res.getString(R.string.enviarPedExportadosEmail)) {
                @Override
                public void dimiss() {
                    Log.v(TAG, "Clicou no botão cancelar.");
                }

                @Override
                public void action(String value) {
                    Log.v(TAG, "Clicou no botão ok.");
                    Log.v(TAG, "Digitou o e-mail: " + value);
                    if (value != null && !"".equals(value.trim())) {
                        map.put("idEmailExportPed", value);
                        map.save();
                        retransmitirPedidos(null, value);
                    }
                }
            }.show();
        } else {
            //Exportar
            retransmitirPedidos(null, idemail);
        }
    }

    /**
     * Anexa cada pedido enviado por e-mail preenchido no layout do pedido por e-mail
     * (layout_pedido.html da pasta de configurações), junto das fotos dos produtos quando houver.
     */
    private void anexarLayoutPedido(ArrayList<Uri> anexos) {
        File layout = new File(Utils.getConfigFilesDir(), "layout_pedido.html");
        // Nothing is added when the template is missing from the config folder, or when
        // pedidosEmail is null, which happens after a full send because sincronizar then receives
        // null codes.
        if (anexos == null || pedidosEmail == null || !layout.exists()) {
            return;
        }
        for (String cdpedido : pedidosEmail) {
            try {
                Pedido pedido = new Pedido();
                // For each order the template is filled by GerarEmail.doPedido and written as
                // UTF-8 to pedido_<IdPedido>.html in the external temp folder; order ID "A15"
                // gives pedido_A15.html. doPedidoFotosProdutos returns the URI that is attached.
                // An unparsable code, a missing order or a null page skips only that order.
                String conteudo = GerarEmail.doPedido(db, Integer.parseInt(cdpedido), layout);
                if (conteudo != null && pedido.findById(Integer.parseInt(cdpedido))) {
                    File arquivo = new File(Utils.createExternalTempDirFiles(), "pedido_" + pedido.getIdPedido() + ".html");
                    Utils.writeFile(conteudo.getBytes("UTF-8"), arquivo.getPath());
                    anexos.add(GerarEmail.doPedidoFotosProdutos(this, db, pedido.getCdPedido(), arquivo.getName(), arquivo));
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    private void exportaPedidos() {
        // The export folder comes from "dsPathExportPed" in the PersistMap. When it is blank a
        // folder picker opens; the picked path is used for this export only and is not written
        // back to the map here, so the picker opens again next time.
        String dspath = map.getValue("dsPathExportPed");
        if ("".equals(dspath.trim())) {
            FileChooseDialog fileChooseDialog = new FileChooseDialog(this, getResources().getString(R.string.selecione_o_local), null, true) {
                @Override
                public void setPathFile(String path) {
                    Log.v(TAG, "Selecinou o local: " + path);
                    exportaPedidos(path);
                }

                @Override
                public void cancel() {
                    Log.v(TAG, "Clicou no botão cancelar.");
                }
            };
            fileChooseDialog.setFolderIcon(R.drawable.ic_file_folder_open);
            fileChooseDialog.setFileIcon(R.drawable.ic_editor_insert_drive_file);

            fileChooseDialog.show();
        } else {
            exportaPedidos(dspath);
        }
    }

    private void exportaPedidos(String dspath) {
        File localExportar = new File(dspath);
        // listFiles returns null when the path cannot be listed as a folder, which leads straight
        // to the export just as an empty folder does. Only a folder that already holds entries,
        // files or subfolders, triggers the question about removing them.
        File[] files = localExportar.listFiles();
        if (files != null && files.length > 0) {
            //Pergunta se remove os arquivos existentes antes de exportar
            removerArquivosAntesExportar(localExportar);
        } else {
            //Exportar sem enviar por e-mail
            retransmitirPedidos(localExportar, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected void abrirAgenda() {
        Intent agendaActivity = new Intent(this, AgendaActivity.class);
        // finish runs before startActivity, so this list leaves the back stack. abrirNovoPedido,
        // relatorioPedido, voltar and editarPedido follow the same pattern, which means coming
        // back needs a new instance built by onCreate.
        finish();
        startActivity(agendaActivity);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        timeout.reiniciar(this);
    }

    @Override
    public void onBackPressed() {
        Log.v(TAG, "Clicou em voltar.");
        // Back is routed to voltar, which opens the main screen explicitly with the saved fragment
        // index instead of letting the system pop this activity.
        voltar();
    }

    /**
     * Collects the order codes of the checked rows and hands them to sincronizar. With no folder
     * and no e-mail this is a plain resend, and each checked order must have FGPROCERP 2. With a
     * folder or an e-mail this is an export, and FGPROCERP 1 or 2 is accepted. The first checked
     * order that breaks its rule shows an alert and stops the method, so nothing is sent.
     */
    private void retransmitirPedidos(final File localPedidosExporta, final String email) {
        int mtItensSelecionados = 0;
        int i = table.getChildCount() - 1;
        // mtItensSelecionados counts rows whose checkbox is enabled, and countItensMarcados counts
        // rows that are checked; both feed the checks after the loop.
        int countItensMarcados = mtItensSelecionados;
        ArrayList<String> cdpedidoStrList = new ArrayList<String>();
        final Resources res = getResources();
        String numPedido = "";
        // A partir de 1 para não processar a linha de cabeçalho
        for (; i > 0; i--) {
            View linha = table.getChildAt(i);
            CheckBox item = (CheckBox) linha.findViewById(R.id.checkBoxItem);
            if (item.isEnabled()) {
                mtItensSelecionados++;
            }
            if (item.isChecked()) {
                //Incrementar itens checados
                countItensMarcados++;
                //Pegar o textView que contém o número da linha onde possui o CdPedido em um hashMap
                TextView number = (TextView) linha.findViewById(R.id.textViewNumLinha);
                // The visible row number is the key into numLinhaCdPedido, e.g. row "3" -> order
                // code 1042. A number missing from the map gives the text "null", so the query
                // compares against NULL, matches no row, and the row is skipped silently.
                numPedido = String.valueOf(numLinhaCdPedido.get(number.getText().toString()));

                //Verificar o status (FgProcErp) do pedido antes de enviar ou exportar
                Cursor cursor = null;
                SQLiteDatabase dbRead = null;
                try {
                    dbRead = db.getReadableDatabase();
                    dbRead.beginTransaction();
                    cursor = dbRead.query(Pedido.TABELA, new String[]{Pedido.FGPROCERP}, (Pedido.CDPEDIDO + "=" + numPedido), null, null, null, null);
                    if (cursor.getCount() != 0) {
                        cursor.moveToFirst();
                        int fgProcErp = cursor.getInt(cursor.getColumnIndex(Pedido.FGPROCERP));
                        // Worked cases. Resend: status 2 is added, while 0, 1 or 3 get the
                        // selecione_pedidos_com_status_enviado alert. Export or e-mail: status 1
                        // or 2 is added, while 0 or 3 get the selecione_pedidos_com_status_fechado
                        // alert.
                        if (fgProcErp == 2 || localPedidosExporta != null || email != null) {
                            if (fgProcErp == 2 || fgProcErp == 1 || localPedidosExporta == null && email == null) {
                                cdpedidoStrList.add(numPedido);
                            } else {
                                alert(res.getString(R.string.alerta), res.getString(R.string.selecione_pedidos_com_status_fechado));
                                return;
                            }
                        } else {
                            alert(res.getString(R.string.alerta), res.getString(R.string.selecione_pedidos_com_status_enviado));
                            return;
                        }
                    }
                    dbRead.setTransactionSuccessful();
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    alert(res.getString(R.string.erro), res.getString(R.string.nao_foi_possivel_gerar_os_pedidos_selecionados));
                    return;
                } finally {
                    db.closeCursor(cursor);
                    db.endTransaction(dbRead);
                }
            }
        }

        // If nothing is checked while checkable rows exist, or if no checked order passed the
        // rules, the "select an item" alert appears and nothing is sent.
        if ((countItensMarcados == 0 && mtItensSelecionados != 0) || cdpedidoStrList.isEmpty()) {
            alert(res.getString(R.string.alerta), res.getString(R.string.selecione_um_item_para_retransmitir_ou_exportar));
            return;
        }

        if (countItensMarcados == 0 && mtItensSelecionados == 0) {
            alert(res.getString(R.string.alerta), res.getString(R.string.nao_existem_pedidos_para_retransmitir_ou_exportar));
            return;
        }

        if (localPedidosExporta == null && email == null) {
            // A plain resend asks for confirmation first; exports and e-mail sends start at once.
            new ConfirmDialog(this, res.getString(R.string.deseja_retrasmitir_pedidos_selecionados), res.getString(R.string.sim), res.getString(R.string.nao)) {
                @Override
                public void yesOption() {
                    Log.v(TAG, "Clicou no botão sim.");
                    sincronizar(cdpedidoStrList, null, null);
                }

                @Override
                public void noOption() {
                    Log.v(TAG, "Clicou no botão não.");
                }
            }.show();
        } else {
            sincronizar(cdpedidoStrList, localPedidosExporta, email);
        }
    }

    private void enviarPedidos() {
        final Resources res = getResources();
        // "Yes" sends with no code list, folder or e-mail. With cdpedidos null, sincronizar leaves
        // repopularTable true, so aoFinalizar rebuilds the table with the default filter when the
        // send ends.
        new ConfirmDialog(this,  res.getString(R.string.deseja_sincronizar_pedidos_agora), res.getString(R.string.sim), res.getString(R.string.nao)) {
            @Override
            public void yesOption() {
                Log.v(TAG, "Clicou no botão sim.");
                //Enviar todos, null para não existir o filtro
                sincronizar(null, null, null);
            }

            @Override
            public void noOption() {
                Log.v(TAG, "Clicou no botão não.");
            }
        }.show();
    }

    /**
     * repopularTable stays true for full sends and exports but becomes false for a resend of
     * chosen codes. In that case the table, with the user's checks and filter, stays as it is when
     * the send ends. A new Handler is created on the calling thread here, and Export callbacks
     * post their screen updates through it.
     */
    protected void sincronizar(ArrayList<String> cdpedidos, File localPedidosExporta, String email) {
        //Marcar para repopular a tabela
        repopularTable = true;
        if (cdpedidos != null && localPedidosExporta == null && email == null) {
            repopularTable = false;
        }
        handler = new Handler();
        exportArquiv.setExportePedidoDeVenda(true);
        exportArquiv.setExporteClientes(false);
        // progressDialog is nulled so that setUpDialog builds a new dialog, which is shown before
        // Export receives it.
        progressDialog = null;
        setUpDialog();
        // The title depends only on the folder: an e-mail export has no folder, so it is titled
        // "Retransmitindo", the same as a resend. A full send keeps "Sincronizando".
        if (cdpedidos != null) {
            if (progressDialog != null) {
                progressDialog.setTitle(localPedidosExporta == null ? "Retransmitindo" : "Exportando");
            }
        }
        showDialog();
        exportArquiv.setProgressDialog(progressDialog);
        // The code list is kept for anexarLayoutPedido, which aoFinalizar calls after the send to
        // attach one filled HTML page per code.
        pedidosEmail = cdpedidos;
        exportArquiv.enviarPedidos(cdpedidos, localPedidosExporta, email);
    }

    /**
     * Applies the header's "select all" checkbox. Each row's tag holds its FGPROCERP as text, set
     * in populateTable. Only enabled data rows with status 1 follow the header, so rows with
     * status 0, 2 or 3 keep their own state. A tag that is missing or not a number counts as 0.
     */
    private void checkItens(boolean check) {
        int i = 0;
        int rows = table.getChildCount();
        for (; i < rows; i++) {
            View linha = table.getChildAt(i);
            CheckBox item = (CheckBox) linha.findViewById(R.id.checkBoxItem);
            int fgMovimentar;
            try {
                Object obj = linha.getTag();
                if (obj != null) {
                    fgMovimentar = Integer.parseInt(String.valueOf(obj));
                } else {
                    fgMovimentar = 0;
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
                fgMovimentar = 0;
            }
            if (item.isEnabled() && i != 0 && 1 == fgMovimentar) {
                item.setChecked(check);
            }
        }
    }

    /**
     * Exibe o conteúdo na tabela.
     */

    private void populateTable(String selection) {
        Cursor cursor = null;
        SQLiteDatabase dbRead = null;
        String whereFiltro = selection;
        try {
            // Retransmit and both export buttons are switched off on every load and switched back
            // on inside the row loop only when a row with a qualifying status and role appears, so
            // an empty result leaves them off.
            imageButtonRetransmitir.setEnabled(false);
            imageButtonExportar.setEnabled(false);
            imageButtonExportarEmail.setEnabled(false);
            // Clause assembly: selection first, then the salesperson filter, then the deleted flag
            // outside master mode. Selection "P.X=5" with salesperson 12 becomes "P.X=5 AND
            // P.<CDVENDEDOR>=12 AND P.<FGEXCLUIDO>!=1". In master mode, a null selection with no
            // salesperson filter leaves whereFiltro null, which lists every order.
            if (selection != null && !pedidoFiltroPorVendedor.isEmpty()) {
                whereFiltro += " AND " + pedidoFiltroPorVendedor;
            } else if (!pedidoFiltroPorVendedor.isEmpty()) {
                whereFiltro = pedidoFiltroPorVendedor;
            }

            if (!userMaster) {
                String filtroExcluido = "P." + Pedido.FGEXCLUIDO + "!=1";
                whereFiltro = whereFiltro == null ? filtroExcluido : whereFiltro + " AND " + filtroExcluido;
            }

            //Pegar o id do layout tabela onde será adicionada as linhas dinamicamente
            table = (TableLayout) findViewById(R.id.tabelaDetalhes);

            dbRead = db.getReadableDatabase();
            dbRead.beginTransaction();
            // One Calculo instance serves the flex calculation of every row below.
            Calculo calculo = Calculo.getInstance(db, 0, 0, 0);
            // Orders are inner-joined to their type, so an order whose type code is absent from
            // TipoPedido is not listed. Client name, NF-e code and boleto flag come from
            // correlated subqueries: a missing client shows "Nenhum", a missing NF-e gives 0, and
            // BOL becomes 1 when a boleto row exists.
            String tabelas = Pedido.TABELA + " P INNER JOIN " + TipoPedido.TABELA + " TP ON P." + Pedido.CDTIPOPEDIDO + "=TP." + TipoPedido.CODIGO;
            String[] select = new String[]{
                    "P." + Pedido.CDPEDIDO, // 0
                    "P." + Pedido.IDPEDIDO, // 1
                    "TP." + TipoPedido.IDTIPO, // 2
                    "COALESCE((SELECT C." + campoidfantasiaourazao + " FROM " + Cliente.TABELA + " C WHERE C." + Cliente.CODIGO + "=P." + Pedido.CDCLIENTE + "), 'Nenhum') AS " + Cliente.IDFANTASIA, // 3
                    "P." + Pedido.DTPEDIDO, // 4
                    "P." + Pedido.MNTOTALPEDIDO, // 5
                    "P." + Pedido.FGPROCERP, // 6
                    "COALESCE((SELECT NFEP." + NFePedido.CDPEDIDO + " FROM " + NFePedido.TABELA + " NFEP WHERE NFEP." +
                            NFePedido.CDPEDIDO + "=P." + Pedido.CDPEDIDO + "), 0) AS NFE", // 7
                    Pedido.FGPEDIMPRESSO, // 8
                    "P." + Pedido.CDFECHAVENDA, // 9
                    "P." + Pedido.MNCREDFLEX, // 10
                    "P." + Pedido.FGEXCLUIDO, //11
                    "CASE COALESCE((SELECT BOL." + Boleto.CDPEDIDO + " FROM " + Boleto.TABELA + " BOL WHERE BOL." + Boleto.CDPEDIDO + "=P." + Pedido.CDPEDIDO +
                                    "), 0) WHEN 0 THEN 0 ELSE 1 END AS BOL", // 12
                    "P." + Pedido.CDEMPRESA // 13
            };
            // "1 DESC" sorts by the first result column, the order code, highest first.
            cursor = dbRead.query(tabelas, select, whereFiltro, null, null, null, "1 DESC");

            TableRow linhaCabecalho = (TableRow) findViewById(R.id.linhaCabecalho);

            if (cursor.getCount() == 0) {
                // An empty result shows the message rows and leaves ultimoSelection unchanged, so
                // the report keeps the last filter that returned orders.
                popularTabelaSemPedido(linhaCabecalho);
            } else {

                //Salva no último filtro usado.
                ultimoSelection = whereFiltro;

                cursor.moveToFirst();
                imageButtonExcluir.setEnabled(true);

                //Início das colunas
                //Checked para todos
                CheckBox checkBoxTodos = (CheckBox) View.inflate(this, R.layout.visualizar_dados_checkbox, null);
                checkBoxTodos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            Log.v(TAG, "Marcou checkbox todos.");
                        } else {
                            Log.v(TAG, "Desmarcou checkbox todos.");
                        }
                        checkItens(isChecked);
                    }
                });
                TextView cabecalho = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
                // This blank cell sits above the row-number column, which each row also sets to
                // width 0.
                cabecalho.setWidth(0);
                cabecalho.setText(" ");

                TextView cabecId = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
                cabecId.setText("ID");

                TextView cabecEmp = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
                cabecEmp.setText("E");

                TextView cabecTipo = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
                cabecTipo.setText("TP");

                TextView cabecCliente = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
                cabecCliente.setText("Cliente");

                TextView cabecEmissao = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
                cabecEmissao.setText("Emissão");

                TextView cabecValor = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
                cabecValor.setText("Valor");

                TextView cabecNfe = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
                cabecNfe.setText("NF-e");

                TextView cabecBoleto = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
                cabecBoleto.setText("Bol.");

                TextView cabecImpresso = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
                cabecImpresso.setText("Imp.");

                TextView cabecFechamento = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
                cabecFechamento.setText("Fech.");

                TextView cabecFlex = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
                cabecFlex.setText("Flex");

                //Add as colunas
                linhaCabecalho.addView(checkBoxTodos);
                // Header cells follow the same order as the row cells below: checkbox, number, ID,
                // company, type, client, date, value, NF-e, boleto, printed, closing, flex.
                // getItensSelecionados relies on the ID being each row's child at index 2.
                linhaCabecalho.addView(cabecalho);
                linhaCabecalho.addView(cabecId);
                linhaCabecalho.addView(cabecEmp);
                linhaCabecalho.addView(cabecTipo);
                linhaCabecalho.addView(cabecCliente);
                linhaCabecalho.addView(cabecEmissao);
                linhaCabecalho.addView(cabecValor);
                linhaCabecalho.addView(cabecNfe);
                linhaCabecalho.addView(cabecBoleto);
                linhaCabecalho.addView(cabecImpresso);
                linhaCabecalho.addView(cabecFechamento);
                linhaCabecalho.addView(cabecFlex);
                //Fim das colunas

                BigDecimal somaValor = BigDecimal.ZERO;
                // The row-number-to-order-code map is rebuilt on each non-empty load. Numbers come
                // from numLinhas, which limparTabela resets to 1, so after a clear the first row
                // is "1" again.
                numLinhaCdPedido = new HashMap<String, Integer>();
                boolean zebrar = true;
                int corZebrada = R.color.cor_fundo_lin_tabela1;
                final Resources res = getResources();
                do {
                    //Pega a cor referente ao zebramento das linhas
                    if (zebrar) {
                        corZebrada = res.getColor(R.color.cor_fundo_lin_tabela1);
                    } else {
                        corZebrada = res.getColor(R.color.cor_fundo_lin_tabela2);
                    }
                    //Alterna o zebramento para a proxima linha
                    zebrar = !zebrar;

                    // Cria a linha da tabela e já aplica a cor de fundo
                    TableRow linha = (TableRow) View.inflate(this, R.layout.visualizar_dados_tabela_linha, null);
                    // Rows alternate cor_fundo_lin_tabela1 and cor_fundo_lin_tabela2, starting
                    // with the first. Further down, rows with FGEXCLUIDO 1, which appear only in
                    // master mode, get cor_fundo_lin_tabela3 instead.
                    linha.setBackgroundColor(corZebrada);

                    //Verifica o grau de sincronização do pedido aqui para aplicar a cor dos textViews e icones

                    final int status = cursor.getInt(6);
                    // The status is kept as text in the row tag so that checkItens can read it
                    // later without a cursor.
                    linha.setTag(String.valueOf(status));

                    int corTexto;
                    int print = R.drawable.ic_action_print_black;
                    int xml = R.drawable.ic_xml_black;
                    int boleto = R.drawable.ic_barcode_black;
                    int fechamento = R.drawable.ic_fechamento_status2;

                    // The status picks the text colour and the _red (0 or unknown), default _black
                    // (1), _green (2) or _blue (3) icons. It can also enable the bulk buttons:
                    // status 1 enables both exports, and status 2 also retransmit, for non-master
                    // users only. Status 3 enables them only for roles at or above
                    // Vendedor.FGFUNCAO_GERENTE.
                    switch (status) {
                        case 1:
                            corTexto = res.getColor(R.color.cor_status2);
                            if (!imageButtonExportar.isEnabled() && !userMaster) imageButtonExportar.setEnabled(true);
                            if (!imageButtonExportarEmail.isEnabled() && !userMaster) imageButtonExportarEmail.setEnabled(true);
                            break;
                        case 2:
                            corTexto = res.getColor(R.color.cor_status3);
                            fechamento = R.drawable.ic_fechamento_status3;
                            print = R.drawable.ic_action_print_green;
                            xml = R.drawable.ic_xml_green;
                            boleto = R.drawable.ic_barcode_green;
                            if (!imageButtonRetransmitir.isEnabled() && !userMaster) imageButtonRetransmitir.setEnabled(true);
                            if (!imageButtonExportar.isEnabled() && !userMaster) imageButtonExportar.setEnabled(true);
                            if (!imageButtonExportarEmail.isEnabled() && !userMaster) imageButtonExportarEmail.setEnabled(true);
                            break;
                        case 3:
                            corTexto = res.getColor(R.color.cor_status4);
                            print = R.drawable.ic_action_print_blue;
                            xml = R.drawable.ic_xml_blue;
                            boleto = R.drawable.ic_barcode_blue;
                            fechamento = R.drawable.ic_fechamento_status4;
                            if (!imageButtonRetransmitir.isEnabled() && fgvendedorfuncao >= Vendedor.FGFUNCAO_GERENTE) imageButtonRetransmitir.setEnabled(true);
                            if (!imageButtonExportar.isEnabled() && fgvendedorfuncao >= Vendedor.FGFUNCAO_GERENTE) imageButtonExportar.setEnabled(true);
                            if (!imageButtonExportarEmail.isEnabled() && fgvendedorfuncao >= Vendedor.FGFUNCAO_GERENTE) imageButtonExportarEmail.setEnabled(true);
                            if (!imageButtonExportar.isEnabled() && fgvendedorfuncao >= Vendedor.FGFUNCAO_GERENTE) imageButtonExportar.setEnabled(true);
                            if (!imageButtonExportarEmail.isEnabled() && fgvendedorfuncao >= Vendedor.FGFUNCAO_GERENTE) imageButtonExportarEmail.setEnabled(true);
                            break;
                        case 0:
                        default:
                            corTexto = res.getColor(R.color.cor_status1);
                            fechamento = R.drawable.ic_fechamento_status1;
                            print = R.drawable.ic_action_print_red;
                            xml = R.drawable.ic_xml_red;
                            boleto = R.drawable.ic_barcode_red;
                    }

                    //Check item
                    CheckBox checkBoxItem = (CheckBox) View.inflate(this, R.layout.visualizar_dados_checkbox, null);
                    // Status 3 rows cannot be checked by a role at or below FGFUNCAO_VENDEDOR
                    // outside master mode, so such a user never includes them in a delete, resend
                    // or export.
                    if (status == 3 && (fgvendedorfuncao <= Vendedor.FGFUNCAO_VENDEDOR && !userMaster)) {
                        checkBoxItem.setEnabled(false);
                    } else {
                        checkBoxItem.setEnabled(true);
                    }

                    //Número da linha
                    String numLinha = String.valueOf(numLinhas++);

                    TextView numLinhaRT = (TextView) View.inflate(this, R.layout.visualizar_dados_textfield_tabconteudo_numlinha, null);
                    numLinhaRT.setTextColor(corTexto);
                    numLinhaRT.setText(numLinha);
                    numLinhaRT.setWidth(0);

                    //Salva o número da linha e o numPedido ao mesmo tempo para saber o número do pedido caso haja uma retransmição.
                    int cdPedido = cursor.getInt(0);
                    // The number text stored here is the key that retransmitirPedidos and
                    // excluirRestaurar read back from textViewNumLinha.
                    numLinhaCdPedido.put(numLinha, cdPedido);

                    //ID
                    TextView id = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabconteudo, null);
                    id.setTextColor(corTexto);
                    String idPedido = cursor.getString(1);
                    id.setText(idPedido == null ? "" : idPedido);

                    //Empresa
                    TextView empresa = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabcabecalho, null);
                    // The company code is shown in black whatever the order's status.
                    int municroempresa = cursor.getInt(13);
                    empresa.setText(Integer.valueOf(municroempresa).toString());
                    empresa.setTextColor(Color.BLACK);

                    //Tipo
                    TextView tipo = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabconteudo, null);
                    tipo.setTextColor(corTexto);
                    String idTipo = cursor.getString(2);
                    tipo.setText(idTipo == null ? "" : idTipo);

                    //Clientes
                    TextView cliente = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabconteudo, null);
                    cliente.setTextColor(corTexto);
                    String idCliente = cursor.getString(3);
                    cliente.setText(idCliente == null ? "" : idCliente);

                    //Emissão
                    TextView emissao = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabconteudo, null);
                    emissao.setTextColor(corTexto);
                    long dtEmissao = cursor.getLong(4);
                    // The date is epoch milliseconds shown as dd/MM/yy; a stored 0 leaves the cell
                    // blank.
                    emissao.setText(dtEmissao != 0 ? Utils.dateToString(new Date(dtEmissao), "dd/MM/yy") : "");

                    //Valor
                    TextView valor = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabconteudo, null);
                    valor.setTextColor(corTexto);
                    valor.setGravity(Gravity.RIGHT);
                    BigDecimal mnValor = BigDecimal.valueOf(cursor.getDouble(5));
                    // The total adds the unrounded values and cuts to two decimals only at the
                    // end, so it can differ from the shown cells. Two orders of 10.005 each
                    // display 10.00, but the total shows 20.01.
                    somaValor = somaValor.add(mnValor);
                    valor.setText(mnValor.setScale(2, BigDecimal.ROUND_DOWN).toString());

                    //XML
                    ImageView nfe = new ImageView(linha.getContext());
                    nfe.setPadding(5, 9, 5, 0);
                    nfe.setScaleType(ImageView.ScaleType.CENTER);
                    // Column 7 holds the linked NF-e order code or 0, so any linked NF-e shows the
                    // XML icon in the status colour.
                    if (cursor.getInt(7) != 0) {
                        nfe.setImageResource(xml);
                    }
                    final NFeMail nfeMail = new NFeMail();
                    // An NFeMail row with a process code other than 0 or 100 replaces that icon
                    // with a warning that opens its description. An empty description gets a
                    // generic text and a missing one shows the code, each followed by the NF-e
                    // number when present. Codes 0 and 100 keep the plain icon.
                    if (nfeMail.findByCdpedido(cdPedido) && Utils.checkContentValues(nfeMail.getAsContentValues(), NFeMail.FGCODPROCESSO)) {
                        if (nfeMail.getFgcodprocesso() != 0 && nfeMail.getFgcodprocesso() != 100) {
                            nfe.setImageResource(R.drawable.ic_warning);
                            nfe.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String strNrboleto = "";
                                    if (Utils.checkContentValues(nfeMail.getAsContentValues(), NFeMail.NRNFENUMERO)) {
                                        strNrboleto = " (Número da NF-e: " + UtilsValues.getStringValue(Integer.valueOf(nfeMail.getNrnfenumero()), "-") + ")";
                                    }
                                    if (Utils.checkContentValues(nfeMail.getAsContentValues(), NFeMail.DSCPROCESSO)) {
                                        String strMensagem = nfeMail.getDscprocesso();
                                        if (strMensagem == null || "".equals(strMensagem.trim())) {
                                            strMensagem = "Erro desconhecido. Por favor, acesse o portal da NF-e para obter mais informações.";
                                        }
                                        // The alert uses the context TimeOut reports as current,
                                        // not this activity directly.
                                        br.com.zenvatec.androidtools.utils.Utils.alert(timeout.getAtualContext(), strMensagem + strNrboleto);
                                    } else {
                                        br.com.zenvatec.androidtools.utils.Utils.alert(timeout.getAtualContext(), "Erro código [" + nfeMail.getFgcodprocesso() + "]. Por favor, acesse o portal da NF-e para obter mais informações." + strNrboleto);
                                    }
                                }
                            });
                        }
                    }

                    //Código de barras
                    ImageView codigoBarras = new ImageView(linha.getContext());
                    codigoBarras.setPadding(5, 9, 5, 0);
                    codigoBarras.setScaleType(ImageView.ScaleType.CENTER);
                    // BOL is already reduced to 0 or 1 by the query, so 1 means a boleto row
                    // exists for the order.
                    if (cursor.getInt(12) == 1) {
                        codigoBarras.setImageResource(boleto);
                    }

                    //Impresso?
                    ImageView impresso = new ImageView(linha.getContext());
                    impresso.setPadding(5, 9, 5, 0);
                    impresso.setScaleType(ImageView.ScaleType.CENTER);
                    if (cursor.getInt(8) == 1) {
                        impresso.setImageResource(print);
                    }

                    //Situação fechamento
                    ImageView fechamentoStatus = new ImageView(linha.getContext());
                    fechamentoStatus.setPadding(5, 9, 5, 0);
                    fechamentoStatus.setScaleType(ImageView.ScaleType.CENTER);
                    // The closing icon appears whenever CDFECHAVENDA is non-zero, coloured by
                    // status.
                    if (cursor.getInt(9) != 0) {
                        fechamentoStatus.setImageResource(fechamento);
                    }

                    //Flex
                    TextView flex = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabconteudo, null);
                    flex.setTextColor(corTexto);
                    flex.setGravity(Gravity.RIGHT);
                    cursor.getDouble(10);
                    double mtFlex[] = calculo.getFlexDebCredSaldoDoPedido(db, cdPedido);
                    // Shows the third value returned by getFlexDebCredSaldoDoPedido, rounded
                    // half-even to two places: 2.345 shows 2.34 and 2.355 shows 2.36.
                    flex.setText(BigDecimal.valueOf(mtFlex[2]).setScale(2, BigDecimal.ROUND_HALF_EVEN).toString());

                    //Adiciona todas as colunas
                    linha.addView(checkBoxItem);
                    linha.addView(numLinhaRT);
                    linha.addView(id);
                    linha.addView(empresa);
                    linha.addView(tipo);
                    linha.addView(cliente);
                    linha.addView(emissao);
                    linha.addView(valor);
                    linha.addView(nfe);
                    linha.addView(codigoBarras);
                    linha.addView(impresso);
                    linha.addView(fechamentoStatus);
                    linha.addView(flex);

                    // Tapping a row opens it for editing with its order code and status;
                    // editarPedido finishes this screen.
                    linha.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.v(TAG, "Clicou no item da tabela linhaContent no pedido " + String.valueOf(cdPedido) + ".");
                            editarPedido(cdPedido, status);
                        }
                    });

                    //Colorir para excluídos
                    if (cursor.getInt(11) == 1) {
                        linha.setBackgroundColor(res.getColor(R.color.cor_fundo_lin_tabela3));
                    }

                    //Adiciona a linha na tabela
                    table.addView(linha);
                } while (cursor.moveToNext());
                //Exibe o valor total
                TextView textViewTotal = (TextView) findViewById(R.id.textViewTotal);
                textViewTotal.setText("Valor total: " + somaValor.setScale(2, BigDecimal.ROUND_DOWN).toString());
            }
            // The transaction is marked successful only after every row was built. An exception in
            // the middle of the loop is logged, and the rows built so far stay on screen.
            dbRead.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        } finally {
            db.closeCursor(cursor);
            db.endTransaction(dbRead);
        }
    }

    /**
     * Shows the empty state. It clears the total and the whole table, header cells included, puts
     * a message in the header row, and adds one row that opens a new order when creating is
     * enabled. After a search, localizar changes the header text to "Nenhum pedido encontrado.".
     * Delete is disabled because there is nothing to select.
     */
    private void popularTabelaSemPedido(TableRow linhaCabecalho) {
        //Limpa o valor total de pedidos
        TextView textViewTotal = (TextView) findViewById(R.id.textViewTotal);
        textViewTotal.setText("");

        TextView cabecAnterior = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabconteudo, null);
        cabecAnterior.setTextColor(Color.WHITE);
        cabecAnterior.setText("Não existem pedidos para visualização.");

        //Ações
        limparTabela();
        if (localizar) {
            cabecAnterior.setTextColor(Color.WHITE);
            cabecAnterior.setText("Nenhum pedido encontrado.");
        }
        linhaCabecalho.addView(cabecAnterior);

        TextView cabecAnterior1 = (TextView) View.inflate(this, R.layout.visualizar_dados_textfiled_tabconteudo, null);

        TableRow linha = (TableRow) View.inflate(this, R.layout.visualizar_dados_tabela_linha, null);
        if (imageButtonNovo.isEnabled()) {
            cabecAnterior1.setText("Pressione aqui para incluir um novo pedido.");
            linha.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v(TAG, "Clicou no item da tabela vazia para incluir um novo pedido.");
                    abrirNovoPedido();
                }
            });
        } else {
            cabecAnterior1.setText("Nada consta na lista.");
        }

        linha.addView(cabecAnterior1);
        table.addView(linha);

        imageButtonExcluir.setEnabled(false);
    }

    /**
     * Irá abrir o formulário para inserção de um novo pedido.
     */
    private void abrirNovoPedido() {
        Intent editarCliente = new Intent(this, PedidoNovoEditarActivity.class);
        // Passes order code 0 under TAG + ".codpedido", the same key editarPedido fills with a
        // real code.
        editarCliente.putExtra(TAG + ".codpedido", 0);
        finish();
        startActivity(editarCliente);
    }

    /**
     * Abre o relatório de pedidos com o último filtro usado.
     */
    private void relatorioPedido() {
        // killDialog only clears the static running flag, so a later onCreate builds a new Export.
        // ultimoSelection is null when no load has returned rows yet.
        killDialog();
        Intent relatorioPedido = new Intent(this, PedidosPorTpPedidoECondPgtoESubTabela.class);
        relatorioPedido.putExtra(TAG + ".ultimoSelection", ultimoSelection);
        finish();
        startActivity(relatorioPedido);
    }

    private void voltar() {
        killDialog();
        Intent commerceMobile = new Intent(this, CommerceMobileActivity.class);
        // The fragment index read in onCreate goes back under the same key, so the main screen can
        // reopen that fragment.
        commerceMobile.putExtra(VendasFragment.TAG + ".fragmento", fragmento);
        finish();
        startActivity(commerceMobile);
    }

    /**
     * @param codpedido id do pedido para consultar e exibir na atividade de edição.
     * @param fgprocerp status de processamento do pedido.
     */
    private void editarPedido(int codpedido, int fgprocerp) {
        Intent editarCliente = new Intent(this, PedidoNovoEditarActivity.class);
        editarCliente.putExtra(TAG + ".codpedido", codpedido);
        editarCliente.putExtra(TAG + ".fgprocerp", fgprocerp);
        // The user's filter is passed as "selection", the same extra onCreate reads to restore a
        // filter.
        if (selection != null) {
            editarCliente.putExtra("selection", selection);
        }
        finish();
        startActivity(editarCliente);
    }

    /**
     * Abre o diálogo para localizar por cliente, data do pedido, tipo de pedido, status e tipo de venda.
     */
    private void localizar() {
        // A new dialog is built on each call, so its fields start from the layout's defaults every
        // time.
        CustomizeDialog cd = new CustomizeDialog(this);
        cd.show();
    }

    /**
     * Classe responsável por localizar os pedidos.
     */
    public class CustomizeDialog extends Dialog implements View.OnClickListener {

        /**
         * Mantem a instância do contexto caller.
         */
        private Context context;

        private boolean trueEntregaOuFalseEmissao = false;

        /**
         * Campo para o id do cliente.
         */
        private EditText editTextIdCliente;

        /**
         * Campo para a data inicial do período.
         */
        private EditText editTextPeriodoDe;

        /**
         * controla a exibição do calendário a partir de.
         */
        private CalendarPickerDialog calApartirDe;

        /**
         * controla a exibição do calendário até.
         */
        private CalendarPickerDialog calAte;

        /**
         * Campo para a data final do período.
         */
        private EditText editTextPeriodoAte;

        /**
         * ImageButton dataDe.
         */
        private ImageButton imageButtonDe;

        /**
         * ImageButton dataAté.
         */
        private ImageButton imageButtonAte;

        /**
         * Spinner para tipo de pedidos.
         */
        private Spinner spinnerTipoPedido;

        /**
         * Spinner para clientes.
         */
        private Spinner spinnerCliente;

        /**
         * Spinner para status.
         */
        private Spinner spinnerStatusPedido;

        /**
         * RadioGroup para tipo de venda.
         */
        private RadioGroup radioGroupTpVenda;

        /**
         * Aplica os filtros e localiza os pedidos.
         */
        private Button buttonLocalizar;

        /**
         * Cancelar a solicitação, e volta com a lista da tela de pedidos
         */
        private Button buttonCancelar;

        /**
         * Mantém a instância do contexto.
         *
         * @param contexto guardar a instancia do contexto.
         */
        public CustomizeDialog(Context contexto) {
            super(contexto);

            // Atribui o contexto da classe.
            context = contexto;
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.popup_localizar_pedido);

            editTextIdCliente = (EditText) findViewById(R.id.editTextIdCliente);

            //Cliente
            spinnerCliente = (Spinner) findViewById(R.id.spinnerCliente);
            ArrayAdapter sAdapterCliente = new ArrayAdapter(context, android.R.layout.simple_spinner_item, clientes);
            spinnerCliente.setAdapter(sAdapterCliente);
            //Tipo pedido
            spinnerTipoPedido = (Spinner) findViewById(R.id.spinnerTipoPedido);
            ArrayAdapter sAdapterTpPedido = new ArrayAdapter(context, android.R.layout.simple_spinner_item, tpPedido);
            spinnerTipoPedido.setAdapter(sAdapterTpPedido);

            editTextPeriodoDe = (EditText) findViewById(R.id.editTextPeriodoDe);


            // Each calendar writes the chosen date text into its field; onClick parses that text
            // when Localizar is pressed.
            calApartirDe = new CalendarPickerDialog(context);
            calApartirDe.setCalendarPickerListener(new CalendarPickerDialog.CalendarPickerListener() {
                @Override
                public void updateDisplay(String data) {
                    editTextPeriodoDe.setText(data);
                }
            });

            calAte = new CalendarPickerDialog(context);
            editTextPeriodoAte = (EditText) findViewById(R.id.editTextPeriodoAte);
            calAte.setCalendarPickerListener(new CalendarPickerDialog.CalendarPickerListener() {
                @Override
                public void updateDisplay(String data) {
                    editTextPeriodoAte.setText(data);
                }
            });

            imageButtonDe = (ImageButton) findViewById(R.id.imageButtonDe);
            imageButtonDe.setOnClickListener(this);

            imageButtonAte = (ImageButton) findViewById(R.id.imageButtonAte);
            imageButtonAte.setOnClickListener(this);

            spinnerStatusPedido = (Spinner) findViewById(R.id.spinnerStatusPedido);

            buttonLocalizar = (Button) findViewById(R.id.buttonLocalizar);
            buttonLocalizar.setOnClickListener(this);

            buttonCancelar = (Button) findViewById(R.id.buttonAgendaCancelar);
            buttonCancelar.setOnClickListener(this);

            radioGroupTpVenda = (RadioGroup) findViewById(R.id.radioGroupTpVenda);

            editTextIdCliente.requestFocus();
        }

        /**
         * Trata o clique do usuário.
         *
         * @param view View que foi clicada.
         */
        @Override
        public void onClick(View view) {

            Date periodoDe = null;
            Date periodoAte = null;

            switch (view.getId()) {
                case R.id.buttonLocalizar:
                    Log.v(TAG, "Clicou no botão localizar.");

                    //Montar filtro.
                    selection = null;
                    int posItem = spinnerCliente.getSelectedItemPosition();
                    if (posItem != 0) {
                        if (selection == null) {
                            selection = "";
                        }
                        int clienteCod = Utils.getCodItemSpinnerSelected(spinnerCliente, clientesCod);
                        selection += "P." + Pedido.CDCLIENTE + "=" + String.valueOf(clienteCod);
                    }

                    String idcliente = editTextIdCliente.getText().toString();
                    // The typed text is matched anywhere in Cliente.IDCLIENTE through LIKE
                    // '%text%'. Single quotes are doubled, so D'Ávila becomes D''Ávila inside the
                    // SQL literal.
                    if (idcliente != null && !idcliente.isEmpty()) {
                        if (selection == null) {
                            selection = "";
                        } else {
                            selection += " AND ";
                        }
                        selection += "P." + Pedido.CDCLIENTE + " in (select CID." + Cliente.CODIGO + " from " + Cliente.TABELA +
                                " CID where CID." + Cliente.IDCLIENTE + " like '%" + idcliente.replace("'", "''") + "%')";
                    }

                    posItem = spinnerTipoPedido.getSelectedItemPosition();
                    if (posItem != 0) {
                        if (selection == null) {
                            selection = "";
                        } else {
                            selection += " AND ";
                        }
                        int codTipoPedido = Utils.getCodItemSpinnerSelected(spinnerTipoPedido, tpPedidoCod);
                        selection += "P." + Pedido.CDTIPOPEDIDO + "=" + String.valueOf(codTipoPedido);
                    }

                    String periodoDeStr = editTextPeriodoDe.getText().toString();
                    if (periodoDeStr != null && !periodoDeStr.isEmpty()) {
                        if (selection == null) {
                            selection = "";
                        } else {
                            selection += " AND ";
                        }
                        try {
                            // An unparsable date shows an alert, focuses the field and returns
                            // without closing the dialog. selection keeps the partial clause until
                            // the next press rebuilds it from null.
                            periodoDe = br.com.zenvatec.androidtools.utils.Utils.parseDate(periodoDeStr);
                            selection += "P." + Pedido.DTPEDIDO + ">=" + String.valueOf(periodoDe.getTime());
                        } catch (Exception ex) {
                            alert("Erro:", "Data inválida");
                            editTextPeriodoDe.requestFocus();
                            return;
                        }

                    }

                    String periodoAteStr = editTextPeriodoAte.getText().toString();
                    if (periodoAteStr != null && !periodoAteStr.isEmpty()) {
                        if (selection == null) {
                            selection = "";
                        } else {
                            selection += " AND ";
                        }
                        try {
                            periodoAte = br.com.zenvatec.androidtools.utils.Utils.parseDate(periodoAteStr);
                            // Até o fim do dia informado (a data vem à meia-noite).
                            selection += "P." + Pedido.DTPEDIDO + "<=" + String.valueOf(periodoAte.getTime() + 86399999L);
                        } catch (Exception ex) {
                            alert("Erro:", "Data inválida");
                            editTextPeriodoAte.requestFocus();
                            return;
                        }
                    }

                    //Filtro por status
                    posItem = spinnerStatusPedido.getSelectedItemPosition();
                    // Spinner positions 1 to 4 map to FGPROCERP 0 to 3; position 0 adds no status
                    // clause.
                    if (posItem != 0) {
                        if (selection == null) {
                            selection = "";
                        } else {
                            selection += " AND ";
                        }
                        switch (posItem) {
                            case 1:
                                selection += "P." + Pedido.FGPROCERP + "=0";
                                break;
                            case 2:
                                selection += "P." + Pedido.FGPROCERP + "=1";
                                break;
                            case 3:
                                selection += "P." + Pedido.FGPROCERP + "=2";
                                break;
                            case 4:
                                selection += "P." + Pedido.FGPROCERP + "=3";
                                break;
                        }
                    }

                    //Verfica qual TipoVenda (pedido futuro ou pronta entrega)
                    int idTp = radioGroupTpVenda.getCheckedRadioButtonId();
                    if (idTp != R.id.radioTodos) {
                        if (selection == null) {
                            selection = "";
                        } else {
                            selection += " AND ";
                        }
                        if (R.id.radioEntregaFutura == idTp) {
                            selection += "P." + Pedido.FGVENDA + "=1";
                        } else if (R.id.radioProntaEntrega == idTp) {
                            selection += "P." + Pedido.FGVENDA + "=2";
                        }
                    }

                    // localizar switches the empty-table text to "Nenhum pedido encontrado.". The
                    // table is cleared first because populateTable only appends rows and header
                    // cells.
                    localizar = true;
                    limparTabela();
                    populateTable(selection);

                    dismiss();

                    break;
                case R.id.buttonAgendaCancelar:
                    Log.v(TAG, "Clicou no botão cancelar.");
                    dismiss();
                    selection = null;
                    limparTabela();
                    // Cancel clears the filter and reloads with a narrower default than
                    // onCreate's: only orders dated at or after today, or with no date, and no
                    // status clause. Older orders of any status are therefore hidden.
                    populateTable(("(P." + Pedido.DTPEDIDO + ">=" + String.valueOf(Utils.getDataHojeAsLong()) + " OR P." + Pedido.DTPEDIDO + " IS NULL)"));
                    break;
                case R.id.imageButtonDe:
                    Log.v(TAG, "Clicou no botão abrir calendário para data a partir de.");
                    editTextPeriodoDe.requestFocus();
                    calApartirDe.show();
                    break;
                case R.id.imageButtonAte:
                    Log.v(TAG, "Clicou no botão abrir calendário para data até.");
                    editTextPeriodoAte.requestFocus();
                    calAte.show();
                    break;
            }
        }
    }

    /**
     * Limpa todo o conteúdo da tabela.
     */
    private void limparTabela() {
        // With four children, for example, the loop removes indexes 3, 2 and 1 and keeps the
        // header row at 0. numLinhas restarts at 1, and the header row is emptied of cells so the
        // next populateTable can add them again.
        int rows = table.getChildCount();
        //Nao remove a linha do cabeçalho
        //Ao remover um item, os itens da lista mudam de posições/indices dentro da tabela, decrementado este para que seja possivel remover
        while (--rows > 0) {
            table.removeViewAt(rows);
        }
        numLinhas = 1;
        TableRow linhaCabecalho = (TableRow) table.findViewById(R.id.linhaCabecalho);
        linhaCabecalho.removeAllViews();
    }

    /**
     * Pegar os números dos pedidos dos itens que estão selecionados na tabela.
     */
    private String getItensSelecionados() {
        // Builds the confirmation text from the ID column, which is each row's child at index 2
        // (checkbox, row number, ID). Rows are read from top to bottom, and checked rows with a
        // blank ID are left out: checked IDs "A1" and "A2" give "A1, A2".
        int rows = table.getChildCount();
        String numPedidos = "";
        String numPedido = "";
        //O 1 para não levar em conta a linha de cabeçalho
        for (int i = 1; i < rows; i++) {
            View linha = table.getChildAt(i);
            CheckBox item = (CheckBox) linha.findViewById(R.id.checkBoxItem);
            if (item.isChecked()) {
                //Pega a coluna do ID do pedido
                TableRow rowLinha =  (TableRow) linha;
                //Retorna o número do pedido.
                TextView txtNumPedido = (TextView) rowLinha.getChildAt(2);
                numPedido = txtNumPedido.getText().toString();
                if (numPedido != null && !numPedido.isEmpty()) {
                    if (numPedidos.length() != 0) {
                        numPedidos += ", ";
                    }
                    numPedidos = numPedidos + numPedido;
                }
            }
        }
        return numPedidos;
    }

    /**
     * @param fgexcluirpedido 1 marca os pedidos como excluídos, 2 apaga os pedidos do app,
     *                        3 restaura os pedidos marcados como excluídos
     */
    private void excluirRestaurar(int fgexcluirpedido) {
        SQLiteDatabase dbWrite = null;
        int rows = table.getChildCount();
        String numPedido = "";
        int mtItens = 0;
        int mtItensSelecionados = 0;
        // One writable handle is shared by all rows and by the later NF-e cancellation callbacks;
        // each checked row runs in its own transaction.
        dbWrite = db.getWritableDatabase();

        // Percorre da última linha até a linha 0 (cabeçalho)
        for (int i = (rows - 1); i > -1; i--) {
            View linha = table.getChildAt(i);
            CheckBox item = (CheckBox) linha.findViewById(R.id.checkBoxItem);
            if (item != null) {
                if (item.isEnabled() && i != 0) {
                    mtItens++;
                }
                if (item.isChecked() && i != 0) {
                    mtItensSelecionados++;
                    //Pegar o textView que contém o número da linha onde possui o CdPedido em um hashMap
                    TextView number = (TextView) linha.findViewById(R.id.textViewNumLinha);
                    numPedido = String.valueOf(numLinhaCdPedido.get(number.getText().toString()));

                    Pedido pedidoAtualizar = new Pedido();
                    int cdpedidoInt = UtilsValues.getIntegerValue(numPedido);
                    // A printed order (FgPedImpresso 1) is processed only when its FGPROCERP is 2
                    // or the role in fgVendedorFuncao is above FGFUNCAO_VENDEDOR; a missing role
                    // counts as salesperson. Otherwise an alert names the order and the loop moves
                    // on to the remaining rows. This applies to restore too.
                    if (cdpedidoInt != 0 && pedidoAtualizar.findById(cdpedidoInt) && pedidoAtualizar.getFgPedImpresso() != null && pedidoAtualizar.getFgPedImpresso().intValue() == 1) {
                        if (pedidoAtualizar.getFgProcErp() == 2 || UtilsValues.getIntegerValue(System.getProperty("fgVendedorFuncao"), Vendedor.FGFUNCAO_VENDEDOR) > Vendedor.FGFUNCAO_VENDEDOR) {
                            //Pedido impresso pode ser excluído
                        } else {
                            alert("Erro: ", String.format("Nível de acesso não autorizado para a exclusão do pedido \"%s\", pedido já impresso", pedidoAtualizar.getIdPedido()));
                            continue;
                        }
                    }

                    NFeMail nFeMail = new NFeMail();
                    // An order whose NF-e has code 100 is skipped unless its FGPROCERP is 2. As a
                    // result, the mode 1 cancellation prompt further down is reached only by
                    // status 2 orders.
                    if (cdpedidoInt != 0 && nFeMail.findByCdpedido(cdpedidoInt) && pedidoAtualizar.findById(cdpedidoInt) && nFeMail.getFgcodprocesso() == 100 &&
                            pedidoAtualizar.getFgProcErp() != 2) {
                        //Pedido com NF-e autorizada não pode ser excluído
                        alert("Erro: ", String.format("O pedido \"%s\" possui NF-e autorizada, sincronize antes de excluir", pedidoAtualizar.getIdPedido()));
                        continue;
                    }


                    Cursor c = null;
                    String whereClause = Pedido.CDPEDIDO + "=" + numPedido;
                    try {
                        dbWrite.beginTransaction();
                        c = dbWrite.query(Pedido.TABELA, new String[] {Pedido.CDCLIENTE, Pedido.DTPEDIDO, Pedido.CDPEDIDO, Pedido.CDVENDEDOR}, whereClause, null, null, null, null);

                        if (c.getCount() != 0) {
                            c.moveToFirst();
                            int cdcliente;
                            int cdpedido;
                            int cdusuario;
                            long dtpedido;
                            do {
                                cdcliente = c.getInt(0);
                                dtpedido = c.getLong(1);
                                cdpedido = c.getInt(2);
                                cdusuario = c.getInt(3);

                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(dtpedido);
                                calendar.set(Calendar.HOUR_OF_DAY, 0);
                                calendar.set(Calendar.MINUTE, 0);
                                calendar.set(Calendar.SECOND, 0);
                                calendar.set(Calendar.MILLISECOND, 0);
                                // dtpedidoMaior holds the order's day at 00:00:00.000 and
                                // dtpedidoMenor the same day at 23:59:59.999, both in the device's
                                // time zone.
                                String dtpedidoMaior = String.valueOf(calendar.getTimeInMillis());
                                calendar.set(Calendar.HOUR_OF_DAY, 23);
                                calendar.set(Calendar.MINUTE, 59);
                                calendar.set(Calendar.SECOND, 59);
                                calendar.set(Calendar.MILLISECOND, 999);
                                String dtpedidoMenor = String.valueOf(calendar.getTimeInMillis());

                                Agenda agenda = BeanFactory.createAgenda();
                                agenda.setFgsitagenda(1);
                                // The client's agenda entries on that day get fgsitagenda 1, but
                                // only while the client has fewer than two orders that day,
                                // counting this one. With a single order the agenda is updated;
                                // with a second order on that day it is left alone. This runs in
                                // all three modes, restore included.
                                dbWrite.update(Agenda.TABELA, agenda.getAsContentValues(), Agenda.CDCLIENTE + "=" + String.valueOf(cdcliente) +
                                        " AND " + Agenda.DTHRAGENDA + " BETWEEN " + dtpedidoMaior + " AND " + dtpedidoMenor +
                                        " AND (SELECT count(" + Pedido.CDCLIENTE + ") FROM " + Pedido.TABELA + " WHERE " + Pedido.DTPEDIDO + " BETWEEN " + dtpedidoMaior + " AND " + dtpedidoMenor +
                                        " AND " + Pedido.CDCLIENTE + "=" + String.valueOf(cdcliente) + ") < 2", null);

                                // Mode 2 calls PedidoLog.logPedidoDeleteByCdpedido, then deletes
                                // the order's flex discounts for its salesperson and its items.
                                // The order row itself is deleted after this loop.
                                if (fgexcluirpedido == 2) {
                                    new PedidoLog().logPedidoDeleteByCdpedido(cdpedido);
                                    dbWrite.delete(DescFlexProduto.TABELA, DescFlexProduto.CDVENDEDOR + "=" + String.valueOf(cdusuario) + " AND " + DescFlexProduto.CDPEDIDO + "=" + String.valueOf(cdpedido), null);
                                    dbWrite.delete(PedidoProd.TABELA, PedidoProd.CDPEDIDO + "=" + String.valueOf(cdpedido), null);
                                }
                            } while (c.moveToNext());
                        }

                        if (fgexcluirpedido == 2) {
                            //Apaga o pedido do app
                            int rowsAffected = dbWrite.delete(Pedido.TABELA, whereClause, null);
                            // After the order is deleted, NFeMail and NFePedido rows whose order
                            // code no longer exists in Pedido are removed, including any such rows
                            // left behind earlier.
                            dbWrite.delete(NFeMail.TABELA, NFeMail.CDPEDIDO + " not in (select p." + Pedido.CDPEDIDO + " from " + Pedido.TABELA + " p)" , null);
                            dbWrite.delete(NFePedido.TABELA, NFePedido.CDPEDIDO + " not in (select p." + Pedido.CDPEDIDO + " from " + Pedido.TABELA + " p)" , null);

                            if (rowsAffected != 0) {
                                table.removeView(linha);
                                int rowsTable = table.getChildCount();
                                // When only the header row remains, its first seven cells (indexes
                                // 6 down to 0) are removed backward so each index stays valid.
                                // popularTabelaSemPedido then clears the rest and shows the empty
                                // state.
                                if (rowsTable == 1) {
                                    TableRow linhaCabecalho = (TableRow) findViewById(R.id.linhaCabecalho);
                                    for (int a = 6; a > -1; a--) {
                                        linhaCabecalho.removeViewAt(a);
                                    }
                                    popularTabelaSemPedido(linhaCabecalho);
                                }
                            }
                        } else if (fgexcluirpedido == 1) {
                            //Marca o pedido como excluído; com NF-e autorizada, solicita antes o cancelamento da nota
                            NFeMail editarNfeMail = new NFeMail();
                            Pedido editarPedido = new Pedido();
                            int cdPedidoClone = UtilsValues.getIntegerValue(numPedido);
                            // Without an NFeMail row, without code 100, or without an NFePedido
                            // key, the order is flagged at once. Only an authorized NF-e with a
                            // key waits for the cancellation dialog.
                            if (editarNfeMail.findByCdpedido(cdPedidoClone) && editarPedido.findById(cdPedidoClone)) {
                                if (editarNfeMail.getFgcodprocesso() == 100) {
                                    final NFePedido finalNFePedido = new NFePedido();
                                    if (finalNFePedido.findNFeByCdpedido(cdPedidoClone)) {
                                        // These final copies let the dialog and web-service
                                        // callbacks reach the order, handle, clause and row; those
                                        // callbacks run after this iteration and its transaction
                                        // have finished. handler is replaced with a new Handler
                                        // here, and it is the same field Export posts through.
                                        final Pedido finalEditarPedido = editarPedido;
                                        final SQLiteDatabase finalDbWrite = dbWrite;
                                        final String finalWhereClause = whereClause;
                                        final View finalLinha = linha;
                                        handler = new Handler();
                                        final String idPedidoAlert = editarPedido.getIdPedido();
                                        final NFeMail finalEditarNfeMail = editarNfeMail;
                                        InputTextDialog inputTextDialog = new InputTextDialog(this, "O pedido " + editarPedido.getIdPedido() + " possui NF-e emitida e autorizada, para excluir este pedido a mesma deverá ser cancelada, descreva o motivo do cancelamento abaixo e confirme ou clique em cancelar para manter este pedido.") {
                                            @Override
                                            public boolean action(final String value) {
                                                // The reason needs at least 15 characters. "erro" (4
                                                // characters) alerts "Faltam 11 caracter(es)" and
                                                // returns false; "Cliente desistiu" (16 characters)
                                                // is accepted.
                                                if (value == null || "".equals(value.trim()) || value.length() < 15) {
                                                    br.com.zenvatec.androidtools.utils.Utils.alert(table.getContext(), "Um motivo do cancelamento deve ser informado e ter no mínimo 15 caracteres. Faltam " + (15 - value.length()) + " caracter(es)");
                                                    return false;
                                                }

                                                // NFeWs is built for the order's company and
                                                // executed with "cancelarNFe", the NF-e key and the
                                                // reason. Its callbacks show and update the progress
                                                // dialog through handler.
                                                NFeWs nFeWs = new NFeWs(finalEditarPedido.getCdEmpresa());
                                                nFeWs.setOnResultListener(new NFeWs.OnResultListener() {

                                                    @Override
                                                    public void onStart() {
                                                         handler.post(new Thread()  {
                                                            @Override
                                                            public void run() {
                                                                showDialog();
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void result(Object object) {
                                                        // A null result counts as success: the NFeMail row
                                                        // is set to code 101 with the reason and saved, and
                                                        // the order is then flagged as deleted. If that save
                                                        // fails, only an alert is shown and the order is
                                                        // still flagged. A String result is shown with an
                                                        // option to copy the NF-e key, and the order is left
                                                        // unchanged.
                                                        if (object == null) {
                                                            finalEditarNfeMail.setFgcodprocesso(101);
                                                            finalEditarNfeMail.setDscprocesso("Cancelada [Motivo]: " + value);
                                                            finalEditarNfeMail.getUserUpdate();
                                                            final EntityManager em = new EntityManager(DataBaseManager.getDb());
                                                            try {
                                                                em.update(NFeMail.TABELA, finalEditarNfeMail.getAsContentValues(), NFeMail.CDNFEMAIL + "=" + finalEditarNfeMail.getCdnfemail());
                                                            } catch (Throwable t) {
                                                                Log.e(TAG, t.getMessage(), t);
                                                                br.com.zenvatec.androidtools.utils.Utils.alert(progressDialog.getContext(), "Nota foi cancelada, porém houve uma falha para atualizar este status internamente.");
                                                            }
                                                            marcarPedidoComoExcluido(finalEditarPedido, finalDbWrite, finalWhereClause, finalLinha);
                                                        } else if (object instanceof String) {
                                                            ConfirmationDialog copiar = new ConfirmationDialog(progressDialog.getContext(), (String) object, "Copiar Chave", "OK");
                                                            copiar.setOnClickYesOption(new ConfirmationDialog.OnClickYesOption() {
                                                                @Override
                                                                public void yesOption() {
                                                                    Utils.copiarTexto(progressDialog.getContext(), "Chave NF-e do pedido " + idPedidoAlert, finalNFePedido.getIdinfnfe());
                                                                    Utils.toastDC(progressDialog.getContext(), "Chave copiada!", Toast.LENGTH_SHORT).show();
                                                                }
                                                            });
                                                            copiar.setOnClickNoOption(new ConfirmationDialog.OnClickNoOption() {
                                                                @Override
                                                                public void noOption() {
                                                                }
                                                            });
                                                            copiar.show();
                                                        }

                                                        // In every outcome the progress dialog is dismissed
                                                        // on the handler's thread and the running flag is
                                                        // cleared.
                                                        handler.post(new Thread()  {
                                                            @Override
                                                            public void run() {
                                                                if (progressDialog != null) {
                                                                    progressDialog.dismiss();
                                                                }
                                                            }
                                                        });

                                                        killDialog();
                                                    }

                                                    @Override
                                                    public void onEventMsg(final String msg) {
                                                        handler.post(new Thread() {
                                                            @Override
                                                            public void run() {
                                                                if (progressDialog != null) {
                                                                    progressDialog.setMessage(msg);
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                                nFeWs.execute("cancelarNFe", finalNFePedido.getIdinfnfe(), value);

                                                return true;
                                            }
                                        };
                                        inputTextDialog.show();
                                    } else {
                                        marcarPedidoComoExcluido(editarPedido, dbWrite, whereClause, linha);
                                    }
                                } else {
                                    marcarPedidoComoExcluido(editarPedido, dbWrite, whereClause, linha);
                                }
                            } else {
                                marcarPedidoComoExcluido(editarPedido, dbWrite, whereClause, linha);
                            }
                        } else if (fgexcluirpedido == 3) {
                            //Modificar o fgExluido para 2
                            Pedido editarPedido = new Pedido();
                            // Restore writes FGEXCLUIDO 2, not 0, and repaints the row with the
                            // first zebra colour. Because populateTable outside master mode hides
                            // only value 1, a restored order is listed again.
                            editarPedido.setFgexcluido(2);

                            int rowsAffected = dbWrite.update(Pedido.TABELA, editarPedido.getAsContentValues(), whereClause, null);
                            if (rowsAffected != 0) {
                                linha.setBackgroundColor(getResources().getColor(R.color.cor_fundo_lin_tabela1));
                            }
                        }

                        // Each row's transaction is marked successful on its own. An exception
                        // skips that mark for the current row, shows an alert, and the loop
                        // continues with the next rows.
                        dbWrite.setTransactionSuccessful();
                    } catch(Exception ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                        alert("Erro:", "Não foi possível excluir os itens selecionado.");
                    } finally {
                        db.closeCursor(c);
                        db.endTransaction(dbWrite);
                    }
                }
            }
        }

        // This alert appears only when no row was checked and none could be, such as when only the
        // empty-state row is shown.
        if (mtItensSelecionados == 0 && mtItens == 0) {
            alert("Atenção:", "Não existem pedidos para excluir");
        }

    }

    /**
     * Sets FGEXCLUIDO 1 and FGPROCERP 1 on the loaded order and writes its content values with the
     * given clause. In master mode the row stays, painted cor_fundo_lin_tabela3; for other users
     * it is removed, and when only the header is left the empty state is shown as in mode 2.
     */
    private void marcarPedidoComoExcluido(Pedido p, SQLiteDatabase dbWrite, String whereClause, View linha) {
        p.setFgexcluido(1);
        p.setFgProcErp(1);
        int rowsAffected = dbWrite.update(Pedido.TABELA, p.getAsContentValues(), whereClause, null);
        if (rowsAffected != 0) {
            if (userMaster) {
                linha.setBackgroundColor(getResources().getColor(R.color.cor_fundo_lin_tabela3));
            } else {
                table.removeView(linha);
                int rowsTable = table.getChildCount();
                if (rowsTable == 1) {
                    TableRow linhaCabecalho = (TableRow) findViewById(R.id.linhaCabecalho);
                    for (int a = 6; a > -1; a--) {
                        linhaCabecalho.removeViewAt(a);
                    }
                    popularTabelaSemPedido(linhaCabecalho);
                }
            }
        }
    }

    /**
     * @param title String com o título.
     * @param msg   String com a mensagem.
     */
    private void alert(String title, String msg) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(msg);
        alertBuilder.setNeutralButton("OK", null);
        alertBuilder.show();
    }

    /**
     * @param fgExcluirPedido 1 marca os pedidos como excluídos, 2 apaga os pedidos do app,
     *                        3 restaura os pedidos marcados como excluídos
     */
    private void excluirDadosConfirmDialog(final int fgExcluirPedido) {
        // Counts checkable and checked data rows first. Nothing checked while rows are checkable
        // shows "Selecione um item para excluir". Modes 1 and 2 ask for confirmation listing the
        // checked IDs, while restore runs without asking. With no checkable rows, excluirRestaurar
        // still runs (after the confirmation in modes 1 and 2) and reports that there is nothing
        // to delete.
        int rows = table.getChildCount();
        int mtItensSelecionados = 0;
        int mtItens = 0;
        //Verificar quantos ítens estão selecionados e exibidos
        for (int i = (rows - 1); i > -1; i--) {
            View l = table.getChildAt(i);
            CheckBox item = (CheckBox) l.findViewById(R.id.checkBoxItem);
            if (item != null && item.isEnabled() && i != 0) {
                mtItens++;
            }
            if (item != null && item.isChecked() && i != 0) {
                mtItensSelecionados++;
            }
        }

        if (mtItensSelecionados == 0 && mtItens != 0) {
            alert("Atenção:", "Selecione um item para excluir");
        } else {
            if (fgExcluirPedido == 1 || fgExcluirPedido == 2) {
                new ConfirmDialog(PedidoListActivity.this, "Deseja realmente excluir o(s) pedido(s): " + getItensSelecionados() + "?", "Sim", "Não") {
                    @Override
                    public void yesOption() {
                        Log.v(TAG, "Clicou no botão sim.");
                        excluirRestaurar(fgExcluirPedido);
                    }

                    @Override
                    public void noOption() {
                        Log.v(TAG, "Clicou no botão não.");
                    }
                }.show();
            } else {
                excluirRestaurar(fgExcluirPedido);
            }
        }
    }

    /**
     * Creates a dialog only when none exists: a non-cancelable indeterminate spinner titled
     * "Sincronizando". Callers that need a fresh one, such as sincronizar and onPause, null the
     * field first.
     */
    public void setUpDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle("Sincronizando");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
        }
    }

    private void showDialog() {
        // The static flag is set even when no dialog exists, so a recreated screen knows a send is
        // running and shows its own dialog.
        showingDialog = true;
        boolean dialogNotNull = (progressDialog != null);
        if (dialogNotNull && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void killDialog() {
        // Only the flag is cleared; the dialog is dismissed separately, by aoFinalizar and
        // onPause.
        showingDialog = false;
    }

    /**
     * Sincronizador usado para enviar e exportar os pedidos de venda.
     */
    public class Export extends SincronizarFTP {

        /**
         * Dialog apresentado quando está fazendo a exportação.
         */
        private ProgressDialog progressDialog = null;

        /**
         * Guarda a mensagem processamento.
         */
        private String msg = "Processando...";

        /**
         * Alerta exibido ao finalizar.
         */
        private AlertDialog.Builder alert = null;

        /**
         * Construtor.
         *
         * @param context
         * @param fileDir
         * @param db
         */
        public Export(Context context, File fileDir, DataBaseManager db) {
            // The default builder is tied to this activity; aoFinalizar swaps in one on the
            // current dialog's context when a dialog is attached.
            super(context, fileDir, db);
            alert = new AlertDialog.Builder(PedidoListActivity.this);
        }

        public ProgressDialog getProgressDialog() {
            return progressDialog;
        }

        /**
         * Called by sincronizar and again by a recreated screen in onResume or
         * onRestoreInstanceState, so status messages reach the dialog currently on screen.
         */
        public void setProgressDialog(ProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
        }

        /**
         * @param message mensagem exibida ao finalizar, se não for nula.
         */
        @Override
        public void aoFinalizar(final String message) {
            // When the send ends, the dialog is dismissed and the running flag cleared at once.
            // The result alert (only when a message exists and the activity is not finishing) and
            // the table reload are posted through handler; when repopularTable is set, the reload
            // uses onCreate's default filter and then clears selection.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            killDialog();

            // Export is an inner class, so handler, repopularTable, isFinishing, limparTabela and
            // populateTable here belong to the activity instance that created this Export.
            handler.post(new Thread() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        if (message != null) {
                            // The screen may have been recreated during the export: its dialog
                            // belongs to the screen now showing.
                            if (progressDialog != null)
                                alert = new AlertDialog.Builder(progressDialog.getContext());
                            alert.setTitle("Atenção:");
                            alert.setMessage(message);
                            alert.setNeutralButton("OK", null);
                            alert.show();
                        }

                        if (repopularTable) {
                            limparTabela();
                            String newSelection = "((P." + Pedido.DTPEDIDO + ">=" + String.valueOf(Utils.getDataHojeAsLong()) + " OR P." + Pedido.DTPEDIDO + " IS NULL) OR (" + Pedido.FGPROCERP + " = " + String.valueOf(0) + ") OR (" + Pedido.FGPROCERP + " = " + String.valueOf(2) + ") OR (" + Pedido.FGPROCERP + " = " + String.valueOf(1) + "))";
                            populateTable(newSelection);
                            selection = null;
                        }
                    }
                }
            });

            // The e-mail step runs here rather than inside the posted block. The export's
            // attachments get one filled HTML page per recorded order; when the list ends up
            // empty, no chooser opens.
            if (exportArquiv.isToSendByEmail()) {
                ArrayList<Uri> attachments = exportArquiv.getFilesToSendByEmail();
                anexarLayoutPedido(attachments);
                //Verificar o size
                if (!attachments.isEmpty()) {

                    String codVendedorLogado = System.getProperty("codVendedorLogado");
                    String nmVendedorLogado = System.getProperty("mnVendedorLogado");

                    //Enviar e-mail com o(s) pedido(s) em anexo
                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                    // A recipient is set only for a non-empty address. The subject and body carry
                    // the salesperson's name and code from the System properties
                    // "mnVendedorLogado" and "codVendedorLogado".
                    if (!"".equals(exportArquiv.getEmail())) {
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{exportArquiv.getEmail()});
                    }
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Pedido(s) de " + nmVendedorLogado + " para importar manualmente");
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Olá, devido a instabilidades no serviço FTP estou enviando este(s) arquivos de pedidos para serem importados manualmente pelo integrador do commerce. Segue o meu código de vendedor: " + codVendedorLogado);
                    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
                    emailIntent.setType("message/rfc822");

                    //Redefine a política de VM do StrictMode antes de anexar os arquivos
                    if (android.os.Build.VERSION.SDK_INT >= 11) {
                        // An empty VmPolicy has no checks enabled, so file-scheme URIs placed in
                        // EXTRA_STREAM are not reported by a file URI exposure check; the policy
                        // applies to the whole process until it is set again.
                        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                    }
                    startActivity(Intent.createChooser(emailIntent, "Enviar arquivo(s) de pedido para:"));
                }
            }
        }

        @Override
        public void setMenssagemStatus(final String msg) {
            // The latest message is stored even when no dialog is attached, so getMsg can restore
            // it on a recreated dialog; it is applied on the handler's thread.
            handler.post(new Thread() {
                @Override
                public void run() {
                    PedidoListActivity.Export.this.msg = msg;
                    if (progressDialog != null) {
                        progressDialog.setMessage(msg);
                    }
                }
            });

        }

        /**
         * @return mensagem do processamento.
         */
        public String getMsg() {
            return msg;
        }
    }
}
