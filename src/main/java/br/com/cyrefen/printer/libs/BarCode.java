package br.com.cyrefen.printer.libs;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Código de barras Code 128 conjunto C (pares de dígitos), o da chave de acesso da NF-e no DANFE.
 */
public class BarCode {

    public static String TAG = "BarCode";

    private static final int START_C = 105;
    private static final int CODE_B = 100;
    private static final int STOP = 106;

    // Larguras (barra, espaço, barra, espaço, barra, espaço) de cada valor 0..105, e o stop
    // (com a barra final de 2 módulos).
    private static final String[] PADROES = {
            "212222", "222122", "222221", "121223", "121322", "131222", "122213", "122312", "132212", "221213",
            "221312", "231212", "112232", "122132", "122231", "113222", "123122", "123221", "223211", "221132",
            "221231", "213212", "223112", "312131", "311222", "321122", "321221", "312212", "322112", "322211",
            "212123", "212321", "232121", "111323", "131123", "131321", "112313", "132113", "132311", "211313",
            "231113", "231311", "112133", "112331", "132131", "113123", "113321", "133121", "313121", "211331",
            "231131", "213113", "213311", "213131", "311123", "311321", "331121", "312113", "312311", "332111",
            "314111", "221411", "431111", "111224", "111422", "121124", "121421", "141122", "141221", "112214",
            "112412", "122114", "122411", "142112", "142211", "241211", "221114", "413111", "241112", "134111",
            "111242", "121142", "121241", "114212", "124112", "124211", "411212", "421112", "421211", "212141",
            "214121", "412121", "111143", "111341", "131141", "114113", "114311", "411113", "411311", "113141",
            "114131", "311141", "411131", "211412", "211214", "211232", "2331112"
    };

    /**
     * Desenha o código a partir de (x, y) com a altura dada. Só os dígitos do valor são
     * codificados (ex.: o prefixo "NFe" da chave é ignorado); um último dígito sem par vai no
     * conjunto B. larguraPercentual é quanto da largura útil do canvas (largura menos x de cada
     * lado) o código pode ocupar; o módulo é o maior número inteiro de pontos que cabe nela
     * (no mínimo 1). Sem dígitos, nada é desenhado.
     */
    public static void drawBarCode128C(Canvas canvas, String valor, int x, int y, int larguraPercentual, int altura) {
        String digitos = valor == null ? "" : valor.replaceAll("[^0-9]", "");
        if (digitos.length() == 0) {
            return;
        }

        // valores dos símbolos: start C, pares, [code B + dígito], checksum, stop
        int quantidadePares = digitos.length() / 2;
        boolean sobraDigito = digitos.length() % 2 != 0;
        int[] simbolos = new int[1 + quantidadePares + (sobraDigito ? 2 : 0) + 2];
        int n = 0;
        simbolos[n++] = START_C;
        for (int i = 0; i < quantidadePares * 2; i += 2) {
            simbolos[n++] = Integer.parseInt(digitos.substring(i, i + 2));
        }
        if (sobraDigito) {
            simbolos[n++] = CODE_B;
            // no conjunto B o caractere ASCII c vale c - 32
            simbolos[n++] = digitos.charAt(digitos.length() - 1) - 32;
        }
        int soma = simbolos[0];
        for (int i = 1; i < n; i++) {
            soma += simbolos[i] * i;
        }
        simbolos[n++] = soma % 103;
        simbolos[n] = STOP;

        int totalModulos = 0;
        for (int simbolo : simbolos) {
            String padrao = PADROES[simbolo];
            for (int i = 0; i < padrao.length(); i++) {
                totalModulos += padrao.charAt(i) - '0';
            }
        }

        int larguraUtil = (canvas.getWidth() - 2 * x) * larguraPercentual / 100;
        int modulo = Math.max(1, larguraUtil / totalModulos);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);

        int posicao = x;
        for (int simbolo : simbolos) {
            String padrao = PADROES[simbolo];
            for (int i = 0; i < padrao.length(); i++) {
                int largura = (padrao.charAt(i) - '0') * modulo;
                // posições pares são barras, ímpares são espaços
                if (i % 2 == 0) {
                    canvas.drawRect(posicao, y, posicao + largura, y + altura, paint);
                }
                posicao += largura;
            }
        }
    }
}
