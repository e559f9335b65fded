/*
 * Formats text against a pattern in which each '#' is a slot for one value character and every
 * other character is a literal. It also builds Android TextWatchers that rewrite an EditText as
 * the user types. insertMask passes the field's whole text to getValueMaskFormat, which strips
 * literals with cleanMask, using the array initMask builds, before refilling the slots. The static
 * factories instead place a decimal delimiter, and each watcher's editando flag stops its own
 * setText from reformatting again.
 */
package br.com.cyrefen.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import br.com.zenvatec.androidtools.utils.UtilsValues;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Deprecated
public class Mask {
    private String vMask;
    private String[] valueMask;

    public Mask(String mascara) {
        this.vMask = mascara;
        initMask();
    }

    private void initMask(){
        valueMask = new String[vMask.length()];
        int length = vMask.length();
        for (int i=0; i<length; i++) {
            char pChar = vMask.charAt(i);
            String cChar = String.valueOf(pChar);
            valueMask[i] = cChar;
        }
    }

    private String getValueMaskFormat(CharSequence pValue){
        return this.getValueMaskFormat(String.valueOf(pValue));
    }

    /**
     * Blank input gives "". Otherwise it strips literals, then fills each '#' in pattern order
     * with the next value character; ca - cn equals cb, the count of characters placed.
     */
    public String getValueMaskFormat(String pValue){
        if (pValue == null || pValue.trim().isEmpty())
            return "";

        String vReturn = this.vMask;
        pValue = this.cleanMask(pValue);
        int length = vReturn.length(), lengthPV = pValue.length();
        int ca=0, cb=0, cn=0; /* posição na máscara, posição no valor, literais da máscara já percorridos */
        while (ca < length && vReturn.contains("#")){
            if ((ca-cn) < lengthPV){
                if ("#".equals(this.vMask.substring(ca, ca + 1))) {
                    // One-for-one replacement keeps vReturn's indexes aligned with vMask.
                    // quoteReplacement stops a '$' or backslash in the value from being read as a
                    // group reference.
                    vReturn = vReturn.replaceFirst("#", Matcher.quoteReplacement(pValue.substring(cb, cb + 1)));
                    cb += 1;
                } else
                    cn += 1;
            } else {
                // Once the value runs out, the rest of the pattern is cut, including any literal
                // that would follow: with "##/##", "12" gives "12" and "123" gives "12/3".
                vReturn = new StringBuilder(vReturn).replace(ca, length, "").toString();
                break;
            }
            ca += 1;
        }
        return vReturn;
    }
    
    /**
     * Removes each value character equal to the pattern character at the same index, plus anything
     * past the pattern's length, turning formatted text back into raw input: "##/##" and "12/34"
     * give "1234". Walking from the end means each deletion shifts only characters already
     * checked.
     */
    public String cleanMask(String valor){
        int vSvl = valor.length()-1;
        StringBuilder vS = new StringBuilder(valor);
        int vLm = this.valueMask.length;
        
        while(vSvl >= 0){
            if (vSvl < vLm) {
                char p = vS.charAt(vSvl);
                String c = String.valueOf(p);
                if (valueMask[vSvl].equals(c))
                    vS = vS.deleteCharAt(vSvl);
            } else
                vS = vS.deleteCharAt(vSvl);
            vSvl -= 1;
        }
        return vS.toString();
    }

    /**
     * Unlike cleanMask, removes every occurrence of each non-'#' pattern character wherever it
     * sits. Pattern.quote makes characters such as '.' match literally.
     */
    public String cleanMask2(String valor){
        String vS = valor;
        int vLm = this.valueMask.length;
        while (vLm > 0){
            final char c = this.vMask.charAt(vLm-1);
            if ('#' != c)
                vS = vS.replaceAll(Pattern.quote(UtilsValues.getStringValue(c)),"");
            vLm -= 1;
        }
        return vS;
    }
    
    /**
     * The caller must register the returned watcher on the field. It then reformats the full text
     * on each change and moves the cursor to the end.
     */
    public TextWatcher insertMask(final EditText edittext) {
        final Mask mask = this;
        TextWatcher pTW = new TextWatcher() {
            private boolean editando = false;
            public void afterTextChanged(Editable s) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // setText fires onTextChanged again from inside this call, and the flag turns that
                // nested call into a no-op.
                if (!this.editando) {
                    this.editando = true;
                    if (edittext!=null) {
                        String vI = mask.getValueMaskFormat(s);
                        edittext.setText(vI);
                        edittext.setSelection(vI.length());
                    }
                    this.editando = false;
                }
            }
        };
        return pTW;
    }
    
    public static TextWatcher insertFixedMaskDecimalNumber(int countDecimalPositions, EditText edittext){
	return insertFixedMaskDecimalNumber(countDecimalPositions, edittext, ",");
    }
    
    /**
     * The last countDecimal digits form the fractional part. Each edit strips the delimiter and
     * reinserts it countDecimal characters from the end, so with 2 and ',', typing "5" after
     * "12,34" gives "12345" and then "123,45".
     */
    public static TextWatcher insertFixedMaskDecimalNumber(int countDecimal, EditText edittext, String delimiter){
	final int vCD = countDecimal;
	final EditText vE = edittext;
	final String vL = delimiter;
	TextWatcher pTW = new TextWatcher() {
            private boolean editando = false;
            public void afterTextChanged(Editable s) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
        	    if (!this.editando) {
                    this.editando = true;
                    if (vE!=null) {
                        int cc = 0;
                        String vValor = String.valueOf(s).replaceAll(Pattern.quote(vL),"");
                        int vLen = vValor.length();
                        String vDMenorHistorico = vLen > 1 ? vValor.substring(vLen - 1) : vValor;
                        if (!UtilsValues.isInteger(vDMenorHistorico) && !"-".equals(vDMenorHistorico)){ //se o último não é [0-9] nem "-"
                            // A trailing character that UtilsValues.isInteger rejects, other than
                            // "-", is dropped along with its other occurrences.
                            vValor = vValor.replaceAll(Pattern.quote(vDMenorHistorico),"");
                            vLen = vValor.length();

                        }

                        // Up to countDecimal characters stay without a delimiter, so "12" with 2
                        // decimals stays "12".
                        if (vLen > 1) {
                            if (vLen > vCD) {
                                cc = vLen - vCD;
                                String v = vValor.substring(0, cc);
                                // No delimiter follows a lone minus sign: "-12" with 2 decimals
                                // stays "-12".
                                if (!v.endsWith("-"))
                                    vValor = (vValor.substring(0, cc) + vL + vValor.substring(cc));
                                else
                                    vValor = vValor.replaceAll(Pattern.quote(vL),"");
                            } else
                                vValor = vValor.replaceAll(Pattern.quote(vL),"");
                        }
                        // All minus signs collapse into one leading sign: "1-2" becomes "-12".
                        if (vValor.contains("-"))
                            vValor = "-" + vValor.replaceAll("-","");

                        vE.setText(vValor);
                        vE.setSelection(vValor.length());
                    }
                    this.editando = false;
	    		}
            }
        };
        return pTW;
    }
    
    /**
     * The user places the delimiter and this watcher never adds one. It keeps at most countDecimal
     * digits after the delimiter by moving it right, as long as the part before it is not empty.
     */
    public static TextWatcher insertMaxMaskDecimalNumber(int countDecimal, EditText edittext, String delimiter){
	final int vCD = countDecimal;
	final EditText vE = edittext;
	final String vL = delimiter;
	TextWatcher pTW = new TextWatcher() {
            private boolean editando = false;
            public void afterTextChanged(Editable s) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
        	if (!this.editando) {
                    this.editando = true;
                    if (vE!=null) {
                        String vValor = String.valueOf(s);
                        String delimitador = Pattern.quote(vL);
                        if (Pattern.compile(delimitador).matcher(vValor).find() || vValor.contains(delimitador)) {
                            String [] vParts = vValor.split(delimitador);
                            if(vParts.length > 0){
                                String vInteiro = vParts[0].replaceAll("[^0123456789]","");
                                // A second delimiter makes three parts, and all delimiters are
                                // then removed: "1,2,3" becomes "123". A trailing delimiter does
                                // not count, since split drops trailing empty strings.
                                if(vParts.length > 2){
                                    vValor = vValor.replaceAll(delimitador,"");
                                    vParts = vValor.split(delimitador);
                                    vInteiro = vParts[0];
                                }
                                if(vParts.length > 1){
                                    String vDecimal =  vParts[1].replaceAll("[^0123456789]","");
                                    // Each pass moves every delimiter one character right: with 2
                                    // decimals, "1,234" becomes "12,34" and the loop stops.
                                    while(vDecimal.length() > vCD && vInteiro.length() >= 1 ){
                                        int len = vValor.length();
                                        String n = "";
                                        boolean ac = false;
                                        for(int x = 0; x < len; x++){
                                            String c = vValor.substring(x, x + 1);
                                            if(!Pattern.compile(delimitador).matcher(c).find()){
                                                n += c;
                                                if(ac){
                                                    n += vL;
                                                    ac = false;
                                                }
                                            } else
                                                ac = true;
                                        }
                                        vValor = n;
                                        vParts = vValor.split(delimitador);
                                        vInteiro = vParts[0];
                                        vDecimal = vParts.length > 1 ? vParts[1] : "";
                                    }
                                }
                            }
                        }

                        // Keeps only digits and delimiter characters, with one leading minus sign
                        // if any "-" was present.
                        if (vValor.contains("-"))
                            vValor = "-"+vValor.replaceAll("[^0123456789"+vL+"]","");
                        else
                            vValor = vValor.replaceAll("[^0123456789"+vL+"]","");

                        vE.setText(vValor);
                        vE.setSelection(vValor.length());
                    }
                    this.editando = false;
	    		}
            }
        };
        return pTW;
    }

    public static void main(String[] args) {

    }

}
