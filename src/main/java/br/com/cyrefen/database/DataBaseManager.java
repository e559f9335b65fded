/*
 * Holds the app's single SQLite helper. It builds the full schema for a fresh database and
 * migrates an existing file step by step up to DATABASE_VERSION. getDb lazily creates one shared
 * instance, and close clears it so the next getDb builds a new one. onCreate runs the table,
 * trigger and index DDL kept as constants on the bean classes. onUpgrade walks from the stored
 * version to the target one number at a time, calling the matching private step method inside one
 * transaction. Each step catches its own exceptions and returns a boolean; the first false stops
 * the walk, rolls back every step and raises an SQLiteException.
 */
package br.com.cyrefen.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import br.com.cyrefen.bean.Agenda;
import br.com.cyrefen.bean.AliqAnexo;
import br.com.cyrefen.bean.AnexoSimples;
import br.com.cyrefen.bean.BeanFactory;
import br.com.cyrefen.bean.Boleto;
import br.com.cyrefen.bean.Cidade;
import br.com.cyrefen.bean.Cliente;
import br.com.cyrefen.bean.CondicaoPgto;
import br.com.cyrefen.bean.ContaBancaria;
import br.com.cyrefen.bean.ContasReceber;
import br.com.cyrefen.bean.DescFlexProduto;
import br.com.cyrefen.bean.Empresa;
import br.com.cyrefen.bean.Endereco;
import br.com.cyrefen.bean.Estado;
import br.com.cyrefen.bean.Fabricante;
import br.com.cyrefen.bean.FechaVenda;
import br.com.cyrefen.bean.HisCliente;
import br.com.cyrefen.bean.HisClienteMotivo;
import br.com.cyrefen.bean.HistContCli;
import br.com.cyrefen.bean.HistoricoProdutoCliente;
import br.com.cyrefen.bean.MargemCliente;
import br.com.cyrefen.bean.NFeDuplicada;
import br.com.cyrefen.bean.NFeMail;
import br.com.cyrefen.bean.NFePedido;
import br.com.cyrefen.bean.NFeProduto;
import br.com.cyrefen.bean.NatOpcSt;
import br.com.cyrefen.bean.NaturezaOp;
import br.com.cyrefen.bean.Ncm;
import br.com.cyrefen.bean.NcmCfg;
import br.com.cyrefen.bean.Ncmaliq;
import br.com.cyrefen.bean.PalavrasChave2;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.bean.PedidoFormaPgto;
import br.com.cyrefen.bean.PedidoLog;
import br.com.cyrefen.bean.PedidoProd;
import br.com.cyrefen.bean.PedidoSequencia;
import br.com.cyrefen.bean.ProdCustoDesp;
import br.com.cyrefen.bean.ProdPalavraChave;
import br.com.cyrefen.bean.Produto;
import br.com.cyrefen.bean.ProdutoBlob;
import br.com.cyrefen.bean.ProdutoClasse;
import br.com.cyrefen.bean.ProdutoPalavraChave2;
import br.com.cyrefen.bean.RamoAtividade;
import br.com.cyrefen.bean.Roteiro;
import br.com.cyrefen.bean.RoteiroCliente;
import br.com.cyrefen.bean.StatusPv;
import br.com.cyrefen.bean.TabPreco;
import br.com.cyrefen.bean.TabPrecoProd;
import br.com.cyrefen.bean.TabPrecoSub;
import br.com.cyrefen.bean.TipoPedido;
import br.com.cyrefen.bean.TribIcms;
import br.com.cyrefen.bean.Unidade;
import br.com.cyrefen.bean.Usuario;
import br.com.cyrefen.bean.Veiculo;
import br.com.cyrefen.bean.Vendedor;
import br.com.cyrefen.printer.ImpressorasBean;
import br.com.cyrefen.sistema.AdmData;

import java.util.ArrayList;

/**
 * Subclass of the base helper class with the same simple name; the private constructor means
 * instances only come from getDb.
 */
public class DataBaseManager extends br.com.zenvatec.androidtools.dbhelper.DataBaseManager {

    /**
     * Target schema version passed to the base constructor; onUpgrade's switch needs a case for
     * it. A number with no case, such as 15, passes as a no-op because the switch has no default
     * and leaves updated true.
     */
    public static final int DATABASE_VERSION = 76;
    public static final String TAG = "DataBaseManager";
    /**
     * Public and not final, but read only inside the constructor, so a new value affects only an
     * instance built afterwards, for example after close has cleared the cached one.
     */
    public static String DATABASE_NAME = "datacompany.db";
    /**
     * Cached instance handed out by getDb; close resets it to null.
     */
    private static DataBaseManager db;

    /**
     * Passes a null cursor factory along with the name and version to the base constructor.
     */
    private DataBaseManager() {
        super(DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Returns the cached helper, building it on the first call or on the first call after close.
     */
    public static DataBaseManager getDb() {
        if (db == null) {
            db = new DataBaseManager();
        }

        return db;
    }

    /**
     * Runs the whole creation script on a new file: tables first, then the triggers and indexes
     * attached to them. SQLite only creates a trigger or index on a table that already exists, so
     * each trigger and index statement must stay below the CRIAR_TABELA of its table.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(Estado.CRIAR_TABELA);
        db.execSQL(Cidade.CRIAR_TABELA);
        db.execSQL(Unidade.CRIAR_TABELA);
        db.execSQL(CondicaoPgto.CRIAR_TABELA);
        db.execSQL(Vendedor.CRIAR_TABELA);
        db.execSQL(Veiculo.CRIAR_TABELA);
        db.execSQL(Fabricante.CRIAR_TABELA);
        db.execSQL(Cliente.CRIAR_TABELA);
        db.execSQL(Endereco.CRIAR_TABELA);
        db.execSQL(ProdutoClasse.CRIAR_TABELA);
        db.execSQL(Produto.CRIAR_TABELA);
        db.execSQL(ProdutoBlob.CRIAR_TABELA);
        db.execSQL(TipoPedido.CRIAR_TABELA);
        db.execSQL(Pedido.CRIAR_TABELA);
        db.execSQL(PedidoProd.CRIAR_TABELA);
        db.execSQL(Empresa.CRIAR_TABELA);
        db.execSQL(MargemCliente.CRIAR_TABELA);
        db.execSQL(ProdCustoDesp.CRIAR_TABELA);
        db.execSQL(ContasReceber.CRIAR_TABELA);
        db.execSQL(AdmData.CRIAR_TABELA);
        db.execSQL(Usuario.CRIAR_TABELA);
        db.execSQL(PedidoSequencia.CRIAR_TABELA);
        db.execSQL(FechaVenda.CRIAR_TABELA);
        db.execSQL(TabPreco.CRIAR_TABELA);
        db.execSQL(TabPrecoSub.CRIAR_TABELA);
        db.execSQL(TabPrecoProd.CRIAR_TABELA);
        db.execSQL(HisClienteMotivo.CRIAR_TABELA);
        db.execSQL(HisCliente.CRIAR_TABELA);
        db.execSQL(ImpressorasBean.CRIAR_TABELA);
        db.execSQL(Roteiro.CRIAR_TABELA);
        db.execSQL(RoteiroCliente.CRIAR_TABELA);
        db.execSQL(Agenda.CRIAR_TABELA);

        // Key/value table; the unique index on IDKEY keeps one row per key, so a plain INSERT of
        // an existing key violates it instead of adding a duplicate. Step 24 creates the table and
        // step 35 the index for upgraded files.
        db.execSQL("CREATE TABLE IF NOT EXISTS ATPERSISTMAP(IDKEY TEXT,NMVALUE TEXT);");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS ATPERSISTMAP_INDEX_UNIQUE ON ATPERSISTMAP(IDKEY);");

        // Trigger block placed after every table above, since SQLite needs the table named in
        // CREATE TRIGGER ... ON to exist.
        db.execSQL(Cidade.TRIGGER_CDESTADO_FK);
        db.execSQL(Endereco.TRIGGER_CDCLIENTE_FK);
        db.execSQL(Produto.TRIGGER_CDCLASSE_FK);
        db.execSQL(Produto.TRIGGER_CDUNIDADE_FK);
        db.execSQL(ProdutoBlob.TRIGGER_CDPRODUTO_FK);
        db.execSQL(Pedido.TRIGGER_CDEMPRESA_FK);
        db.execSQL(Pedido.TRIGGER_CDVENDEDOR_FK);
        db.execSQL(PedidoProd.TRIGGER_CDPEDIDO_FK);
        db.execSQL(PedidoProd.TRIGGER_CDPRODUTO_FK);
        db.execSQL(PedidoProd.TRIGGER_CDUNIDADE_FK);
        db.execSQL(Pedido.TRIGGER_CDTIPOPEDIDO_FK);
        db.execSQL(MargemCliente.TRIGGER_CDCLIENTE_FK);
        db.execSQL(MargemCliente.TRIGGER_CDEMPRESA_FK);
        db.execSQL(MargemCliente.TRIGGER_CDPRODUTO_FK);
        db.execSQL(ProdCustoDesp.TRIGGER_CDEMPRESA_FK);
        db.execSQL(ProdCustoDesp.TRIGGER_CDPRODUTO_FK);
        db.execSQL(ContasReceber.TRIGGER_CDCLIENTE_FK);
        db.execSQL(ContasReceber.TRIGGER_CDEMPRESA_FK);
        db.execSQL(PedidoSequencia.TRIGGER_CDVENDEDOR_FK);
        db.execSQL(FechaVenda.TRIGGER_CDVENDEDOR_FK);
        db.execSQL(TabPrecoSub.TRIGGER_CDTABELA_FK);
        db.execSQL(HisCliente.TRIGGER_CDCLIENTE_FK);
        db.execSQL(HisCliente.TRIGGER_CDEMPRESA_FK);
        db.execSQL(HisCliente.TRIGGER_CDHISMOTIVO_FK);
        db.execSQL(HisCliente.TRIGGER_CDVENDEDOR_FK);
        // No Roteiro CDVENDEDOR trigger: upgrade steps 43 and 44 drop it.
        db.execSQL(RoteiroCliente.TRIGGER_CDCLIENTE_FK);
        db.execSQL(RoteiroCliente.TRIGGER_CDENDERECO_FK);
        db.execSQL(RoteiroCliente.TRIGGER_CDROTEIRO_FK);
        db.execSQL(Agenda.TRIGGER_CDCLIENTE_FK);

        // TabPrecoProd's table was created at its own line above, so its two triggers can safely
        // come after the rest here; step 18 creates the same three for upgraded files.
        db.execSQL(TabPrecoProd.TRIGGER_CDTABELASUB_FK);
        db.execSQL(TabPrecoProd.TRIGGER_CDPRODUTO_FK);

        // These use the same constants steps 21 and 44 run, so a created and an upgraded database
        // end up with the same index definitions.
        db.execSQL(PedidoSequencia.INDEX_UNIQUE);
        db.execSQL(ProdCustoDesp.INDEX_COMPOSITE);
        db.execSQL(RoteiroCliente.INDEX_COMPOSITE);

        // Chaves Concentrador Fiscal
        db.execSQL(Ncm.CRIAR_TABELA);
        // Fiscal block, the same statements step 23 runs; each table's FK triggers and index
        // follow directly after that table.
        db.execSQL(NaturezaOp.CRIAR_TABELA);
        db.execSQL(AliqAnexo.CRIAR_TABELA);
        db.execSQL(AliqAnexo.TRIGGER_CDANEXO_FK);
        db.execSQL(NcmCfg.CRIAR_TABELA);
        db.execSQL(NcmCfg.TRIGGER_CDEMPRESA_FK);
        db.execSQL(NcmCfg.TRIGGER_CDNCM_FK);
        db.execSQL(Ncmaliq.CRIAR_TABELA);
        db.execSQL(Ncmaliq.TRIGGER_CDNCM_FK);
        db.execSQL(Ncmaliq.TRIGGER_CDEMPRESA_FK);
        db.execSQL(TribIcms.CRIAR_TABELA);
        db.execSQL(NatOpcSt.CRIAR_TABELA);
        db.execSQL(NatOpcSt.TRIGGER_CDEMPRESA_FK);
        db.execSQL(NatOpcSt.TRIGGER_CDNATOPER_FK);
        db.execSQL(NatOpcSt.INDEX_COMPOSITE);
        db.execSQL(AnexoSimples.CRIAR_TABELA);

        // Unique and plain indexes shared with steps 23 and 24; a unique index can only be built
        // while no existing rows clash, which on a new file is always the case.
        db.execSQL(Cidade.INDEX_UNIQUE);
        db.execSQL(Cidade.INDEX);
        db.execSQL(Cliente.INDEX_UNIQUE);
        db.execSQL(Endereco.INDEX_UNIQUE);
        db.execSQL(Endereco.INDEX);
        db.execSQL(Pedido.INDEX_UNIQUE);
        db.execSQL(Pedido.INDEX);
        db.execSQL(PedidoProd.INDEX_UNIQUE);
        db.execSQL(PedidoProd.INDEX);
        db.execSQL(Produto.INDEX_UNIQUE);
        db.execSQL(Produto.INDEX_PRODUTO);
        db.execSQL(MargemCliente.INDEX);

        // NFePedido is created before NFeProduto, and both delete triggers come after the two
        // tables exist; step 23 runs the same order.
        db.execSQL(NFePedido.CRIAR_TABELA);
        db.execSQL(NFePedido.TRIGGER_CDPEDIDO_FK);
        db.execSQL(NFeProduto.CRIAR_TABELA);
        db.execSQL(NFeProduto.TRIGGER_CDNFEPEDIDO_FK);
        db.execSQL(NFePedido.TRIGGER_DELETE_NFEPRODUTO_ON_CDNFEPEDIDO);
        db.execSQL(NFePedido.TRIGGER_DELETE_NFEFATURA_ON_CDNFEPEDIDO);

        db.execSQL(ProdPalavraChave.CRIAR_TABELA);

        db.execSQL(DescFlexProduto.CRIAR_TABELA);

        db.execSQL(StatusPv.CRIAR_TABELA);

        // Same table and two triggers that step 47 installs when it splits the payment form out of
        // TTPEDIDO.
        db.execSQL(PedidoFormaPgto.CRIAR_TABELA);
        db.execSQL(PedidoFormaPgto.TRIGGER_CDPEDIDO_FK);
        db.execSQL(PedidoFormaPgto.TRIGGER_DELETE_ON_PEDIDO);

        db.execSQL(PedidoLog.CRIAR_TABELA);
        // ERP-code indexes and AUTOINCREMENT statements, identical to the ones step 48 runs; they
        // follow the Cliente and Endereco tables they depend on.
        db.execSQL(Cliente.INDEX_UNIQUE_CDCLIENTEERP);
        db.execSQL(Endereco.INDEX_UNIQUE_CDENDERECOERP);
        db.execSQL(Cliente.AUTOINCREMENT_CDCLIENTEERP_DESC);
        db.execSQL(Endereco.AUTOINCREMENT_CDENDERECOERP_DESC);

        db.execSQL(Boleto.CRIAR_TABELA);
        db.execSQL(ContaBancaria.CRIAR_TABELA);

        db.execSQL(NFeMail.CRIAR_TABELA);

        db.execSQL(NFeDuplicada.CRIAR_TABELA);

        db.execSQL(PalavrasChave2.CRIAR_TABELA);
        db.execSQL(ProdutoPalavraChave2.CRIAR_TABELA);


        // Created after every table above exists; step 64 adds the same trigger on upgraded
        // databases.
        db.execSQL(DescFlexProduto.CRIAR_TRIGGER_REAJUSTA_FLEX);

        // On the upgrade path these three tables come from steps 67 and 76, 72 and 75.
        db.execSQL(HistoricoProdutoCliente.CRIAR_TABELA);
        db.execSQL(HistContCli.CRIAR_TABELA);
        db.execSQL(RamoAtividade.CRIAR_TABELA);
    }

    /**
     * Closes through the base class and then forgets the instance, so the next getDb constructs a
     * new helper; a caller still holding the old reference keeps a closed one.
     */
    @Override
    public void close() {
        super.close();
        db = null;
    }

    private boolean columnExistsInTable(SQLiteDatabase db, String table, String columnToCheck) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);

            // getCount guards moveToFirst, so an empty result goes straight to return false
            // without reading a row.
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();

                do {
                    // Read by the column label "name" rather than by position, since table_info's
                    // first column is the column id.
                    String name = cursor.getString(cursor.getColumnIndex("name"));

                    if (name != null && name.equals(columnToCheck)) {
                        return true;
                    }
                } while (cursor.moveToNext());
            }

            // Reached when the scan ends without a match.
            return false;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        } finally {
            // Runs on every exit, including the early return true inside the loop.
            closeCursor(cursor);
        }

        // Reached only through the catch block, so a failed query is reported the same way as a
        // missing column.
        return false;
    }

    /**
     * Applies one numbered step per version from oldVersion + 1 to newVersion. Example, stored 74
     * and target 76: toVersion starts at 74, the switch sees 75 and runs upgradeToVersion75, then
     * sees 76 and runs upgradeToVersion76, and the loop ends once toVersion equals 76. All steps
     * share one transaction, so a failing step also undoes those that succeeded before it and the
     * file keeps its old schema and version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, String.format("Atualizando database da versão %d para %d", oldVersion, newVersion));

        // Garante que só atualize se a versão nova for maior que a atual
        if (newVersion > oldVersion) {
            // One transaction spans every step; nothing is committed until
            // setTransactionSuccessful has been called and endTransaction runs.
            db.beginTransaction();

            // Turns false when a step reports failure; both the loop condition and the break below
            // stop on it.
            boolean updated = true;
            // Records whether step 18 created TabPrecoProd in this same run, so step 21 can tell
            // whether MNPRODUTO still has to be added.
            boolean updatedVersion18 = false;
            // The counter is advanced in the switch expression, not in the for header, so the
            // first step run is oldVersion + 1 and the last is newVersion.
            for (int toVersion = oldVersion; toVersion < newVersion && updated; ) {
                switch (++toVersion) {
                    case 2: {
                        updated = upgradeToVersion2(db);
                        break;
                    }
                    case 3: {
                        updated = upgradeToVersion3(db);
                        break;
                    }
                    case 4: {
                        updated = upgradeToVersion4(db);
                        break;
                    }
                    case 5: {
                        updated = upgradeToVersion5(db);
                        break;
                    }
                    case 6: {
                        updated = upgradeToVersion6(db);
                        break;
                    }
                    case 7: {
                        updated = upgradeToVersion7(db);
                        break;
                    }
                    case 8: {
                        updated = upgradeToVersion8(db);
                        break;
                    }
                    case 9: {
                        updated = upgradeToVersion9(db);
                        break;
                    }
                    case 10: {
                        updated = upgradeToVersion10(db);
                        break;
                    }
                    case 11: {
                        updated = upgradeToVersion11(db);
                        break;
                    }
                    case 12: {
                        updated = upgradeToVersion12(db);
                        break;
                    }
                    case 13: {
                        updated = upgradeToVersion13(db);
                        break;
                    }
                    case 14: {
                        updated = upgradeToVersion14(db);
                        break;
                    }
                    // There is no case 15: going from 14 to 15 matches nothing, updated stays true
                    // and the walk moves on to 16.
                    case 16: {
                        updated = upgradeToVersion16(db);
                        break;
                    }
                    case 17: {
                        updated = upgradeToVersion17(db);
                        break;
                    }
                    case 18: {
                        updated = upgradeToVersion18(db);
                        // Only a successful step 18 sets the flag; a failed one ends the loop
                        // before step 21 is reached anyway.
                        updatedVersion18 = updated;
                        break;
                    }
                    case 19: {
                        updated = upgradeToVersion19(db);
                        break;
                    }
                    case 20: {
                        updated = upgradeToVersion20(db);
                        break;
                    }
                    case 21: {
                        // Step 21 skips its ALTER TABLE when step 18 ran earlier in this pass.
                        updated = upgradeToVersion21(db, updatedVersion18);
                        break;
                    }
                    case 22: {
                        updated = upgradeToVersion22(db);
                        break;
                    }
                    case 23: {
                        updated = upgradeToVersion23(db);
                        break;
                    }
                    case 24: {
                        // Step 24 needs the starting version to decide whether Ncmaliq existed
                        // before this run.
                        updated = upgradeToVersion24(db, oldVersion);
                        break;
                    }
                    case 25: {
                        updated = upgradeToVersion25(db);
                        break;
                    }
                    case 26: {
                        updated = upgradeToVersion26(db);
                        break;
                    }
                    case 27: {
                        updated = upgradeToVersion27(db);
                        break;
                    }
                    case 28: {
                        updated = upgradeToVersion28(db);
                        break;
                    }
                    case 29: {
                        updated = upgradeToVersion29(db);
                        break;
                    }
                    case 30: {
                        updated = upgradeToVersion30(db);
                        break;
                    }
                    case 31: {
                        updated = upgradeToVersion31(db);
                        break;
                    }
                    case 32: {
                        updated = upgradeToVersion32(db);
                        break;
                    }
                    case 33: {
                        updated = upgradeToVersion33(db);
                        break;
                    }
                    case 34: {
                        updated = upgradeToVersion34(db);
                        break;
                    }
                    case 35: {
                        updated = upgradeToVersion35(db);
                        break;
                    }
                    case 36: {
                        updated = upgradeToVersion36(db);
                        break;
                    }
                    case 37: {
                        updated = upgradeToVersion37(db);
                        break;
                    }
                    case 38: {
                        updated = upgradeToVersion38(db);
                        break;
                    }
                    case 39: {
                        updated = upgradeToVersion39(db);
                        break;
                    }
                    case 40: {
                        updated = upgradeToVersion40(db);
                        break;
                    }
                    case 41: {
                        updated = upgradeToVersion41(db);
                        break;
                    }
                    case 42: {
                        updated = upgradeToVersion42(db);
                        break;
                    }
                    case 43: {
                        updated = upgradeToVersion43(db);
                        break;
                    }
                    case 44: {
                        updated = upgradeToVersion44(db);
                        break;
                    }
                    case 45: {
                        updated = upgradeToVersion45(db);
                        break;
                    }
                    case 46: {
                        updated = upgradeToVersion46(db);
                        break;
                    }
                    case 47: {
                        updated = upgradeToVersion47(db);
                        break;
                    }
                    case 48: {
                        updated = upgradeToVersion48(db);
                        break;
                    }
                    case 49: {
                        // oldVersion is passed here, but step 49 does not read it.
                        updated = upgradeToVersion49(db, oldVersion);
                        break;
                    }
                    case 50: {
                        updated = upgradeToVersion50(db);
                        break;
                    }
                    case 51: {
                        updated = upgradeToVersion51(db);
                        break;
                    }
                    case 52: {
                        updated = upgradeToVersion52(db);
                        break;
                    }
                    case 53: {
                        updated = upgradeToVersion53(db);
                        break;
                    }
                    case 54: {
                        updated = upgradeToVersion54(db);
                        break;
                    }
                    case 55: {
                        updated = upgradeToVersion55(db);
                        break;
                    }
                    case 56: {
                        updated = upgradeToVersion56(db);
                        break;
                    }
                    case 57: {
                        updated = upgradeToVersion57(db);
                        break;
                    }
                    case 58: {
                        updated = upgradeToVersion58(db);
                        break;
                    }
                    case 59: {
                        updated = upgradeToVersion59(db);
                        break;
                    }
                    case 60: {
                        updated = upgradeToVersion60(db);
                        break;
                    }
                    case 61: {
                        updated = upgradeToVersion61(db);
                        break;
                    }
                    case 62: {
                        // Steps 62 to 64 are spelled upgrate; the switch calls them under that
                        // name.
                        updated = upgrateToVersion62(db);
                        break;
                    }
                    case 63: {
                        updated = upgrateToVersion63(db);
                        break;
                    }
                    case 64: {
                        updated = upgrateToVersion64(db);
                        break;
                    }
                    case 65: {
                        updated = upgradeToVersion65(db);
                        break;
                    }
                    case 66: {
                        updated = upgradeToVersion66(db);
                        break;
                    }
                    case 67: {
                        updated = upgradeToVersion67(db);
                        break;
                    }
                    case 68: {
                        updated = upgradeToVersion68(db);
                        break;
                    }
                    case 69: {
                        updated = upgradeToVersion69(db);
                        break;
                    }
                    case 70: {
                        updated = upgradeToVersion70(db);
                        break;
                    }
                    case 71: {
                        updated = upgradeToVersion71(db);
                        break;
                    }case 72: {
                        updated = upgradeToVersion72(db);
                        break;
                    }
                    case 73: {
                        updated = upgradeToVersion73(db);
                        break;
                    }
                    case 74: {
                        updated = upgradeToVersion74(db);
                        break;
                    }
                    case 75: {
                        updated = upgradeToVersion75(db);
                        break;
                    }
                    case 76: {
                        updated = upgradeToVersion76(db);
                        break;
                    }
                }

                // A failed step is logged and the loop exits at once, so no later step runs.
                if (!updated) {
                    Log.d(TAG, "Error ao atualizar o database, revertendo as alterações!");
                    break;
                }
            }

            // The transaction is marked successful only when every step returned true; otherwise
            // endTransaction rolls back all of them, including the ones that had succeeded.
            if (updated) {
                Log.d(TAG, "Database atualizado com sucesso!");
                db.setTransactionSuccessful();
            }

            // Commits or rolls back depending on whether setTransactionSuccessful was reached.
            db.endTransaction();

            // Thrown after endTransaction, so the rollback has already happened; the message
            // carries both version numbers.
            if (!updated) {
                throw new SQLiteException(String.format("Falha ao atualizar o database da versão %d para %d", oldVersion, newVersion));
            }
        } else {
            // When newVersion is not greater than oldVersion, the full creation script runs
            // against the existing file instead of any migration step.
            onCreate(db);
        }
    }

    /**
     * Drops TTHISTORICOPRODUTOCLIENTE and rebuilds it from HistoricoProdutoCliente.CRIAR_TABELA,
     * so all its rows are discarded. The drop has no IF EXISTS: if the table is absent execSQL
     * throws, this step returns false and the whole upgrade rolls back.
     */
    private boolean upgradeToVersion76( SQLiteDatabase db){
        boolean updated = true;

        try {

            db.execSQL( String.format( "DROP TABLE %s", "TTHISTORICOPRODUTOCLIENTE" ) );
            db.execSQL( HistoricoProdutoCliente.CRIAR_TABELA );

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Creates the RamoAtividade table, links clients to it through a new column, then repairs
     * payment terms. The closing UPDATE matches a client when CDCONDPGTO is NULL or 0, or when
     * NRPRAZOMEDIO is NULL, and sets CDCONDPGTO 1 and NRPRAZOMEDIO 0. A client with CDCONDPGTO 5
     * and NRPRAZOMEDIO NULL is therefore reset to 1 and 0 as well.
     */
    private boolean upgradeToVersion75( SQLiteDatabase db){
        boolean updated = true;

        try {
            // Created before the column that references it, so the REFERENCES clause below names a
            // table that is present.
            db.execSQL( RamoAtividade.CRIAR_TABELA );
            if( !columnExistsInTable( db, Cliente.TABELA, Cliente.CDRAMOATIVIDADE ) ) {
                // SQLite allows ADD COLUMN with REFERENCES here because the column has no default,
                // so every existing client starts with NULL.
                db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER REFERENCES %s(%s)",
                        Cliente.TABELA, Cliente.CDRAMOATIVIDADE, RamoAtividade.TABELA, RamoAtividade.CD ) );
            }

            //CORRIGINDO A CONDIÇÃO DE PAGAMENTO DOS CLIENTES SEM CONDIÇÃO OU PRAZO
            db.execSQL( String.format( "UPDATE %s SET %s = 1, %s = 0 WHERE %s is NULL or %s = 0 or %s is null",
                    Cliente.TABELA, Cliente.CDCONDPGTO, Cliente.NRPRAZOMEDIO, Cliente.CDCONDPGTO, Cliente.CDCONDPGTO, Cliente.NRPRAZOMEDIO ) );

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * FGCNPJOBRIGATORIO gets DEFAULT 1, so existing AdmData rows read 1 without a separate update.
     * As in every guarded step, a column that is already there is left alone and the step still
     * succeeds.
     */
    private boolean upgradeToVersion74( SQLiteDatabase db){
        boolean updated = true;

        try {

            if( !columnExistsInTable( db, AdmData.TABELA, AdmData.FGCNPJOBRIGATORIO ) ) {
                db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 1",
                        AdmData.TABELA, AdmData.FGCNPJOBRIGATORIO ) );
            }

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Rebuilds ProdCustoDesp from nothing: no rows are copied, so its data is lost. SQLite drops a
     * table's triggers and indexes together with it, which is why both FK triggers and the
     * composite index run again right after CRIAR_TABELA. The DROP has no IF EXISTS, so a missing
     * table fails the step.
     */
    private boolean upgradeToVersion73( SQLiteDatabase db){
        boolean updated = true;

        try {

            db.execSQL( String.format( "DROP TABLE %s;", ProdCustoDesp.TABELA ) );
            db.execSQL( ProdCustoDesp.CRIAR_TABELA );
            db.execSQL( ProdCustoDesp.TRIGGER_CDEMPRESA_FK );
            db.execSQL( ProdCustoDesp.TRIGGER_CDPRODUTO_FK );
            db.execSQL( ProdCustoDesp.INDEX_COMPOSITE );

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Only creates the HistContCli table; there is no data migration in this step.
     */
    private boolean upgradeToVersion72( SQLiteDatabase db){
        boolean updated = true;

        try {
            db.execSQL( HistContCli.CRIAR_TABELA );
        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * FGFIXARTABELAVENDA defaults to 0 on existing rows. CDTABPRECOSUB is added without a default
     * and references TabPrecoSub.CODIGO, so every payment condition starts with NULL there.
     */
    private boolean upgradeToVersion71( SQLiteDatabase db){
        boolean updated = true;

        try {

            if( !columnExistsInTable( db, AdmData.TABELA, AdmData.FGFIXARTABELAVENDA ) ) {
                db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0",
                        AdmData.TABELA, AdmData.FGFIXARTABELAVENDA ) );
            }

            // Same REFERENCES-without-default form as step 75, which SQLite accepts for ADD
            // COLUMN.
            if( !columnExistsInTable( db, CondicaoPgto.TABELA, CondicaoPgto.CDTABPRECOSUB ) ) {
                db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER REFERENCES %s(%s)",
                        CondicaoPgto.TABELA, CondicaoPgto.CDTABPRECOSUB, TabPrecoSub.TABELA, TabPrecoSub.CODIGO ) );
            }

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Adds three TEXT columns for the HTTP settings and the FGUTILIZAHTTP flag with default 0,
     * each only when missing.
     */
    private boolean upgradeToVersion70( SQLiteDatabase db){
        boolean updated = true;

        try {

            String[] fieldsHTTP = {
                    AdmData.HTTPUID,
                    AdmData.HTTPDIR,
                    AdmData.HTTPURL
            };

            // HTTPURL gets AdmData.DEFAULT_URL as its default and the other two an empty string.
            // For HTTPUID the statement ends in TEXT DEFAULT followed by two double quotes with
            // nothing between them.
            for( String field : fieldsHTTP ) {
                if( !columnExistsInTable( db, AdmData.TABELA, field ) ) {
                    String defaultValue = field.equals( AdmData.HTTPURL ) ? AdmData.DEFAULT_URL : "";
                    db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT \"%s\"",
                            AdmData.TABELA, field, defaultValue ) );
                }
            }

            // Added after the text fields; existing rows read 0.
            if( !columnExistsInTable( db, AdmData.TABELA, AdmData.FGUTILIZAHTTP ) ) {
                db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0",
                        AdmData.TABELA, AdmData.FGUTILIZAHTTP ) );
            }

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * FGRESTRITO defaults to 1, so every existing price sub-table starts with the flag set.
     */
    private boolean upgradeToVersion69( SQLiteDatabase db){
        boolean updated = true;

        try {

            if( !columnExistsInTable( db, TabPrecoSub.TABELA, TabPrecoSub.FGRESTRITO ) ) {
                db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 1",
                        TabPrecoSub.TABELA, TabPrecoSub.FGRESTRITO ) );
            }

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * VLCREDITO is NUMERIC(18,8) with default 0, so existing clients read 0 rather than NULL.
     */
    private boolean upgradeToVersion68( SQLiteDatabase db){
        boolean updated = true;

        try {

            if( !columnExistsInTable( db, Cliente.TABELA, Cliente.VLCREDITO ) ) {
                db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s NUMERIC(18,8) DEFAULT 0",
                        Cliente.TABELA, Cliente.VLCREDITO ) );
            }

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Reruns step 65 and ignores its boolean: step 65 catches its own errors, so a failure there
     * is only logged and this step still creates HistoricoProdutoCliente. Because step 65 checks
     * for VLSALDOFLEXMIN first, the rerun changes nothing when the column was added already.
     */
    private boolean upgradeToVersion67( SQLiteDatabase db){
        boolean updated = true;

        try {
            upgradeToVersion65( db );

            db.execSQL( HistoricoProdutoCliente.CRIAR_TABELA );
        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Rebuilds the boleto table only when it still has a column named NRPARCELAINTEGER; otherwise
     * the step does nothing and returns true. The rebuild copies every row into a fresh table
     * built from Boleto.CRIAR_TABELA, moving NRPARCELAINTEGER's values into NRPARCELA, then drops
     * the old table and renames the copy into its place.
     */
    private boolean upgradeToVersion66( SQLiteDatabase db){
        boolean updated = true;

        try {

            if( columnExistsInTable( db, Boleto.TABELA, "NRPARCELAINTEGER" ) ) {

                // The temporary DDL is CRIAR_TABELA with every occurrence of Boleto.TABELA swapped
                // for BOLETOTEMPTABLE, since String.replace is not limited to the first match.
                db.execSQL( Boleto.CRIAR_TABELA.replace( Boleto.TABELA, "BOLETOTEMPTABLE" ) );

                // INSERT INTO without a column list fills columns by position, so the new table
                // must have exactly these 25 columns in this order, or SQLite rejects the insert.
                // The aliased NRPARCELAINTEGER fills the fifteenth slot. An old NRPARCELA column,
                // if any, is not read.
                db.execSQL( String.format( "INSERT INTO %s SELECT %s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s FROM %s",
                        "BOLETOTEMPTABLE",
                        Boleto.CDBOLETO,
                        Boleto.CD,
                        Boleto.CDVENDEDOR,
                        Boleto.CDPEDIDO,
                        Boleto.NRCONTABANCO,
                        Boleto.FGSTATUS,
                        Boleto.IDPEDIDO,
                        Boleto.CDCONTAREC,
                        Boleto.IDCONTAREC,
                        Boleto.DTEMISSAO,
                        Boleto.DTVENCIMENTO,
                        Boleto.MNVALOR,
                        Boleto.MNJURODIA,
                        Boleto.MNMULTA,
                        "NRPARCELAINTEGER AS " + Boleto.NRPARCELA,
                        Boleto.IDNOSSONUMERO,
                        Boleto.IDNOSSONUMEROSF,
                        Boleto.NRNOSSONUMERO,
                        Boleto.IDCEDENTE,
                        Boleto.NMBARCODE,
                        Boleto.NMLINHADIGITAVEL,
                        Boleto.NMPAGADOR,
                        Boleto.IDCNPJPAGADOR,
                        Boleto.CDCONTABANCARIA,
                        Boleto.DATA_ATUALIZACAO,
                        Boleto.TABELA ) );

                // Dropping the original first frees its name for the rename below.
                db.execSQL( String.format( "DROP TABLE %s", Boleto.TABELA ) );
                // The capital %S upper-cases its argument, so the renamed table takes the
                // upper-case form of Boleto.TABELA.
                db.execSQL( String.format( "ALTER TABLE %s RENAME TO %S", "BOLETOTEMPTABLE", Boleto.TABELA ) );

            }

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * VLSALDOFLEXMIN is NUMERIC(14,6) with default 0. Step 67 calls this method again, and the
     * column check makes that second call a no-op.
     */
    private boolean upgradeToVersion65( SQLiteDatabase db){
        boolean updated = true;

        try {

            if( !columnExistsInTable( db, Vendedor.TABELA, Vendedor.VLSALDOFLEXMIN ) ) {
                db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s NUMERIC(14,6) DEFAULT 0",
                        Vendedor.TABELA, Vendedor.VLSALDOFLEXMIN ) );
            }

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Adds columns to Produto, ProdCustoDesp, PedidoProd and TTEMPRESA, each only when missing,
     * then creates the DescFlexProduto trigger that onCreate also installs. DTATIVACAO is a DATE
     * without a default, so existing products read NULL; the other four default to 0. The trigger
     * statement has no guard, so an error there makes the whole step return false.
     */
    private boolean upgrateToVersion64( SQLiteDatabase db){
        boolean updated = true;

        try {

            if( !columnExistsInTable( db, Produto.TABELA, Produto.DTATIVACAO ) ) {
                db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s DATE",
                        Produto.TABELA, Produto.DTATIVACAO ) );
            }

            if( !columnExistsInTable( db, Produto.TABELA, Produto.FGATUALIZOU ) ) {
                db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0",
                        Produto.TABELA, Produto.FGATUALIZOU ) );
            }

            if( !columnExistsInTable( db, ProdCustoDesp.TABELA, ProdCustoDesp.FGATUALIZOUPRECO ) ) {
                db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0",
                        ProdCustoDesp.TABELA, ProdCustoDesp.FGATUALIZOUPRECO ) );
            }

            if( !columnExistsInTable( db, PedidoProd.TABELA, PedidoProd.VLBASEFLEX ) ) {
                db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s DECIMAL(12,4) DEFAULT 0",
                        PedidoProd.TABELA, PedidoProd.VLBASEFLEX ) );
            }

            // TTEMPRESA and its columns are named by literal strings here, as in several other
            // steps, not through constants.
            if( !columnExistsInTable( db, "TTEMPRESA", "FGBASEFLEX" ) ) {
                db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0",
                        "TTEMPRESA", "FGBASEFLEX" ) );
            }

            // Runs after all of this step's column additions.
            db.execSQL( DescFlexProduto.CRIAR_TRIGGER_REAJUSTA_FLEX );

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * QTMAXVENDA defaults to 0 on existing products.
     */
    private boolean upgrateToVersion63( SQLiteDatabase db){
        boolean updated = true;

        try {

            if( !columnExistsInTable( db, Produto.TABELA, Produto.QTMAXVENDA ) ) {
                db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0",
                        Produto.TABELA, Produto.QTMAXVENDA ) );
            }

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Step 61 creates PalavrasChave2 earlier in the same walk; the check adds FGSELECIONADO only
     * when that table does not already have it.
     */
    private boolean upgrateToVersion62( SQLiteDatabase db){
        boolean updated = true;

        try {

            if( !columnExistsInTable( db, PalavrasChave2.TABELA, PalavrasChave2.FGSELECIONADO ) ) {
                db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0",
                        PalavrasChave2.TABELA, PalavrasChave2.FGSELECIONADO ) );
            }

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * FGPALAVRASCHAVE has no default, so existing rows read NULL until written. The two keyword
     * tables are created after the column is handled.
     */
    private boolean upgradeToVersion61( SQLiteDatabase db){
        boolean updated = true;

        try {

            if( !columnExistsInTable( db, AdmData.TABELA, AdmData.FGPALAVRASCHAVE ) ) {
                db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER",
                        AdmData.TABELA, AdmData.FGPALAVRASCHAVE ) );
            }

            db.execSQL( PalavrasChave2.CRIAR_TABELA );
            db.execSQL( ProdutoPalavraChave2.CRIAR_TABELA );

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Repeats the two Pedido ERP columns step 54 adds; the checks make this a no-op when they
     * already exist.
     */
    private boolean upgradeToVersion60( SQLiteDatabase db){
        boolean updated = true;

        try {

            if( !columnExistsInTable( db, Pedido.TABELA, Pedido.CDCLIENTEERP ) ) {
                db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER",
                        Pedido.TABELA, Pedido.CDCLIENTEERP ) );
            }

            if( !columnExistsInTable( db, Pedido.TABELA, Pedido.CDENDERECOERP ) ) {
                db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER",
                        Pedido.TABELA, Pedido.CDENDERECOERP ) );
            }

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * IDCLIENTEFANTASIA is TEXT with no default, so existing orders read NULL.
     */
    private boolean upgradeToVersion59( SQLiteDatabase db){
        boolean updated = true;

        try {

            if( !columnExistsInTable( db, Pedido.TABELA, Pedido.IDCLIENTEFANTASIA ) ) {
                db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s TEXT",
                        Pedido.TABELA, Pedido.IDCLIENTEFANTASIA ) );
            }

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Same guarded column as step 56, so on a walk through both steps only the first one adds
     * NRPARCELA.
     */
    private boolean upgradeToVersion58( SQLiteDatabase db){
        boolean updated = true;

        try {

            if( !columnExistsInTable( db, Boleto.TABELA, Boleto.NRPARCELA ) ) {
                db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER",
                        Boleto.TABELA, Boleto.NRPARCELA ) );
            }

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Both columns are NUMERIC(12, 4) without a default, so existing orders read NULL.
     */
    private boolean upgradeToVersion57( SQLiteDatabase db){
        boolean updated = true;

        try {

            if( !columnExistsInTable( db, Pedido.TABELA, Pedido.MNBONIFICACAO ) ) {
                db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s NUMERIC(12, 4)",
                        Pedido.TABELA, Pedido.MNBONIFICACAO ) );
            }

            if( !columnExistsInTable( db, Pedido.TABELA, Pedido.PCBONIFICACAO ) ) {
                db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s NUMERIC(12, 4)",
                        Pedido.TABELA, Pedido.PCBONIFICACAO ) );
            }

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Adds NRPARCELA to the boleto table when missing; step 58 repeats the same check.
     */
    private boolean upgradeToVersion56( SQLiteDatabase db){
        boolean updated = true;

        try {

            if( !columnExistsInTable( db, Boleto.TABELA, Boleto.NRPARCELA ) ) {
                db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER",
                        Boleto.TABELA, Boleto.NRPARCELA ) );
            }

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Adds seven TTEMPRESA columns by literal name, each only when missing; none has a default, so
     * existing rows read NULL.
     */
    private boolean upgradeToVersion55( SQLiteDatabase db){
        boolean updated = true;

        try {

            if( !columnExistsInTable( db, "TTEMPRESA", "PCSIMPLES" ) ) {
                db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s NUMERIC (5, 2)",
                        "TTEMPRESA", "PCSIMPLES" ) );
            }

            if( !columnExistsInTable( db, "TTEMPRESA", "FGAMBIENTE" ) ) {
                db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER",
                        "TTEMPRESA", "FGAMBIENTE" ) );
            }

            if( !columnExistsInTable( db, "TTEMPRESA", "NMCHAVEAPINFEMAIL" ) ) {
                db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s TEXT",
                        "TTEMPRESA", "NMCHAVEAPINFEMAIL" ) );
            }

            if( !columnExistsInTable( db, "TTEMPRESA", "CDSERIE" ) ) {
                db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER",
                        "TTEMPRESA", "CDSERIE" ) );
            }

            if( !columnExistsInTable( db, "TTEMPRESA", "CDBOLETOWS" ) ) {
                db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER",
                        "TTEMPRESA", "CDBOLETOWS" ) );
            }

            if( !columnExistsInTable( db, "TTEMPRESA", "NMBOLETOWSSECRET" ) ) {
                db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s TEXT",
                        "TTEMPRESA", "NMBOLETOWSSECRET" ) );
            }

            if( !columnExistsInTable( db, "TTEMPRESA", "NMBOLETOWSACCESSTOKEN" ) ) {
                db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s TEXT",
                        "TTEMPRESA", "NMBOLETOWSACCESSTOKEN" ) );
            }

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Builds each statement by concatenation instead of String.format. The two Pedido ERP columns
     * added here are checked again in step 60.
     */
    private boolean upgradeToVersion54( SQLiteDatabase db){
        boolean updated = true;

        try {

            if( !columnExistsInTable( db, TipoPedido.TABELA, TipoPedido.IDCFOPINTERNA ) ) {
                db.execSQL( "ALTER TABLE " + TipoPedido.TABELA + " ADD COLUMN " + TipoPedido.IDCFOPINTERNA + " TEXT" );
            }

            if( !columnExistsInTable( db, TipoPedido.TABELA, TipoPedido.IDCFOPEXTERNA ) ) {
                db.execSQL( "ALTER TABLE " + TipoPedido.TABELA + " ADD COLUMN " + TipoPedido.IDCFOPEXTERNA + " TEXT" );
            }

            if( !columnExistsInTable( db, Cliente.TABELA, Cliente.CDTIPOPEDIDO ) ) {
                db.execSQL( "ALTER TABLE " + Cliente.TABELA + " ADD COLUMN " + Cliente.CDTIPOPEDIDO + " INTEGER" );
            }

            if( !columnExistsInTable( db, Pedido.TABELA, Pedido.CDCLIENTEERP ) ) {
                db.execSQL( "ALTER TABLE " + Pedido.TABELA + " ADD COLUMN " + Pedido.CDCLIENTEERP + " INTEGER" );
            }

            if( !columnExistsInTable( db, Pedido.TABELA, Pedido.CDENDERECOERP ) ) {
                db.execSQL( "ALTER TABLE " + Pedido.TABELA + " ADD COLUMN " + Pedido.CDENDERECOERP + " INTEGER" );
            }

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Extends TTEMPRESA with address and contact columns, recreates the NF-e tables, and adds
     * NMARQLOGO to the printer table.
     */
    private boolean upgradeToVersion53( SQLiteDatabase db){
        boolean updated = true;

        try {

            // Adicionado endereço da empresa
            if( !columnExistsInTable( db, "TTEMPRESA", "CDCIDADE" ) ) {
                // Each TTEMPRESA column below is added only when missing and has no default.
                db.execSQL( "ALTER TABLE TTEMPRESA ADD COLUMN CDCIDADE INTEGER" );
            }
            if( !columnExistsInTable( db, "TTEMPRESA", "NMENDERECO" ) ) {
                db.execSQL( "ALTER TABLE TTEMPRESA ADD COLUMN NMENDERECO TEXT" );
            }
            if( !columnExistsInTable( db, "TTEMPRESA", "NRNUMERO" ) ) {
                db.execSQL( "ALTER TABLE TTEMPRESA ADD COLUMN NRNUMERO INTEGER" );
            }
            if( !columnExistsInTable( db, "TTEMPRESA", "DSCOMPLEMENTO" ) ) {
                db.execSQL( "ALTER TABLE TTEMPRESA ADD COLUMN DSCOMPLEMENTO TEXT" );
            }
            if( !columnExistsInTable( db, "TTEMPRESA", "NMBAIRRO" ) ) {
                db.execSQL( "ALTER TABLE TTEMPRESA ADD COLUMN NMBAIRRO TEXT" );
            }
            if( !columnExistsInTable( db, "TTEMPRESA", "IDCEP" ) ) {
                db.execSQL( "ALTER TABLE TTEMPRESA ADD COLUMN IDCEP TEXT" );
            }
            if( !columnExistsInTable( db, "TTEMPRESA", "IDFONE" ) ) {
                db.execSQL( "ALTER TABLE TTEMPRESA ADD COLUMN IDFONE TEXT" );
            }
            if( !columnExistsInTable( db, "TTEMPRESA", "IDINSCEST" ) ) {
                db.execSQL( "ALTER TABLE TTEMPRESA ADD COLUMN IDINSCEST TEXT" );
            }
            if( !columnExistsInTable( db, "TTEMPRESA", "NMSITE" ) ) {
                db.execSQL( "ALTER TABLE TTEMPRESA ADD COLUMN NMSITE TEXT" );
            }
            if( !columnExistsInTable( db, "TTEMPRESA", "NMEMAIL" ) ) {
                db.execSQL( "ALTER TABLE TTEMPRESA ADD COLUMN NMEMAIL TEXT" );
            }
            if( !columnExistsInTable( db, "TTEMPRESA", "IDCNAE" ) ) {
                db.execSQL( "ALTER TABLE TTEMPRESA ADD COLUMN IDCNAE TEXT" );
            }

            // Recriando as tabelas de NF-e
            db.execSQL( NFeMail.CRIAR_TABELA );
            // NFeProduto is dropped before NFePedido and both are created again in the opposite
            // order. IF EXISTS keeps a missing table from failing the step. Every stored NF-e row
            // is discarded; nothing is copied back.
            db.execSQL( "DROP TABLE IF EXISTS " + NFeProduto.TABELA );
            db.execSQL( "DROP TABLE IF EXISTS " + NFePedido.TABELA );
            db.execSQL( NFePedido.CRIAR_TABELA );
            db.execSQL( NFeProduto.CRIAR_TABELA );
            db.execSQL( NFeDuplicada.CRIAR_TABELA );

            // Created once NFePedido, NFeProduto and NFeDuplicada all exist again.
            db.execSQL( NFePedido.TRIGGER_DELETE_NFEFATURA_ON_CDNFEPEDIDO );

            // Adicionado NMARQLOGO no ImpressorasBean
            if( !columnExistsInTable( db, ImpressorasBean.TABELA, ImpressorasBean.NMARQLOGO ) ) {
                // Printer table column, added last and only when missing.
                db.execSQL( "ALTER TABLE " + ImpressorasBean.TABELA + " ADD COLUMN " + ImpressorasBean.NMARQLOGO + " TEXT" );
            }
        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Drops and recreates the boleto table, so any stored boletos are lost; then creates
     * ContaBancaria and adds IDCNPJ to TTEMPRESA when missing.
     */
    private boolean upgradeToVersion52( SQLiteDatabase db){
        boolean updated = true;

        try {

            // IF EXISTS covers walks where step 26 dropped the table and nothing recreated it in
            // between.
            db.execSQL( "DROP TABLE IF EXISTS " + Boleto.TABELA );
            db.execSQL( Boleto.CRIAR_TABELA );
            db.execSQL( ContaBancaria.CRIAR_TABELA );

            if( !columnExistsInTable( db, "TTEMPRESA", "IDCNPJ" ) ) {
                db.execSQL( "ALTER TABLE TTEMPRESA ADD COLUMN IDCNPJ TEXT" );
            }

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Two TEXT columns on Pedido, each added only when missing.
     */
    private boolean upgradeToVersion51( SQLiteDatabase db){
        boolean updated = true;

        try {

            if( !columnExistsInTable( db, Pedido.TABELA, Pedido.IDAUTOCARDDEBT ) ) {
                db.execSQL( "ALTER TABLE " + Pedido.TABELA + " ADD COLUMN " + Pedido.IDAUTOCARDDEBT + " TEXT" );
            }

            if( !columnExistsInTable( db, Pedido.TABELA, Pedido.IDAUTOCARDCRED ) ) {
                db.execSQL( "ALTER TABLE " + Pedido.TABELA + " ADD COLUMN " + Pedido.IDAUTOCARDCRED + " TEXT" );
            }

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Creates PedidoLog; this step changes nothing else.
     */
    private boolean upgradeToVersion50( SQLiteDatabase db){
        boolean updated = true;

        try {

            db.execSQL(  PedidoLog.CRIAR_TABELA );

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Drops the PedidoProd delete trigger by a name built from PedidoProd.TABELA and
     * PedidoProd.CDPEDIDO, then adds FGEXCLUIDO with DEFAULT 2 to Pedido. On a walk through step
     * 47 that column already exists, because step 47's new TTPEDIDO includes it, so only the
     * trigger drop has an effect.
     */
    private boolean upgradeToVersion49( SQLiteDatabase db, int oldVersion){
        boolean updated = true;

        try {

            // IF EXISTS lets the step pass when that trigger was never created.
            db.execSQL( "DROP TRIGGER IF EXISTS " + "TRIGGER_DELETE_" + PedidoProd.TABELA + "_ON_" + PedidoProd.CDPEDIDO );

            if( !columnExistsInTable( db, Pedido.TABELA, Pedido.FGEXCLUIDO ) ) {
                db.execSQL( "ALTER TABLE " + Pedido.TABELA + " ADD COLUMN " + Pedido.FGEXCLUIDO + " INTEGER DEFAULT 2" );
            }

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Removes Endereco's city and state triggers, adds ERP-code columns to Cliente and Endereco,
     * creates their indexes and AUTOINCREMENT statements, and backfills each ERP code from the
     * local one. Example: client 37 gets CDCLIENTEERP 37, and its address 12 gets CDENDERECOERP 12
     * and CDCLIENTEERP 37. Finally TabPreco gains FGPERMITEUSOFLEX with default 1.
     */
    private boolean upgradeToVersion48( SQLiteDatabase db){
        boolean updated = true;

        try {

            // Removendo as triggers de cidade e estado do endereço
            db.execSQL( "DROP TRIGGER IF EXISTS " + Endereco.TABELA + "_CDCIDADE_FK" );

            // IF EXISTS on both drops keeps the step passing when either trigger is absent.
            db.execSQL( "DROP TRIGGER IF EXISTS " + Endereco.TABELA + "_CDESTADO_FK" );

            // Adicionado campos para armazenar valores ID do cliente ERP/Endereco ERP
            if( !columnExistsInTable( db, Cliente.TABELA, Cliente.CDCLIENTEERP ) ) {
                db.execSQL( "ALTER TABLE " + Cliente.TABELA + " ADD COLUMN " + Cliente.CDCLIENTEERP + " INTEGER" );
            }

            if( !columnExistsInTable( db, Endereco.TABELA, Endereco.CDENDERECOERP ) ) {
                db.execSQL( "ALTER TABLE " + Endereco.TABELA + " ADD COLUMN " + Endereco.CDENDERECOERP + " INTEGER" );
            }

            if( !columnExistsInTable( db, Endereco.TABELA, Endereco.CDCLIENTEERP ) ) {
                // Unlike the other two new columns, Endereco.CDCLIENTEERP defaults to 0; the
                // backfill below overwrites it with each address's client.
                db.execSQL( "ALTER TABLE " + Endereco.TABELA + " ADD COLUMN " + Endereco.CDCLIENTEERP + " INTEGER DEFAULT 0" );
            }

            // Indexes based in cd*ERP
            db.execSQL( Cliente.INDEX_UNIQUE_CDCLIENTEERP );
            db.execSQL( Endereco.INDEX_UNIQUE_CDENDERECOERP );

            // Same two statements onCreate runs, executed before the backfill loops.
            db.execSQL( Cliente.AUTOINCREMENT_CDCLIENTEERP_DESC );
            db.execSQL( Endereco.AUTOINCREMENT_CDENDERECOERP_DESC );

            // Atualizar valores normais de cd*ERP
            Cursor cursorCliente = db.query( Cliente.TABELA, new String[]{Cliente.CODIGO}, null, null, null, null, null );

            // Only the local code column is queried, so getInt(0) reads it; an empty table skips
            // the loop.
            if( cursorCliente.getCount() != 0 ) {
                cursorCliente.moveToFirst();

                do {
                    // A new bean per row carries only the ERP code set here; its ContentValues are
                    // written to the single row whose code matches.
                    Cliente cliente = new Cliente();
                    int cdcliente = cursorCliente.getInt( 0 );

                    cliente.setCdclienteerp( cdcliente );

                    // The WHERE clause splices the int straight into the SQL text.
                    db.update( Cliente.TABELA, cliente.getAsContentValues(), Cliente.CODIGO + "=" + cdcliente, null );
                } while( cursorCliente.moveToNext() );
            }
            closeCursor( cursorCliente );

            // Atualizar valores normais de cd*ERP
            Cursor cursorEndereco = db.query( Endereco.TABELA, new String[]{Endereco.CODIGO, Endereco.CDCLIENTE}, null, null, null, null, null );

            // Two columns are queried: position 0 is the address code and position 1 its client
            // code.
            if( cursorEndereco.getCount() != 0 ) {
                cursorEndereco.moveToFirst();

                do {
                    Endereco endereco = new Endereco();
                    int cdendereco = cursorEndereco.getInt( 0 );
                    int cdcliente = cursorEndereco.getInt( 1 );

                    endereco.setCdenderecoerp( cdendereco );
                    endereco.setCdclienteerp( cdcliente );

                    db.update( Endereco.TABELA, endereco.getAsContentValues(), Endereco.CODIGO + "=" + cdendereco, null );
                } while( cursorEndereco.moveToNext() );
            }
            closeCursor( cursorEndereco );

            // FGPERMITEUSOFLEX defaults to 1 for existing price tables.
            if( !columnExistsInTable( db, TabPreco.TABELA, TabPreco.FGPERMITEUSOFLEX ) ) {
                db.execSQL( "ALTER TABLE " + TabPreco.TABELA + " ADD COLUMN " + TabPreco.FGPERMITEUSOFLEX + " INTEGER DEFAULT 1" );
            }

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Rebuilds TTPEDIDO so that FGFORMAPAG leaves it and FGEXCLUIDO joins it, and moves the
     * payment form into PedidoFormaPgto. The old table is renamed, a new one is created from
     * literal DDL, and rows are copied by position: 37 listed columns plus the literal 2 for
     * FGEXCLUIDO, matching the 38 columns of the new table. FGFORMAPAG is copied into
     * PedidoFormaPgto, then the old table is dropped.
     */
    private boolean upgradeToVersion47( SQLiteDatabase db){
        boolean updated = true;

        try {

            // Renomeando a tabela TTPEDIDO
            db.execSQL( "ALTER TABLE " + Pedido.TABELA + " RENAME TO " + Pedido.TABELA + "OLD" );

            // Criando novamente a tabela TTPEDIDO com a nova estrutura
            db.execSQL( "CREATE TABLE IF NOT EXISTS TTPEDIDO (CDPEDIDO INTEGER PRIMARY KEY NOT NULL,CDPEDIDOERP INTEGER,CDTIPOPEDIDO INTEGER,FGVENDA INTEGER,FGPROCERP INTEGER,CDFECHAVENDA INTEGER,IDPEDIDO TEXT,IDPEDIDOERP TEXT,DTPEDIDO DATE,DTPREVENTREGA DATE,DTENTREGA DATE,MNPRODUTOS NUMERIC(12,4),VLDESCONTO NUMERIC(18,8),MNDESCONTO NUMERIC(12,4),MNDESCTROCA NUMERIC(12,4),DSOBSERVACAO TEXT,MNFRETE NUMERIC(12,4),MNTOTALPEDIDO NUMERIC(12,4),MNTOTPEDENTR NUMERIC(12,4),MNCOMISSAO NUMERIC(12,4),MNCREDFLEX NUMERIC(12,4),VLDESCONDPGTO NUMERIC(12,4),MNDESCONDPGTO NUMERIC(18,8),CDCONDPGTO INTEGER,CDVENDEDOR INTEGER,CDEMPRESA INTEGER,CDENDERECO INTEGER,CDCLIENTE INTEGER,CDVENDAPROVDESC INTEGER,MNICMSST NUMERIC(12,4),MNIPI NUMERIC(12,4),MNTOTALPEDIDOTRI NUMERIC(12,4),FGPEDIMPRESSO INTEGER,DTINSERT DATE,NMUSERINSERT TEXT,DTUPDATE DATE,FGTIPOFRETE INTEGER,FGEXCLUIDO INTEGER DEFAULT 2,FOREIGN KEY(CDCONDPGTO) REFERENCES TTCONDPGTO(CDCONDICAO),FOREIGN KEY(CDTIPOPEDIDO) REFERENCES TTTIPOPEDIDO(CDTIPOPEDIDO),FOREIGN KEY(CDVENDEDOR) REFERENCES TTVENDEDOR(CDVENDEDOR),FOREIGN KEY(CDCLIENTE) REFERENCES TTCLIENTE(CDCLIENTE),FOREIGN KEY(CDEMPRESA) REFERENCES TTEMPRESA(CDEMPRESA),FOREIGN KEY(CDFECHAVENDA) REFERENCES TTFECHAVENDA(CDFECHAVENDA),FOREIGN KEY(CDENDERECO) REFERENCES TTENDERECO(CDENDERECO));" );

            // Preenchendo valores com os dados existentes na TTPEDIDO
            db.execSQL( "INSERT INTO " + Pedido.TABELA + " SELECT CDPEDIDO, CDPEDIDOERP, CDTIPOPEDIDO, FGVENDA, FGPROCERP, CDFECHAVENDA, IDPEDIDO, IDPEDIDOERP, DTPEDIDO, DTPREVENTREGA, DTENTREGA, MNPRODUTOS, VLDESCONTO, MNDESCONTO, MNDESCTROCA, DSOBSERVACAO, MNFRETE, MNTOTALPEDIDO, MNTOTPEDENTR, MNCOMISSAO, MNCREDFLEX, VLDESCONDPGTO, MNDESCONDPGTO, CDCONDPGTO, CDVENDEDOR, CDEMPRESA, CDENDERECO, CDCLIENTE, CDVENDAPROVDESC, MNICMSST, MNIPI, MNTOTALPEDIDOTRI, FGPEDIMPRESSO, DTINSERT, NMUSERINSERT, DTUPDATE, FGTIPOFRETE, 2 FROM " + Pedido.TABELA + "OLD" );

            // Adiconado a nova tabela para forma de pagamento
            db.execSQL( PedidoFormaPgto.CRIAR_TABELA );
            // The FK trigger and the delete-on-Pedido trigger are created before the copy below,
            // so they exist as soon as PedidoFormaPgto does.
            db.execSQL( PedidoFormaPgto.TRIGGER_CDPEDIDO_FK );
            db.execSQL( PedidoFormaPgto.TRIGGER_DELETE_ON_PEDIDO );

            // Copiando a forma de pagamento da tabela antiga
            if( columnExistsInTable( db, PedidoFormaPgto.TABELA, PedidoFormaPgto.CDPEDIDO ) &&
                    columnExistsInTable( db, Pedido.TABELA + "OLD", "FGFORMAPAG" ) ) {
                // This copy reads the renamed table, so it must run before the drop that follows;
                // it is skipped unless both checked columns exist.
                db.execSQL( "INSERT INTO " + PedidoFormaPgto.TABELA + " ("+PedidoFormaPgto.CDPEDIDO+", "+PedidoFormaPgto.FGFORMAPAG+") " +
                        "SELECT CDPEDIDO, FGFORMAPAG FROM " + Pedido.TABELA + "OLD" );
            }

            // Removendo a tabela antiga TTPEDIDO
            db.execSQL( "DROP TABLE IF EXISTS " + Pedido.TABELA + "OLD" );

            // The rename moved Pedido's index and triggers to the OLD table and the drop removed
            // them; these four statements put them back on the new TTPEDIDO.
            db.execSQL( Pedido.INDEX );
            db.execSQL( Pedido.TRIGGER_CDEMPRESA_FK );
            db.execSQL( Pedido.TRIGGER_CDVENDEDOR_FK );
            db.execSQL( Pedido.TRIGGER_CDTIPOPEDIDO_FK );

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Drops ADMAIL if present; the step succeeds whether or not it existed.
     */
    private boolean upgradeToVersion46( SQLiteDatabase db){
        boolean updated = true;

        try {

            db.execSQL( "DROP TABLE IF EXISTS " + "ADMAIL;" );

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * DSOBSERVACAO is TEXT with no default.
     */
    private boolean upgradeToVersion45( SQLiteDatabase db){
        boolean updated = true;

        try {

            if( !columnExistsInTable( db, Cliente.TABELA, Cliente.DSOBSERVACAO ) ) {
                db.execSQL( "ALTER TABLE " + Cliente.TABELA + " ADD COLUMN " + Cliente.DSOBSERVACAO + " TEXT" );
            }

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Drops the Roteiro vendedor trigger again, as step 43 does; IF EXISTS makes the repeat
     * harmless. Then rebuilds TTPRODUTO, adds TabPreco.FGRESTRITOTABELA and PedidoProd.CDEMPRESA,
     * and replaces ProdCustoDesp's composite index.
     */
    private boolean upgradeToVersion44( SQLiteDatabase db){
        boolean updated = true;

        try {

            db.execSQL( "DROP TRIGGER IF EXISTS " + Roteiro.TABELA + "_CDVENDEDOR_FK" );

            // Recriando a TTPRODUTO com a nova estrutura
            db.execSQL( "ALTER TABLE " + Produto.TABELA + " RENAME TO " + Produto.TABELA + "OLD" );

            // The new TTPRODUTO has 27 columns and omits FGRESTRITOTABELA, so the product column
            // step 43 added is gone after this step; the same flag is added to TabPreco below.
            db.execSQL( "CREATE TABLE IF NOT EXISTS TTPRODUTO (CDPRODUTO INTEGER PRIMARY KEY NOT NULL,FGATIVO INTEGER,IDPRODUTO TEXT,NMPRODUTO TEXT,VLPESO NUMERIC(18,8),QTUNIDEMB NUMERIC(18,8),FGFRACIONADA INTEGER,FGCOMISSAO INTEGER,MNCUSTO NUMERIC(12,4),VLMARGEM NUMERIC(18,8),VLDESCONTO NUMERIC(18,8),VLCOMISSAO NUMERIC(18,8),QTVOLUME NUMERIC(18,8),QTESTOQUE NUMERIC(18,8),QTPENDENTE NUMERIC(18,8),NRORDEMAPRESENTA INTEGER,CDEMBALAGEM INTEGER,CDUNIDADE INTEGER,CDCLASSE INTEGER,CDFABRICANTE INTEGER,NMBARCODE TEXT,NMBARCODE2 TEXT,QTVOLVENDA NUMERIC(18,8),DTINSERT DATE,NMUSERINSERT TEXT,DTUPDATE DATE,CDNCM INTEGER,FOREIGN KEY(CDEMBALAGEM) REFERENCES TTUNIDADE(CDUNIDADE),FOREIGN KEY(CDUNIDADE) REFERENCES TTUNIDADE(CDUNIDADE),FOREIGN KEY(CDCLASSE) REFERENCES TTPRODUTOCLASS(CDCLASSE),FOREIGN KEY(CDFABRICANTE) REFERENCES TTFABRICANTE(CDFABRICANTE),FOREIGN KEY(CDNCM) REFERENCES TTNCM(CDNCM));" );

            // Copies by position; the SELECT must list the 27 columns in the DDL's order, or
            // SQLite rejects the insert.
            db.execSQL( "INSERT INTO " + Produto.TABELA + " SELECT CDPRODUTO, FGATIVO, IDPRODUTO, NMPRODUTO, VLPESO, QTUNIDEMB, FGFRACIONADA, FGCOMISSAO, MNCUSTO, VLMARGEM, VLDESCONTO, VLCOMISSAO, QTVOLUME, QTESTOQUE, QTPENDENTE, NRORDEMAPRESENTA, CDEMBALAGEM, CDUNIDADE, CDCLASSE, CDFABRICANTE, NMBARCODE, NMBARCODE2, QTVOLVENDA, DTINSERT, NMUSERINSERT, DTUPDATE, CDNCM FROM " + Produto.TABELA + "OLD" );

            // No IF EXISTS is needed here: the rename above just created this table.
            db.execSQL( "DROP TABLE " + Produto.TABELA + "OLD" );

            // Recreated because the index and triggers followed the table through the rename and
            // vanished with the dropped copy.
            db.execSQL( Produto.INDEX_UNIQUE );
            db.execSQL( Produto.INDEX_PRODUTO );
            db.execSQL( Produto.TRIGGER_CDCLASSE_FK );
            db.execSQL( Produto.TRIGGER_CDUNIDADE_FK );

            if( !columnExistsInTable( db, TabPreco.TABELA, TabPreco.FGRESTRITOTABELA ) ) {
                db.execSQL( "ALTER TABLE " + TabPreco.TABELA + " ADD COLUMN " + TabPreco.FGRESTRITOTABELA + " INTEGER DEFAULT 1" );
            }

            if( !columnExistsInTable( db, PedidoProd.TABELA, PedidoProd.CDEMPRESA ) ) {
                db.execSQL( "ALTER TABLE " + PedidoProd.TABELA + " ADD COLUMN " + PedidoProd.CDEMPRESA + " INTEGER" );
            }

            // Drops the index under the name step 21 gave it, then runs
            // ProdCustoDesp.INDEX_COMPOSITE.
            db.execSQL( "DROP INDEX IF EXISTS " + ProdCustoDesp.TABELA + "_INDEX_COMPOSITE" );
            db.execSQL( ProdCustoDesp.INDEX_COMPOSITE );

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Adds FGRESTRITOTABELA to products with DEFAULT 1, which step 44's rebuild removes again, and
     * drops the Roteiro vendedor trigger that step 12 created.
     */
    private boolean upgradeToVersion43( SQLiteDatabase db){
        boolean updated = true;

        try {

            if( !columnExistsInTable( db, Produto.TABELA, "FGRESTRITOTABELA" ) ) {
                db.execSQL( "ALTER TABLE " + Produto.TABELA + " ADD COLUMN FGRESTRITOTABELA INTEGER DEFAULT 1" );
            }

            db.execSQL( "DROP TRIGGER IF EXISTS " + Roteiro.TABELA + "_CDVENDEDOR_FK" );

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * FGTIPO on TabPreco, INTEGER with no default.
     */
    private boolean upgradeToVersion42( SQLiteDatabase db){
        boolean updated = true;

        try {

            if( !columnExistsInTable( db, TabPreco.TABELA, TabPreco.FGTIPO ) ) {
                db.execSQL( "ALTER TABLE " + TabPreco.TABELA + " ADD COLUMN " + TabPreco.FGTIPO + " INTEGER" );
            }

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Adds CDCONDPGTO to TipoPedido when missing and creates the StatusPv table.
     */
    private boolean upgradeToVersion41( SQLiteDatabase db){
        boolean updated = true;

        try {

            if( !columnExistsInTable( db, TipoPedido.TABELA, TipoPedido.CDCONDPGTO ) ) {
                db.execSQL( "ALTER TABLE " + TipoPedido.TABELA + " ADD COLUMN " + TipoPedido.CDCONDPGTO + " INTEGER" );
            }

            db.execSQL( StatusPv.CRIAR_TABELA );

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Both client columns are INTEGER with no default; column additions from this step upward all
     * check for the column first.
     */
    private boolean upgradeToVersion40( SQLiteDatabase db){
        boolean updated = true;

        try {

            if( !columnExistsInTable( db, Cliente.TABELA, Cliente.FGUSARTOLEMATR ) ) {
                db.execSQL( "ALTER TABLE " + Cliente.TABELA + " ADD COLUMN " + Cliente.FGUSARTOLEMATR + " INTEGER" );
            }

            if( !columnExistsInTable( db, Cliente.TABELA, Cliente.NRDIATOLERCTREC ) ) {
                db.execSQL( "ALTER TABLE " + Cliente.TABELA + " ADD COLUMN " + Cliente.NRDIATOLERCTREC + " INTEGER" );
            }

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * From here down, ADD COLUMN runs without an existence check: if the column is already present
     * SQLite raises a duplicate-column error, the step returns false and the whole upgrade rolls
     * back.
     */
    private boolean upgradeToVersion39( SQLiteDatabase db){
        boolean updated = true;

        try {

            db.execSQL( "ALTER TABLE " + TabPrecoSub.TABELA + " ADD COLUMN " + TabPrecoSub.VLMINVOL + " NUMERIC" );

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * DSOBSERVACAO on PedidoProd, TEXT with no default.
     */
    private boolean upgradeToVersion38( SQLiteDatabase db){
        boolean updated = true;

        try {

            db.execSQL( "ALTER TABLE " + PedidoProd.TABELA + " ADD COLUMN " + PedidoProd.DSOBSERVACAO + " TEXT" );

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * CDEMPRESA on ProdutoClasse, INTEGER with no default.
     */
    private boolean upgradeToVersion37( SQLiteDatabase db){
        boolean updated = true;

        try {

            db.execSQL( "ALTER TABLE " + ProdutoClasse.TABELA + " ADD COLUMN " + ProdutoClasse.CDEMPRESA + " INTEGER" );

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * CDTABELA on Vendedor, INTEGER with no default.
     */
    private boolean upgradeToVersion36( SQLiteDatabase db){
        boolean updated = true;

        try {

            db.execSQL( "ALTER TABLE " + Vendedor.TABELA + " ADD COLUMN " + Vendedor.CDTABELA + " INTEGER" );

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Builds the unique IDKEY index on ATPERSISTMAP, the table step 24 created, and adds
     * QTVOLVENDA to products.
     */
    private boolean upgradeToVersion35( SQLiteDatabase db){
        boolean updated = true;

        try {

            // A unique index can only be built when no two existing rows share an IDKEY; otherwise
            // this statement throws and the step fails.
            db.execSQL( "CREATE UNIQUE INDEX IF NOT EXISTS ATPERSISTMAP_INDEX_UNIQUE ON ATPERSISTMAP(IDKEY);" );

            db.execSQL( "ALTER TABLE " + Produto.TABELA + " ADD COLUMN " + Produto.QTVOLVENDA + " NUMERIC(18,8)" );

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * VLDESCMAXFLEX on Vendedor plus two barcode columns on Produto, all without defaults.
     */
    private boolean upgradeToVersion34( SQLiteDatabase db){
        boolean updated = true;

        try {

            db.execSQL( "ALTER TABLE " + Vendedor.TABELA + " ADD COLUMN " + Vendedor.VLDESCMAXFLEX + " NUMERIC" );

            db.execSQL( "ALTER TABLE " + Produto.TABELA + " ADD COLUMN " + Produto.NMBARCODE + " TEXT" );
            db.execSQL( "ALTER TABLE " + Produto.TABELA + " ADD COLUMN " + Produto.NMBARCODE2+ " TEXT" );

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Adds flex columns to TTEMPRESA, Vendedor, PedidoProd and Pedido, then creates the
     * DescFlexProduto table.
     */
    private boolean upgradeToVersion33( SQLiteDatabase db){
        boolean updated = true;

        try {

            // TTEMPRESA is named literally; neither column gets a default.
            db.execSQL( "ALTER TABLE TTEMPRESA ADD COLUMN FGUSAFLEX INTEGER" );
            db.execSQL( "ALTER TABLE TTEMPRESA ADD COLUMN VLDESCMAXFLEX NUMERIC" );

            db.execSQL( "ALTER TABLE " + Vendedor.TABELA + " ADD COLUMN " + Vendedor.MNCREDFLEX + " NUMERIC(12,4)" );

            db.execSQL( "ALTER TABLE " + PedidoProd.TABELA + " ADD COLUMN " + PedidoProd.MNUNITVENDAORIG + " NUMERIC(12,4)" );

            db.execSQL( "ALTER TABLE " + Pedido.TABELA + " ADD COLUMN " + Pedido.MNCREDFLEX + " NUMERIC(12,4)" );

            db.execSQL( DescFlexProduto.CRIAR_TABELA );

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Creates ProdPalavraChave; no other change.
     */
    private boolean upgradeToVersion32( SQLiteDatabase db){
        boolean updated = true;

        try {

            db.execSQL( ProdPalavraChave.CRIAR_TABELA );

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * NMEMAIL on Fabricante, TEXT with no default.
     */
    private boolean upgradeToVersion31( SQLiteDatabase db){
        boolean updated = true;

        try {

            db.execSQL( "ALTER TABLE " + Fabricante.TABELA + " ADD COLUMN " + Fabricante.NMEMAIL + " TEXT" );

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * MNIPITOTAL on PedidoProd, NUMERIC(12,4).
     */
    private boolean upgradeToVersion30( SQLiteDatabase db){
        boolean updated = true;

        try {

            db.execSQL( "ALTER TABLE " + PedidoProd.TABELA + " ADD COLUMN " + PedidoProd.MNIPITOTAL + " NUMERIC(12,4)" );

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * VLIPI and VLMVA on PedidoProd, both plain NUMERIC.
     */
    private boolean upgradeToVersion29( SQLiteDatabase db){
        boolean updated = true;

        try {

            db.execSQL( "ALTER TABLE " + PedidoProd.TABELA + " ADD COLUMN " + PedidoProd.VLIPI + " NUMERIC" );
            db.execSQL( "ALTER TABLE " + PedidoProd.TABELA + " ADD COLUMN " + PedidoProd.VLMVA + " NUMERIC" );

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * FGALTPEDIMP on TTEMPRESA by literal name.
     */
    private boolean upgradeToVersion28( SQLiteDatabase db){
        boolean updated = true;

        try {

            db.execSQL( "ALTER TABLE TTEMPRESA ADD COLUMN FGALTPEDIMP INTEGER" );

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * CDTABELA on clients, FGTIPOFRETE on orders and FGFRETEPADRAO on TTEMPRESA, all INTEGER with
     * no default.
     */
    private boolean upgradeToVersion27( SQLiteDatabase db){
        boolean updated = true;

        try {

            db.execSQL( "ALTER TABLE " + Cliente.TABELA + " ADD COLUMN " + Cliente.CDTABELA + " INTEGER" );

            db.execSQL( "ALTER TABLE " + Pedido.TABELA + " ADD COLUMN " + Pedido.FGTIPOFRETE + " INTEGER" );
            db.execSQL( "ALTER TABLE TTEMPRESA ADD COLUMN FGFRETEPADRAO INTEGER" );

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Drops the boleto table and adds FGPEDIMPRESSO to orders. After this step no boleto table
     * exists until step 52 creates it again.
     */
    private boolean upgradeToVersion26( SQLiteDatabase db){
        boolean updated = true;

        try {

            // No IF EXISTS, so a missing table fails the step; on a walk through step 25 the table
            // was just recreated.
            db.execSQL( "DROP TABLE " + Boleto.TABELA );

            db.execSQL( "ALTER TABLE " + Pedido.TABELA + " ADD COLUMN " + Pedido.FGPEDIMPRESSO + " INTEGER" );

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Recreates the boleto table empty; IF EXISTS keeps a missing table from failing the drop.
     */
    private boolean upgradeToVersion25( SQLiteDatabase db){
        boolean updated = true;

        try {

            db.execSQL( "DROP TABLE IF EXISTS " + Boleto.TABELA );
            db.execSQL( Boleto.CRIAR_TABELA );

        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Runs a long list of unguarded statements, so an already-present column fails the whole step,
     * except FGSIMPLES and FGATIVIDADE on TTEMPRESA, whose errors are logged and ignored. It ends
     * by rebuilding ProdCustoDesp through rename, create, copy and drop.
     */
    private boolean upgradeToVersion24( SQLiteDatabase db, int oldVersion){
        boolean updated = true;

        try {
            // The TTEMPRESA column is added before Empresa's CDESTADO trigger is created.
            db.execSQL( "ALTER TABLE TTEMPRESA ADD COLUMN CDESTADO INTEGER" );
            db.execSQL( Empresa.TRIGGER_CDESTADO_FK );

            db.execSQL( "CREATE TABLE IF NOT EXISTS ATPERSISTMAP(IDKEY TEXT,NMVALUE TEXT);" );

            db.execSQL( Produto.INDEX_PRODUTO );
            db.execSQL( Pedido.INDEX );

            db.execSQL( Cidade.INDEX );

            db.execSQL( "DROP TRIGGER IF EXISTS " + Ncmaliq.TABELA + "_" + Ncmaliq.CDESTADO + "_FK" );

            db.execSQL( "ALTER TABLE " + ProdutoClasse.TABELA + " ADD COLUMN " + ProdutoClasse.ATIVO + " INTEGER" );

            db.execSQL( "ALTER TABLE " + CondicaoPgto.TABELA + " ADD COLUMN " + CondicaoPgto.MNVALORMIN + " NUMERIC(14,6)" );

            db.execSQL( "ALTER TABLE " + Cliente.TABELA + " ADD COLUMN " + Cliente.FGSIMPLESNACIONAL + " INTEGER" );

            // Ncmaliq gets FGREGRAREDMVACLISN only when the walk started at 23; starting lower,
            // step 23 ran earlier in this pass and created Ncmaliq from CRIAR_TABELA.
            if( oldVersion == 23 ) {
                db.execSQL( "ALTER TABLE " + Ncmaliq.TABELA + " ADD COLUMN " + Ncmaliq.FGREGRAREDMVACLISN + " INTEGER" );
            }

            db.execSQL( "ALTER TABLE " + Vendedor.TABELA + " ADD COLUMN " + Vendedor.MNMINVD + " NUMERIC(14,6)" );

            db.execSQL( "ALTER TABLE " + Produto.TABELA + " ADD COLUMN " + Produto.QTPENDENTE + " NUMERIC(18,8)" );

            db.execSQL( "ALTER TABLE " + AdmData.TABELA + " ADD COLUMN " + AdmData.FGCONTROLAESTQ + " INTEGER" );

            db.execSQL( "ALTER TABLE " + PedidoProd.TABELA + " ADD COLUMN " + PedidoProd.MNICMSST + " NUMERIC(12,4)" );
            db.execSQL( "ALTER TABLE " + PedidoProd.TABELA + " ADD COLUMN " + PedidoProd.MNIPI + " NUMERIC(12,4)" );

            db.execSQL( "ALTER TABLE " + Pedido.TABELA + " ADD COLUMN " + Pedido.MNICMSST + " NUMERIC(12,4)" );
            db.execSQL( "ALTER TABLE " + Pedido.TABELA + " ADD COLUMN " + Pedido.MNIPI + " NUMERIC(12,4)" );
            db.execSQL( "ALTER TABLE " + Pedido.TABELA + " ADD COLUMN " + Pedido.MNTOTALPEDIDOTRI + " NUMERIC(12,4)" );

            // Own try so an error on this column, such as it already existing, is logged without
            // failing step 24.
            try {
                db.execSQL( "ALTER TABLE TTEMPRESA ADD COLUMN FGSIMPLES INTEGER" );
            } catch (Exception ex){
                Log.e( TAG, ex.getMessage(), ex );
            }

            try {
                db.execSQL( "ALTER TABLE TTEMPRESA ADD COLUMN FGATIVIDADE INTEGER" );
            } catch (Exception ex){
                Log.e( TAG, ex.getMessage(), ex );
            }

            // The rename keeps the old rows reachable under the OLD name while CRIAR_TABELA builds
            // the new table under the original one.
            db.execSQL( "ALTER TABLE " + ProdCustoDesp.TABELA + " RENAME TO " + ProdCustoDesp.TABELA + "OLD" );

            db.execSQL( ProdCustoDesp.CRIAR_TABELA );

            // Positional copy of 11 columns: the new ProdCustoDesp must have exactly these columns
            // in this order, or SQLite rejects the insert. Old columns not listed are dropped.
            db.execSQL( "INSERT INTO " + ProdCustoDesp.TABELA + " SELECT CDPRODUTO, CDEMPRESA, MNCUSTO, VLMARGEM, VLMAXDESCONTO, MNVENDA, MNVENDASEMAUT, MNVENDACOMAUT, DTINSERT, NMUSERINSERT, DTUPDATE FROM " + ProdCustoDesp.TABELA + "OLD" );

            db.execSQL( "DROP TABLE " + ProdCustoDesp.TABELA + "OLD" );
        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    private boolean upgradeToVersion23( SQLiteDatabase db){
        boolean updated = true;

        try {
            // Chaves Concentrador Fiscal
            db.execSQL( Ncm.CRIAR_TABELA );
            // Creates the fiscal tables with their triggers and index, extends Produto and Estado,
            // builds indexes and creates the NF-e tables, all with the same constants onCreate
            // uses.
            db.execSQL( NaturezaOp.CRIAR_TABELA );
            db.execSQL( AliqAnexo.CRIAR_TABELA );
            db.execSQL( AliqAnexo.TRIGGER_CDANEXO_FK );
            db.execSQL( NcmCfg.CRIAR_TABELA );
            db.execSQL( NcmCfg.TRIGGER_CDEMPRESA_FK );
            db.execSQL( NcmCfg.TRIGGER_CDNCM_FK );
            db.execSQL( Ncmaliq.CRIAR_TABELA );
            db.execSQL( Ncmaliq.TRIGGER_CDNCM_FK );
            db.execSQL( Ncmaliq.TRIGGER_CDEMPRESA_FK );
            db.execSQL( TribIcms.CRIAR_TABELA );
            db.execSQL( NatOpcSt.CRIAR_TABELA );
            db.execSQL( NatOpcSt.TRIGGER_CDEMPRESA_FK );
            db.execSQL( NatOpcSt.TRIGGER_CDNATOPER_FK );
            db.execSQL( NatOpcSt.INDEX_COMPOSITE );
            db.execSQL( AnexoSimples.CRIAR_TABELA );

            db.execSQL( "ALTER TABLE " + Produto.TABELA + " ADD COLUMN " + Produto.CDNCM + " INTEGER" );

            db.execSQL( "ALTER TABLE " + Estado.TABELA + " ADD COLUMN " + Estado.VLICMSINT + " NUMERIC(18,8)" );

            db.execSQL( "ALTER TABLE " + Estado.TABELA + " ADD COLUMN " + Estado.VLICMSEXT + " NUMERIC(18,8)" );

            db.execSQL( "ALTER TABLE " + Estado.TABELA + " ADD COLUMN " + Estado.VLDESCALIQICMST + " NUMERIC(18,8)" );

            db.execSQL( Cidade.INDEX_UNIQUE );
            db.execSQL( Cliente.INDEX_UNIQUE );
            db.execSQL( Endereco.INDEX_UNIQUE );
            db.execSQL( Endereco.INDEX );
            db.execSQL( PedidoProd.INDEX_UNIQUE );
            db.execSQL( PedidoProd.INDEX );
            db.execSQL( Produto.INDEX_UNIQUE );
            db.execSQL( MargemCliente.INDEX );

            // NFePedido first, then NFeProduto, then the delete trigger once both tables exist.
            db.execSQL( NFePedido.CRIAR_TABELA );
            db.execSQL( NFePedido.TRIGGER_CDPEDIDO_FK );
            db.execSQL( NFeProduto.CRIAR_TABELA );
            db.execSQL( NFeProduto.TRIGGER_CDNFEPEDIDO_FK );
            db.execSQL( NFePedido.TRIGGER_DELETE_NFEPRODUTO_ON_CDNFEPEDIDO );
        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Two discount columns on Pedido, NUMERIC(12,4) and NUMERIC(18,8), with no default.
     */
    private boolean upgradeToVersion22( SQLiteDatabase db){
        boolean updated = true;

        try {
            db.execSQL( "ALTER TABLE " + Pedido.TABELA + " ADD COLUMN " + Pedido.VLDESCONDPGTO + " NUMERIC(12,4)" );
            db.execSQL( "ALTER TABLE " + Pedido.TABELA + " ADD COLUMN " + Pedido.MNDESCONDPGTO + " NUMERIC(18,8)" );
        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    private boolean upgradeToVersion21( SQLiteDatabase db, boolean updatedVersion18){
        boolean updated = true;

        try {
            // Se a TabPrecoProd foi criada na versão 18 nesta mesma atualização, a coluna já existe
            if( !updatedVersion18 ) {
                db.execSQL( "ALTER TABLE " + TabPrecoProd.TABELA + " ADD COLUMN " + TabPrecoProd.MNPRODUTO + " NUMERIC(12,4)" );
            }
            db.execSQL( PedidoSequencia.INDEX_UNIQUE );
            // Inline form of the composite index on ProdCustoDesp(CDPRODUTO, CDEMPRESA); step 44
            // later drops it by this same name.
            db.execSQL( "CREATE INDEX IF NOT EXISTS " + ProdCustoDesp.TABELA +"_INDEX_COMPOSITE ON " + ProdCustoDesp.TABELA+"("+ProdCustoDesp.CDPRODUTO+", "+ProdCustoDesp.CDEMPRESA+");");
            db.execSQL( RoteiroCliente.INDEX_COMPOSITE );
        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * NRTAMFOTOCAT on AdmData, INTEGER with no default.
     */
    private boolean upgradeToVersion20( SQLiteDatabase db){
        boolean updated = true;

        try {
            db.execSQL( "ALTER TABLE " + AdmData.TABELA + " ADD COLUMN " + AdmData.NRTAMFOTOCAT + " INTEGER" );
        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * NRORDEMAPRESENTA on CondicaoPgto, INTEGER with no default.
     */
    private boolean upgradeToVersion19( SQLiteDatabase db){
        boolean updated = true;

        try {
            db.execSQL( "ALTER TABLE " + CondicaoPgto.TABELA + " ADD COLUMN " + CondicaoPgto.NRORDEMAPRESENTA + " INTEGER" );
        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Creates TabPrecoProd and its two triggers; onUpgrade copies this result into
     * updatedVersion18 for step 21.
     */
    private boolean upgradeToVersion18( SQLiteDatabase db){
        boolean updated = true;

        try {
            db.execSQL( TabPrecoProd.CRIAR_TABELA );
            db.execSQL( TabPrecoProd.TRIGGER_CDTABELASUB_FK );
            db.execSQL( TabPrecoProd.TRIGGER_CDPRODUTO_FK );
        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Adds ATIVO to TabPrecoSub and writes it to every row at once, then adds MNLIMITETOTAL to
     * clients, left NULL.
     */
    private boolean upgradeToVersion17( SQLiteDatabase db){
        boolean updated = true;

        try {
            db.execSQL( "ALTER TABLE " + TabPrecoSub.TABELA + " ADD COLUMN " + TabPrecoSub.ATIVO + " INTEGER" );
            TabPrecoSub tabPrecoSub = BeanFactory.createTabPrecoSub();
            tabPrecoSub.setAtivo( 1 );
            // No WHERE clause, so every row receives the ContentValues built from a factory bean
            // whose ativo is 1.
            db.update( TabPrecoSub.TABELA, tabPrecoSub.getAsContentValues(), null, null );

            db.execSQL( "ALTER TABLE " + Cliente.TABELA + " ADD COLUMN " + Cliente.MNLIMITETOTAL + " NUMERIC(12,4)" );
        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * FGALTERACONDPGTOFAT on Usuario, INTEGER with no default.
     */
    private boolean upgradeToVersion16( SQLiteDatabase db){
        boolean updated = true;

        try {
            db.execSQL( "ALTER TABLE " + Usuario.TABELA + " ADD COLUMN " + Usuario.FGALTERACONDPGTOFAT + " INTEGER" );
        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Adds FGFORMAPAG to TTPEDIDO; step 47 later moves its values into PedidoFormaPgto and leaves
     * it out of the rebuilt table.
     */
    private boolean upgradeToVersion14( SQLiteDatabase db){
        boolean updated = true;

        try {
            db.execSQL( "ALTER TABLE " + Pedido.TABELA + " ADD COLUMN FGFORMAPAG INTEGER" );
        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * FGLISTAPRODCAT on AdmData, INTEGER with no default.
     */
    private boolean upgradeToVersion13( SQLiteDatabase db){
        boolean updated = true;

        try {
            db.execSQL( "ALTER TABLE " + AdmData.TABELA + " ADD COLUMN " + AdmData.FGLISTAPRODCAT + " INTEGER" );
        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Creates the Roteiro, RoteiroCliente and Agenda tables before their five triggers, since each
     * trigger needs its table to exist.
     */
    private boolean upgradeToVersion12( SQLiteDatabase db){
        boolean updated = true;

        try {
            db.execSQL( Roteiro.CRIAR_TABELA );
            db.execSQL( RoteiroCliente.CRIAR_TABELA );
            db.execSQL( Agenda.CRIAR_TABELA );

            db.execSQL( Roteiro.TRIGGER_CDVENDEDOR_FK );
            db.execSQL( RoteiroCliente.TRIGGER_CDCLIENTE_FK );
            db.execSQL( RoteiroCliente.TRIGGER_CDENDERECO_FK );
            db.execSQL( RoteiroCliente.TRIGGER_CDROTEIRO_FK );
            db.execSQL( Agenda.TRIGGER_CDCLIENTE_FK );
        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * NRSEGUNDOSSLIDES on AdmData, INTEGER with no default.
     */
    private boolean upgradeToVersion11( SQLiteDatabase db){
        boolean updated = true;

        try {
            db.execSQL( "ALTER TABLE " + AdmData.TABELA + " ADD COLUMN " + AdmData.NRSEGUNDOSSLIDES + " INTEGER" );
        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * One column each on AdmData, Pedido and Usuario, none with a default.
     */
    private boolean upgradeToVersion10( SQLiteDatabase db){
        boolean updated = true;

        try {

            db.execSQL( "ALTER TABLE " + AdmData.TABELA + " ADD COLUMN " + AdmData.FGUTILIZARTABPRECO + " INTEGER" );

            db.execSQL( "ALTER TABLE " + Pedido.TABELA + " ADD COLUMN " + Pedido.MNDESCTROCA + " NUMERIC(12,4)" );

            db.execSQL( "ALTER TABLE " + Usuario.TABELA + " ADD COLUMN " + Usuario.FGPREFNMCLIENTE + " INTEGER" );
        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Creates the printer table; no other change.
     */
    private boolean upgradeToVersion9( SQLiteDatabase db){
        boolean updated = true;

        try {
            db.execSQL( ImpressorasBean.CRIAR_TABELA );
        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Drops ProdutoBlob's CDUNIDADE trigger and then the table itself, both without IF EXISTS, so
     * either being absent fails the step. Stored blob rows are lost; the table is recreated empty
     * with a CDPRODUTO trigger instead, and AdmData gains two image columns.
     */
    private boolean upgradeToVersion3( SQLiteDatabase db){
        boolean updated = true;

        try {
            db.execSQL( "DROP TRIGGER " + ProdutoBlob.TABELA + "_CDUNIDADE_FK" );

            db.execSQL( "DROP TABLE "+ ProdutoBlob.TABELA );

            db.execSQL( ProdutoBlob.CRIAR_TABELA );

            db.execSQL( ProdutoBlob.TRIGGER_CDPRODUTO_FK );

            db.execSQL( "ALTER TABLE " + AdmData.TABELA + " ADD COLUMN " + AdmData.IMGCAMINHO + " TEXT" );
            db.execSQL( "ALTER TABLE " + AdmData.TABELA + " ADD COLUMN " + AdmData.IMGPOSICAO + " INTEGER" );
        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Adds two transfer-mode columns and then writes 6 into both.
     */
    private boolean upgradeToVersion4( SQLiteDatabase db){
        boolean updated = true;

        try {
            db.execSQL( "ALTER TABLE " + AdmData.TABELA + " ADD COLUMN " + AdmData.FTPMODTRANS + " INTEGER" );
            db.execSQL( "ALTER TABLE " + AdmData.TABELA + " ADD COLUMN " + AdmData.FTPMODTRANS2 + " INTEGER" );
            AdmData admData = new AdmData();
            admData.setFtpModTrans( 6 );
            admData.setFtpModTrans2( 6 );

            // The null WHERE clause makes the update apply to every AdmData row.
            db.update( AdmData.TABELA, admData.getAsContentValues(), null, null );
        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Adds FGVENDTODCLI to Usuario and writes 2 into it for every user row through a factory
     * bean's ContentValues, since the update has no WHERE clause.
     */
    private boolean upgradeToVersion5( SQLiteDatabase db){
        boolean updated = true;

        try {
            db.execSQL( "ALTER TABLE " + Usuario.TABELA + " ADD COLUMN " + Usuario.FGVENDTODCLI + " INTEGER" );
            Usuario usuario = BeanFactory.createUsuario();
            usuario.setFgvendtodcli( 2 );

            db.update( Usuario.TABELA, usuario.getAsContentValues(), null, null );
        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Two columns on ProdCustoDesp, one on Pedido and two on Vendedor, none with a default.
     */
    private boolean upgradeToVersion6( SQLiteDatabase db){
        boolean updated = true;

        try {
            db.execSQL( "ALTER TABLE " + ProdCustoDesp.TABELA + " ADD COLUMN " + ProdCustoDesp.MNVENDASEMAUT + " NUMERIC(12,4)" );
            db.execSQL( "ALTER TABLE " + ProdCustoDesp.TABELA + " ADD COLUMN " + ProdCustoDesp.MNVENDACOMAUT + " NUMERIC(12,4)" );


            db.execSQL( "ALTER TABLE " + Pedido.TABELA + " ADD COLUMN " + Pedido.CDVENDAPROVDESC + " INTEGER" );

            db.execSQL( "ALTER TABLE " + Vendedor.TABELA + " ADD COLUMN " + Vendedor.FGFUNCAO + " INTEGER" );
            db.execSQL( "ALTER TABLE " + Vendedor.TABELA + " ADD COLUMN " + Vendedor.IDFONE + " TEXT" );
        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Creates the price tables and their trigger, adds CDTABELASUB to PedidoProd, then drops three
     * Pedido triggers with DROP TRIGGER and no IF EXISTS, so each must be present or the step
     * fails.
     */
    private boolean upgradeToVersion7( SQLiteDatabase db){
        boolean updated = true;

        try {
            db.execSQL( TabPreco.CRIAR_TABELA );
            db.execSQL( TabPrecoSub.CRIAR_TABELA );

            db.execSQL( TabPrecoSub.TRIGGER_CDTABELA_FK );

            db.execSQL( "ALTER TABLE " + PedidoProd.TABELA + " ADD COLUMN " + PedidoProd.CDTABELASUB + " INTEGER" );

            // Removendo as Triggers de condição de pagamento, cliente e endereço do Pedido
            db.execSQL( "DROP TRIGGER " + Pedido.TABELA + "_CDCONDPGTO_FK" );
            db.execSQL( "DROP TRIGGER " + Pedido.TABELA + "_CDCLIENTE_FK" );
            db.execSQL( "DROP TRIGGER " + Pedido.TABELA + "_CDENDERECO_FK" );
        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Creates the two client-history tables and their four triggers, tables first.
     */
    private boolean upgradeToVersion8( SQLiteDatabase db){
        boolean updated = true;

        try {
            db.execSQL( HisClienteMotivo.CRIAR_TABELA );
            db.execSQL( HisCliente.CRIAR_TABELA );

            db.execSQL( HisCliente.TRIGGER_CDCLIENTE_FK );
            db.execSQL( HisCliente.TRIGGER_CDEMPRESA_FK );
            db.execSQL( HisCliente.TRIGGER_CDHISMOTIVO_FK );
            db.execSQL( HisCliente.TRIGGER_CDVENDEDOR_FK );
        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
        }

        return updated;
    }

    /**
     * Adds the second FTP connection columns, then rebuilds the user table. The old table is
     * renamed to TTUSUARIOTEMP, a new one is created, and six fields of each old row are read by
     * column name and inserted. Columns not read here are not carried over. With no old rows,
     * nothing is inserted and TTUSUARIOTEMP stays in place. The cursor is closed on both the
     * success and the error path.
     */
    private boolean upgradeToVersion2( SQLiteDatabase db){
        boolean updated = true;
        Cursor cursor = null;

        try {
            // Adicionando a segunda conexão FTP
            db.execSQL( "ALTER TABLE " + AdmData.TABELA + " ADD COLUMN " + AdmData.FTPPORT2 + " INTEGER" );
            // The second-connection fields are added before the user rebuild, so an error here
            // stops the step before the user table is touched.
            db.execSQL( "ALTER TABLE " + AdmData.TABELA + " ADD COLUMN " + AdmData.FTPENDERECO2 + " TEXT" );
            db.execSQL( "ALTER TABLE " + AdmData.TABELA + " ADD COLUMN " + AdmData.FTPCAMINHO2 + " TEXT" );
            db.execSQL( "ALTER TABLE " + AdmData.TABELA + " ADD COLUMN " + AdmData.FTPLOGIN2 + " TEXT" );
            db.execSQL( "ALTER TABLE " + AdmData.TABELA + " ADD COLUMN " + AdmData.FTPSENHA2 + " TEXT" );

            // Recriando a tabela de usuários e copiando os registros existentes
            db.execSQL( "ALTER TABLE " + Usuario.TABELA + " RENAME TO " + "TTUSUARIOTEMP" );
            db.execSQL( Usuario.CRIAR_TABELA );

            // Requests every column; each value below is looked up by name, so the old column
            // order does not matter.
            cursor = db.query( "TTUSUARIOTEMP", null, null, null, null, null, null );
            if( cursor.getCount() != 0 ) {
                // Rows are collected first and inserted only after the cursor has been read to the
                // end.
                ArrayList<Usuario> listUsuarios = new ArrayList<Usuario>();
                cursor.moveToFirst();
                do {
                    Usuario usuario = BeanFactory.createUsuario();
                    usuario.setCodigo( cursor.getInt( cursor.getColumnIndex( Usuario.CODIGO ) ) );
                    usuario.setCdvendedor( cursor.getInt( cursor.getColumnIndex( Usuario.CDVENDEDOR ) ) );
                    usuario.setFgalteracondpgto( cursor.getInt( cursor.getColumnIndex( Usuario.FGALTERACONDPGTO ) ) );
                    usuario.setLogin( cursor.getString( cursor.getColumnIndex( Usuario.LOGIN ) ) );
                    usuario.setSenha( cursor.getString( cursor.getColumnIndex( Usuario.SENHA ) ) );
                    usuario.setNmusuario( cursor.getString( cursor.getColumnIndex( Usuario.NMUSUARIO ) ) );

                    listUsuarios.add( usuario );
                } while( cursor.moveToNext() );

                // Each collected user is inserted into the freshly created table through its
                // ContentValues.
                int size = listUsuarios.size();
                for( int i = 0; i < size; i++ ) {
                    Usuario usuario = listUsuarios.get( i );
                    db.insert( Usuario.TABELA, null, usuario.getAsContentValues() );
                }
                // Runs only inside the non-empty branch.
                db.execSQL( "DROP TABLE TTUSUARIOTEMP" );
            }

            closeCursor( cursor );
        } catch (Exception e){
            Log.e( TAG, e.getMessage(), e );
            updated = false;
            closeCursor( cursor );
        }

        return updated;
    }
}
