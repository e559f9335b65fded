/*
 * Transforms a string by reversing it and shifting each character by incremento code units,
 * alternately down and up; desCriptografar applies the opposite shifts and reverses again. For
 * example, criptografar("abc", 1) reverses to "cba" and yields "bc`", and desCriptografar("bc`",
 * 1) gives "abc".
 */
package br.com.cyrefen.sistema;

public class DCcriptografia {

    public static String desCriptografar(String senha, int incremento) {
        String retorno = "";
        String meio = "";
        boolean positivo = true;
        for (int i = 0; i < senha.length(); i++) {
            // positivo, aumenta
            // negativo, diminui
            meio += incAndDec((char) senha.charAt(i), incremento, positivo);
            // troca de positivo para negativo ou de negativo para positivo
            positivo = !positivo;
        }
        // This reversal undoes the one done first in criptografar. The shifts here start positive
        // because the encoder's start negative at the same positions.
        for (int i = (meio.length() - 1); i >= 0; i--) {
            retorno += meio.charAt(i);
        }
        return retorno;
    }

    public static String criptografar(String senha, int incremento) {
        String meio = "";
        String retorno = "";
        for (int i = senha.length() - 1; i >= 0; i--) {
            meio += senha.charAt(i);
        }
        // positivo, aumenta
        // negativo, diminui
        boolean positivo = false;

        for (int i = 0; i < meio.length(); i++) {
            retorno += incAndDec((char) meio.charAt(i), incremento, positivo);
            positivo = !positivo;
        }
        return retorno;
    }

    /**
     * Shifts one step per iteration, so a zero or negative incremento returns the character
     * unchanged. char arithmetic wraps at 0 and 65535, so the up and down shifts stay exact
     * inverses.
     */
    private static char incAndDec(char au, int incremento, boolean positivo) {
        for (int j = 0; j < incremento; j++) {
            if (positivo) {
                au++;
            } else {
                au--;
            }
        }
        return au;
    }
}
