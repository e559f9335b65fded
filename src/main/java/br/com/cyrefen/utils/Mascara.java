/*
 * Formats a raw value against a pattern in which '#', '*', 'X' and 'x' are slots for value
 * characters and all other characters are literals copied to the output. initMask splits the
 * pattern into one-character strings that limparMaskDoValor compares with the value by position,
 * so it reruns whenever the pattern is set. getValueMaskFormat then fills the slots left to right.
 */
package br.com.cyrefen.utils;

@Deprecated
public class Mascara {
    private String vMask;
    private String[] valueMask;

    public Mascara(String mascara) {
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

    public String getValueMaskFormat(CharSequence pValue){
        return this.getValueMaskFormat(String.valueOf(pValue));
    }

    public String getValueMaskFormat(String pValue){
        if (pValue == null || pValue.trim().isEmpty())
            return "";

        String vReturn = this.vMask;
        if (vReturn.contains("*"))
            vReturn = vReturn.replaceAll("\\*","#");

        // Uppercasing covers the whole pattern, so when an X or x is present, lowercase literals
        // come out uppercase too.
        if (vReturn.toUpperCase().contains("X"))
            vReturn = vReturn.toUpperCase().replaceAll("X","#");

        pValue = this.limparMaskDoValor(pValue);
        int length = vReturn.length(), lengthPV = pValue.length();
        int ca=0, cb=0, cn=0; /* posição na máscara, posição no valor, literais da máscara já percorridos */
        // Trace of main: with "########-#", "2359807" fills slots 0 to 6. At index 7 the value is
        // used up, so the rest is cut and "2359807" is returned. "235980712" gives "23598071-2",
        // and the loop ends once no '#' is left.
        while (ca < length && vReturn.contains("#")){
            if ((ca-cn) < lengthPV){
                if ("#".equals(vReturn.substring(ca, ca + 1))) {
                    vReturn = new StringBuilder(vReturn).replace(ca, ca + 1, pValue.substring(cb, cb + 1)).toString();
                    cb += 1;
                } else
                    cn += 1;
            } else {
                vReturn = new StringBuilder(vReturn).replace(ca, length, "").toString();
                break;
            }
            ca += 1;
        }
        return vReturn;
    }

    private String limparMaskDoValor(String valor){
        int vSvl = valor.length()-1;
        StringBuilder vS = new StringBuilder(valor);
        int vLm = valueMask.length;
        while(vSvl >= 0){
            if (vSvl < vLm) {
                char p = vS.charAt(vSvl);
                String c = String.valueOf(p);
                if (valueMask[vSvl].equals(c) && (valor.length() > 1))
                    vS = vS.deleteCharAt(vSvl);
            } else
                vS = vS.deleteCharAt(vSvl);
            vSvl -= 1;
        }
        return vS.toString();
    }

    public String getMask() {
        return this.vMask;
    }

    public void setMask(String mascara) {
        this.vMask = mascara;
        initMask();
    }

    public static void main(String[] args) {
        Mascara mascara = new Mascara("########-#");
        System.out.println(mascara.getValueMaskFormat("2359807"));
    }
}
