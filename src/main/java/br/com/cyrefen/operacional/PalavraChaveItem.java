package br.com.cyrefen.operacional;

/**
 * Item usado para manter os Check/Uncheck das palavras chaves.
 */
public class PalavraChaveItem {
	/**
	 * The fields are public and mutable, so the check state is updated in place.
	 */
	public String label;
	public boolean checked;
	public int codigo;

	public PalavraChaveItem(int codigo, boolean checked, String label) {
		this.codigo = codigo;
		this.checked = checked;
		this.label = label;
	}
}
