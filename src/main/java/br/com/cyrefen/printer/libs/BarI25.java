package br.com.cyrefen.printer.libs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Código de barras Intercalado 2 de 5 (ITF), o do boleto bancário (44 dígitos, FEBRABAN).
 */
public class BarI25 {

    public static String TAG = "BarI25";

    // Larguras em pontos: barra/espaço estreito, largo (razão 1:3) e altura das barras.
    // Com 44 dígitos o código fica com 810 pontos (cerca de 10 cm a 203 dpi).
    private static final int ESTREITO = 2;
    private static final int LARGO = 6;
    private static final int ALTURA = 80;

    // n = estreito, w = largo, dígitos 0 a 9
    private static final String[] PADROES = {
            "nnwwn", "wnnnw", "nwnnw", "wwnnn", "nnwnw",
            "wnwnn", "nwwnn", "nnnww", "wnnwn", "nwnwn"
    };

    /**
     * Desenha o código dos dígitos (outros caracteres são ignorados; número ímpar de dígitos
     * recebe um zero à esquerda) num bitmap branco de ALTURA pontos, sem margens. Sem dígitos,
     * devolve só um bitmap branco.
     */
    public Bitmap createI25(String codigo) {
        String digitos = codigo == null ? "" : codigo.replaceAll("[^0-9]", "");
        if (digitos.length() % 2 != 0) {
            digitos = "0" + digitos;
        }

        // início: barra, espaço, barra, espaço estreitos
        StringBuilder elementos = new StringBuilder("nnnn");
        for (int i = 0; i < digitos.length(); i += 2) {
            String barras = PADROES[digitos.charAt(i) - '0'];
            String espacos = PADROES[digitos.charAt(i + 1) - '0'];
            for (int j = 0; j < 5; j++) {
                elementos.append(barras.charAt(j)).append(espacos.charAt(j));
            }
        }
        // fim: barra larga, espaço estreito, barra estreita
        elementos.append("wnn");

        if (digitos.length() == 0) {
            Bitmap vazio = Bitmap.createBitmap(ESTREITO, ALTURA, Bitmap.Config.RGB_565);
            vazio.eraseColor(Color.WHITE);
            return vazio;
        }

        int largura = 0;
        for (int i = 0; i < elementos.length(); i++) {
            largura += elementos.charAt(i) == 'w' ? LARGO : ESTREITO;
        }

        Bitmap bitmap = Bitmap.createBitmap(largura, ALTURA, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);

        int x = 0;
        for (int i = 0; i < elementos.length(); i++) {
            int w = elementos.charAt(i) == 'w' ? LARGO : ESTREITO;
            // posições pares são barras, ímpares são espaços
            if (i % 2 == 0) {
                canvas.drawRect(x, 0, x + w, ALTURA, paint);
            }
            x += w;
        }
        return bitmap;
    }
}
