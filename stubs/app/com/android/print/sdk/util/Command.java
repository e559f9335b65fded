/*
 * Stand-in for the printer maker's SDK class com.android.print.sdk.util.Command (that SDK is not
 * served by any package registry). It has only the members the app calls
 * (LeopardoA7.print: new Command().addBitImage(bitmap).getCommand()). Own code, written from
 * that caller; it is not the maker's implementation.
 */
package com.android.print.sdk.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

/**
 * Accumulates ESC/POS command bytes.
 */
public class Command {

    // Rows per GS v 0 block: long images go as several blocks, printed one after the other
    // without gaps, so printers with a small receive buffer also take them.
    private static final int LINHAS_POR_BLOCO = 255;

    private final ByteArrayOutputStream comandos = new ByteArrayOutputStream();

    /**
     * Adds the bitmap as raster bit image (GS v 0, normal size): each row is ceil(width / 8)
     * bytes, most significant bit = leftmost dot; a dot is printed where the pixel is dark
     * (luminance below 128) and not transparent. A null bitmap adds nothing.
     */
    public Command addBitImage(Bitmap bitmap) {
        if (bitmap == null) {
            return this;
        }
        int largura = bitmap.getWidth();
        int altura = bitmap.getHeight();
        int bytesLinha = (largura + 7) / 8;
        int[] linha = new int[largura];

        for (int topo = 0; topo < altura; topo += LINHAS_POR_BLOCO) {
            int linhas = Math.min(LINHAS_POR_BLOCO, altura - topo);
            byte[] bloco = new byte[8 + bytesLinha * linhas];
            bloco[0] = 0x1D; // GS
            bloco[1] = 0x76; // 'v'
            bloco[2] = 0x30; // '0'
            bloco[3] = 0x00; // m = 0: normal
            bloco[4] = (byte) (bytesLinha & 0xFF);
            bloco[5] = (byte) ((bytesLinha >> 8) & 0xFF);
            bloco[6] = (byte) (linhas & 0xFF);
            bloco[7] = (byte) ((linhas >> 8) & 0xFF);
            int i = 8;
            for (int y = topo; y < topo + linhas; y++) {
                bitmap.getPixels(linha, 0, largura, 0, y, largura, 1);
                for (int x = 0; x < largura; x++) {
                    if (isPreto(linha[x])) {
                        bloco[i + x / 8] |= (byte) (0x80 >> (x % 8));
                    }
                }
                i += bytesLinha;
            }
            comandos.write(bloco, 0, bloco.length);
        }
        return this;
    }

    /**
     * All bytes added so far.
     */
    public byte[] getCommand() {
        return comandos.toByteArray();
    }

    private static boolean isPreto(int cor) {
        if (Color.alpha(cor) < 128) {
            return false;
        }
        int luminancia = (Color.red(cor) * 299 + Color.green(cor) * 587 + Color.blue(cor) * 114) / 1000;
        return luminancia < 128;
    }
}
