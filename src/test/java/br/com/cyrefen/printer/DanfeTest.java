/*
 * Renders the DANFE bitmap of order 1 three times and compares the images, to show that the
 * recipient's CNPJ and IE each change what is printed. Documentos.carregar seeds the database, the
 * test adds one NF-e header in TTNFEPEDIDO and one item in TTNFEPRODUTO, and then it nulls the
 * CNPJ and later the IE between renders. danfe() builds a new Pedido for each render, so each
 * image is drawn from the rows as they stand at that moment. The @After closes the shared database
 * helper after the test.
 */
package br.com.cyrefen.printer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;

import br.com.cyrefen.Documentos;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.database.DataBaseManager;
import br.com.cyrefen.printer.driver.LeopardoA7;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DanfeTest {

    @After
    public void fechar() {
        DataBaseManager.getDb().close();
    }

    /**
     * Reloads order 1 and passes it to createNFe with a null first argument. The test calls it
     * again after each UPDATE and relies on each call reading the NF-e rows as they are at that
     * point.
     */
    private static Bitmap danfe() throws Throwable {
        Pedido pedido = new Pedido();
        pedido.findById(1);
        return new LeopardoA7().createNFe(null, pedido);
    }

    @Test
    public void oDanfeMostraOCnpjEAIeDoDestinatarioDaNota() throws Throwable {
        Documentos.carregar();
        SQLiteDatabase db = DataBaseManager.getDb().getWritableDatabase();
        // The header points at CDPEDIDO 1, the order that danfe() loads. The 44-character access
        // key goes in as a bind argument instead of being inlined in the SQL text.
        db.execSQL("INSERT INTO TTNFEPEDIDO (CDNFEPEDIDO, CDPEDIDO, NMEMITXNOME, IDNNF, IDSERIE, IDINFNFE, NMNATOP, NMEMITXLGR, NREMITNRO, IDEMITUF,"
                + " NMEMITXBAIRRO, NMEMITXMUN, IDEMITCNPJ, IDEMITIE, NMDESTXNOME, DTDHEMI, NMDESTXLGR, NRDESTNRO, NMDESTXBAIRRO, NMDESTXMUN,"
                + " NMDESTUF, IDDESTCNPJ, IDDESTIE, DTDHRECBTO, IDNPROT, IDTPNF, MNTOTALICMSTOTVPROD, NMCOBRFATNFAT, MNCOBRFATVORIG, MNCOBRFATVDESC, MNCOBRFATVLIQ)"
                + " VALUES (1, 1, 'Distribuidora Vale Ltda', '1', '1', ?, 'VENDA', 'Rua XV de Novembro', '100', 'SC', 'Centro', 'Blumenau',"
                + " '11222333000181', '250000000', 'Mercado Bom Preco Ltda', 1765022400000, 'Rua das Palmeiras', '10', 'Velha', 'Blumenau',"
                + " 'SC', '44555666000181', '254111222', 1765022400000, '142250000000001', '1', 25.5, '7', 25.5, 0, 25.5)",
                new Object[] {"42251211222333000181550010000000011100079201"});
        // The single item shares CDNFEPEDIDO 1 with the header. Its quantity of 2 at a unit value
        // of 10 gives the product value of 20.
        db.execSQL("INSERT INTO TTNFEPRODUTO (CDNFEPEDIDO, NMDETPRODXPROD, IDDETCPROD, NRDETNITEM, IDDETCFOP, IDDETICMS00CST, IDDETPRODUCOM,"
                + " QTDETPRODQCOM, MNDETPRODVUNCOM, MNDETPRODVPROD) VALUES (1, 'CAFE TORRADO 500G', '1001', 1, '5101', '00', 'UN', 2, 10, 20)");

        Bitmap comDocumentos = danfe();
        // The updates are cumulative: the CNPJ is removed first, and then the IE while the CNPJ
        // stays null. Each pair of images compared below therefore differs in one field only.
        db.execSQL("UPDATE TTNFEPEDIDO SET IDDESTCNPJ = NULL WHERE CDNFEPEDIDO = 1");
        Bitmap semCnpj = danfe();
        db.execSQL("UPDATE TTNFEPEDIDO SET IDDESTIE = NULL WHERE CDNFEPEDIDO = 1");
        Bitmap semCnpjNemIe = danfe();

        // the recipient's line changes with the note's CNPJ and IE: both are printed
        assertFalse(comDocumentos.sameAs(semCnpj));
        // Both images here lack the CNPJ, so any difference between them comes from the IE alone.
        assertFalse(semCnpj.sameAs(semCnpjNemIe));
        // the receipt stub at the foot carries the scissor asset on its cut line
        assertNotEquals(Color.WHITE, comDocumentos.getPixel(513, comDocumentos.getHeight() - 280 + 71));
    }
}
