/*
 * Checks the app's database helper and the EntityManager built on it. One test opens the database
 * for writing and checks that its version equals DATABASE_VERSION. It also checks that a table
 * exists for each listed bean, finding the table name through the bean's public static TABELA
 * field. The other test inserts, updates, reads and deletes a Vendedor, checking each call's count
 * or id, a duplicate insert, and repeated or null cursor closing. Teardown closes the shared
 * helper returned by getDb.
 */
package br.com.cyrefen.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.cyrefen.bean.Agenda;
import br.com.cyrefen.bean.AliqAnexo;
import br.com.cyrefen.bean.AnexoSimples;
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
import br.com.zenvatec.androidtools.dbhelper.EntityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataBaseManagerTest {

    @After
    public void fechar() {
        DataBaseManager.getDb().close();
    }

    @Test
    public void instalacaoNovaCriaTodoOEsquema() throws Exception {
        SQLiteDatabase db = DataBaseManager.getDb().getWritableDatabase();
        // Opening for writing brings the database to its schema, and the stored version must match
        // the constant.
        assertEquals(DataBaseManager.DATABASE_VERSION, db.getVersion());
        for (Class<?> bean : new Class<?>[] {
                Estado.class, Cidade.class, Unidade.class, CondicaoPgto.class, Vendedor.class, Veiculo.class,
                Fabricante.class, Cliente.class, Endereco.class, ProdutoClasse.class, Produto.class,
                ProdutoBlob.class, TipoPedido.class, Pedido.class, PedidoProd.class, Empresa.class,
                MargemCliente.class, ProdCustoDesp.class, ContasReceber.class, AdmData.class, Usuario.class,
                PedidoSequencia.class, FechaVenda.class, TabPreco.class, TabPrecoSub.class,
                TabPrecoProd.class, HisClienteMotivo.class, HisCliente.class, ImpressorasBean.class,
                Roteiro.class, RoteiroCliente.class, Agenda.class, Ncm.class, NaturezaOp.class,
                AliqAnexo.class, NcmCfg.class, Ncmaliq.class, TribIcms.class, NatOpcSt.class,
                AnexoSimples.class, NFePedido.class, NFeProduto.class, ProdPalavraChave.class,
                DescFlexProduto.class, StatusPv.class, PedidoFormaPgto.class, PedidoLog.class, Boleto.class,
                ContaBancaria.class, NFeMail.class, NFeDuplicada.class, PalavrasChave2.class,
                ProdutoPalavraChave2.class, HistoricoProdutoCliente.class, HistContCli.class,
                RamoAtividade.class }) {
            // Reflection: getField throws if a bean lacks a public TABELA, and get(null) works
            // because the field is static.
            String tabela = (String) bean.getField("TABELA").get(null);
            // sqlite_master lists the schema. The name is bound as a parameter, and a row comes
            // back only for a table of exactly that name.
            Cursor c = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] {tabela});
            // The table name is the failure message, so a missing table is named in the report.
            assertTrue(tabela, c.moveToFirst());
            // Each cursor is closed before the next bean is queried.
            c.close();
        }
        // As on an upgraded base (steps 43 and 44), a route may name a seller not on the device.
        db.execSQL("INSERT INTO TTROTEIRO (CDROTEIRO, IDROTEIRO, NMROTEIRO, FGDIASEMANA, CDVENDEDOR) VALUES (1, 'R1', 'Rota', 2, 9)");
    }

    @Test
    public void entityManagerGravaLeAlteraEApagaUmBean() {
        DataBaseManager dbm = DataBaseManager.getDb();
        EntityManager em = new EntityManager(dbm);
        Vendedor vendedor = new Vendedor();
        vendedor.setCodigo(7);
        vendedor.setNome("Ana");
        vendedor.setAtivo(1);
        // The returned id is expected to equal the code 7 set on the bean.
        assertEquals(7, em.insert(Vendedor.TABELA, vendedor.getAsContentValues()));
        // A second insert with the same code is expected to return -1 rather than throw.
        assertEquals(-1, em.insert(Vendedor.TABELA, vendedor.getAsContentValues()));

        ContentValues values = new ContentValues();
        values.put(Vendedor.NOME, "Ana Souza");
        // Returns the number of rows changed, which is one for code 7.
        assertEquals(1, em.update(Vendedor.TABELA, values, Vendedor.CODIGO + "=7"));

        // The arguments are the table, the columns, the where clause and the order.
        Cursor c = em.getCursor(Vendedor.TABELA, new String[] {Vendedor.NOME}, Vendedor.ATIVO + "=1", Vendedor.NOME);
        assertTrue(c.moveToFirst());
        assertEquals("Ana Souza", c.getString(0));
        dbm.closeCursor(c);
        // Closing the same cursor twice, and closing null, must not throw.
        dbm.closeCursor(c);
        dbm.closeCursor(null);

        // One row is expected to be deleted.
        assertEquals(1, em.delete(Vendedor.TABELA, Vendedor.CODIGO + "=7"));
        // The seven-argument overload with no filter; a count of zero shows the table is empty
        // again after the delete.
        c = em.getCursor(Vendedor.TABELA, null, null, null, null, null, "1");
        assertEquals(0, c.getCount());
        dbm.closeCursor(c);
    }
}
