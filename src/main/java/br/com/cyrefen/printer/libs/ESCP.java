package br.com.cyrefen.printer.libs;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Converte imagens em comandos de imagem de bits ESC/P (ESC *) para impressoras Bluetooth.
 */
public class ESCP {

    public static String TAG = "ESCP";

    private static final byte ESC = 0x1B;
    private static final byte LF = 0x0A;

    /**
     * Envia a imagem em faixas horizontais ("linhas" de cabeças) com ESC * m nL nH d1..dk, uma
     * faixa por linha, seguida de LF.
     * <ul>
     * <li>espacamentoLinha: avanço do papel por faixa, em pontos (ESC 3 n); no fim volta ao
     * espaçamento padrão (ESC 2).</li>
     * <li>cabecasAtivas: pontos verticais por faixa: 8 (ESC * 1, 8 pontos, densidade dupla) ou 24
     * (ESC * 33, 24 pontos, densidade dupla).</li>
     * </ul>
     * Cada coluna da faixa são cabecasAtivas/8 bytes, o bit mais alto é o ponto de cima.
     * Um pixel é impresso quando é escuro (luminância &lt; 128) e não transparente.
     */
    public static void ImageToEsc(Bitmap bitmap, OutputStream out, int espacamentoLinha, int cabecasAtivas) throws IOException {
        int modo;
        if (cabecasAtivas == 8) {
            modo = 1;
        } else if (cabecasAtivas == 24) {
            modo = 33;
        } else {
            throw new IllegalArgumentException("Número de cabeças não suportado: " + cabecasAtivas);
        }

        int largura = bitmap.getWidth();
        int altura = bitmap.getHeight();
        int bytesColuna = cabecasAtivas / 8;

        out.write(new byte[]{ESC, 0x33, (byte) espacamentoLinha}); // ESC 3 n: espaçamento entre linhas

        int[] pixels = new int[largura * cabecasAtivas];
        byte[] faixa = new byte[5 + largura * bytesColuna + 1];
        for (int topo = 0; topo < altura; topo += cabecasAtivas) {
            int linhas = Math.min(cabecasAtivas, altura - topo);
            bitmap.getPixels(pixels, 0, largura, 0, topo, largura, linhas);

            faixa[0] = ESC;
            faixa[1] = 0x2A; // '*'
            faixa[2] = (byte) modo;
            faixa[3] = (byte) (largura & 0xFF);
            faixa[4] = (byte) ((largura >> 8) & 0xFF);
            int i = 5;
            for (int x = 0; x < largura; x++) {
                for (int b = 0; b < bytesColuna; b++) {
                    int valor = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        int y = b * 8 + bit;
                        if (y < linhas && isPreto(pixels[y * largura + x])) {
                            valor |= 0x80 >> bit;
                        }
                    }
                    faixa[i++] = (byte) valor;
                }
            }
            faixa[i] = LF;
            out.write(faixa);
        }

        out.write(new byte[]{ESC, 0x32}); // ESC 2: espaçamento padrão
    }

    private static boolean isPreto(int cor) {
        if (Color.alpha(cor) < 128) {
            return false;
        }
        int luminancia = (Color.red(cor) * 299 + Color.green(cor) * 587 + Color.blue(cor) * 114) / 1000;
        return luminancia < 128;
    }
}
