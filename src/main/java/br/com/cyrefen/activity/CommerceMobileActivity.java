/*
 * Main screen with two tabs, built from a ViewPager and a SlidingTabLayout over fragments listed
 * by class name. It opens on a tab index that other screens pass back through saved state or
 * intent extras. It also holds a TaskSendErrorFragment that sends error reports, and this activity
 * implements that fragment's callbacks to show a spinner while sending and an alert when sending
 * fails. Reports come from a crash report stored in PersistMapProperties, sent at startup, or from
 * text the user types through the menu. Every user interaction restarts the shared TimeOut, which
 * the exit and logoff paths stop.
 */
package br.com.cyrefen.activity;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import br.com.cyrefen.R;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.sistema.MenuAjudaActivity;
import br.com.cyrefen.sistema.TaskSendErrorFragment;
import br.com.cyrefen.sistema.TimeOut;
import br.com.cyrefen.sistema.UserAutentication;
import br.com.cyrefen.utils.SlidingTabLayout;
import br.com.cyrefen.utils.Utils;
import br.com.cyrefen.utils.ViewPagerAdapter;
import br.com.zenvatec.androidtools.SystemContext;
import br.com.zenvatec.androidtools.dialogs.InputTextDialog;
import br.com.zenvatec.androidtools.utils.PersistMapProperties;

import java.util.ArrayList;
import java.util.List;

public class CommerceMobileActivity extends FragmentActivity implements
        TaskSendErrorFragment.TaskCallbacks {

    /**
     * The number of titles sets numTabs and must match the two class names added to fragmentos.
     */
    private CharSequence Titles[] = {"Vendas", "Outros"};
    private int numTabs = Titles.length;
    private ViewPager pager;
    private ViewPagerAdapter adapter;
    private SlidingTabLayout tabs;
    /**
     * Tab index requested by the caller or by restored state; 0 leaves the pager on the first tab.
     */
    private int fragmento = 0;
    /**
     * Index of the visible tab, kept current by the page listener and passed to the help screen.
     */
    private int tabAtual = 0;
    private Context context;
    public static final String TAG = "CommerceMobileActivity";
    private List<String> fragmentos;
    private TimeOut timeout;
    private TaskSendErrorFragment mTaskFragment;
    /**
     * Non-null while the sending spinner exists; onSaveInstanceState records it so the spinner is
     * rebuilt after recreation.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Tag used to find the task fragment again after recreation instead of adding a second one.
     */
    private static final String TAG_TASK_FRAGMENT = "task_fragment_bug_report";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_pager_principal);

        context = this;
        timeout = TimeOut.getInstancia(this);
        Bundle extras = getIntent().getExtras();

        FragmentManager fm = getFragmentManager();
        // A recreated activity reuses the fragment already registered under the tag; a new one is
        // added only when none is found.
        mTaskFragment = (TaskSendErrorFragment) fm.findFragmentByTag(TAG_TASK_FRAGMENT);

        if (mTaskFragment == null) {
            mTaskFragment = new TaskSendErrorFragment();
            fm.beginTransaction().add(mTaskFragment, TAG_TASK_FRAGMENT).commit();
        }

        // Dialogs do not survive the activity being recreated, so a spinner that was showing when
        // state was saved is built again here.
        if (savedInstanceState != null) {
            boolean showDialog = savedInstanceState.getBoolean("progressDialog", false);

            if (showDialog) {
                setUpDialog();
            }
        }

        // Saved state takes precedence, and intent extras are ignored whenever it exists; the keys
        // are tried in a fixed order and the first one present wins. For example, extras holding
        // "OutrosFragment.fragmento" = 1 set fragmento to 1, and the pager opens on the "Outros"
        // tab.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(VendasFragment.TAG + ".fragmento")) {
                fragmento = savedInstanceState.getInt(VendasFragment.TAG
                        + ".fragmento");
            } else if (savedInstanceState.containsKey("OutrosFragment.fragmento")) {
                fragmento = savedInstanceState.getInt("OutrosFragment.fragmento");
            } else if (savedInstanceState.containsKey("MenuAjudaAcitivity.fragmento")) {
                fragmento = savedInstanceState.getInt("MenuAjudaAcitivity.fragmento");
            } else if (savedInstanceState.containsKey("ImportServConfActivity.fragmento")) {
                fragmento = savedInstanceState.getInt("ImportServConfActivity.fragmento");
            }
        } else if (extras != null) {
            if (extras.containsKey(VendasFragment.TAG + ".fragmento")) {
                fragmento = extras.getInt(VendasFragment.TAG + ".fragmento");
            } else if (extras.containsKey("OutrosFragment.fragmento")) {
                fragmento = extras.getInt("OutrosFragment.fragmento");
            } else if (extras.containsKey("MenuAjudaAcitivity.fragmento")) {
                fragmento = extras.getInt("MenuAjudaAcitivity.fragmento");
            } else if (extras.containsKey("ImportServConfActivity.fragmento")) {
                fragmento = extras.getInt("ImportServConfActivity.fragmento");
            }
        }
        // fragmentos
        fragmentos = new ArrayList<String>();
        // The order here fixes the tab positions: 0 is VendasFragment and 1 is OutrosFragment,
        // which is what the restored fragmento index refers to.
        fragmentos.add(VendasFragment.class.getName());
        fragmentos.add(OutrosFragment.class.getName());

        // Inicialização do View Pager
        adapter = new ViewPagerAdapter(context, getSupportFragmentManager(),
                Titles, numTabs, fragmentos, null);
        pager = (ViewPager) findViewById(R.id.viewPagerPrincipal);
        pager.setAdapter(adapter);

        // Abre o fragment solicitado anteriormente se foi descrito
        if (fragmento != 0) {
            // Jumps straight to the requested tab without the scroll animation.
            pager.setCurrentItem(fragmento, false);
        }

        // Inicialização do Sliding Tab
        tabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        tabs.setDistributeEvenly(true); //Aqui define se as tabs ficaram lado a lado ou não

        // Escolha da cor do layout da borda do Sliding Tab
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.tabsScrollColor);
            }

            public int getDividerColor(int position) {
                // 0 as an ARGB color is fully transparent, so no divider is drawn.
                return 0;
            }
        });

        // Ligação do pager com o sliding tab layout
        tabs.setViewPager(pager);

        // Listener do pager
        ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(final int position) {
                super.onPageSelected(position);
                tabAtual = position;
                Log.v(TAG, "Foi para tab " + position + ".");
            }
        };

        // The listener is attached after the initial setCurrentItem, so tabAtual is taken from the
        // pager here to match the tab it opened on.
        tabs.setOnPageChangeListener(pageListener);
        tabAtual = pager.getCurrentItem();

        Utils.limparFlex(DataBaseManager.getDb());

        // Runs last, after the task fragment has been found or added above, because sending goes
        // through it.
        enviarRelatorioDeErroSalvo();
    }

    /**
     * Envia o relatório que o CommerceApplication salvou quando um erro fechou o aplicativo. As
     * chaves são removidas ao iniciar o envio, para o relatório não ser enviado de novo.
     */
    private void enviarRelatorioDeErroSalvo() {
        PersistMapProperties erros = new PersistMapProperties("erros");
        // Without the developer message key, there is no saved report and nothing happens.
        if (!erros.containsKey("errorMsgToDeveloper")) {
            return;
        }
        String assunto = erros.getValue("errorMsgToDeveloperSub");
        String mensagem = erros.getValue("errorMsgToDeveloper");
        br.com.zenvatec.androidtools.utils.Utils.alert(this, erros.getValue("errorMsgUser"));
        // The keys are removed and saved before sending starts; if the send then fails, the report
        // is not kept for a later start.
        erros.remove("errorMsgUser");
        erros.remove("errorMsgToDeveloperSub");
        erros.remove("errorMsgToDeveloper");
        erros.save();

        Log.i(TAG, "Enviando o relatório do último erro: " + assunto);
        // O fragment acabou de ser adicionado: liga-o a esta tela para mostrar o progresso.
        getFragmentManager().executePendingTransactions();
        mTaskFragment.execute(assunto, mensagem);
    }

    /**
     * Builds and shows a non-cancelable, indeterminate spinner. It is called from onPreExecute and
     * from onCreate when the saved flag is set.
     */
    public void setUpDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // ---Remove the title bar from the dialog---
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        progressDialog.setMessage("Enviando informações...");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);

        progressDialog.show();
    }

    /**
     * Dismissing and clearing the field stops onSaveInstanceState from flagging the spinner.
     * Calling this from onDestroy also keeps the dialog window from outliving the activity.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onPreExecute() {
        setUpDialog();
    }

    @Override
    public void onPostExecute(boolean errorReported) {
        dismissProgressDialog();

        if (!errorReported) {
            br.com.zenvatec.androidtools.utils.Utils.alert(this, "Não foi possível reportar o erro, por favor, verifique sua conexão com a internet ou tente novamente mais tarde.");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the true case is written; a missing key reads back as false in onCreate.
        if (progressDialog != null) {
            outState.putBoolean("progressDialog", true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.commerce_mobile_activity_actionbar,
                menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        this.timeout.reiniciar(this);
    }

    @Override
    public void onBackPressed() {
        Log.v(TAG, "Clicou em voltar.");
        // Back does not close the screen directly; it asks for the same confirmation as the exit
        // menu item.
        sairFechar();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.actionBarSair:
                Log.v(TAG, "Clicou no menu sair.");
                sairFechar();
                return true;
            case R.id.actionBarLogoff:
                Log.v(TAG, "Clicou no menu logoff.");
                abrirTelaLogin();
                return true;
            case R.id.action_help:
                Log.v(TAG, "Clicou no menu ajuda.");
                abrirTelaAjuda();
                return true;
            case R.id.actionBarConfiguracoes:
                // Collects a bug report typed by the user and sends it through the same task
                // fragment used for crash reports.
                InputTextDialog it = new InputTextDialog(this, "Reportar um erro:") {

                    @Override
                    public boolean action(String informacoes) {
                        // Blank or missing text only shows an alert and returns false, and nothing
                        // is sent.
                        if (informacoes == null || "".equals(informacoes.trim())) {
                            br.com.zenvatec.androidtools.utils.Utils.alert(CommerceMobileActivity.this.context, "Por favor, forneça alguma informação referente ao problema encontrado.");
                            return false;
                        } else {
                            // Newlines are replaced with <br /> tags before the text is sent as
                            // the report body.
                            informacoes = informacoes.replaceAll("\n", "<br />");

                            // Both names come from system properties and default to an empty
                            // string when they are not set.
                            String nmVendedorLog = System.getProperty("mnVendedorLogado", "");
                            String nmUserLog = System.getProperty("usuarioLogado", "");
                            String version = "";
                            try {
                                // If the version lookup fails, the title simply starts without a
                                // version prefix.
                                version = SystemContext.getVersionName() + " ";
                            } catch (PackageManager.NameNotFoundException e) {
                            }

                            String titulo = "";

                            // The " - " separator is added only when both names are present. For
                            // example, with user U and vendor V the title is the version, then "U
                            // - V [Reportado pelo usuário]"; with only U it is the version, then
                            // "U [Reportado pelo usuário]".
                            if (!"".equals(nmVendedorLog) && !"".equals(nmUserLog)) {
                                titulo = version + nmUserLog + " - " + nmVendedorLog + " [Reportado pelo usuário]";
                            } else {
                                titulo = version + nmUserLog + nmVendedorLog + " [Reportado pelo usuário]";
                            }

                            mTaskFragment.execute(titulo, informacoes);
                        }
                        return true;
                    }
                };
                it.setConfirmText("Enviar");
                // Hides the cancel button, so the dialog shows only the "Enviar" button.
                it.setCancelVisible(View.GONE);
                it.setTopBigText("Informe os passos para simulação do erro e em seguida qual comportamento era esperado (Caso o problema ocorra ocasionalmente, favor informa locais onde ocorre com mais frequência como por exemplo uma tela ou alguma outra opção acessada com frequência):");
                it.setLinesInputText(8);
                it.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sair do sistema.
     */
    protected void sairFechar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Deseja sair do sistema?")
                .setCancelable(false)
                .setPositiveButton("Sim",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                Log.v(TAG, "Clicou no botão sair.");
                                // A confirmed exit stops the timeout and deletes temporary files
                                // before finishing the screen.
                                timeout.parar();
                                Utils.removerArquivosTempDir();
                                finish();
                            }
                        })
                .setNegativeButton("Não",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                Log.v(TAG, "Clicou no botão não.");
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Voltar para a tela de login para trocar de usuário.
     */
    private void abrirTelaLogin() {
        // Stops the timeout, then finishes this screen before opening the login screen.
        timeout.parar();
        Intent intent = new Intent(this, UserAutentication.class);
        finish();
        startActivity(intent);
    }

    /**
     * Abre a tela de ajuda.
     */
    private void abrirTelaAjuda() {
        Intent intent = new Intent(this, MenuAjudaActivity.class);
        // Sends the current tab index under "CommerceMobileActivity.fragmento".
        intent.putExtra("CommerceMobileActivity.fragmento", tabAtual);
        finish();
        startActivity(intent);
    }
}
