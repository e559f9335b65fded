/*
 * Message-carrying error; being a Throwable, catch (Exception) skips it.
 */
package br.com.cyrefen.operacional;

public class DCException extends Throwable {

    public DCException(String mensagem) {
        super(mensagem);
    }
}
