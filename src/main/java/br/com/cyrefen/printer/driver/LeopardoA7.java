/*
 * Renders printable documents as bitmaps 576 pixels wide on an Android Canvas: a simplified NF-e
 * copy, a boleto laid out sideways, an order receipt and three sales reports. It also sends a
 * finished bitmap to a Bluetooth printer chosen by MAC address. Each renderer looks up its beans
 * and throws DCException with a user message when a required record is missing. It draws a fixed
 * header on a bitmap sized around an optional logo, then grows the image section by section: it
 * allocates a taller bitmap, copies the previous one on top and recycles the old ones. The only
 * instance state is the byte queue filled by addLineText.
 */
package br.com.cyrefen.printer.driver;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import br.com.cyrefen.bean.Boleto;
import br.com.cyrefen.bean.Cidade;
import br.com.cyrefen.bean.Cliente;
import br.com.cyrefen.bean.CondicaoPgto;
import br.com.cyrefen.bean.ContaBancaria;
import br.com.cyrefen.bean.Empresa;
import br.com.cyrefen.bean.Endereco;
import br.com.cyrefen.bean.Estado;
import br.com.cyrefen.bean.NFeDuplicada;
import br.com.cyrefen.bean.NFePedido;
import br.com.cyrefen.bean.NFeProduto;
import br.com.cyrefen.bean.Pedido;
import br.com.cyrefen.bean.PedidoProd;
import br.com.cyrefen.bean.Produto;
import br.com.cyrefen.bean.TipoPedido;
import br.com.cyrefen.bean.Unidade;
import br.com.cyrefen.bean.Vendedor;
import br.com.cyrefen.operacional.DCException;
import br.com.cyrefen.operacional.PedidosPorTpPedidoECondPgtoESubTabelaFormPgtoFragment;
import br.com.cyrefen.printer.ImpressorasBean;
import br.com.cyrefen.printer.libs.BarCode;
import br.com.cyrefen.printer.libs.BarI25;
import br.com.cyrefen.printer.libs.Bluetooth;
import br.com.cyrefen.printer.libs.ESCP;
import br.com.zenvatec.androidtools.SystemContext;
import br.com.cyrefen.utils.Mask;
import br.com.zenvatec.androidtools.utils.Utils;
import br.com.zenvatec.androidtools.utils.UtilsValues;

import com.android.print.sdk.util.Command;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import static br.com.cyrefen.utils.Utils.concatStringIfIsNotNullOrEmpty;

/**
 * Apart from texto, no state survives between calls, so one instance can render several documents
 * in a row; each create method returns a new bitmap that print() can send as is.
 */
public class LeopardoA7 {

    /**
     * Log tag shared by the Log calls below; the report renderers print stack traces instead.
     */
    public static String TAG = "LeopardoA7";

    /**
     * One entry per addLineText call: a three-slot array holding the style prefix bytes, the text
     * bytes (both left null for blank text) and the line-feed plus ESC @ suffix.
     */
    private ArrayList<Object[]> texto = new ArrayList<>();

    /**
     * Appends each boxed byte of data in order; an empty array adds nothing, which is how an
     * unselected style contributes no bytes to the prefix.
     */
    private static void AddRange(ArrayList<Byte> list, Byte[] data) {
        for (int i = 0; i < data.length; i++)
            list.add(data[i]);
    }

    /**
     * Builds the escape prefix for the chosen styles in a fixed order (underline, bold, expanded,
     * double, condensed) and queues it with the text and a closing suffix. For example, bold plus
     * double gives ESC 0x45 0x01 followed by 0x1D 0x21 0x01, six bytes in all. A null or
     * whitespace-only text still queues an entry, but only its suffix is set, so the entry yields
     * a bare line feed and reset.
     */
    public void addLineText(boolean sublinhado_on, boolean negrito_on,
                            boolean expandido_on, boolean duplo_on, boolean condensado_on, byte[] text) throws Exception {
        ArrayList<Byte> arrayList;
        byte ESC = (byte) 0x1B;
        byte SUBLINHADO_ON = (byte) 0x01;
        byte NEGRITO_ON = (byte) 0x01;
        // 0x28 is 0x20 | 0x08, so this one byte sets two bits of the ESC 0x21 mode byte at once.
        byte EXPANDIDO_ON = (byte) 0x28;
        // The condensed sequence is the only four-byte one: ESC 0x4C, this value, then 0x00.
        byte CONDENSADO_ON = (byte) 0x10;

        arrayList = new ArrayList<>();
        // Each style starts as an empty array, so the length sum below counts only the selected
        // styles.
        Byte[] sublinhado = new Byte[0];
        if (sublinhado_on)
            sublinhado = new Byte[]{ESC, 0x2D, SUBLINHADO_ON};
        AddRange(arrayList, sublinhado);

        Byte[] negrito = new Byte[0];
        if (negrito_on)
            negrito = new Byte[]{ESC, 0x45, NEGRITO_ON};
        AddRange(arrayList, negrito);

        Byte[] expandido = new Byte[0];
        if (expandido_on)
            expandido = new Byte[]{ESC, 0x21, EXPANDIDO_ON};
        AddRange(arrayList, expandido);

        Byte[] duplo = new Byte[0];
        // The double style is the one sequence that starts with 0x1D instead of ESC.
        if (duplo_on)
            duplo = new Byte[]{0x1D, 0x21, 0x01};
        AddRange(arrayList, duplo);

        Byte[] condensado = new Byte[0];
        if (condensado_on)
            condensado = new Byte[]{ESC, 0x4C, CONDENSADO_ON, 0x00};

        AddRange(arrayList, condensado);

        // Equals arrayList.size(), because each AddRange call added exactly its array's length;
        // with all five styles on it is 3 + 3 + 3 + 3 + 4 = 16.
        int numeroItens = sublinhado.length + negrito.length + expandido.length + duplo.length + condensado.length;

        // Unboxes the Byte list into the primitive array stored in slot 0 of the entry.
        byte[] bI = new byte[numeroItens];
        for (int i = 0; i < numeroItens; i++)
            bI[i] = arrayList.get(i);

        try {

            Object[] texts = new Object[3];
            // The text is decoded with the platform charset only to test for blankness; slot 1
            // keeps the caller's original byte array.
            if (text != null && !new String(text).trim().isEmpty()) {
                texts[0] = bI;
                texts[1] = text;
                android.util.Log.d(TAG, new String(text));
            }

            // The suffix is set for every entry, so even a skipped text still ends its line and
            // resets the printer before the next entry.
            texts[2] = new byte[]{
                    0x0A, // LF	Dá uma linha de pulo. Ação não controlada pelo ESC, mas sim enviada para gerar uma impressão e alimentar o papel.
                    0x1B, // ESC @: reinicia a impressora, desligando os atributos de impressão.
                    0x40
            };
            // The entry is queued even when slots 0 and 1 are null.
            texto.add(texts);
        } catch (Exception e) {
            // Logs and then rethrows the same exception, so the caller still sees the original
            // failure type.
            android.util.Log.e(TAG, e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Opens a Bluetooth link to the printer's MAC address and sends the bitmap in one of two
     * encodings, chosen by the device name. Returns false when the link can't be opened and true
     * once the image was written. It also returns false when a device on the ESCP path gets a null
     * bitmap. Any exception on the way is logged and reported as DCException with a pairing hint.
     */
    public boolean print(ImpressorasBean impressorasBean, final Bitmap bitmap) throws DCException {

        try {
            // A new Bluetooth helper is created on every call; its Ostream is the output used for
            // every write below.
            Bluetooth leopardo = new Bluetooth();

            // Enable runs before Open, so the adapter is switched on when the connection is
            // attempted.
            leopardo.Enable();
            if (leopardo.Open(impressorasBean.getIdmacaddress())) {

                // Exact, case-sensitive matches on the three listed names pick the raster path
                // built by Command.addBitImage; any other name falls to the ESCP encoder.
                if ("Leopardo A7 Light".equals(impressorasBean.getNmdispositivo()) ||
                        "MTP-3".equals(impressorasBean.getNmdispositivo()) ||
                        "Leopardo X".equals(impressorasBean.getNmdispositivo())) {
                    try {
                        byte[] ESC_0x40 = new byte[2];
                        ESC_0x40[0] = 0x1B;
                        ESC_0x40[1] = 0x40;

                        // The reset is written before the image, so style settings left from
                        // earlier output don't carry into it.
                        leopardo.Ostream.write(ESC_0x40); // ESC @: inicializa a impressora

                        // Waits 3 s after the reset and 1 s after the image, blocking the calling
                        // thread for at least 4 s in total.
                        Thread.sleep(3000);
                        // Command.addBitImage converts the whole bitmap into command bytes that
                        // are written in a single call.
                        leopardo.Ostream.write(new Command().addBitImage(bitmap).getCommand());
                        Thread.sleep(1000);
                        // For the two names in this check the paper feed is three raw 0x0A bytes;
                        // for the other listed name it is a "\n\n\n" string.
                        if ("MTP-3".equals(impressorasBean.getNmdispositivo()) ||
                                "Leopardo X".equals(impressorasBean.getNmdispositivo())) {
                            leopardo.Ostream.write(new byte[]{
                                    0x0A, // LF	Dá uma linha de pulo. Ação não controlada pelo ESC, mas sim enviada para gerar uma impressão e alimentar o papel.
                                    0x0A,
                                    0x0A
                            });
                        } else {
                            leopardo.Ostream.write(new String("\n" +
                                    "\n" +
                                    "\n").getBytes());
                        }
                        // Flushes so the buffered bytes reach the printer before true is returned.
                        leopardo.Ostream.flush();
                        return true;

                    } catch (Exception e) {
                        android.util.Log.e(TAG, e.getMessage(), e);
                        // Any write or sleep failure becomes the same user message that the outer
                        // handler uses.
                        throw new DCException("Desculpe, não foi possível imprimir. Verifique se esta realmente pareado e conectado com a impressora de destino");
                    }
                } else {
                    Integer mActiveHeadsNum = 8;

                    // With a null bitmap nothing is sent and the method falls through to return
                    // false.
                    if (bitmap != null) {
                        ESCP.ImageToEsc(bitmap, leopardo.Ostream, 8, mActiveHeadsNum);
                        return true;
                    }
                }

            } else {
                // A failed Open is reported by return value, not by exception, so callers must
                // check the result.
                return false;
            }

        } catch (Exception e) {
            android.util.Log.e(TAG, e.getMessage(), e);
            throw new DCException("Desculpe, não foi possível imprimir. Verifique se esta realmente pareado e conectado com a impressora de destino");
        }

        // Reached only on the ESCP path when the bitmap is null; the raster path always returns or
        // throws.
        return false;
    }

    /**
     * Renders a simplified DANFE for the order's NF-e. It draws header sections on a first bitmap,
     * then one 60-px row per NF-e product, a 98-px totals band, a 20-px invoice row and a
     * duplicates block sized from the order's due dates. After that come one 20-px row per stored
     * NF-e duplicate and a 280-px receipt stub. Each step allocates a bitmap just tall enough,
     * copies the previous image on top and recycles the source. Throws DCException when the order
     * has no NF-e, the NF-e has no products, or the issuing company is missing.
     */
    public Bitmap createNFe(String nmarqlogo, Pedido pedido) throws DCException {
        NFePedido nfePedido = new NFePedido();
        // findNFeByCdpedido fills nfePedido in place, and every NF-e field read below comes from
        // that record.
        if (!nfePedido.findNFeByCdpedido(pedido.getCdPedido())) {
            throw new DCException("Este pedido ainda não possui uma NF-e emitida. Para gerar uma NF-e vá na aba \"Fechamento\" em seguida opção \"G. NF-e\"");
        }

        //Buscar produtos desta NF
        List<NFeProduto> listProdutos = (new NFeProduto()).findAllByCdnfepedido(nfePedido.getCdnfepedido());
        if (listProdutos.isEmpty()) {
            throw new DCException("Esta NF-e não possui produtos. Alguma falha deve ter ocorrido au sincronizar esta NF-e");
        }
        // May be empty; the duplicate loop then adds no rows.
        ArrayList<NFeDuplicada> listDuplicadas = (new NFeDuplicada()).findAllByCdnfepedido(nfePedido.getCdnfepedido());
        Empresa empresa = new Empresa();
        if (!empresa.findEmpresaById(pedido.getCdEmpresa())) {
            throw new DCException("Empresa que gerou esta NF-e não foi encontrada cadastrada. Pode ser que algum problema tenha ocorrido durante a importação dos dados e a empresa cadstrada foi removida durante este processo");
        }

        // These due dates come from the order's payment condition and are separate from the NF-e
        // duplicate records read above; both sets are printed.
        Pedido.Vencimento[] vencimentos;
        try {
            vencimentos = pedido.gerarVencimentos();
        } catch (CondicaoPgto.GerarDiasVencimentoException e) {
            // If the payment condition can't produce due dates, the duplicates header prints with
            // no rows instead of the whole document failing.
            vencimentos = new Pedido.Vencimento[0];
        }

        File fileLogo = GenericPrinter.getFileLogo(nmarqlogo);

        Mask mask = new Mask("#### #### #### #### #### #### #### #### #### ####");
        Mask maskCnpj = new Mask("##.###.###/####-##");
        Mask maskCpf = new Mask("###.###.###-##");
        // A value of 1 selects the CSOSN caption and each item's SN101 CSOSN field; any other
        // value selects the CST caption and the 00 CST field.
        Boolean fgsimples = empresa.getFgsimples() == 1;
        String nmemitxnome, idnnf, idserie, idinfnfe, nmemitxlgr, nmemitxbairro, nmemitxmun, idemitcnpj, idemitie, nmemitnro, nmemitxcpl, idemituf, nmdestxnome, nmdestxlgr, nrdestnro, nmdestxcpl, nmdestxmun, nmdestuf, nmdestxbairro;
        String dtdhrecbto, idnprot, dtdhemi, idtpnf, mntotalicmstotvprod, dsinfadfisco;
        // Every field is read inside one try, so a failure on any column stops rendering with a
        // DCException that carries the underlying message.
        try {
            nmemitxnome = Utils.blankIfIsNull(nfePedido.getNmemitxnome());
            // fixString gives the number a fixed width of 5 with '0' fill and the série a width of
            // 3; both are printed again on the receipt stub.
            idnnf = br.com.cyrefen.utils.Utils.fixString(String.valueOf(nfePedido.getIdnnf()), false, "0", 5);
            idserie = br.com.cyrefen.utils.Utils.fixString(String.valueOf(nfePedido.getIdserie()), false, "0", 3);
            idinfnfe = Utils.blankIfIsNull(nfePedido.getIdinfnfe());
            nmemitxlgr = Utils.blankIfIsNull(nfePedido.getNmemitxlgr());
            nmemitxbairro = Utils.blankIfIsNull(nfePedido.getNmemitxbairro());
            nmemitxmun = Utils.blankIfIsNull(nfePedido.getNmemitxmun());
            idemitcnpj = maskCnpj.getValueMaskFormat(Utils.blankIfIsNull(nfePedido.getIdemitcnpj()));
            idemitie = Utils.blankIfIsNull(nfePedido.getIdemitie());
            // The street number falls back to "", while idtpnf below falls back to "1".
            nmemitnro = UtilsValues.getStringValue(nfePedido.getNremitnro(), "");
            nmemitxcpl = Utils.blankIfIsNull(nfePedido.getNmemitxcpl());
            idemituf = Utils.blankIfIsNull(nfePedido.getIdemituf());
            nmdestxnome = Utils.blankIfIsNull(nfePedido.getNmdestxnome());
            nmdestxlgr = Utils.blankIfIsNull(nfePedido.getNmdestxlgr());
            nrdestnro = UtilsValues.getStringValue(nfePedido.getNrdestnro(), "");
            nmdestxcpl = Utils.blankIfIsNull(nfePedido.getNmdestxcpl());
            nmdestxmun = Utils.blankIfIsNull(nfePedido.getNmdestxmun());
            nmdestuf = Utils.blankIfIsNull(nfePedido.getNmdestuf());
            nmdestxbairro = Utils.blankIfIsNull(nfePedido.getNmdestxbairro());
            // The timestamps are passed to Date(long), so the stored values are read as epoch
            // milliseconds.
            dtdhrecbto = UtilsValues.dateToString(new Date(nfePedido.getDtdhrecbto()), "dd/MM/yyyy HH:mm:ss");
            idnprot = Utils.blankIfIsNull(nfePedido.getIdnprot());
            dtdhemi = UtilsValues.dateToString(new Date(nfePedido.getDtdhemi()), "dd/MM/yyyy HH:mm:ss");
            // Defaults to "1" when missing; this is the digit printed inside the entry/exit box.
            idtpnf = UtilsValues.getStringValue(nfePedido.getIdtpnf(), "1");
            mntotalicmstotvprod = br.com.cyrefen.utils.Utils.formatMonetario(nfePedido.getMntotalicmstotvprod());
            dsinfadfisco = Utils.blankIfIsNull(nfePedido.getDsinfadfisco());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            throw new DCException("Não foi possível imprimir NFe, erro ao buscar campo(s) no banco de dados:\n" + e.getMessage());
        }

        // The destination document uses the CNPJ mask when the IDDESTCNPJ column is set, the CPF
        // mask when IDDESTCPF is set, and blank otherwise; presence is checked column by column in
        // the raw ContentValues.
        String iddestcpfcnpj = br.com.cyrefen.utils.Utils.checkContentValues(nfePedido.getAsContentValues(), NFePedido.IDDESTCNPJ) ? maskCnpj.getValueMaskFormat(Utils.blankIfIsNull(nfePedido.getIddestcnpj())) :
                br.com.cyrefen.utils.Utils.checkContentValues(nfePedido.getAsContentValues(), NFePedido.IDDESTCPF) ? maskCpf.getValueMaskFormat(Utils.blankIfIsNull(nfePedido.getIddestcpf())) : "";
        // The state registration is shown only when its column is present.
        String iddestie = br.com.cyrefen.utils.Utils.checkContentValues(nfePedido.getAsContentValues(), NFePedido.IDDESTIE) ? Utils.blankIfIsNull(nfePedido.getIddestie()) : "";

        // The text paints all use size 18, except the 28 title and the 36 signature paint. The
        // align setting decides whether the x given to drawText is the text's left edge, centre or
        // right edge.
        Paint titlePaint = new Paint(Color.BLACK);
        Typeface tf = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        titlePaint.setTextSize(28);
        titlePaint.setTypeface(tf);
        titlePaint.setTextAlign(Paint.Align.CENTER);

        Paint subtitlePaintCenterTitle = new Paint(Color.BLACK);
        Typeface subtitlePaintCenterTitle_tf = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        subtitlePaintCenterTitle.setTextSize(18);
        subtitlePaintCenterTitle.setTypeface(subtitlePaintCenterTitle_tf);
        subtitlePaintCenterTitle.setTextAlign(Paint.Align.CENTER);

        Paint bodyPaintCenterTitle = new Paint(Color.BLACK);
        Typeface bodyPaintCenterTitle_tf = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        bodyPaintCenterTitle.setTextSize(18);
        bodyPaintCenterTitle.setTypeface(bodyPaintCenterTitle_tf);
        bodyPaintCenterTitle.setTextAlign(Paint.Align.CENTER);

        Paint subtitlePaintLeftTitle = new Paint(Color.BLACK);
        Typeface subtitlePaintLeftTitle_tf = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        subtitlePaintLeftTitle.setTextSize(18);
        subtitlePaintLeftTitle.setTypeface(subtitlePaintLeftTitle_tf);
        subtitlePaintLeftTitle.setTextAlign(Paint.Align.LEFT);

        // The serif 36 paint is used only for the underscore date and signature blanks on the
        // stub.
        Paint titlePaintSignatureText = new Paint(Color.BLACK);
        Typeface titlePaintSignatureText_tf = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
        titlePaintSignatureText.setTextSize(36);
        titlePaintSignatureText.setTypeface(titlePaintSignatureText_tf);
        titlePaintSignatureText.setTextAlign(Paint.Align.LEFT);

        Paint bodyPaint = new Paint(Color.BLACK);
        Typeface tf2 = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        bodyPaint.setTextSize(18);
        bodyPaint.setTypeface(tf2);
        bodyPaint.setTextAlign(Paint.Align.LEFT);

        Paint bodyPaintLeft = new Paint(Color.BLACK);
        Typeface tf3 = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        bodyPaintLeft.setTextSize(18);
        bodyPaintLeft.setTypeface(tf3);
        bodyPaintLeft.setTextAlign(Paint.Align.LEFT);
        // Fake bold on a normal face; used for the item header captions and for each product's
        // code and name.
        bodyPaintLeft.setFakeBoldText(true);

        Paint bodyPaintBoldRight = new Paint(Color.BLACK);
        Typeface tf2r = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        bodyPaintBoldRight.setTextSize(18);
        bodyPaintBoldRight.setTypeface(tf2r);
        bodyPaintBoldRight.setTextAlign(Paint.Align.RIGHT);

        Paint bodyPaintRight = new Paint(Color.BLACK);
        Typeface tf3r = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        bodyPaintRight.setTextSize(18);
        bodyPaintRight.setTypeface(tf3r);
        bodyPaintRight.setTextAlign(Paint.Align.RIGHT);

        Paint blackStrokePaint = new Paint(Color.BLACK);
        blackStrokePaint.setStyle(Paint.Style.STROKE);
        blackStrokePaint.setStrokeWidth(2);

        Paint blackStrokeThinPaint = new Paint(Color.BLACK);
        blackStrokeThinPaint.setStyle(Paint.Style.STROKE);
        blackStrokeThinPaint.setStrokeWidth(1);

        // Printer width in pixels; every x coordinate below is fixed for this width.
        int width = 576;
        // Fixed header height without a logo; the header advances exactly 770 px from its first
        // baseline, so the product rows start at the bitmap's bottom edge.
        int height = 770;
        Bitmap bmLogo = null;
        float heightColLogo;
        try {
            if (fileLogo != null && fileLogo.exists()) bmLogo = BitmapFactory.decodeFile(fileLogo.getAbsolutePath());
            if (bmLogo != null) {
                // With a 100-px logo, height becomes 980 and the first baseline 210; 210 + 770 =
                // 980, the same bottom-edge match as 880 without a logo.
                height = 770 + bmLogo.getHeight() + 90 + 20;
                heightColLogo = bmLogo.getHeight() + 90 + 20;
            } else {
                height = 880;
                heightColLogo = 110;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // On a decode failure the title moves up to 90 while height keeps its starting value
            // of 770.
            heightColLogo = 90;
        }

        // RGB_565 has no alpha channel, so the white fill below is the background for everything
        // drawn afterwards.
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvasImage = new Canvas(image);
        canvasImage.drawColor(Color.WHITE);
        // The integer division happens first: 576 / 2 = 288, the x used for centred text.
        float center = width / 2;
        canvasImage.rotate(0, center, center);

        if (bmLogo != null) {
            // Centres the logo with a 4-px shift and starts it at half its own height plus 20; a
            // 100-px logo spans y 70 to 170, above the title baseline at 210.
            canvasImage.drawBitmap(bmLogo, (width - bmLogo.getWidth()) / 2 + 4, (bmLogo.getHeight() / 2) + 20, blackStrokePaint);
            // Recycled right after drawing, because the logo is not needed again.
            if (!bmLogo.isRecycled()) bmLogo.recycle();
        }

        // heightColLogo is the running baseline, and each += below is the gap to the next
        // baseline. Without a logo the title sits at 110, the barcode top at 125 and the
        // access-key caption at 225.
        canvasImage.drawText("DANFE Simplificado da NF-e", center, heightColLogo, titlePaint);
        heightColLogo += 15;
        int heightBarCode = 70;
        // Barcode of the access key; the 70 passed as its last argument is reused in the step
        // below.
        BarCode.drawBarCode128C(canvasImage, idinfnfe, 10, (int) heightColLogo, 100, heightBarCode);
        heightColLogo += heightBarCode + 30;
        canvasImage.drawText("CHAVE DE ACESSO", center, heightColLogo, titlePaint);
        heightColLogo += 25;
        canvasImage.drawText(idinfnfe, center, heightColLogo, subtitlePaintCenterTitle);
        heightColLogo += 35;
        canvasImage.drawText("Protocolo de Autorização", center, heightColLogo, bodyPaintCenterTitle);
        heightColLogo += 30;
        // Protocol number and receipt time share one centred line.
        canvasImage.drawText(idnprot + " " + dtdhrecbto, center, heightColLogo, subtitlePaintCenterTitle);

        // Right end of the full-width rules, 10 px from the edge, matching the left start at 10.
        float endLine = width - 10;
        heightColLogo += 30;
        canvasImage.drawLine(10, heightColLogo, endLine, heightColLogo, blackStrokePaint);
        heightColLogo += 40;
        canvasImage.drawText("EMITENTE", center, heightColLogo, titlePaint);
        heightColLogo += 40;
        canvasImage.drawText(nmemitxnome, 20, heightColLogo, bodyPaint);
        heightColLogo += 20;
        // Each address part is passed with its separator and false, while labelled values such as
        // the CNPJ below are passed with a label and true.
        canvasImage.drawText(concatStringIfIsNotNullOrEmpty(nmemitxlgr, ", ", false) +
                concatStringIfIsNotNullOrEmpty(nmemitnro, ", ", false) +
                concatStringIfIsNotNullOrEmpty(nmemitxcpl, ", ", false) +
                concatStringIfIsNotNullOrEmpty(nmemitxbairro, ",", false), 20, heightColLogo, subtitlePaintLeftTitle);
        heightColLogo += 20;
        // City and UF are always joined by '/' here, unlike the checked join in createPedido.
        canvasImage.drawText(nmemitxmun + "/" + idemituf, 20, heightColLogo, subtitlePaintLeftTitle);
        heightColLogo += 20;
        canvasImage.drawText(concatStringIfIsNotNullOrEmpty(idemitcnpj, "CNPJ: ", true) + " " +
                concatStringIfIsNotNullOrEmpty(idemitie, "IE: ", true), 20, heightColLogo, subtitlePaintLeftTitle);
        heightColLogo += 30;

        canvasImage.drawLine(10, heightColLogo, endLine, heightColLogo, blackStrokePaint);
        heightColLogo += 40;
        canvasImage.drawText("EMISSÃO NORMAL", center, heightColLogo, titlePaint);
        heightColLogo += 40;

        // Both option labels sit 5 px below their row baselines, to the left of the box.
        canvasImage.drawText("0 - ENTRADA", 10, heightColLogo + 5, subtitlePaintLeftTitle);
        // Quadro com o tipo da nota (0 - entrada / 1 - saída)
        float boxTop = heightColLogo - 12;
        // The box is 40 px wide (x 140 to 180) and 44 px tall, spanning both option rows. idtpnf
        // is written at x 155 with its baseline 18 px below the first row, between the two labels
        // at +5 and +29.
        float boxBottom = heightColLogo + 32;
        canvasImage.drawLine(140, boxTop, 180, boxTop, blackStrokeThinPaint);
        canvasImage.drawLine(140, boxTop, 140, boxBottom, blackStrokeThinPaint);
        canvasImage.drawLine(180, boxTop, 180, boxBottom, blackStrokeThinPaint);
        canvasImage.drawLine(140, boxBottom, 180, boxBottom, blackStrokeThinPaint);

        canvasImage.drawText(idtpnf, 155, heightColLogo + 18, subtitlePaintLeftTitle);
        // Number, série and emission date share the two rows: captions on the first baseline and
        // values on the next, at x 210, 310 and 390.
        canvasImage.drawText("Número", 210, heightColLogo, subtitlePaintLeftTitle);
        canvasImage.drawText("Série", 310, heightColLogo, subtitlePaintLeftTitle);
        canvasImage.drawText("Emissão", 390, heightColLogo, subtitlePaintLeftTitle);
        heightColLogo += 24;
        canvasImage.drawText("1 - SAÍDA", 10, heightColLogo + 5, subtitlePaintLeftTitle);
        canvasImage.drawText(idnnf, 210, heightColLogo, subtitlePaintLeftTitle);
        canvasImage.drawText(idserie, 310, heightColLogo, subtitlePaintLeftTitle);
        canvasImage.drawText(dtdhemi, 390, heightColLogo, subtitlePaintLeftTitle);
        heightColLogo += 30;
        canvasImage.drawLine(10, heightColLogo, endLine, heightColLogo, blackStrokePaint);

        heightColLogo += 40;
        canvasImage.drawText("DESTINATÁRIO", center, heightColLogo, titlePaint);
        heightColLogo += 40;
        // The destination block repeats the emitter layout: bold name at x 20, then address,
        // city/UF and the document line.
        canvasImage.drawText(nmdestxnome, 20, heightColLogo, bodyPaint);
        heightColLogo += 20;
        canvasImage.drawText(concatStringIfIsNotNullOrEmpty(nmdestxlgr, ", ", false) +
                concatStringIfIsNotNullOrEmpty(nrdestnro, ", ", false) +
                concatStringIfIsNotNullOrEmpty(nmdestxcpl, ", ", false) +
                concatStringIfIsNotNullOrEmpty(nmdestxbairro, ",", false), 20, heightColLogo, subtitlePaintLeftTitle);
        heightColLogo += 20;
        canvasImage.drawText(nmdestxmun + "/" + nmdestuf, 20, heightColLogo, subtitlePaintLeftTitle);
        heightColLogo += 20;
        canvasImage.drawText(concatStringIfIsNotNullOrEmpty(iddestcpfcnpj, "CNPJ: ", true) + " " +
                concatStringIfIsNotNullOrEmpty(iddestie, "IE: ", true), 20, heightColLogo, subtitlePaintLeftTitle);
        heightColLogo += 30;
        // Height of the header box, and also of each product row strip.
        int alturaLinha = 60;
        float startSide = 10;
        canvasImage.drawLine(startSide, heightColLogo, endLine, heightColLogo, blackStrokePaint);
        // Frames the two-line column header from x 10 to 566, 60 px tall; without a logo it spans
        // 819 to 879.
        canvasImage.drawLine(startSide, heightColLogo, startSide, heightColLogo + alturaLinha, blackStrokePaint);
        canvasImage.drawLine(endLine, heightColLogo, endLine, heightColLogo + alturaLinha, blackStrokePaint);
        canvasImage.drawLine(startSide, heightColLogo + alturaLinha, endLine, heightColLogo + alturaLinha, blackStrokePaint);
        heightColLogo += 25;

        // Column x positions: code/item 13, description/CFOP 93, CST 173, quantity 253, unit 333,
        // unit value 393 and total 493. The two value columns are right-aligned at +59 and +69,
        // that is at 452 and 562.
        float colCodigo = 10 + 3;
        float colDescricao = colCodigo + 80;
        canvasImage.drawText("Código", colCodigo, heightColLogo, bodyPaintLeft);
        canvasImage.drawText("Descrição do Produto", colDescricao, heightColLogo, bodyPaintLeft);

        heightColLogo += 25;
        float colCst = colDescricao + 80;
        float colQtde = colCst + 80;
        float colUn = colQtde + 80;
        float colVlUnit = colUn + 60;
        float colVlTotal = colVlUnit + 100;

        canvasImage.drawText("Item", colCodigo, heightColLogo, subtitlePaintLeftTitle);
        canvasImage.drawText("CFOP", colDescricao, heightColLogo, subtitlePaintLeftTitle);
        if (fgsimples) {
            canvasImage.drawText("CSOSN", colCst, heightColLogo, subtitlePaintLeftTitle);
        } else {
            canvasImage.drawText("CST", colCst, heightColLogo, subtitlePaintLeftTitle);
        }
        canvasImage.drawText("Qtde", colQtde, heightColLogo, subtitlePaintLeftTitle);
        canvasImage.drawText("UN", colUn, heightColLogo, subtitlePaintLeftTitle);
        canvasImage.drawText("Vlr. Unit", colVlUnit, heightColLogo, subtitlePaintLeftTitle);
        canvasImage.drawText("Vlr. Total", colVlTotal, heightColLogo, subtitlePaintLeftTitle);
        // rowTop starts 1 px below the header box's lower rule; at 880 without a logo it equals
        // the current image height.
        float rowTop = heightColLogo + 11;

        int i_produtos = 0;
        for (NFeProduto produto : listProdutos) {
            // Missing code and item values become "0" and "1" before fixString pads them to 5 and
            // 3 characters with '0'.
            String idProdutoCODE = br.com.cyrefen.utils.Utils.fixString(UtilsValues.getStringValue(produto.getIddetcprod(), "0"), false, "0", 5);
            String idProdutoNAME = Utils.blankIfIsNull(produto.getNmdetprodxprod());
            String nritem = br.com.cyrefen.utils.Utils.fixString(UtilsValues.getStringValue(produto.getNrdetnitem(), "1"), false, "0", 3);
            String idProdutoCFOP = Utils.blankIfIsNull(produto.getIddetcfop());
            // The same fgsimples switch as the header decides which tax code field fills the
            // column.
            String idProdutoCST = fgsimples ? Utils.blankIfIsNull(produto.getIddeticmssn101csosn())
                    : Utils.blankIfIsNull(produto.getIddeticms00cst());
            String idProdutoQCOM = UtilsValues.getStringValue(produto.getQtdetprodqcom(), "");
            String idProdutoUCOM = Utils.blankIfIsNull(produto.getIddetproducom());
            String vlUnit = br.com.cyrefen.utils.Utils.formatMonetario(produto.getMndetprodvuncom());
            String vlTotal = br.com.cyrefen.utils.Utils.formatMonetario(produto.getMndetprodvprod());

            // Each product is drawn on its own 60-px strip in local coordinates, with baselines at
            // 23 and 47, and then pasted at rowTop.
            Bitmap newModelBitmap = Bitmap.createBitmap(width, alturaLinha, Bitmap.Config.RGB_565);
            Canvas newModel = new Canvas(newModelBitmap);
            newModel.drawColor(Color.WHITE);

            // Linha tracejada separando os produtos
            if (i_produtos > 0) {
                // 10-px dashes alternate with 10-px gaps, drawn at x 10–20, 30–40, 50–60 and so on
                // while x stays below 566; the first product gets none, so only the box rule sits
                // above it.
                int quadradinho = 1;
                for (int x = 10; x < width - 10; x += 10) {
                    if (quadradinho != 0)
                        newModel.drawLine(x, 0, x + 10, 0, blackStrokeThinPaint);
                    quadradinho ^= 1;
                }
            }

            // height holds the size the next copy needs; it and rowTop both advance by 60 per row,
            // so each row lands on the old bottom edge.
            height += alturaLinha;
            newModel.drawText(idProdutoCODE, colCodigo, 23, bodyPaintLeft);
            newModel.drawText(idProdutoNAME, colDescricao, 23, bodyPaintLeft);
            newModel.drawText(nritem, colCodigo, 47, subtitlePaintLeftTitle);
            newModel.drawText(idProdutoCFOP, colDescricao, 47, subtitlePaintLeftTitle);
            newModel.drawText(idProdutoCST, colCst, 47, subtitlePaintLeftTitle);
            newModel.drawText(idProdutoQCOM, colQtde, 47, subtitlePaintLeftTitle);
            newModel.drawText(idProdutoUCOM, colUn, 47, subtitlePaintLeftTitle);
            // The right-aligned values end at 452 and 562.
            newModel.drawText(vlUnit, colVlUnit + 59, 47, bodyPaintRight);
            newModel.drawText(vlTotal, colVlTotal + 69, 47, bodyPaintRight);

            // Builds a bitmap one row taller, copies the current image to the top and pastes the
            // strip at rowTop. Both draws must happen before the recycle calls, and image must be
            // reassigned so that later code draws on the new bitmap.
            Bitmap oldBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvasOld = new Canvas(oldBitmap);
            canvasOld.drawColor(Color.WHITE);
            canvasOld.rotate(0, center, center);
            canvasOld.drawBitmap(image, 0, 0, blackStrokePaint);
            canvasOld.drawBitmap(newModelBitmap, 0, rowTop, blackStrokePaint);
            // Frees both source bitmaps at once, so only one full-size image stays alive between
            // iterations.
            image.recycle();
            newModelBitmap.recycle();
            // Counts product rows; it is printed later as the item total, so it is the number of
            // lines, not a sum of quantities.
            i_produtos++;
            rowTop += alturaLinha;
            image = oldBitmap;
        }

        // Appends a 98-px totals band below the rows; the pasted strip is blank, and the band's
        // text is drawn straight onto canvas afterwards.
        Bitmap totaisBitmap = Bitmap.createBitmap(width, 98, Bitmap.Config.RGB_565);
        new Canvas(totaisBitmap).drawColor(Color.WHITE);
        Bitmap totaisImage = Bitmap.createBitmap(width, height + 98, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(totaisImage);
        canvas.drawColor(Color.WHITE);
        canvas.rotate(0, center, center);
        canvas.drawBitmap(image, 0, 0, blackStrokePaint);
        // The band top equals the old image height. Its lines step down 20, 20, 10, 20 and 20 to
        // the column captions at 90 px, leaving 8 px of the 98.
        heightColLogo = canvas.getHeight() - 98;
        canvas.drawBitmap(totaisBitmap, 0, heightColLogo, blackStrokePaint);
        image.recycle();
        totaisBitmap.recycle();

        canvas.drawLine(10, heightColLogo, endLine, heightColLogo, blackStrokePaint);
        heightColLogo += 20;
        canvas.drawText("Qtde Total de Itens", 10, heightColLogo, bodyPaintLeft);
        // Same right edge, 562, as the item total column.
        float colValores = colVlTotal + 69;
        canvas.drawText(String.valueOf(i_produtos), colValores, heightColLogo, bodyPaintRight);
        heightColLogo += 20;
        canvas.drawText("Valor Total", 10, heightColLogo, bodyPaintLeft);
        // The NF-e's stored product total is printed, not a sum of the printed rows.
        canvas.drawText(mntotalicmstotvprod, colValores, heightColLogo, bodyPaintRight);
        heightColLogo += 10;
        canvas.drawLine(10, heightColLogo, endLine, heightColLogo, blackStrokePaint);
        heightColLogo += 20;
        canvas.drawText("FATURA", 10, heightColLogo, bodyPaint);
        heightColLogo += 20;
        canvas.drawText("Pagamento", 10, heightColLogo, subtitlePaintLeftTitle);
        canvas.drawText("Número", 134, heightColLogo, subtitlePaintLeftTitle);
        canvas.drawText("Valor", 258, heightColLogo, subtitlePaintLeftTitle);
        canvas.drawText("Desconto", 338, heightColLogo, subtitlePaintLeftTitle);
        canvas.drawText("Valor Líquido", 458, heightColLogo, subtitlePaintLeftTitle);

        // The invoice number is padded to 6 characters with '0' and is also passed with every NF-e
        // duplicate number below.
        String nmcobrfatnfat = br.com.cyrefen.utils.Utils.fixString(UtilsValues.getStringValue(nfePedido.getNmcobrfatnfat(), "0"), false, "0", 6);
        String mncobrfatvorig = br.com.cyrefen.utils.Utils.formatMonetario(nfePedido.getMncobrfatvorig());
        String mncobrfatvdesc = br.com.cyrefen.utils.Utils.formatMonetario(nfePedido.getMncobrfatvdesc());
        String mncobrfatvliq = br.com.cyrefen.utils.Utils.formatMonetario(nfePedido.getMncobrfatvliq());

        // One 20-px invoice row with baseline 16; its values are right-aligned at 301, 418 and 562
        // under the captions at 258, 338 and 458.
        Bitmap faturaBitmap = Bitmap.createBitmap(width, 20, Bitmap.Config.RGB_565);
        Canvas faturaModel = new Canvas(faturaBitmap);
        faturaModel.drawColor(Color.WHITE);
        faturaModel.drawText("Fatura", 10, 16, subtitlePaintLeftTitle);
        faturaModel.drawText(nmcobrfatnfat, 134, 16, subtitlePaintLeftTitle);
        faturaModel.drawText(mncobrfatvorig, 301, 16, bodyPaintRight);
        faturaModel.drawText(mncobrfatvdesc, 418, 16, bodyPaintRight);
        faturaModel.drawText(mncobrfatvliq, 562, 16, bodyPaintRight);

        // The image grows by 20 and the row is pasted at the new bottom; the same append step
        // repeats for the duplicates block, for each duplicate and for the stub.
        Bitmap faturaImage = Bitmap.createBitmap(width, totaisImage.getHeight() + 20, Bitmap.Config.RGB_565);
        Canvas canvasFatura = new Canvas(faturaImage);
        canvasFatura.drawColor(Color.WHITE);
        canvasFatura.rotate(0, center, center);
        canvasFatura.drawBitmap(totaisImage, 0, 0, blackStrokePaint);
        canvasFatura.drawBitmap(faturaBitmap, 0, canvasFatura.getHeight() - 20, blackStrokePaint);
        totaisImage.recycle();
        faturaBitmap.recycle();

        // 64 px covers the rule, title and captions, plus 22 per due date; 3 due dates give 130
        // px, with rows at 64, 86 and 108. The last row adds 10 instead of 22, so its closing rule
        // sits at 118.
        int heightDuplicatas = vencimentos.length * 22 + 64;
        Bitmap duplicatasBitmap = Bitmap.createBitmap(width, heightDuplicatas, Bitmap.Config.RGB_565);
        Canvas duplicatasModel = new Canvas(duplicatasBitmap);
        duplicatasModel.drawColor(Color.WHITE);
        duplicatasModel.drawLine(10, 7, endLine, 7, blackStrokePaint);
        duplicatasModel.drawText("DUPLICATAS", 10, 27, bodyPaint);
        duplicatasModel.drawText("Nº DUPLICATA", 10, 47, subtitlePaintLeftTitle);
        duplicatasModel.drawText("VENCIMENTO", 210, 47, subtitlePaintLeftTitle);
        duplicatasModel.drawText("VALOR", 410, 47, subtitlePaintLeftTitle);
        int heightVencimento = 64;
        for (int i_vencimentos = 0; i_vencimentos < vencimentos.length; i_vencimentos++) {
            // Numbering starts at 1. The value is the raw valor formatted as "R$%s", not through
            // formatMonetario, and it is right-aligned at 465.
            duplicatasModel.drawText(String.valueOf(i_vencimentos + 1), 10, heightVencimento, subtitlePaintLeftTitle);
            String vencimentoDate = UtilsValues.dateToString(new Date(vencimentos[i_vencimentos].dtVencimento), "dd/MM/yyyy");
            String vencimentoValor = String.format("R$%s", vencimentos[i_vencimentos].valor);
            duplicatasModel.drawText(vencimentoDate, 210, heightVencimento, subtitlePaintLeftTitle);
            duplicatasModel.drawText(vencimentoValor, 465, heightVencimento, bodyPaintRight);
            heightVencimento += i_vencimentos == vencimentos.length - 1 ? 10 : 22;
        }
        duplicatasModel.drawLine(10, heightVencimento, endLine, heightVencimento, blackStrokeThinPaint);

        Bitmap duplicatasImage = Bitmap.createBitmap(width, faturaImage.getHeight() + heightDuplicatas, Bitmap.Config.RGB_565);
        Canvas canvasDuplicatas = new Canvas(duplicatasImage);
        canvasDuplicatas.drawColor(Color.WHITE);
        canvasDuplicatas.rotate(0, center, center);
        canvasDuplicatas.drawBitmap(faturaImage, 0, 0, blackStrokePaint);
        canvasDuplicatas.drawBitmap(duplicatasBitmap, 0, canvasDuplicatas.getHeight() - heightDuplicatas, blackStrokePaint);
        faturaImage.recycle();
        duplicatasBitmap.recycle();

        // Each NF-e duplicate gets its own 20-px row after the due-date block. The number comes
        // from the invoice number and the duplicate's own number, the date is right-aligned at 326
        // and the value at 464.
        for (NFeDuplicada duplicada : listDuplicadas) {
            String nrDuplicata = concatStringIfIsNotNullOrEmpty(nmcobrfatnfat, Utils.blankIfIsNull(duplicada.getNmndup()), false);
            String dtVencimento = UtilsValues.dateToString(Long.valueOf(duplicada.getDtdvenc()), "dd/MM/yyyy");
            String mnvdup = br.com.cyrefen.utils.Utils.formatMonetario(duplicada.getMnvdup());

            Bitmap duplicadaBitmap = Bitmap.createBitmap(width, 20, Bitmap.Config.RGB_565);
            Canvas duplicadaModel = new Canvas(duplicadaBitmap);
            duplicadaModel.drawColor(Color.WHITE);
            duplicadaModel.drawText(nrDuplicata, 10, 16, subtitlePaintLeftTitle);
            duplicadaModel.drawText(dtVencimento, 326, 16, bodyPaintRight);
            duplicadaModel.drawText(mnvdup, 464, 16, bodyPaintRight);

            Bitmap oldBitmap = Bitmap.createBitmap(width, duplicatasImage.getHeight() + 20, Bitmap.Config.RGB_565);
            Canvas canvasOld = new Canvas(oldBitmap);
            canvasOld.drawColor(Color.WHITE);
            canvasOld.rotate(0, center, center);
            canvasOld.drawBitmap(duplicatasImage, 0, 0, blackStrokePaint);
            canvasOld.drawBitmap(duplicadaBitmap, 0, canvasOld.getHeight() - 20, blackStrokePaint);
            duplicatasImage.recycle();
            duplicadaBitmap.recycle();
            duplicatasImage = oldBitmap;
        }

        // Canhoto de recebimento
        Bitmap canhotoBitmap = Bitmap.createBitmap(width, 280, Bitmap.Config.RGB_565);
        // The 280-px receipt stub holds the fiscal note at baseline 27 and a dashed cut line at y
        // 74 with the scissor icon at (505, 67). Below them come the receipt text and the date and
        // signature blanks at 247.
        Canvas canhoto = new Canvas(canhotoBitmap);
        canhoto.drawColor(Color.WHITE);
        canhoto.drawText(dsinfadfisco, 10, 27, bodyPaintLeft);
        Bitmap scissor = null;
        try {
            // The scissor image comes from the app assets through SystemContext. The stream is
            // closed in finally even if decoding fails, and an IOException leaves scissor null, so
            // the stub is drawn without it.
            InputStream scissorStream = SystemContext.currentContext().getAssets().open("scissor.png");
            try {
                scissor = BitmapFactory.decodeStream(scissorStream);
            } finally {
                scissorStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (scissor != null) {
            canhoto.drawBitmap(scissor, 505, 67, blackStrokePaint);
        }
        // Same 10-px dash pattern as the product separators, but it starts at x 0 and runs across
        // the full width.
        int quadradinho = 1;
        for (int x = 0; x < width; x += 10) {
            if (quadradinho != 0)
                canhoto.drawLine(x, 74, x + 10, 74, blackStrokeThinPaint);
            quadradinho ^= 1;
        }
        canhoto.drawText("Recebemos de", 10, 137, subtitlePaintLeftTitle);
        // The emitter name, NF-e number and série are repeated on the stub.
        canhoto.drawText(nmemitxnome, 137, 137, bodyPaint);
        canhoto.drawText("Os produtos constantes da NFe", 10, 157, subtitlePaintLeftTitle);
        canhoto.drawText(idnnf, 276, 157, bodyPaintLeft);
        canhoto.drawText("Série", 335, 157, subtitlePaintLeftTitle);
        canhoto.drawText(idserie, 380, 157, bodyPaintLeft);
        canhoto.drawText("Data do Recebimento", 10, 197, subtitlePaintLeftTitle);
        canhoto.drawText("Identificação/Assinatura", 290, 197, subtitlePaintLeftTitle);
        canhoto.drawText("__/__/____", 22, 247, titlePaintSignatureText);
        canhoto.drawText("__________________", 242, 247, titlePaintSignatureText);

        Bitmap finalImage = Bitmap.createBitmap(width, duplicatasImage.getHeight() + 280, Bitmap.Config.RGB_565);
        Canvas canvasFinal = new Canvas(finalImage);
        canvasFinal.drawColor(Color.WHITE);
        canvasFinal.rotate(0, center, center);
        canvasFinal.drawBitmap(duplicatasImage, 0, 0, blackStrokePaint);
        canvasFinal.drawBitmap(canhotoBitmap, 0, canvasFinal.getHeight() - 280, blackStrokePaint);
        duplicatasImage.recycle();
        canhotoBitmap.recycle();
        // The scissor is recycled only here, after the stub has been copied into the final image.
        if (scissor != null) {
            scissor.recycle();
        }
        return finalImage;
    }

    /**
     * Renders one boleto as a 576×1300 bitmap whose content is laid out sideways. Requires the
     * order's customer, address and company. The bank account, state and city are optional, and a
     * missing one only blanks its fields. nParcela is appended to the document number.
     */
    public Bitmap createBoleto(Context context, Pedido pedido, Boleto boleto, Integer nParcela) throws DCException {
        ContaBancaria contaBancaria = new ContaBancaria();
        // A missing bank account leaves the bank name, code and agency/account blank.
        if (!contaBancaria.findContaBancariaBycdcontabancaria(boleto.getCdcontabancaria())) contaBancaria = null;
        Cliente cliente = new Cliente();
        Endereco endereco = new Endereco();
        Estado estado = new Estado();
        Cidade cidade = new Cidade();
        if (!cliente.findById(pedido.getCdCliente())) {
            throw new DCException("O cliente deste pedido não foi encontrado ou não esta mais cadastrado.");
        }
        if (!endereco.findById(pedido.getCdEndereco())) {
            throw new DCException("O endereço deste pedido não foi encontrado ou não esta mais cadastrado.");
        }
        // State and city are set to null instead of failing; the second address line then leaves
        // them out.
        if (!estado.findById(endereco.getCdestado())) estado = null;
        if (!cidade.findById(endereco.getCdcidade())) cidade = null;

        Empresa empresa = new Empresa();
        if (!empresa.findEmpresaById(pedido.getCdEmpresa())) {
            throw new DCException("Empresa cedente não foi encontrada.");
        }

        String nmbanco = "";
        String idcodbanco = "";
        String idagenciaconta = "";

        NFePedido nfePedido = new NFePedido();
        // Used only to choose the document number; nothing else from the NF-e is printed on the
        // boleto.
        boolean existenfe = nfePedido.findNFeByCdpedido(pedido.getCdPedido());

        if (contaBancaria != null) {
            nmbanco = contaBancaria.getNmbanco();
            idcodbanco = contaBancaria.getIdcodbanco();
            idagenciaconta = contaBancaria.getIdagencia() + "/" + contaBancaria.getIdconta();
        }
        String nmlinhadigitavel = boleto.getNmlinhadigitavel();
        String nmbarcode = boleto.getNmbarcode();

        String nmcedenterazao = Utils.blankIfIsNull(empresa.getNmrazao());
        String idcnpjcedente = Utils.blankIfIsNull(empresa.getIdcnpj());
        String dtEmissao = UtilsValues.dateToString(new Date(boleto.getDtemissao()), "dd/MM/yyyy");
        String vencimento = UtilsValues.dateToString(new Date(boleto.getDtvencimento()), "dd/MM/yyyy");
        String valorTotalDoc = br.com.cyrefen.utils.Utils.formatMonetario(boleto.getMnvalor());
        String idnossonumero = boleto.getIdnossonumero();
        // Uses the NF-e number, padded to 5 with '0', when an NF-e exists and its IDNNF column is
        // set; otherwise it uses the order id. Then comes '-' and the installment, so order id 123
        // with parcel 2 gives "123-2".
        String numeroDoc = (existenfe && br.com.cyrefen.utils.Utils.checkContentValues(nfePedido.getAsContentValues(), NFePedido.IDNNF) ? br.com.cyrefen.utils.Utils.fixString(nfePedido.getIdnnf(), false, "0", 5) : pedido.getIdPedido()) + "-" + nParcela;
        String valorNaData = br.com.cyrefen.utils.Utils.formatMonetario(boleto.getMnvalor());
        String valorJuros = br.com.cyrefen.utils.Utils.formatMonetario(boleto.getMnjurodia());
        String valorMulta = br.com.cyrefen.utils.Utils.formatMonetario(boleto.getMnmulta());
        // The protest date is computed by somarDataHojeAsCalendar from 15, false and the due date,
        // and is printed in the fourth instruction.
        String dtprotesto = UtilsValues.dateToString(br.com.cyrefen.utils.Utils.somarDataHojeAsCalendar(15, false, boleto.getDtvencimento()).getTime(), "dd/MM/yyyy");

        // Nine instruction slots, 18 px apart from y 244 to 388; only the first four carry text,
        // and the rest are drawn as empty strings.
        String[] instrucoes = new String[9];
        instrucoes[0] = "Não dispensar juros e multa.";
        instrucoes[1] = "Cobrar juros de " + valorJuros + " se pagar após " + vencimento + ".";
        instrucoes[2] = "Cobrar multa de " + valorMulta + " se pagar após " + vencimento + ".";
        instrucoes[3] = "O titulo sera enviado para protesto no dia " + dtprotesto + ".";
        instrucoes[4] = "";
        instrucoes[5] = "";
        instrucoes[6] = "";
        instrucoes[7] = "";
        instrucoes[8] = "";

        // Street, number and district on one line; the number goes through getStringValue without
        // a default.
        String enderecoCompleto = endereco.getNmendereco() + ", " + UtilsValues.getStringValue(endereco.getNrnumero()) + " - " + Utils.blankIfIsNull(endereco.getBairro());
        // CEP, six spaces, then "city - " and the state id when each was found.
        String endereco2 = Utils.blankIfIsNull(endereco.getIdcep()) + "      " +
                (cidade != null ? Utils.blankIfIsNull(cidade.getNome()) + " - " : "") +
                (estado != null ? Utils.blankIfIsNull(estado.getId()) : "");

        // The payer lines are printed at x 20 under "Pagador:"; beneficiario holds the customer's
        // CPF/CNPJ with the state registration, then a blank line and the phone, printed at x 650.
        String[] sacado = new String[3];
        sacado[0] = cliente.getNmrazao();
        sacado[1] = enderecoCompleto;
        sacado[2] = endereco2;

        String[] beneficiario = new String[3];
        beneficiario[0] = Utils.blankIfIsNull(cliente.getIdcpfcnpj()) + "       " + Utils.blankIfIsNull(cliente.getIdinscest());
        beneficiario[1] = "";
        beneficiario[2] = Utils.blankIfIsNull(cliente.getIdfone());

        // Only paintRightTitleBold sets an alignment; every other text x below is a left edge, and
        // all right-aligned values end at 1270.
        Paint paintTitle = new Paint(Color.BLACK);
        Typeface paintTitle_tf = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        paintTitle.setTextSize(28);
        paintTitle.setTypeface(paintTitle_tf);

        Paint paintTitle2 = new Paint(Color.BLACK);
        Typeface paintTitle2_tf = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        paintTitle2.setTextSize(36);
        paintTitle2.setTypeface(paintTitle2_tf);

        Paint paintBankName = new Paint(Color.BLACK);
        Typeface paintBankName_tf = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        paintBankName.setTextSize(18);
        paintBankName.setTypeface(paintBankName_tf);

        Paint paintRightTitleBold = new Paint(Color.BLACK);
        Typeface paintRightTitleBold_tf = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        paintRightTitleBold.setTypeface(paintRightTitleBold_tf);
        paintRightTitleBold.setTextAlign(Paint.Align.RIGHT);
        paintRightTitleBold.setTextSize(18);

        Paint paintText = new Paint(Color.BLACK);
        Typeface paintText_tf = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        paintText.setTypeface(paintText_tf);
        paintText.setTextSize(12);

        Paint paintText_bang = new Paint(Color.BLACK);
        Typeface paintText_bang_tf = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        paintText_bang.setTypeface(paintText_bang_tf);
        paintText_bang.setTextSize(16);

        Paint paintText_plus = new Paint(Color.BLACK);
        Typeface paintText_plus_tf = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        paintText_plus.setTypeface(paintText_plus_tf);
        paintText_plus.setFakeBoldText(true);
        paintText_plus.setTextSize(16);

        Paint paintText_bold = new Paint(Color.BLACK);
        Typeface paintText_bold_tf = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        paintText_bold.setTypeface(paintText_bold_tf);
        paintText_bold.setTextSize(16);

        // The width-2 stroke draws the outer frame and the main dividers; the width-1 stroke draws
        // the grid lines.
        Paint redStrokePaint = new Paint(Color.RED);
        redStrokePaint.setStyle(Paint.Style.STROKE);
        redStrokePaint.setStrokeWidth(2);

        Paint paintStrokeThin = new Paint(Color.RED);
        paintStrokeThin.setStyle(Paint.Style.STROKE);
        paintStrokeThin.setStrokeWidth(1);

        // The bitmap is portrait, 576 wide to match the printer, and 1300 tall.
        Bitmap bitmap = Bitmap.createBitmap(576, 1300, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // Rotating 90° about (288, 288) maps a drawn point (x, y) to pixel (576 − y, x). The
        // origin lands at the top-right corner (576, 0), and the frame corner (1296, 476) lands at
        // (100, 1296). Every coordinate below is therefore in a landscape frame, with x along the
        // paper up to 1300 and y across it up to 576.
        canvas.rotate(90, 576 / 2, 576 / 2);

        Bitmap imageBank;
        try {
            // The logo is the asset named by the bank code plus ".png"; an IOException leaves
            // imageBank null, and the bank name is drawn at (4, 30) instead.
            InputStream bankStream = context.getAssets().open(idcodbanco + ".png");
            try {
                imageBank = BitmapFactory.decodeStream(bankStream);
            } finally {
                bankStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            imageBank = null;
        }
        if (imageBank != null) {
            // Centred in the 270-px cell left of the divider at x 280 and within the top 50 px; a
            // 200×40 logo goes to (39, 5).
            canvas.drawBitmap(imageBank, (270 - imageBank.getWidth()) / 2 + 4, (50 - imageBank.getHeight()) / 2, redStrokePaint);
            if (!imageBank.isRecycled()) imageBank.recycle();
        } else {
            canvas.drawText(nmbanco, 4, 30, paintBankName);
        }

        // Full-length rules at y 88, 127, 166, 205 and 400; the rules from 244 to 361 span only
        // the right column that starts at x 980, whose divider runs from 50 to 400.
        canvas.drawLine(4, 88, 1296, 88, paintStrokeThin);
        canvas.drawLine(4, 127, 1296, 127, paintStrokeThin);
        canvas.drawLine(4, 166, 1296, 166, paintStrokeThin);
        canvas.drawLine(4, 205, 1296, 205, paintStrokeThin);
        canvas.drawLine(980, 244, 1296, 244, paintStrokeThin);
        canvas.drawLine(980, 283, 1296, 283, paintStrokeThin);
        canvas.drawLine(980, 322, 1296, 322, paintStrokeThin);
        canvas.drawLine(980, 361, 1296, 361, paintStrokeThin);
        canvas.drawLine(4, 400, 1296, 400, paintStrokeThin);
        canvas.drawLine(980, 50, 980, 400, redStrokePaint);

        // Dividers of the two middle rows: 200 and 450 cross both rows, 650 and 800 only the
        // 127–166 row, and 700 only the 166–205 row.
        canvas.drawLine(200, 127, 200, 205, paintStrokeThin);
        canvas.drawLine(450, 127, 450, 205, paintStrokeThin);

        canvas.drawLine(650, 127, 650, 166, paintStrokeThin);
        canvas.drawLine(800, 127, 800, 166, paintStrokeThin);
        canvas.drawLine(700, 166, 700, 205, paintStrokeThin);

        // Each field has a 12-px caption at the top of its cell and an 18-px bold value about 20
        // px lower, indented past the caption.
        canvas.drawText("Local de Pagamento", 8, 62, paintText);
        canvas.drawText("Pagável em qualquer banco até o vencimento", 29, 81, paintBankName);
        canvas.drawText("Beneficiário", 8, 100, paintText);
        canvas.drawText(nmcedenterazao, 29, 121, paintBankName);
        canvas.drawText("CNPJ", 750, 100, paintText);
        canvas.drawText(idcnpjcedente, 765, 121, paintBankName);

        canvas.drawText("Data do Documento", 8, 138, paintText);
        canvas.drawText(dtEmissao, 29, 160, paintBankName);
        canvas.drawText("Nº Documento", 206, 138, paintText);
        canvas.drawText(numeroDoc, 224, 160, paintBankName);
        canvas.drawText("Espécie", 206, 176, paintText);
        canvas.drawText("Real", 224, 199, paintBankName);
        canvas.drawText("Valor", 705, 176, paintText);
        canvas.drawText(valorNaData, 718, 199, paintBankName);

        canvas.drawText("Espécie documento", 455, 138, paintText);
        canvas.drawText("DM", 472, 160, paintBankName);
        canvas.drawText("Aceite", 656, 138, paintText);
        canvas.drawText("N", 670, 160, paintBankName);
        canvas.drawText("Data processamento", 804, 138, paintText);
        // The processing date, quantity and bank-use cells are printed with empty values.
        canvas.drawText("", 818, 160, paintBankName);
        canvas.drawText("Quantidade", 455, 176, paintText);
        canvas.drawText("", 472, 199, paintBankName);
        canvas.drawText("Uso do Banco", 8, 176, paintText);
        canvas.drawText("", 29, 199, paintBankName);
        canvas.drawText("Instruções", 8, 219, paintText_bold);

        canvas.drawText(instrucoes[0], 20, 244, paintText_plus);
        canvas.drawText(instrucoes[1], 20, 262, paintText_plus);
        canvas.drawText(instrucoes[2], 20, 280, paintText_plus);
        canvas.drawText(instrucoes[3], 20, 298, paintText_plus);
        canvas.drawText(instrucoes[4], 20, 316, paintText_plus);
        canvas.drawText(instrucoes[5], 20, 334, paintText_plus);
        canvas.drawText(instrucoes[6], 20, 352, paintText_plus);
        canvas.drawText(instrucoes[7], 20, 370, paintText_plus);
        canvas.drawText(instrucoes[8], 20, 388, paintText_plus);

        // Right column: captions at x 985, values right-aligned to 1270.
        canvas.drawText("Vencimento", 985, 62, paintText);
        canvas.drawText(vencimento, 1270, 80, paintRightTitleBold);
        canvas.drawText("Agência/Identificação do Cedente", 985, 100, paintText);
        canvas.drawText(idagenciaconta, 1270, 120, paintRightTitleBold);
        canvas.drawText("Nosso Número", 985, 138, paintText);
        canvas.drawText(idnossonumero, 1270, 159, paintRightTitleBold);
        canvas.drawText("(=) Valor do Documento", 985, 177, paintText);
        canvas.drawText(valorTotalDoc, 1270, 199, paintRightTitleBold);

        // Discount, rebate, late fees, other additions and amount charged are printed with empty
        // values.
        canvas.drawText("( - ) Desconto", 985, 216, paintText);
        canvas.drawText("", 1270, 238, paintRightTitleBold);

        canvas.drawText("( - ) Abatimento", 985, 256, paintText);
        canvas.drawText("", 1270, 277, paintRightTitleBold);

        canvas.drawText("(+) Mora", 985, 295, paintText);
        canvas.drawText("", 1270, 315, paintRightTitleBold);

        canvas.drawText("(+) Outros Acréscimos", 985, 333, paintText);
        canvas.drawText("", 1270, 354, paintRightTitleBold);

        canvas.drawText("(=) Valor Cobrado", 985, 372, paintText);
        canvas.drawText("", 1270, 393, paintRightTitleBold);

        canvas.drawText("Pagador:", 8, 414, paintText_bold);
        canvas.drawText(sacado[0], 20, 433, paintText_bang);
        canvas.drawText(sacado[1], 20, 451, paintText_bang);
        canvas.drawText(sacado[2], 20, 469, paintText_bang);
        canvas.drawText(beneficiario[0], 650, 433, paintText_bang);
        canvas.drawText(beneficiario[1], 650, 451, paintText_bang);
        canvas.drawText(beneficiario[2], 650, 469, paintText_bang);
        // The outer frame from (4, 50) to (1296, 476) encloses the grid. The strip above y 50
        // holds the bank code at x 325 and the digitable line at x 495, separated by the dividers
        // at 280 and 470.
        canvas.drawRect(4, 50, 1296, 476, redStrokePaint);
        canvas.drawText(nmlinhadigitavel, 495, 40, paintTitle);
        canvas.drawText(idcodbanco + "-0", 325, 40, paintTitle2);
        canvas.drawLine(280, 0, 280, 50, redStrokePaint);
        canvas.drawLine(470, 0, 470, 50, redStrokePaint);

        // createI25 turns the stored barcode string into a bitmap, which is pasted at (20, 479),
        // just under the frame.
        Bitmap BarCodeImage = (new BarI25()).createI25(nmbarcode);

        canvas.drawBitmap(BarCodeImage, 20, (4 + 475), redStrokePaint);

        // The mechanical authentication caption at y 495 sits between two short rules at y 490.
        canvas.drawText("Autenticação Mecanica", 1010, 495, paintText_bang);
        canvas.drawLine(890, 490, 1005, 490, paintStrokeThin);
        canvas.drawLine(1178, 490, 1293, 490, paintStrokeThin);
        // The returned bitmap is already portrait at printer width, so print() can send it
        // unchanged.
        return bitmap;
    }

    /**
     * Renders an order receipt. It draws the company header, the order and customer blocks and a
     * two-line header box, then one 60-px row per ordered item sorted by item number. The totals,
     * an optional note and the date and signature lines follow. A missing product list, company,
     * customer, address, city or state throws DCException. Salesperson, order type, product and
     * unit lookups don't check their result.
     */
    public Bitmap createPedido(String nmarqlogo, Pedido pedido) throws DCException {
        List<PedidoProd> pedidoProdList = new PedidoProd().findAllByCdpedido(pedido.getCdPedido());
        if (pedidoProdList.isEmpty()) {
            throw new DCException("Este pedido não possui produtos");
        }

        // Sorts by nritem ascending, so rows print in item order whatever order the lookup
        // returned; equal numbers compare as 0.
        Collections.sort(pedidoProdList, new Comparator<PedidoProd>() {
            @Override
            public int compare(PedidoProd pedidoProd, PedidoProd t1) {
                return pedidoProd.getNritem() - t1.getNritem();
            }
        });

        File fileLogo = GenericPrinter.getFileLogo(nmarqlogo);
        Empresa empresa = new Empresa();
        if (!empresa.findEmpresaById(pedido.getCdEmpresa())) {
            throw new DCException("Empresa deste pedido não foi encontrada");
        }
        Vendedor vendedor = new Vendedor();
        // The found result is ignored; the name printed is whatever the bean holds afterwards.
        vendedor.findById(pedido.getCdVendedor());
        Cliente cliente = new Cliente();
        if (!cliente.findById(pedido.getCdCliente())) {
            throw new DCException("Cliente deste pedido não foi encontrado");
        }
        Endereco endereco = new Endereco();
        if (!endereco.findById(pedido.getCdEndereco())) {
            throw new DCException("Endereço do cliente deste pedido não foi encontrado");
        }
        Cidade cidade = new Cidade();
        if (!cidade.findById(endereco.getCdcidade())) {
            throw new DCException("Cidade do cliente deste pedido não foi encontrado");
        }
        Estado estado = new Estado();
        if (!estado.findById(endereco.getCdestado())) {
            throw new DCException("UF do cliente deste pedido não foi encontrado");
        }
        TipoPedido tipoPedido = new TipoPedido();
        tipoPedido.findById(pedido.getCdTipoPedido());

        String title_cnpj_cpf;
        // tppessoa 1 labels the customer document CPF; any other value labels it CNPJ.
        if (cliente.getTppessoa() == 1) {
            title_cnpj_cpf = "CPF: ";
        } else {
            title_cnpj_cpf = "CNPJ: ";
        }

        //IDFANTASIA e NMRAZAO
        String idfantasia_nmrazao = cliente.getIdfantasia();
        // The system property set to "2" swaps the fantasy name for the legal name; unset or any
        // other value keeps the fantasy name.
        if ("2".equals(System.getProperty("usuariofgPrefNmcliente"))) {
            idfantasia_nmrazao = cliente.getNmrazao();
        }

        String data_emissao = UtilsValues.dateToString(new Date(pedido.getDtPedido()), "dd/MM/yyyy");
        String nmrazao_empresa = Utils.blankIfIsNull(empresa.getNmrazao());
        String idcnpj_empresa = Utils.blankIfIsNull(empresa.getIdcnpj());
        String idPedido = Utils.blankIfIsNull(pedido.getIdPedido());
        String nmVendedor = Utils.blankIfIsNull(vendedor.getNome());
        String empresaTelefone = Utils.blankIfIsNull(empresa.getIdfone());
        String nomeCliente = Utils.blankIfIsNull(idfantasia_nmrazao);
        String cpfCnpjCliente = Utils.blankIfIsNull(cliente.getIdcpfcnpj());
        String inscrEstadualCliente = Utils.blankIfIsNull(cliente.getIdinscest());
        String nmEnderecoCliente = Utils.blankIfIsNull(endereco.getNmendereco());
        String nrEnderecoCliente = UtilsValues.getStringValue(endereco.getNrnumero(), "");
        String nmComplemento = Utils.blankIfIsNull(endereco.getNmcomplemento());
        String nmCidade = Utils.blankIfIsNull(cidade.getNome());
        String idEstado = Utils.blankIfIsNull(estado.getId());
        String nmEnderecoCliente_bairro = Utils.blankIfIsNull(endereco.getBairro());

        String mnProdutos = br.com.cyrefen.utils.Utils.formatMonetario(pedido.getMnProdutos());
        String mnIpi = br.com.cyrefen.utils.Utils.formatMonetario(pedido.getMnIpi());
        String mnIcmsSt = br.com.cyrefen.utils.Utils.formatMonetario(pedido.getMnIcmsst());
        String mnFrete = br.com.cyrefen.utils.Utils.formatMonetario(pedido.getMnFrete());
        String mnDescCondPgto = br.com.cyrefen.utils.Utils.formatMonetario(pedido.getMnDescondPgto());
        String mnBonificacao = br.com.cyrefen.utils.Utils.formatMonetario(pedido.getMnBonificacao());
        // calcularDescontoPedido is called twice more below, once for the height budget and once
        // to decide on the printed line.
        String mnDesconto = br.com.cyrefen.utils.Utils.formatMonetario(pedido.calcularDescontoPedido());
        String mnDescTroca = br.com.cyrefen.utils.Utils.formatMonetario(pedido.getMnDescTroca());
        String mnTotalPedido = br.com.cyrefen.utils.Utils.formatMonetario(pedido.getMnTotalPedido());

        String tipoPedidoNome = Utils.blankIfIsNull(tipoPedido.getNome());
        String pedidoObs = Utils.blankIfIsNull(pedido.getDsObservacao());

        // A blank or whitespace-only type name falls back to this label.
        if ("".equals(tipoPedidoNome.trim())) {
            tipoPedidoNome = "Orçamento / Ped. venda";
        }

        Paint titlePaint = new Paint(Color.BLACK);
        Typeface tf = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        titlePaint.setTextSize(28);
        titlePaint.setTypeface(tf);
        titlePaint.setTextAlign(Paint.Align.CENTER);

        Paint bodyPaint = new Paint(Color.BLACK);
        Typeface tf2 = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        bodyPaint.setTextSize(28);
        bodyPaint.setTypeface(tf2);
        bodyPaint.setTextAlign(Paint.Align.LEFT);

        Paint subtitlePaintCenterTitle = new Paint(Color.BLACK);
        Typeface subtitlePaintCenterTitle_tf = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        subtitlePaintCenterTitle.setTextSize(18);
        subtitlePaintCenterTitle.setTypeface(subtitlePaintCenterTitle_tf);
        subtitlePaintCenterTitle.setTextAlign(Paint.Align.CENTER);

        Paint bodyPaintCenterTitle = new Paint(Color.BLACK);
        Typeface bodyPaintCenterTitle_tf = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        bodyPaintCenterTitle.setTextSize(18);
        bodyPaintCenterTitle.setTypeface(bodyPaintCenterTitle_tf);
        bodyPaintCenterTitle.setTextAlign(Paint.Align.CENTER);

        Paint bodyPaintLeft = new Paint(Color.BLACK);
        Typeface tf3 = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        bodyPaintLeft.setTextSize(18);
        bodyPaintLeft.setTypeface(tf3);
        bodyPaintLeft.setTextAlign(Paint.Align.LEFT);

        Paint titlePaintSignatureText = new Paint(Color.BLACK);
        Typeface titlePaintSignatureText_tf = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
        titlePaintSignatureText.setTextSize(36);
        titlePaintSignatureText.setTypeface(titlePaintSignatureText_tf);
        titlePaintSignatureText.setTextAlign(Paint.Align.LEFT);

        Paint bodyPaintBold = new Paint(Color.BLACK);
        Typeface tf2d = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        bodyPaintBold.setTextSize(18);
        bodyPaintBold.setTypeface(tf2d);
        bodyPaintBold.setTextAlign(Paint.Align.LEFT);

        Paint bodyPaintLeftFakeBold = new Paint(Color.BLACK);
        Typeface tf5d = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        bodyPaintLeftFakeBold.setTextSize(18);
        bodyPaintLeftFakeBold.setTypeface(tf5d);
        bodyPaintLeftFakeBold.setTextAlign(Paint.Align.LEFT);
        bodyPaintLeftFakeBold.setFakeBoldText(true);

        Paint bodyPaintRightFakeBold = new Paint(Color.BLACK);
        Typeface bodyPaintRightFakeBold_tf = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        bodyPaintRightFakeBold.setTextSize(18);
        bodyPaintRightFakeBold.setTypeface(bodyPaintRightFakeBold_tf);
        bodyPaintRightFakeBold.setTextAlign(Paint.Align.RIGHT);
        bodyPaintRightFakeBold.setFakeBoldText(true);

        Paint bodyPaintBoldRight = new Paint(Color.BLACK);
        Typeface tf2rd = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        bodyPaintBoldRight.setTextSize(18);
        bodyPaintBoldRight.setTypeface(tf2rd);
        bodyPaintBoldRight.setTextAlign(Paint.Align.RIGHT);

        Paint bodyPaintRight = new Paint(Color.BLACK);
        Typeface tf3r = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        bodyPaintRight.setTextSize(18);
        bodyPaintRight.setTypeface(tf3r);
        bodyPaintRight.setTextAlign(Paint.Align.RIGHT);

        Paint blackStrokePaint = new Paint(Color.BLACK);
        blackStrokePaint.setStyle(Paint.Style.STROKE);
        blackStrokePaint.setStrokeWidth(2);

        Paint blackStrokeThinPaint = new Paint(Color.BLACK);
        blackStrokeThinPaint.setStyle(Paint.Style.STROKE);
        blackStrokeThinPaint.setStrokeWidth(1);

        int width = 576;
        // 560 plus 110 gives 670 without a logo; with a logo its height plus 110 is added, so a
        // 100-px logo gives 770 and a first baseline at 210.
        int height = 560;
        Bitmap bmLogo = null;
        float heightColLogo;
        try {
            if (fileLogo != null && fileLogo.exists()) bmLogo = BitmapFactory.decodeFile(fileLogo.getAbsolutePath());
            if (bmLogo != null) {
                height = 560 + bmLogo.getHeight() + 90 + 20;
                heightColLogo = bmLogo.getHeight() + 90 + 20;
            } else {
                height = 670;
                heightColLogo = 110;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            heightColLogo = 90;
        }
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.WHITE);
        float center = width / 2;
        canvas.rotate(0, center, center);

        if (bmLogo != null) {
            canvas.drawBitmap(bmLogo, (width - bmLogo.getWidth()) / 2 + 4, (bmLogo.getHeight() / 2) + 20, blackStrokePaint);
            if (!bmLogo.isRecycled()) bmLogo.recycle();
        }

        // The first baseline is 110 without a logo, or the logo height plus 110 with one.
        canvas.drawText(nmrazao_empresa, center, heightColLogo, bodyPaintCenterTitle);
        heightColLogo += 30;

        // CNPJ and phone are joined with " / " when both are present, and either one alone is
        // printed by itself; the "" checks treat an empty helper result as missing.
        String cnpjFoneEmpresa = concatStringIfIsNotNullOrEmpty(idcnpj_empresa, "CNPJ: ", true);
        empresaTelefone = concatStringIfIsNotNullOrEmpty(empresaTelefone, "Fone: ", true);
        if (!"".equals(cnpjFoneEmpresa) && !"".equals(empresaTelefone)) {
            cnpjFoneEmpresa += " / " + empresaTelefone;
        } else if ("".equals(cnpjFoneEmpresa)) {
            cnpjFoneEmpresa = empresaTelefone;
        }
        canvas.drawText(cnpjFoneEmpresa, center, heightColLogo, subtitlePaintCenterTitle);
        heightColLogo += 15;
        float endLine = width - 10;
        canvas.drawLine(10, heightColLogo, endLine, heightColLogo, blackStrokeThinPaint);

        heightColLogo += 30;
        // Order type on the left, emission date right-aligned at 566 on the same baseline.
        canvas.drawText(tipoPedidoNome, 10, heightColLogo, bodyPaintLeft);
        canvas.drawText(data_emissao, endLine, heightColLogo, bodyPaintRight);
        heightColLogo += 25;

        canvas.drawText(concatStringIfIsNotNullOrEmpty(idPedido, "Código: ", true), 10, heightColLogo, bodyPaintBold);
        canvas.drawText(concatStringIfIsNotNullOrEmpty(nmVendedor, "Vendedor: ", true), endLine, heightColLogo, bodyPaintBoldRight);
        heightColLogo += 15;
        canvas.drawLine(10, heightColLogo, endLine, heightColLogo, blackStrokePaint);

        heightColLogo += 40;
        canvas.drawText("CLIENTE", center, heightColLogo, titlePaint);
        heightColLogo += 40;
        canvas.drawText(nomeCliente, 10, heightColLogo, bodyPaint);
        heightColLogo += 20;
        // Only non-empty parts are joined, so "Rua A", "10", "" and "Centro" give "Rua A, 10,
        // Centro".
        String linha1End = nmEnderecoCliente
                + (!"".equals(nrEnderecoCliente) ? ", " + nrEnderecoCliente : "")
                + (!"".equals(nmComplemento) ? " - " + nmComplemento : "")
                + (!"".equals(nmEnderecoCliente_bairro) ? ", " + nmEnderecoCliente_bairro : "");
        canvas.drawText(linha1End, 10, heightColLogo, bodyPaintLeft);

        heightColLogo += 20;
        // '/' is added only when both city and state are present: "Cidade" and "SP" give
        // "Cidade/SP", and a blank city gives "SP".
        String linhaCidade = nmCidade + (!"".equals(idEstado) && !"".equals(nmCidade) ? "/" : "") + idEstado;
        canvas.drawText(linhaCidade, 10, heightColLogo, bodyPaintLeft);
        heightColLogo += 20;
        // The document label follows tppessoa above; the IE part carries its own label.
        String linhaDocumentos = concatStringIfIsNotNullOrEmpty(cpfCnpjCliente, title_cnpj_cpf, true)
                + " " + concatStringIfIsNotNullOrEmpty(inscrEstadualCliente, "IE: ", true);
        canvas.drawText(linhaDocumentos, 10, heightColLogo, bodyPaintLeft);

        heightColLogo += 30;
        int alturaLinha = 60;
        final float startSide = 10.0f;
        final float endSide = width - 10;
        canvas.drawLine(startSide, heightColLogo, endSide, heightColLogo, blackStrokePaint);
        canvas.drawLine(startSide, heightColLogo, startSide, heightColLogo + alturaLinha, blackStrokePaint);
        canvas.drawLine(endSide, heightColLogo, endSide, heightColLogo + alturaLinha, blackStrokePaint);
        canvas.drawLine(startSide, heightColLogo + alturaLinha, endSide, heightColLogo + alturaLinha, blackStrokePaint);
        heightColLogo += 25;
        // Column x: code and sequence 13, name 93, quantity 113, unit 243, then price
        // right-aligned to 393 and total right-aligned to 558.
        float startText = 10 + 3;
        float widthHalpL = startText + 80;

        canvas.drawText("Código", startText, heightColLogo, bodyPaintLeftFakeBold);
        canvas.drawText("Descrição do Produto", widthHalpL, heightColLogo, bodyPaintLeftFakeBold);
        heightColLogo += 25;
        float colQtde = startText + 100;
        float colUn = colQtde + 130;
        float colPreco = colUn + 150;
        float colPrecoTotal = colPreco + 165;
        canvas.drawText("Seq.", startText, heightColLogo, bodyPaintLeft);
        canvas.drawText("Qtde", colQtde, heightColLogo, bodyPaintLeft);
        canvas.drawText("UN.", colUn, heightColLogo, bodyPaintLeft);
        canvas.drawText("Preço", colPreco, heightColLogo, bodyPaintRight);
        canvas.drawText("Preço Total", colPrecoTotal, heightColLogo, bodyPaintRight);
        // rowTop starts 1 px below the header box's lower rule, which spans 395 to 455 without a
        // logo.
        float rowTop = heightColLogo + 11;

        int i_pedido = 0;
        for (PedidoProd pedidoProd : pedidoProdList) {

            Produto produto = new Produto();
            // The product and unit lookups ignore their results.
            produto.findById(pedidoProd.getCdproduto());

            Unidade unidade = new Unidade();
            unidade.findById(produto.getCdunidade());

            String idproduto = Utils.blankIfIsNull(produto.getId());
            String nmproduto = Utils.blankIfIsNull(produto.getNome());
            String dsobs = Utils.blankIfIsNull(pedidoProd.getDsObservacao());

            String nritem = UtilsValues.getStringValue(pedidoProd.getNritem(), "");
            String qtvenda = UtilsValues.getStringValue(pedidoProd.getQtvenda());
            String nmunidade = Utils.blankIfIsNull(unidade.getId());
            String mnvlrunititvend = br.com.cyrefen.utils.Utils.formatMonetario(pedidoProd.getMnunitvenda());
            String mnvenditemdv = br.com.cyrefen.utils.Utils.formatMonetario(pedidoProd.getMntotalprod());

            Bitmap newModelBitmap = Bitmap.createBitmap(width, alturaLinha, Bitmap.Config.RGB_565);
            Canvas newModel = new Canvas(newModelBitmap);
            newModel.drawColor(Color.WHITE);

            // Linha tracejada separando os produtos
            if (i_pedido > 0) {
                int quadradinho = 1;
                // The dashes stop before endLine (566), with the same 10-px on/off pattern as the
                // NF-e rows, and are skipped for the first row.
                for (int x = 10; x < endLine; x += 10) {
                    if (quadradinho != 0)
                        newModel.drawLine(x, 0, x + 10, 0, blackStrokeThinPaint);

                    quadradinho = quadradinho ^ 1;
                }
            }

            // Here height stays 214 px ahead of rowTop (670 - 456 without a logo, and the same
            // offset with one). That band under the last row is where the totals, the note and the
            // signature lines are drawn after the loop; it is widened when extra lines need room.
            height += alturaLinha;
            // These three paints are shared with the header and the totals, so the larger row
            // sizes are set here and reset to 18 after the row. Without the reset, the note and
            // the caption under the signature blanks would inherit the bigger sizes.
            bodyPaintLeftFakeBold.setTextSize(20);
            bodyPaintLeft.setTextSize(22);
            bodyPaintRight.setTextSize(22);
            newModel.drawText(idproduto, startText, 23, bodyPaintLeftFakeBold);
            // concatProdutoObs combines the name with the item note and shortens them.
            newModel.drawText(concatProdutoObs(nmproduto, dsobs), widthHalpL, 23, bodyPaintLeftFakeBold);

            newModel.drawText(nritem, startText, 47, bodyPaintLeft);
            newModel.drawText(qtvenda, colQtde, 47, bodyPaintLeft);
            newModel.drawText(nmunidade, colUn, 47, bodyPaintLeft);
            newModel.drawText(mnvlrunititvend, colPreco, 47, bodyPaintRight);
            newModel.drawText(mnvenditemdv, colPrecoTotal, 47, bodyPaintRight);

            bodyPaintLeftFakeBold.setTextSize(18);
            bodyPaintLeft.setTextSize(18);
            bodyPaintRight.setTextSize(18);

            // Same grow-by-copy step as in createNFe. canvas is rebound to the new bitmap, so the
            // totals below draw on the last image; this relies on the item list being non-empty,
            // which is checked at the start.
            Bitmap oldBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            canvas = new Canvas(oldBitmap);
            canvas.drawColor(Color.WHITE);
            canvas.rotate(0, center, center);

            canvas.drawBitmap(image, 0, 0, blackStrokePaint);
            canvas.drawBitmap(newModelBitmap, 0, rowTop, blackStrokePaint);
            image.recycle();
            newModelBitmap.recycle();
            i_pedido++;
            rowTop += alturaLinha;
            image = oldBitmap;
        }

        // The 214-px band holds the two total lines and the signature lines with their captions;
        // each optional adjustment line and the note add to them, and the bitmap grows only by
        // what no longer fits.
        int alturaExtra = 22 + 22 + 80 + 25 + 10 - 214;
        // These conditions must stay identical to the ones that draw the lines below, or the added
        // height and the drawn lines drift apart. The base is 159 − 214 = −55, so two optional
        // lines still fit (−11), and a third makes the bitmap 11 px taller.
        if (pedido.getMnIpi() > 0.0) alturaExtra += 22;
        if (pedido.getMnIcmsst() > 0.0) alturaExtra += 22;
        if (pedido.getMnFrete() > 0.0) alturaExtra += 22;
        if (pedido.getMnDescondPgto() > 0.0) alturaExtra += 22;
        if (pedido.getMnDescTroca() > 0.0) alturaExtra += 22;
        if (pedido.getMnBonificacao() > 0.0) alturaExtra += 22;
        if (pedido.calcularDescontoPedido() > 0.0) alturaExtra += 22;
        if (!"".equals(pedidoObs.trim())) alturaExtra += 30;
        // The bitmap grows only by the shortfall; when it is zero or negative the existing band is
        // enough, and canvas still draws on image.
        if (alturaExtra > 0) {
            Bitmap extendedBitmap = Bitmap.createBitmap(width, height + alturaExtra, Bitmap.Config.RGB_565);
            canvas = new Canvas(extendedBitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(image, 0, 0, blackStrokePaint);
            image.recycle();
            image = extendedBitmap;
        }

        // Totals use their own 22-px paints, with captions at x 240 and values right-aligned at
        // 563.
        Paint bodyPaintTotal = new Paint(Color.BLACK);
        bodyPaintTotal.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        bodyPaintTotal.setTextSize(22);
        bodyPaintTotal.setTextAlign(Paint.Align.LEFT);

        Paint bodyPaintTotalRightFakeBold = new Paint(Color.BLACK);
        bodyPaintTotalRightFakeBold.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        bodyPaintTotalRightFakeBold.setTextSize(22);
        bodyPaintTotalRightFakeBold.setFakeBoldText(true);
        bodyPaintTotalRightFakeBold.setTextAlign(Paint.Align.RIGHT);

        // A rule at the bottom of the last row; the first total line sits 22 px under it.
        canvas.drawLine(10, rowTop, endLine, rowTop, blackStrokeThinPaint);
        heightColLogo = rowTop + 22;
        final float StartValores = 240;
        final float endValores = endLine - 3;
        canvas.drawText("Total dos produtos:", StartValores, heightColLogo, bodyPaintTotal);
        canvas.drawText(mnProdutos, endValores, heightColLogo, bodyPaintTotalRightFakeBold);
        if (pedido.getMnIpi() > 0.0) {
            heightColLogo += 22;
            canvas.drawText("(+) IPI:", StartValores, heightColLogo, bodyPaintTotal);
            canvas.drawText(mnIpi, endValores, heightColLogo, bodyPaintTotalRightFakeBold);
        }
        if (pedido.getMnIcmsst() > 0.0) {
            heightColLogo += 22;
            canvas.drawText("(+) ICMSST:", StartValores, heightColLogo, bodyPaintTotal);
            canvas.drawText(mnIcmsSt, endValores, heightColLogo, bodyPaintTotalRightFakeBold);
        }
        if (pedido.getMnFrete() > 0.0) {
            heightColLogo += 22;
            canvas.drawText("(+) Frete:", StartValores, heightColLogo, bodyPaintTotal);
            canvas.drawText(mnFrete, endValores, heightColLogo, bodyPaintTotalRightFakeBold);
        }
        if (pedido.getMnDescondPgto() > 0.0) {
            heightColLogo += 22;
            canvas.drawText("(-) Desc. Cond. Pgto.:", StartValores, heightColLogo, bodyPaintTotal);
            canvas.drawText(mnDescCondPgto, endValores, heightColLogo, bodyPaintTotalRightFakeBold);
        }
        if (pedido.getMnDescTroca() > 0.0) {
            heightColLogo += 22;
            canvas.drawText("(-) Desc. Troca:", StartValores, heightColLogo, bodyPaintTotal);
            canvas.drawText(mnDescTroca, endValores, heightColLogo, bodyPaintTotalRightFakeBold);
        }
        if (pedido.getMnBonificacao() > 0.0) {
            heightColLogo += 22;
            canvas.drawText("(-) Bonificação:", StartValores, heightColLogo, bodyPaintTotal);
            canvas.drawText(mnBonificacao, endValores, heightColLogo, bodyPaintTotalRightFakeBold);
        }
        if (pedido.calcularDescontoPedido() > 0.0) {
            heightColLogo += 22;
            canvas.drawText("(-) Desconto:", StartValores, heightColLogo, bodyPaintTotal);
            canvas.drawText(mnDesconto, endValores, heightColLogo, bodyPaintTotalRightFakeBold);
        }
        heightColLogo += 22;
        canvas.drawText("Valor total:", StartValores, heightColLogo, bodyPaintTotal);
        canvas.drawText(mnTotalPedido, endValores, heightColLogo, bodyPaintTotalRightFakeBold);

        // The note adds 30 px and is printed on a single line, with no wrapping or cutting.
        if (!"".equals(pedidoObs.trim())) {
            heightColLogo += 30;
            canvas.drawText("Obs.:", 10, heightColLogo, bodyPaintLeftFakeBold);
            canvas.drawText(pedidoObs, 55, heightColLogo, bodyPaintLeftFakeBold);
        }

        // 80 px down to the signature blanks and then 25 to their captions, the same 80 and 25
        // counted in the height budget.
        heightColLogo += 80;
        canvas.drawText("__/__/____", 22, heightColLogo, titlePaintSignatureText);
        canvas.drawText("__________________", 242, heightColLogo, titlePaintSignatureText);

        heightColLogo += 25;
        canvas.drawText("Data", 70, heightColLogo, bodyPaintLeft);
        canvas.drawText("Identificação/Assinatura", 290, heightColLogo, bodyPaintLeft);
        return image;
    }

    /**
     * Joins the product name and the note with a space. They are shortened only when the note is
     * non-blank and the two lengths total more than 54. Then a name over 38 characters is cut to
     * 36 plus "..", and a note over 16 to 14 plus "..". A 45-character name and a 20-character
     * note become 38 + 1 + 16 = 55 characters. dsobs must not be null, since trim is called on it.
     */
    private String concatProdutoObs(String nmproduto, String dsobs) {
        if (!"".equals(dsobs.trim())) {
            if ((nmproduto.length() + dsobs.length()) > 54) {
                if (nmproduto.length() > 38) nmproduto = nmproduto.substring(0, 36) + "..";
                if (dsobs.length() > 16) dsobs = dsobs.substring(0, 14) + "..";
            }
        }

        nmproduto += " " + dsobs;
        return nmproduto;
    }

    /**
     * Renders per-client product lines from the cursor: a header with the salesperson and print
     * time, a 28-px caption box, one 28-px row per cursor row and a grand total. The cursor is
     * read from its first row to the end by column position. The query must therefore supply the
     * client name at 1, the product at 2, an integer quantity at 4, the line total at 5 and the
     * unit value at 6.
     */
    public Bitmap createRelatorioPedidoPorCliente(String nmarqlogo, String nmvendedor, Cursor cursor) {
        // The print time is the device's current time.
        String dataEmissao = UtilsValues.dateToString(new Date(), "dd/MM/yyyy HH:mm");

        Paint titlePaint = new Paint(Color.BLACK);
        Typeface tf = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        titlePaint.setTextSize(28);
        titlePaint.setTypeface(tf);
        titlePaint.setTextAlign(Paint.Align.CENTER);

        Paint subtitlePaintCenterTitle = new Paint(Color.BLACK);
        Typeface subtitlePaintCenterTitle_tf = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        subtitlePaintCenterTitle.setTextSize(18);
        subtitlePaintCenterTitle.setTypeface(subtitlePaintCenterTitle_tf);
        subtitlePaintCenterTitle.setTextAlign(Paint.Align.CENTER);

        Paint bodyPaintCenterTitle = new Paint(Color.BLACK);
        Typeface bodyPaintCenterTitle_tf = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        bodyPaintCenterTitle.setTextSize(18);
        bodyPaintCenterTitle.setTypeface(bodyPaintCenterTitle_tf);
        bodyPaintCenterTitle.setTextAlign(Paint.Align.CENTER);

        Paint subtitlePaintLeftTitle = new Paint(Color.BLACK);
        Typeface subtitlePaintLeftTitle_tf = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        subtitlePaintLeftTitle.setTextSize(18);
        subtitlePaintLeftTitle.setTypeface(subtitlePaintLeftTitle_tf);
        subtitlePaintLeftTitle.setTextAlign(Paint.Align.LEFT);

        Paint titlePaintSignatureText = new Paint(Color.BLACK);
        Typeface titlePaintSignatureText_tf = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
        titlePaintSignatureText.setTextSize(36);
        titlePaintSignatureText.setTypeface(titlePaintSignatureText_tf);
        titlePaintSignatureText.setTextAlign(Paint.Align.LEFT);

        Paint bodyPaintBold = new Paint(Color.BLACK);
        Typeface tf2 = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        bodyPaintBold.setTextSize(18);
        bodyPaintBold.setTypeface(tf2);
        bodyPaintBold.setTextAlign(Paint.Align.LEFT);

        Paint bodyPaintLeftFakeBold = new Paint(Color.BLACK);
        Typeface tf5d = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        bodyPaintLeftFakeBold.setTextSize(18);
        bodyPaintLeftFakeBold.setTypeface(tf5d);
        bodyPaintLeftFakeBold.setTextAlign(Paint.Align.LEFT);
        bodyPaintLeftFakeBold.setFakeBoldText(true);

        Paint bodyPaintRightFakeBold = new Paint(Color.BLACK);
        Typeface bodyPaintRightFakeBold_tf = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        bodyPaintRightFakeBold.setTextSize(18);
        bodyPaintRightFakeBold.setTypeface(bodyPaintRightFakeBold_tf);
        bodyPaintRightFakeBold.setTextAlign(Paint.Align.RIGHT);
        bodyPaintRightFakeBold.setFakeBoldText(true);

        Paint bodyPaintBoldRight = new Paint(Color.BLACK);
        Typeface tf2rd = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        bodyPaintBoldRight.setTextSize(18);
        bodyPaintBoldRight.setTypeface(tf2rd);
        bodyPaintBoldRight.setTextAlign(Paint.Align.RIGHT);

        Paint bodyPaintRight = new Paint(Color.BLACK);
        Typeface tf3r = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        bodyPaintRight.setTextSize(18);
        bodyPaintRight.setTypeface(tf3r);
        bodyPaintRight.setTextAlign(Paint.Align.RIGHT);

        Paint blackStrokePaint = new Paint(Color.BLACK);
        blackStrokePaint.setStyle(Paint.Style.STROKE);
        blackStrokePaint.setStrokeWidth(2);

        Paint blackStrokeThinPaint = new Paint(Color.BLACK);
        blackStrokeThinPaint.setStyle(Paint.Style.STROKE);
        blackStrokeThinPaint.setStrokeWidth(1);

        int width = 576;
        int height = 200;
        Bitmap bmLogo = null;
        float heightColLogo;
        try {
            File fileLogo = GenericPrinter.getFileLogo(nmarqlogo);
            // decodeFile returns null for a missing or unreadable file, which selects the no-logo
            // sizes.
            if (fileLogo != null) bmLogo = BitmapFactory.decodeFile(fileLogo.getAbsolutePath());
            if (bmLogo != null) {
                height = 200 + bmLogo.getHeight() + 90 + 20;
                heightColLogo = bmLogo.getHeight() + 90 + 20;
            } else {
                // 310 without a logo. Rows then start at 193, and the bitmap keeps 90 px below the
                // total baseline even with no rows.
                height = 310;
                heightColLogo = 110;
            }
        } catch (Exception e) {
            e.printStackTrace();
            heightColLogo = 90;
        }
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.WHITE);
        float center = width / 2;
        canvas.rotate(0, center, center);

        if (bmLogo != null) {
            canvas.drawBitmap(bmLogo, (width - bmLogo.getWidth()) / 2 + 4, (bmLogo.getHeight() / 2) + 20, blackStrokePaint);
            if (!bmLogo.isRecycled()) bmLogo.recycle();
        }
        nmvendedor = concatStringIfIsNotNullOrEmpty(nmvendedor, "Vendedor: ", true);
        canvas.drawText(nmvendedor, 10, heightColLogo, subtitlePaintLeftTitle);
        float endLine = width - 10;
        canvas.drawText(dataEmissao, endLine, heightColLogo, bodyPaintRight);
        heightColLogo += 30;

        canvas.drawText("Relatório de pedidos por clientes e produtos", center, heightColLogo, bodyPaintCenterTitle);
        int alturaLinha = 28;
        heightColLogo += 20;
        float startSide = 10;
        float endSide = width - 10;

        canvas.drawLine(startSide, heightColLogo, endSide, heightColLogo, blackStrokePaint);
        canvas.drawLine(startSide, heightColLogo, startSide, heightColLogo + alturaLinha, blackStrokePaint);
        canvas.drawLine(endSide, heightColLogo, endSide, heightColLogo + alturaLinha, blackStrokePaint);
        canvas.drawLine(startSide, heightColLogo + alturaLinha, endSide, heightColLogo + alturaLinha, blackStrokePaint);
        heightColLogo += 22;
        float startText = 10 + 3;
        // Column x: client 13, product 238, then quantity, unit value and total right-aligned to
        // 346, 441 and 556.
        float widthHalpL = startText + 225;
        float widthHalpR = widthHalpL + 108;
        float widthHalpR1 = widthHalpR + 95;
        float widthHalpR2 = widthHalpR1 + 115;
        canvas.drawText("Cliente", startText, heightColLogo, bodyPaintLeftFakeBold);
        canvas.drawText("Produto", widthHalpL, heightColLogo, bodyPaintLeftFakeBold);
        canvas.drawText("Qt.", widthHalpR, heightColLogo, bodyPaintRightFakeBold);
        canvas.drawText("Valor Unit.", widthHalpR1, heightColLogo, bodyPaintRightFakeBold);
        canvas.drawText("Valor Total.", widthHalpR2, heightColLogo, bodyPaintRightFakeBold);
        heightColLogo += 11;
        double mnTotal = 0;
        String nmcliente, nmproduto, nrQt, mnValorUnit, mnValorTotal;
        double mnValorTotalDouble, mnValorUnitDouble;
        // The count is checked first because the do/while would otherwise read a first row that
        // doesn't exist.
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();

            do {
                nmcliente = cursor.getString(1);
                nmproduto = cursor.getString(2);
                nrQt = UtilsValues.getStringValue(cursor.getInt(4), "");
                mnValorTotalDouble = cursor.getDouble(5);
                mnValorUnitDouble = cursor.getDouble(6);
                // The total adds the raw doubles before any formatting.
                mnTotal += mnValorTotalDouble;

                // Client names over 18 characters become the first 18 plus "..", which keeps them
                // left of the product column at 238.
                if (nmcliente.length() > 18) nmcliente = nmcliente.substring(0, 18) + "..";

                Bitmap newModelBitmap = Bitmap.createBitmap(width, 28, Bitmap.Config.RGB_565);
                Canvas newModel = new Canvas(newModelBitmap);
                newModel.drawColor(Color.WHITE);
                // height grows with each row so the new bitmap holds the row at its bottom;
                // without a logo, row n (counting from 0) spans 193 + 28n to 221 + 28n in a bitmap
                // 338 + 28n tall.
                height += 28;
                mnValorUnit = br.com.cyrefen.utils.Utils.formatMonetario(mnValorUnitDouble, true);
                mnValorTotal = br.com.cyrefen.utils.Utils.formatMonetario(mnValorTotalDouble, true);
                // Text baselines sit at y 28, the bottom edge of the 28-px strip.
                newModel.drawText(nmcliente, startText, 28, bodyPaintLeftFakeBold);
                newModel.drawText(nmproduto, widthHalpL, 28, bodyPaintLeftFakeBold);
                newModel.drawText(nrQt, widthHalpR, 28, bodyPaintRightFakeBold);
                newModel.drawText(mnValorUnit, widthHalpR1, 28, bodyPaintRightFakeBold);
                newModel.drawText(mnValorTotal, widthHalpR2, 28, bodyPaintRightFakeBold);

                Bitmap oldBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                canvas = new Canvas(oldBitmap);
                canvas.drawColor(Color.WHITE);
                canvas.rotate(0, center, center);

                canvas.drawBitmap(image, 0, 0, blackStrokePaint);
                canvas.drawBitmap(newModelBitmap, 0, heightColLogo, blackStrokePaint);
                heightColLogo += alturaLinha;
                image.recycle();
                newModelBitmap.recycle();
                image = oldBitmap;
            } while (cursor.moveToNext());
        }

        heightColLogo += 5;
        canvas.drawLine(10, heightColLogo, endLine, heightColLogo, blackStrokeThinPaint);
        // The total line is skipped when the sum is exactly 0, which includes an empty cursor.
        if (mnTotal != 0) {
            heightColLogo += 22;
            canvas.drawText("Valor total:", 240, heightColLogo, bodyPaintLeftFakeBold);
            canvas.drawText(br.com.cyrefen.utils.Utils.formatMonetario(mnTotal, true), endLine - 3, heightColLogo, bodyPaintRightFakeBold);
        }

        return image;
    }

    /**
     * Renders totals per payment method from the map in its iteration order, which for a
     * LinkedHashMap is insertion order. It draws a 35-px caption box, then one 35-px row per entry
     * with name, count and value. The grand total that follows is printed even when it is 0.
     */
    public Bitmap createRelatorioPedidoPorFormaPgto(String nmarqlogo, String nmvendedor, LinkedHashMap<Integer, PedidosPorTpPedidoECondPgtoESubTabelaFormPgtoFragment.RelatorioFormPgto> relatorioFormPgtoHashMap) {

        String dataEmissao = UtilsValues.dateToString(new Date(), "dd/MM/yyyy HH:mm");

        Paint titlePaint = new Paint(Color.BLACK);
        Typeface tf = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        titlePaint.setTextSize(28);
        titlePaint.setTypeface(tf);
        titlePaint.setTextAlign(Paint.Align.CENTER);

        Paint subtitlePaintCenterTitle = new Paint(Color.BLACK);
        Typeface subtitlePaintCenterTitle_tf = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        subtitlePaintCenterTitle.setTextSize(18);
        subtitlePaintCenterTitle.setTypeface(subtitlePaintCenterTitle_tf);
        subtitlePaintCenterTitle.setTextAlign(Paint.Align.CENTER);

        Paint bodyPaintCenterTitle = new Paint(Color.BLACK);
        Typeface bodyPaintCenterTitle_tf = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        bodyPaintCenterTitle.setTextSize(18);
        bodyPaintCenterTitle.setTypeface(bodyPaintCenterTitle_tf);
        bodyPaintCenterTitle.setTextAlign(Paint.Align.CENTER);

        Paint subtitlePaintLeftTitle = new Paint(Color.BLACK);
        Typeface subtitlePaintLeftTitle_tf = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        subtitlePaintLeftTitle.setTextSize(18);
        subtitlePaintLeftTitle.setTypeface(subtitlePaintLeftTitle_tf);
        subtitlePaintLeftTitle.setTextAlign(Paint.Align.LEFT);

        Paint titlePaintSignatureText = new Paint(Color.BLACK);
        Typeface titlePaintSignatureText_tf = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
        titlePaintSignatureText.setTextSize(36);
        titlePaintSignatureText.setTypeface(titlePaintSignatureText_tf);
        titlePaintSignatureText.setTextAlign(Paint.Align.LEFT);

        Paint bodyPaintBold = new Paint(Color.BLACK);
        Typeface tf2 = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        bodyPaintBold.setTextSize(18);
        bodyPaintBold.setTypeface(tf2);
        bodyPaintBold.setTextAlign(Paint.Align.LEFT);

        Paint bodyPaintLeftFakeBold = new Paint(Color.BLACK);
        Typeface tf5d = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        bodyPaintLeftFakeBold.setTextSize(18);
        bodyPaintLeftFakeBold.setTypeface(tf5d);
        bodyPaintLeftFakeBold.setTextAlign(Paint.Align.LEFT);
        bodyPaintLeftFakeBold.setFakeBoldText(true);

        Paint bodyPaintRightFakeBold = new Paint(Color.BLACK);
        Typeface bodyPaintRightFakeBold_tf = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        bodyPaintRightFakeBold.setTextSize(18);
        bodyPaintRightFakeBold.setTypeface(bodyPaintRightFakeBold_tf);
        bodyPaintRightFakeBold.setTextAlign(Paint.Align.RIGHT);
        bodyPaintRightFakeBold.setFakeBoldText(true);

        Paint bodyPaintBoldRight = new Paint(Color.BLACK);
        Typeface tf2rd = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        bodyPaintBoldRight.setTextSize(18);
        bodyPaintBoldRight.setTypeface(tf2rd);
        bodyPaintBoldRight.setTextAlign(Paint.Align.RIGHT);

        Paint bodyPaintRight = new Paint(Color.BLACK);
        Typeface tf3r = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        bodyPaintRight.setTextSize(18);
        bodyPaintRight.setTypeface(tf3r);
        bodyPaintRight.setTextAlign(Paint.Align.RIGHT);

        Paint blackStrokePaint = new Paint(Color.BLACK);
        blackStrokePaint.setStyle(Paint.Style.STROKE);
        blackStrokePaint.setStrokeWidth(2);

        Paint blackStrokeThinPaint = new Paint(Color.BLACK);
        blackStrokeThinPaint.setStyle(Paint.Style.STROKE);
        blackStrokeThinPaint.setStrokeWidth(1);

        int width = 576;
        int height = 200;
        Bitmap bmLogo = null;
        float heightColLogo;
        try {
            File fileLogo = GenericPrinter.getFileLogo(nmarqlogo);
            if (fileLogo != null) bmLogo = BitmapFactory.decodeFile(fileLogo.getAbsolutePath());
            if (bmLogo != null) {
                height = 200 + bmLogo.getHeight() + 90 + 20;
                heightColLogo = bmLogo.getHeight() + 90 + 20;
            } else {
                height = 310;
                heightColLogo = 110;
            }
        } catch (Exception e) {
            e.printStackTrace();
            heightColLogo = 90;
        }
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.WHITE);
        float center = width / 2;
        canvas.rotate(0, center, center);

        if (bmLogo != null) {
            canvas.drawBitmap(bmLogo, (width - bmLogo.getWidth()) / 2 + 4, (bmLogo.getHeight() / 2) + 20, blackStrokePaint);
            if (!bmLogo.isRecycled()) bmLogo.recycle();
        }
        nmvendedor = concatStringIfIsNotNullOrEmpty(nmvendedor, "Vendedor: ", true);
        canvas.drawText(nmvendedor, 10, heightColLogo, subtitlePaintLeftTitle);
        float endLine = width - 10;
        canvas.drawText(dataEmissao, endLine, heightColLogo, bodyPaintRight);
        heightColLogo += 30;

        canvas.drawText("Relatório de pedidos por forma de pagamento", center, heightColLogo, bodyPaintCenterTitle);
        int alturaLinha = 35;
        heightColLogo += 20;
        float startSide = 10;
        float endSide = width - 10;

        canvas.drawLine(startSide, heightColLogo, endSide, heightColLogo, blackStrokePaint);
        canvas.drawLine(startSide, heightColLogo, startSide, heightColLogo + alturaLinha, blackStrokePaint);
        canvas.drawLine(endSide, heightColLogo, endSide, heightColLogo + alturaLinha, blackStrokePaint);
        canvas.drawLine(startSide, heightColLogo + alturaLinha, endSide, heightColLogo + alturaLinha, blackStrokePaint);
        heightColLogo += 25;
        float startText = 10 + 3;
        // Name at x 13; count and value right-aligned to 398 and 558.
        float widthHalpL = startText + 385;
        float widthHalpR = widthHalpL + 160;
        canvas.drawText("Forma Pgto.", startText, heightColLogo, bodyPaintLeftFakeBold);
        canvas.drawText("Qt.", widthHalpL, heightColLogo, bodyPaintRightFakeBold);
        canvas.drawText("Valor", widthHalpR, heightColLogo, bodyPaintRightFakeBold);
        heightColLogo += 11;
        double mnTotal = 0;
        // An empty map goes straight to the total, drawn on the first canvas.
        if (!relatorioFormPgtoHashMap.isEmpty()) {
            for (PedidosPorTpPedidoECondPgtoESubTabelaFormPgtoFragment.RelatorioFormPgto relatorioFormPgto : relatorioFormPgtoHashMap.values()) {

                String nmforpgto = relatorioFormPgto.getNmforpgto();
                String qt = UtilsValues.getStringValue(relatorioFormPgto.getQtformpgto(), "");
                double mnTotalFormPgtoDouble = relatorioFormPgto.getMntotalformpgto();
                String mnTotalFormPgto = br.com.cyrefen.utils.Utils.formatMonetario(mnTotalFormPgtoDouble, true);
                mnTotal += mnTotalFormPgtoDouble;
                Bitmap newModelBitmap = Bitmap.createBitmap(width, 35, Bitmap.Config.RGB_565);
                Canvas newModel = new Canvas(newModelBitmap);
                newModel.drawColor(Color.WHITE);

                // Names over 32 characters become the first 32 plus "..".
                if (nmforpgto.length() > 32) nmforpgto = nmforpgto.substring(0, 32) + "..";

                // Rows start at 196 without a logo and the bitmap grows 35 per entry, so the total
                // baseline, 22 px under the last row, stays 92 px above the bottom.
                height += 35;
                newModel.drawText(nmforpgto, startText, 23, bodyPaintLeftFakeBold);
                newModel.drawText(qt, widthHalpL, 23, bodyPaintRightFakeBold);
                newModel.drawText(mnTotalFormPgto, widthHalpR, 23, bodyPaintRightFakeBold);

                Bitmap oldBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                canvas = new Canvas(oldBitmap);
                canvas.drawColor(Color.WHITE);
                canvas.rotate(0, center, center);

                canvas.drawBitmap(image, 0, 0, blackStrokePaint);
                canvas.drawBitmap(newModelBitmap, 0, heightColLogo, blackStrokePaint);
                heightColLogo += alturaLinha;
                image.recycle();
                newModelBitmap.recycle();
                image = oldBitmap;
            }
        }

        // A rule under the last row; the total baseline follows 22 px lower.
        canvas.drawLine(10, heightColLogo, endLine, heightColLogo, blackStrokeThinPaint);
        String mnTotalString = br.com.cyrefen.utils.Utils.formatMonetario(mnTotal, true);
        heightColLogo += 22;
        canvas.drawText("Valor total:", 240, heightColLogo, bodyPaintLeftFakeBold);
        canvas.drawText(mnTotalString, endLine - 3, heightColLogo, bodyPaintRightFakeBold);
        return image;
    }

    /**
     * Renders a per-product report from the cursor, read by position: code at 0, name at 1,
     * quantity as a double at 2, unit value at 3 and total at 4. Rows are 35 px tall, and a grand
     * total is always printed under the total column.
     */
    public Bitmap createRelatorioPedidoPorProduto(String nmarqlogo, String nmvendedor, Cursor cursor) {
        String dataEmissao = UtilsValues.dateToString(new Date(), "dd/MM/yyyy HH:mm");

        Paint titlePaint = new Paint(Color.BLACK);
        Typeface tf = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        titlePaint.setTextSize(28);
        titlePaint.setTypeface(tf);
        titlePaint.setTextAlign(Paint.Align.CENTER);

        Paint subtitlePaintCenterTitle = new Paint(Color.BLACK);
        Typeface subtitlePaintCenterTitle_tf = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        subtitlePaintCenterTitle.setTextSize(18);
        subtitlePaintCenterTitle.setTypeface(subtitlePaintCenterTitle_tf);
        subtitlePaintCenterTitle.setTextAlign(Paint.Align.CENTER);

        Paint bodyPaintCenterTitle = new Paint(Color.BLACK);
        Typeface bodyPaintCenterTitle_tf = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        bodyPaintCenterTitle.setTextSize(18);
        bodyPaintCenterTitle.setTypeface(bodyPaintCenterTitle_tf);
        bodyPaintCenterTitle.setTextAlign(Paint.Align.CENTER);

        Paint subtitlePaintLeftTitle = new Paint(Color.BLACK);
        Typeface subtitlePaintLeftTitle_tf = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        subtitlePaintLeftTitle.setTextSize(18);
        subtitlePaintLeftTitle.setTypeface(subtitlePaintLeftTitle_tf);
        subtitlePaintLeftTitle.setTextAlign(Paint.Align.LEFT);

        Paint titlePaintSignatureText = new Paint(Color.BLACK);
        Typeface titlePaintSignatureText_tf = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
        titlePaintSignatureText.setTextSize(36);
        titlePaintSignatureText.setTypeface(titlePaintSignatureText_tf);
        titlePaintSignatureText.setTextAlign(Paint.Align.LEFT);

        Paint bodyPaintBold = new Paint(Color.BLACK);
        Typeface tf2 = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        bodyPaintBold.setTextSize(18);
        bodyPaintBold.setTypeface(tf2);
        bodyPaintBold.setTextAlign(Paint.Align.LEFT);

        Paint bodyPaintLeftFakeBold = new Paint(Color.BLACK);
        Typeface tf5d = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        bodyPaintLeftFakeBold.setTextSize(18);
        bodyPaintLeftFakeBold.setTypeface(tf5d);
        bodyPaintLeftFakeBold.setTextAlign(Paint.Align.LEFT);
        bodyPaintLeftFakeBold.setFakeBoldText(true);

        Paint bodyPaintRightFakeBold = new Paint(Color.BLACK);
        Typeface bodyPaintRightFakeBold_tf = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        bodyPaintRightFakeBold.setTextSize(18);
        bodyPaintRightFakeBold.setTypeface(bodyPaintRightFakeBold_tf);
        bodyPaintRightFakeBold.setTextAlign(Paint.Align.RIGHT);
        bodyPaintRightFakeBold.setFakeBoldText(true);

        Paint bodyPaintBoldRight = new Paint(Color.BLACK);
        Typeface tf2rd = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        bodyPaintBoldRight.setTextSize(18);
        bodyPaintBoldRight.setTypeface(tf2rd);
        bodyPaintBoldRight.setTextAlign(Paint.Align.RIGHT);

        Paint bodyPaintRight = new Paint(Color.BLACK);
        Typeface tf3r = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        bodyPaintRight.setTextSize(18);
        bodyPaintRight.setTypeface(tf3r);
        bodyPaintRight.setTextAlign(Paint.Align.RIGHT);

        Paint blackStrokePaint = new Paint(Color.BLACK);
        blackStrokePaint.setStyle(Paint.Style.STROKE);
        blackStrokePaint.setStrokeWidth(2);

        Paint blackStrokeThinPaint = new Paint(Color.BLACK);
        blackStrokeThinPaint.setStyle(Paint.Style.STROKE);
        blackStrokeThinPaint.setStrokeWidth(1);

        int width = 576;
        int height = 200;
        Bitmap bmLogo = null;
        float heightColLogo;
        try {
            File fileLogo = GenericPrinter.getFileLogo(nmarqlogo);
            if (fileLogo != null) bmLogo = BitmapFactory.decodeFile(fileLogo.getAbsolutePath());
            if (bmLogo != null) {
                height = 200 + bmLogo.getHeight() + 90 + 20;
                heightColLogo = bmLogo.getHeight() + 90 + 20;
            } else {
                height = 310;
                heightColLogo = 110;
            }
        } catch (Exception e) {
            e.printStackTrace();
            heightColLogo = 90;
        }
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.WHITE);
        float center = width / 2;
        canvas.rotate(0, center, center);

        if (bmLogo != null) {
            canvas.drawBitmap(bmLogo, (width - bmLogo.getWidth()) / 2 + 4, (bmLogo.getHeight() / 2) + 20, blackStrokePaint);
            if (!bmLogo.isRecycled()) bmLogo.recycle();
        }
        nmvendedor = concatStringIfIsNotNullOrEmpty(nmvendedor, "Vendedor: ", true);
        canvas.drawText(nmvendedor, 10, heightColLogo, subtitlePaintLeftTitle);
        float endLine = width - 10;
        canvas.drawText(dataEmissao, endLine, heightColLogo, bodyPaintRight);
        heightColLogo += 30;

        canvas.drawText("Relatório de pedidos por produtos", center, heightColLogo, bodyPaintCenterTitle);
        int alturaLinha = 35;
        heightColLogo += 20;
        float startSide = 10;
        float endSide = width - 10;

        canvas.drawLine(startSide, heightColLogo, endSide, heightColLogo, blackStrokePaint);
        canvas.drawLine(startSide, heightColLogo, startSide, heightColLogo + alturaLinha, blackStrokePaint);
        canvas.drawLine(endSide, heightColLogo, endSide, heightColLogo + alturaLinha, blackStrokePaint);
        canvas.drawLine(startSide, heightColLogo + alturaLinha, endSide, heightColLogo + alturaLinha, blackStrokePaint);
        heightColLogo += 25;
        float startText = 10 + 3;
        // Columns: code at x 13 and name at 88, then quantity, unit value and total right-aligned
        // to 360, 470 and 560.
        float widthHalpC = startText + 75;
        float widthHalpR = widthHalpC + 272;
        float widthHalpR1 = widthHalpR + 110;
        float widthHalpC1 = widthHalpR1 + 90;
        canvas.drawText("ID.", startText, heightColLogo, bodyPaintLeftFakeBold);
        canvas.drawText("Produto", widthHalpC, heightColLogo, bodyPaintLeftFakeBold);
        canvas.drawText("Qt.", widthHalpR, heightColLogo, bodyPaintRightFakeBold);
        canvas.drawText("Vl. Unit.", widthHalpR1, heightColLogo, bodyPaintRightFakeBold);
        canvas.drawText("Vl. Total", widthHalpC1, heightColLogo, bodyPaintRightFakeBold);
        heightColLogo += 11;
        double mnValorTotal2 = 0;
        String nrCodigo, nmproduto, nrQt, mnValorTotal, mnValorUnit;
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();

            do {
                nrCodigo = cursor.getString(0);
                nmproduto = cursor.getString(1);
                // The quantity is read as a double here; the client report reads it as an int.
                nrQt = UtilsValues.getStringValue(cursor.getDouble(2), "");
                double mnValorUnitDouble = cursor.getDouble(3);
                double mnValorTotalDouble = cursor.getDouble(4);
                mnValorUnit = br.com.cyrefen.utils.Utils.formatMonetario(mnValorUnitDouble, true);
                mnValorTotal = br.com.cyrefen.utils.Utils.formatMonetario(mnValorTotalDouble, true);
                mnValorTotal2 += mnValorTotalDouble;

                // Names over 22 characters become the first 22 plus "..".
                if (nmproduto.length() > 22) nmproduto = nmproduto.substring(0, 22) + "..";

                Bitmap newModelBitmap = Bitmap.createBitmap(width, 35, Bitmap.Config.RGB_565);
                Canvas newModel = new Canvas(newModelBitmap);
                newModel.drawColor(Color.WHITE);

                // Same growth as the payment report: without a logo, rows start at 196 and the
                // bitmap is 310 + 35n tall after n rows.
                height += 35;
                newModel.drawText(nrCodigo, startText, 23, bodyPaintLeftFakeBold);
                newModel.drawText(nmproduto, widthHalpC, 23, bodyPaintLeftFakeBold);
                newModel.drawText(nrQt, widthHalpR, 23, bodyPaintRightFakeBold);
                newModel.drawText(mnValorUnit, widthHalpR1, 23, bodyPaintRightFakeBold);
                newModel.drawText(mnValorTotal, widthHalpC1, 23, bodyPaintRightFakeBold);

                Bitmap oldBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                canvas = new Canvas(oldBitmap);
                canvas.drawColor(Color.WHITE);
                canvas.rotate(0, center, center);

                canvas.drawBitmap(image, 0, 0, blackStrokePaint);
                canvas.drawBitmap(newModelBitmap, 0, heightColLogo, blackStrokePaint);
                heightColLogo += alturaLinha;
                image.recycle();
                newModelBitmap.recycle();
                image = oldBitmap;
            } while (cursor.moveToNext());
        }

        canvas.drawLine(10, heightColLogo, endLine, heightColLogo, blackStrokeThinPaint);
        String mnTotalString = br.com.cyrefen.utils.Utils.formatMonetario(mnValorTotal2, true);
        heightColLogo += 22;
        // The caption sits at x 210, and the value shares the total column's right edge at 560.
        canvas.drawText("Total:", 210, heightColLogo, bodyPaintLeftFakeBold);
        canvas.drawText(mnTotalString, widthHalpC1, heightColLogo, bodyPaintRightFakeBold);
        return image;
    }

}
