/*
 * Checks CPF, CNPJ and state registration (IE) numbers by recomputing their check digits from
 * weighted sums of the digits and comparing the results with the digits given. Each public method
 * first strips dots and hyphens, and slashes for CNPJ and IE. CPF and CNPJ then share
 * calcularDigito and two weight tables that are only read. isValidIE picks one private checker by
 * a two-letter state code, or tries two checkers for PE, RO and TO. Calls keep no state between
 * them and need no order, but a non-digit where a checker parses a digit makes Integer.parseInt
 * throw NumberFormatException.
 */
package br.com.cyrefen.utils;

import java.util.regex.Pattern;

/**
 * A classe contém métodos para validação de documentos como CPF, CNPJ e Ie.
 */
public class Validar {

	/**
	 * calcularDigito reads these weights right-aligned: nine digits use 10 down to 2 for the first
	 * check digit, and ten digits (the nine plus that check digit) use 11 down to 2 for the
	 * second.
	 */
	private static final int[] pesoCPF = { 11, 10, 9, 8, 7, 6, 5, 4, 3, 2 };

	/**
	 * Right-aligned the same way: twelve digits get 5,4,3,2,9,8,7,6,5,4,3,2, and thirteen digits
	 * get 6 followed by those twelve.
	 */
	private static final int[] pesoCNPJ = { 6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2 };

	/**
	 * Sums each digit times a weight and turns the sum into one check digit. The weight array may
	 * be longer than the string, and only its last str.length() entries are used, so one table
	 * serves both check digits of a number.
	 */
	private static int calcularDigito(String str, int[] peso) {
		int soma = 0;
		for (int indice = str.length() - 1, digito; indice >= 0; indice--) {
			digito = Integer.parseInt(str.substring(indice, indice + 1));
			// The offset peso.length - str.length() aligns the last digit with the last weight, so
			// the string must not be longer than peso or the index goes negative.
			soma += digito * peso[peso.length - str.length() + indice];
		}
		// Remainders 0 and 1 give 11 and 10, which the next line maps to 0. For example, a sum of
		// 210 leaves remainder 1 and so gives digit 0, while a sum of 255 leaves 2 and gives digit
		// 9.
		soma = 11 - soma % 11;
		return soma > 9 ? 0 : soma;
	}

	/**
	 * 
	 * @param cpf O parâmetro representa o CPF a ser validado.
	 * @return Este método devolve true se o parâmetro for um CPF válido. <br/>
	 *         Exemplo: xxx.xxx.xxx-xx ou xxxxxxxxxxx.
	 */
	public static boolean isValidCPF(String cpf) {
		// replaceAll takes a regular expression, so the dot is quoted; an unquoted "." would match
		// every character and erase the whole input.
		cpf = cpf.replaceAll(Pattern.quote("."), "").replaceAll("-", "");
		// Any input whose stripped length is not exactly eleven returns false without any digit
		// being parsed.
		if ((cpf == null) || (cpf.length() != 11))
			return false;
		// Both digits are recomputed from the first nine, and the second pass appends the computed
		// first digit, not the typed one. For 123456789 the sums are 210 and 255, giving 0 and 9,
		// so only 12345678909 passes.
		Integer digito1 = calcularDigito(cpf.substring(0, 9), pesoCPF);
		Integer digito2 = calcularDigito(cpf.substring(0, 9) + digito1, pesoCPF);
		// The whole string is compared, but the first nine digits match by construction, so only
		// the two check digits decide the result.
		return cpf.equals(cpf.substring(0, 9) + digito1.toString() + digito2.toString());
	}

	/**
	 * 
	 * @param cnpj O parâmetro representa o CNPJ a ser validado.
	 * @return Este método devolve true se o parâmetro for um CNPJ válido. <br/>
	 *         Exemplo: xx.xxx.xxx/xxxx-xx ou xxxxxxxxxxxxxx.
	 */
	public static boolean isValidCNPJ(String cnpj) {
		// Dots, slashes and hyphens are removed, so both the punctuated and the bare 14-digit
		// forms reach the length check.
		cnpj = cnpj.replaceAll(Pattern.quote("."), "").replaceAll("/", "").replaceAll("-", "");
		if ((cnpj == null) || (cnpj.length() != 14))
			return false;
		// By right alignment in pesoCNPJ, the first twelve digits are weighted 5 to 2 and then 9
		// to 2. The second digit is computed from those twelve plus the computed first digit.
		Integer digito1 = calcularDigito(cnpj.substring(0, 12), pesoCNPJ);
		Integer digito2 = calcularDigito(cnpj.substring(0, 12) + digito1, pesoCNPJ);
		return cnpj.equals(cnpj.substring(0, 12) + digito1.toString() + digito2.toString());
	}

	/*
	 * IE prefixo TO, novo
	 */
	private static boolean CheckIETO(String ie) {
		// Nine digits: indices 0 to 7 are weighted 9 down to 2, and index 8 is the check digit.
		if (ie.length() != 9)
			return false;

		int d;
		int iSoma = 0;
		int iDigito;
		int iModulo;
		int f = 9;

		Integer[] s = new Integer[9];

		for (int i = 0; i <= 8; i++) {
			s[i] = Integer.parseInt(String.valueOf(ie.charAt(i)));
			if (i != 8) {
				d = s[i] * f;
				iSoma += d;
				f = f - 1;
			}
		}
		iModulo = iSoma % 11;

		// A remainder of 2 or more gives 11 minus it, and 0 or 1 gives 0. For example, a sum of 97
		// leaves 9 and needs check digit 2, while 100 leaves 1 and needs 0.
		if (iModulo >= 2)
			iDigito = 11 - iModulo;
		else if (iModulo < 2)
			iDigito = 0;
		else
			iDigito = -1;

		if (iDigito == s[8])
			return true;
		else
			return false;
	}

	/*
	 * IE prefixo TO, antigo = 11 dígitos
	 */
	private static boolean CheckIETOantigo(String ie) {
		// Eleven digits, where indices 2 and 3 form a two-digit code that must be 01, 02, 03 or
		// 99; that code is left out of the sum.
		if (ie.length() != 11)
			return false;

		int d;
		int iSoma = 0;
		int iDigito;
		int iModulo;
		String sNumero = ie.substring(2, 4);
		int f = 9;

		if (!"01".equals(sNumero) && !"02".equals(sNumero) && !"03".equals(sNumero) && !"99".equals(sNumero)) {
			return false;
		} else {
			Integer[] s = new Integer[11];

			for (int i = 0; i <= 10; i++) {
				s[i] = Integer.parseInt(String.valueOf(ie.charAt(i)));
				// Skipping indices 2 and 3 and the check digit at 10 leaves eight digits (indices
				// 0, 1 and 4 to 9), which take weights 9 down to 2 in that order.
				if (i != 2 && i != 3 && i != 10) {
					d = s[i] * f;
					iSoma = iSoma + d;
					f = f - 1;
				}
			}
			iModulo = iSoma % 11;

			if (iModulo >= 2)
				iDigito = 11 - iModulo;
			else if (iModulo < 2)
				iDigito = 0;
			else
				iDigito = -1;

			if (iDigito == s[10])
				return true;
			else
				return false;
		}
	}

	/*
	 * IE prefixo SE
	 */
	private static boolean CheckIESE(String ie) {
		// Nine digits weighted 9 down to 2 over indices 0 to 7, with index 8 as the check digit.
		if (ie.length() != 9)
			return false;

		int d;
		int iSoma = 0;
		int iDigito;
		int iModulo;
		int f = 9;

		Integer[] s = new Integer[9];

		for (int i = 0; i <= 8; i++)
			s[i] = Integer.parseInt(String.valueOf(ie.charAt(i)));

		for (int i = 0; i <= 7; i++) {
			d = s[i] * f;
			iSoma = iSoma + d;
			f = f - 1;
		}
		// 11 minus the remainder lies between 1 and 11. The values 10 and 11, which come from
		// remainders 1 and 0, both become 0.
		iModulo = 11 - (iSoma % 11);

		if (iModulo >= 10)
			iDigito = 0;
		else
			iDigito = iModulo;

		if (iDigito == s[8])
			return true;
		else
			return false;
	}

	/*
	 * IE prefixo SP
	 */
	private static boolean CheckIESP(String ie) {

		// Two layouts are accepted: a leading P in either case, after which nine characters are
		// checked once, or twelve digits checked twice.
		if ("P".equalsIgnoreCase(ie.substring(0, 1))) {
			// The P branch has no length check of its own; substring(1, 10) needs at least ten
			// characters and keeps the nine that follow the P.
			ie = ie.substring(1, 10);
			int iSoma = 0;
			Integer[] s = new Integer[12];
			for (int i = 0; i <= 8; i++) {
				s[i] = Integer.parseInt(String.valueOf(ie.charAt(i)));
			}

			// Weights 1, 3, 4, 5, 6, 7, 8 and 10 apply to the first eight digits. The check digit
			// is the remainder itself, not 11 minus it, with 10 becoming 0.
			iSoma = (s[0] * 1) + (s[1] * 3) + (s[2] * 4) + (s[3] * 5) + (s[4] * 6) + (s[5] * 7) + (s[6] * 8)
					+ (s[7] * 10);

			int iRestoDiv = iSoma % 11;
			if (iRestoDiv >= 10)
				iRestoDiv = 0;

			if (iRestoDiv == s[8])
				return true;
			else
				return false;

		} else {
			if (ie.length() != 12)
				return false;

			int iSoma = 0;
			Integer[] s = new Integer[12];

			for (int i = 0; i <= 11; i++) {
				s[i] = Integer.parseInt(String.valueOf(ie.charAt(i)));
			}

			iSoma = (s[0] * 1) + (s[1] * 3) + (s[2] * 4) + (s[3] * 5) + (s[4] * 6) + (s[5] * 7) + (s[6] * 8)
					+ (s[7] * 10);
			int iDigito = iSoma % 11;
			if (iDigito >= 10)
				iDigito = 0;
			// The flag turns the first comparison into 1 on a match and 0 otherwise, so a wrong
			// digit at index 8 returns before the second sum is taken.
			if (iDigito == s[8])
				iDigito = 1;
			else
				iDigito = 0;
			if (iDigito == 0)
				return false;

			iSoma = 0;
			// The second sum covers indices 0 to 10, including the check digit at index 8,
			// weighted 3, 2, 10 and then 9 down to 2. Its remainder, with 10 becoming 0, must
			// equal index 11.
			iSoma = (s[0] * 3) + (s[1] * 2) + (s[2] * 10) + (s[3] * 9) + (s[4] * 8) + (s[5] * 7) + (s[6] * 6)
					+ (s[7] * 5) + (s[8] * 4) + (s[9] * 3) + (s[10] * 2);

			iDigito = iSoma % 11;
			if (iDigito >= 10)
				iDigito = 0;
			if (iDigito == s[11])
				return true;
			else
				return false;
		}
	}

	/*
	 * IE prefixo SC
	 */
	private static boolean CheckIESC(String ie) {
		// Nine digits weighted 9 down to 2. A remainder above 1 gives 11 minus it, and 0 or 1
		// gives 0, the same digit rule used by the PI, PB, PA, MS, MA and ES checkers.
		if (ie.length() != 9)
			return false;

		int d;
		int iSoma = 0;
		int iDigito;
		int iModulo;

		int f = 9;
		Integer[] s = new Integer[9];
		for (int i = 0; i <= 8; i++) {
			s[i] = Integer.parseInt(String.valueOf(ie.charAt(i)));
		}

		for (int i = 0; i <= 7; i++) {
			d = s[i] * f;
			iSoma = iSoma + d;
			f = f - 1;
		}
		iModulo = iSoma % 11;

		if (iModulo > 1)
			iDigito = 11 - iModulo;
		else
			iDigito = 0;

		if (iDigito == s[8])
			return true;
		else
			return false;

	}

	/*
	 * IE prefixo RR
	 */
	private static boolean CheckIERR(String ie) {
		// Nine digits beginning with 24. Unlike the other checkers, the weights rise from 1 to 8
		// over indices 0 to 7, and the check digit is the sum modulo 9.
		if (ie.length() != 9)
			return false;

		int iSoma = 0;
		int iDigito;

		if (!"24".equals(ie.substring(0, 2)))
			return false;

		Integer[] s = new Integer[9];

		for (int i = 0; i <= 8; i++)
			s[i] = Integer.parseInt(String.valueOf(ie.charAt(i)));

		int ix = 0;
		for (int i = 0; i <= 7; i++) {
			iSoma = iSoma + s[i] * (ix + 1);
			ix += 1;
		}
		// For example, a sum of 50 needs check digit 5, since 50 = 5 × 9 + 5.
		iDigito = iSoma % 9;

		if (iDigito == s[8])
			return true;
		else
			return false;
	}

	/*
	 * IE prefixo RO, novo
	 */
	private static boolean CheckIERO(String ie) {
		// Fourteen digits: indices 0 to 4 take weights 6 down to 2, indices 5 to 12 restart at 9
		// down to 2, and index 13 is the check digit.
		if (ie.length() != 14)
			return false;

		int d;
		int iSoma = 0;
		int iDigito;
		int iModulo;
		int f = 6;

		Integer[] s = new Integer[14];

		for (int i = 0; i <= 4; i++) {
			s[i] = Integer.parseInt(String.valueOf(ie.charAt(i)));
			d = s[i] * f;
			iSoma = iSoma + d;
			f = f - 1;
		}

		f = 9;
		for (int i = 5; i <= 13; i++) {
			s[i] = Integer.parseInt(String.valueOf(ie.charAt(i)));
			if (i != 13) {
				d = s[i] * f;
				iSoma = iSoma + d;
				f = f - 1;
			}
		}

		iModulo = 11 - (iSoma % 11);

		// Subtracting 10 maps 10 to 0 and 11 to 1, so a remainder of 0 needs check digit 1 and a
		// remainder of 1 needs 0, unlike SE, where both give 0.
		if (iModulo >= 10)
			iDigito = iModulo - 10;
		else
			iDigito = iModulo;

		if (iDigito == s[13])
			return true;
		else
			return false;
	}

	/*
	 * IE prefixo RO, antigo = 9 dígitos
	 */
	private static boolean CheckIEROantigo(String ie) {
		// Nine characters, of which the first three are neither read nor checked. Indices 3 to 7
		// take weights 6 down to 2, and index 8 is the check digit, with the same minus-10 mapping
		// as CheckIERO.
		if (ie.length() != 9)
			return false;

		int d;
		int iSoma = 0;
		int iDigito;
		int iModulo;
		int f = 6;

		Integer[] s = new Integer[9];

		for (int i = 3; i <= 8; i++) {
			s[i] = Integer.parseInt(String.valueOf(ie.charAt(i)));
			if (i != 8) {
				d = s[i] * f;
				iSoma = iSoma + d;
				f = f - 1;
			}
		}

		iModulo = 11 - (iSoma % 11);

		if (iModulo >= 10)
			iDigito = iModulo - 10;
		else
			iDigito = iModulo;

		if (iDigito == s[8])
			return true;
		else
			return false;
	}

	/*
	 * IE prefixo RS
	 */
	private static boolean CheckIERS(String ie) {
		// Ten digits whose first three, read as one number, must lie between 1 and 467; leading
		// digits 468, for example, return false before any sum is taken.
		if (ie.length() != 10)
			return false;

		int p;
		int p2;
		int iSoma = 0;
		int iDigito;
		int iModulo;
		int iNumero = Integer.parseInt(ie.substring(0, 3));

		if ((iNumero < 1) || (iNumero > 467))
			return false;

		Integer[] s = new Integer[10];

		for (int i = 0; i <= 9; i++)
			s[i] = Integer.parseInt(String.valueOf(ie.charAt(i)));

		p = 2;
		// The weight starts at 2 and wraps to 9 when it reaches 1, so indices 0 to 8 get 2, 9, 8,
		// 7, 6, 5, 4, 3, 2.
		for (int i = 0; i <= 8; i++) {
			p2 = s[i] * p;
			iSoma = iSoma + p2;
			p = p - 1;
			if (p == 1)
				p = 9;
		}
		// 11 minus the remainder, with 10 and 11 becoming 0, must equal index 9.
		iModulo = 11 - (iSoma % 11);

		if (iModulo >= 10)
			iDigito = 0;
		else
			iDigito = iModulo;

		if (iDigito == s[9])
			return true;
		else
			return false;
	}

	/*
	 * IE prefixo RN
	 */
	private static boolean CheckIERN(String ie) {
		// Nine or ten digits. The starting weight equals the length, so nine digits are weighted 9
		// down to 2 and ten digits 10 down to 2, leaving the last digit as the check.
		if (ie.length() != 9 && ie.length() != 10)
			return false;

		int iModulo;
		int iSoma = 0;
		int iFator = 0;
		int iPosicoes = 0;
		if (ie.length() == 9) {
			iFator = 9;
			iPosicoes = 8;

		}

		if (ie.length() == 10) {
			iFator = 10;
			iPosicoes = 9;
		}

		Integer[] s = new Integer[iFator];

		for (int i = 0; i <= iPosicoes; i++)
			s[i] = Integer.parseInt(String.valueOf(ie.charAt(i)));

		// After every position is parsed, iPosicoes is lowered by one so the sum stops before the
		// check digit; iPosicoes + 1 then points at that digit.
		iPosicoes -= 1;
		for (int i = 0; i <= iPosicoes; i++) {
			iSoma = iSoma + s[i] * iFator;
			iFator -= 1;
		}

		// Multiplying by 10 before taking the remainder gives the digit directly. For example, a
		// sum of 100 gives 1000 % 11 = 10, which becomes 0.
		iModulo = (iSoma * 10) % 11;
		if (iModulo == 10)
			iModulo = 0;
		// o dígito verificador é a última posição
		if (iModulo == s[iPosicoes + 1])
			return true;
		else
			return false;
	}

	/*
	 * IE prefixo RJ
	 */
	private static boolean CheckIERJ(String ie) {
		// Eight digits. The weight starts at 2 and wraps to 7, so indices 0 to 6 get 2, 7, 6, 5,
		// 4, 3, 2, and index 7 is the check digit.
		if (ie.length() != 8)
			return false;

		int p;
		int p2;
		int iSoma = 0;
		int iDigito;
		int iModulo;
		p = 2;
		Integer[] s = new Integer[8];

		for (int i = 0; i <= 7; i++)
			s[i] = Integer.parseInt(String.valueOf(ie.charAt(i)));

		for (int i = 0; i <= 6; i++) {
			p2 = s[i] * p;
			iSoma = iSoma + p2;
			p = p - 1;
			if (p == 1)
				p = 7;
		}

		iModulo = iSoma % 11;

		if (iModulo > 1)
			iDigito = 11 - iModulo;
		else
			iDigito = 0;

		if (iDigito == s[7])
			return true;
		else
			return false;
	}

	/*
	 * IE prefixo PI
	 */
	private static boolean CheckIEPI(String ie) {
		if (ie.length() != 9)
			return false;

		int d;
		int iSoma = 0;
		int iDigito;
		int iModulo;
		int f = 9;
		Integer[] s = new Integer[9];

		for (int i = 0; i <= 8; i++)
			s[i] = Integer.parseInt(String.valueOf(ie.charAt(i)));

		for (int i = 0; i <= 7; i++) {
			d = s[i] * f;
			iSoma = iSoma + d;
			f = f - 1;
		}

		iModulo = iSoma % 11;

		if (iModulo > 1)
			iDigito = 11 - iModulo;
		else
			iDigito = 0;

		if (iDigito == s[8])
			return true;
		else
			return false;
	}

	/*
	 * IE prefixo PE, antigo = 14 dígitos
	 */
	private static boolean CheckIEPEantigo(String ie) {
		// Fourteen digits. The weight falls from 5 and wraps from 0 to 9, so indices 0 to 12 get
		// 5, 4, 3, 2, 1, 9, 8, 7, 6, 5, 4, 3, 2.
		if (ie.length() != 14)
			return false;

		int d;
		int iSoma = 0;
		int iDigito;
		int iModulo;
		Integer[] s = new Integer[14];
		int f = 5;

		for (int i = 0; i <= 13; i++)
			s[i] = Integer.parseInt(String.valueOf(ie.charAt(i)));

		for (int i = 0; i <= 12; i++) {
			d = s[i] * f;
			iSoma = iSoma + d;
			f = f - 1;
			if (f == 0)
				f = 9;
		}

		iModulo = 11 - (iSoma % 11);

		// When 11 minus the remainder is above 9, 10 is subtracted, so remainder 1 needs 0 and
		// remainder 0 needs 1.
		if (iModulo > 9)
			iDigito = iModulo - 10;
		else
			iDigito = iModulo;

		if (iDigito == s[13])
			return true;
		else
			return false;
	}

	/*
	 * IE prefixo PE, novo
	 */
	private static boolean CheckIEPE(String ie) {
		// Nine digits holding two check digits at indices 7 and 8. Each one is 11 minus the
		// remainder of its weighted sum, or 0 when the remainder is below 2.
		if (ie.length() != 9)
			return false;
		int valid = 0;
		int d = 0;
		// Weights run 2 to 8 from index 6 back to index 0, and the result is the check digit at
		// index 7.
		for (int fator = 2; fator < 9; fator++) {
			d += Integer.parseInt(String.valueOf(ie.charAt(8 - fator))) * fator;
		}
		valid = d % 11;
		valid = (valid < 2) ? 0 : 11 - valid;
		// The second check runs only when the first matches; any mismatch falls through to the
		// final false.
		if (valid == Integer.parseInt(String.valueOf(ie.charAt(7)))) {
			d = 0;
			// The second pass adds index 7, the first check digit, with weight 2, up to weight 9
			// at index 0, and is compared with index 8.
			for (int fator = 2; fator < 10; fator++) {
				d += Integer.parseInt(String.valueOf(ie.charAt(9 - fator))) * fator;
			}
			valid = d % 11;
			valid = (valid < 2) ? 0 : 11 - valid;
			if (valid == Integer.parseInt(String.valueOf(ie.charAt(8))))
				return true;
		}
		return false;
	}

	/*
	 * IE prefixo PR
	 */
	private static boolean CheckIEPR(String ie) {
		// Ten digits with check digits at indices 8 and 9. The first sum weights indices 0 to 7
		// with 3, 2, 7, 6, 5, 4, 3, 2, the weight wrapping from 1 to 7.
		if (ie.length() != 10)
			return false;

		int p;
		int p2;
		int iSoma = 0;
		int iDigito;
		int iModulo;

		p = 3;
		Integer[] s = new Integer[10];

		for (int i = 0; i <= 9; i++) {
			s[i] = Integer.parseInt(String.valueOf(ie.charAt(i)));
		}

		for (int i = 0; i <= 7; i++) {
			p2 = s[i] * p;
			iSoma = iSoma + p2;
			p = p - 1;
			if (p == 1)
				p = 7;
		}

		iModulo = iSoma % 11;

		if (iModulo > 1)
			iDigito = 11 - iModulo;
		else
			iDigito = 0;

		if (iDigito != s[8])
			return false;

		// Starting at 4 shifts the cycle, so indices 0 to 8, now including the first check digit,
		// get 4, 3, 2, 7, 6, 5, 4, 3, 2.
		p = 4;
		iSoma = 0;

		for (int i = 0; i <= 8; i++) {
			p2 = s[i] * p;
			iSoma = iSoma + p2;
			p = p - 1;
			if (p == 1)
				p = 7;
		}

		iModulo = iSoma % 11;

		if (iModulo > 1)
			iDigito = 11 - iModulo;
		else
			iDigito = 0;

		if (iDigito == s[9])
			return true;
		else
			return false;
	}

	/*
	 * IE prefixo PB
	 */
	private static boolean CheckIEPB(String ie) {
		if (ie.length() != 9)
			return false;

		int d;
		int iSoma = 0;
		int iDigito;
		int iModulo;
		int f = 9;
		Integer[] s = new Integer[9];

		for (int i = 0; i <= 8; i++) {
			s[i] = Integer.parseInt(String.valueOf(ie.charAt(i)));
		}

		for (int i = 0; i <= 7; i++) {
			d = s[i] * f;
			iSoma = iSoma + d;
			f = f - 1;
		}

		iModulo = iSoma % 11;

		if (iModulo > 1)
			iDigito = 11 - iModulo;
		else
			iDigito = 0;

		if (iDigito == s[8])
			return true;
		else
			return false;
	}

	/*
	 * IE prefixo PA
	 */
	private static boolean CheckIEPA(String ie) {
		// Nine digits that must begin with 15, then the shared rule: weights 9 down to 2, and a
		// remainder above 1 gives 11 minus it, otherwise 0.
		if (ie.length() != 9)
			return false;

		int d;
		int iSoma = 0;
		int iDigito;
		int iModulo;
		int f = 9;

		if (!"15".equals(ie.substring(0, 2)))
			return false;

		Integer[] s = new Integer[9];

		for (int i = 0; i <= 8; i++) {
			s[i] = Integer.parseInt(String.valueOf(ie.charAt(i)));
		}

		for (int i = 0; i <= 7; i++) {
			d = s[i] * f;
			iSoma = iSoma + d;
			f = f - 1;
		}

		iModulo = iSoma % 11;

		if (iModulo > 1)
			iDigito = 11 - iModulo;
		else
			iDigito = 0;

		if (iDigito == s[8])
			return true;
		else
			return false;
	}

	/*
	 * IE prefixo MS
	 */
	private static boolean CheckIEMS(String ie) {
		// Same as CheckIEPA, except that the first two digits must be 28.
		if (ie.length() != 9)
			return false;

		int d;
		int iSoma = 0;
		int iDigito;
		int iModulo;
		int f = 9;

		if (!"28".equals(ie.substring(0, 2)))
			return false;

		Integer[] s = new Integer[9];

		for (int i = 0; i <= 8; i++) {
			s[i] = Integer.parseInt(String.valueOf(ie.charAt(i)));
		}

		for (int i = 0; i <= 7; i++) {
			d = s[i] * f;
			iSoma = iSoma + d;
			f = f - 1;
		}

		iModulo = iSoma % 11;

		if (iModulo > 1)
			iDigito = 11 - iModulo;
		else
			iDigito = 0;

		if (iDigito == s[8])
			return true;
		else
			return false;
	}

	/*
	 * IE prefixo MT
	 */
	private static boolean CheckIEMT(String ie) {
		// Eleven digits. The first ten are weighted by the multiplicadores table, and index 10,
		// read up front into iNumero, is the check digit.
		if (ie.length() != 11)
			return false;

		int p;
		int p2;
		int iSoma = 0;
		int iDigito;
		int iModulo;
		int iNumero = Integer.parseInt(String.valueOf(ie.charAt(10)));
		Integer[] multiplicadores = { 3, 2, 9, 8, 7, 6, 5, 4, 3, 2 };

		for (int i = 0; i < 10; i++) {
			p = Integer.parseInt(String.valueOf(ie.charAt(i)));
			p2 = multiplicadores[i];
			p = p * p2;
			iSoma = iSoma + p;
		}

		iModulo = iSoma % 11;

		if (iModulo > 1)
			iDigito = 11 - iModulo;
		else
			iDigito = 0;

		if (iDigito == iNumero)
			return true;
		else
			return false;
	}

	/*
	 * IE prefixo MA
	 */
	private static boolean CheckIEMA(String ie) {
		if (ie.length() != 9)
			return false;

		int d;
		int iSoma = 0;
		int iDigito;
		int iModulo;
		int f = 9;

		Integer[] s = new Integer[9];

		for (int i = 0; i <= 8; i++) {
			s[i] = Integer.parseInt(String.valueOf(ie.charAt(i)));
		}

		for (int i = 0; i <= 7; i++) {
			d = s[i] * f;
			iSoma = iSoma + d;
			f = f - 1;
		}
		iModulo = iSoma % 11;

		if (iModulo > 1)
			iDigito = 11 - iModulo;
		else
			iDigito = 0;

		if (iDigito == s[8])
			return true;
		else
			return false;
	}

	/*
	 * IE prefixo GO
	 */
	private static boolean CheckIEGO(String ie) {
		// Nine digits starting with 10, 11 or 15. The first eight digits are also read as one
		// number, iIsencao, which can override the ordinary rule.
		if (ie.length() != 9)
			return false;

		int d;
		int iSoma = 0;
		int iDigito;
		int iModulo;
		String sNumero = ie.substring(0, 2);
		int f = 9;
		int iIsencao;

		if (!sNumero.equals("10") && !sNumero.equals("11") && !sNumero.equals("15"))
			return false;

		Integer[] s = new Integer[9];

		for (int i = 0; i <= 8; i++) {
			s[i] = Integer.parseInt(String.valueOf(ie.charAt(i)));
		}

		// Integer division by 10 already drops the check digit, so for 110944020 iIsencao is
		// 11094402; nine digits always fit in an int.
		iIsencao = (int) Math.floor(Integer.parseInt(ie) / 10);
		// This single eight-digit value passes with a final digit of 0 or 1, before any sum is
		// taken.
		if ((iIsencao == 11094402) && ((s[8] == 0) || (s[8] == 1)))
			return true;
		for (int i = 0; i <= 7; i++) {
			d = s[i] * f;
			iSoma = iSoma + d;
			f = f - 1;
		}

		iModulo = iSoma % 11;

		// Remainder 0 gives 0. Remainder 1 gives 1 when the first eight digits lie between
		// 10103105 and 10119997, and 0 otherwise. Any other remainder gives 11 minus it.
		if (iModulo != 0) {
			if (iModulo != 1)
				iDigito = 11 - iModulo;
			else if ((iIsencao >= 10103105) && (iIsencao <= 10119997))
				iDigito = 1;
			else
				iDigito = 0;
		} else
			iDigito = 0;

		if (iDigito == s[8])
			return true;
		else
			return false;
	}

	/*
	 * IE prefixo ES
	 */
	private static boolean CheckIEES(String ie) {
		if (ie.length() != 9)
			return false;

		int d;
		int iSoma = 0;
		int iDigito;
		int iModulo;
		int f = 9;

		Integer[] s = new Integer[9];
		for (int i = 0; i <= 8; i++) {
			s[i] = Integer.parseInt(String.valueOf(ie.charAt(i)));
		}

		for (int i = 0; i <= 7; i++) {
			d = s[i] * f;
			iSoma = iSoma + d;
			f = f - 1;
		}

		iModulo = iSoma % 11;

		if (iModulo > 1)
			iDigito = 11 - iModulo;
		else
			iDigito = 0;

		if (iDigito == s[8])
			return true;
		else
			return false;
	}

	/*
	 * IE prefixo DF
	 */
	private static boolean CheckIEDF(String ie) {
		// Thirteen digits with check digits at indices 11 and 12. The first sum weights indices 0
		// to 10 with 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2, the weight wrapping from 1 to 9.
		if (ie.length() != 13)
			return false;

		int d;
		int iSoma = 0;
		int iDigito;
		int iModulo;
		int p = 4;

		Integer[] s = new Integer[13];

		for (int i = 0; i <= 12; i++) {
			s[i] = Integer.parseInt(String.valueOf(ie.charAt(i)));
		}

		for (int i = 0; i <= 10; i++) {
			d = s[i] * p;
			iSoma = iSoma + d;
			p = p - 1;
			if (p == 1)
				p = 9;
		}

		iModulo = 11 - (iSoma % 11);

		if (iModulo >= 10)
			iDigito = 0;
		else
			iDigito = iModulo;

		if (iDigito != s[11])
			return false;

		iSoma = 0;
		// Starting at 5 makes indices 0 to 11, including the first check digit, take 5, 4, 3, 2
		// and then 9 down to 2.
		p = 5;

		for (int i = 0; i <= 11; i++) {
			d = s[i] * p;
			iSoma = iSoma + d;
			p = p - 1;
			if (p == 1)
				p = 9;
		}

		iModulo = 11 - (iSoma % 11);

		if (iModulo >= 10)
			iDigito = 0;
		else
			iDigito = iModulo;

		if (iDigito == s[12])
			return true;
		else
			return false;
	}

	/*
	 * IE prefixo CE
	 */
	private static boolean CheckIECE(String ie) {
		// Input longer than nine characters fails. Shorter input is left-padded with zeros to
		// nine, so 12345679 becomes 012345679 before the weights 9 down to 2 apply.
		if (ie.length() > 9)
			return false;
		else if (ie.length() < 9) {
			while (ie.length() <= 8) {
				ie = "0" + ie;
			}
		}

		int d;
		int iSoma = 0;
		int iDigito;
		int iModulo;
		int f = 9;

		Integer[] s = new Integer[9];

		for (int i = 0; i <= 8; i++) {
			s[i] = Integer.parseInt(String.valueOf(ie.charAt(i)));
		}

		for (int i = 0; i <= 7; i++) {
			d = s[i] * f;
			iSoma = iSoma + d;
			f = f - 1;
		}
		// 11 minus the remainder, with 10 and 11 becoming 0, must equal index 8.
		iModulo = 11 - (iSoma % 11);

		if (iModulo >= 10)
			iDigito = 0;
		else
			iDigito = iModulo;

		if (iDigito == s[8])
			return true;
		else
			return false;
	}

	/*
	 * IE prefixo BA
	 */
	private static boolean CheckIEBA(String ie) {
		// Nine digits whose second digit picks the modulus: 6, 7 or 9 selects 11, and anything
		// else selects 10.
		if (ie.length() != 9)
			return false;

		int iModulo = 0;
		int digitoBase = Integer.parseInt(String.valueOf(ie.charAt(1)));

		if ((digitoBase == 6) || (digitoBase == 7) || (digitoBase == 9))
			iModulo = 11;
		else
			iModulo = 10;

		Integer[] multiplicadores = { 8, 7, 6, 5, 4, 3, 2 };
		int iSoma = 0;
		int iDigito1;

		// The first computed digit uses weights 8 down to 2 over indices 0 to 6, but it is
		// compared with the last character, index 8.
		for (int i = 0; i < 7; i++) {
			int s1 = Integer.parseInt(String.valueOf(ie.charAt(i)));
			int s2 = multiplicadores[i];
			iSoma += s1 * s2;
		}
		int iResto = iSoma % iModulo;

		// Remainder 0, or remainder 1 under modulus 11, gives 0. Otherwise the digit is the
		// modulus minus the remainder, so under modulus 10 a remainder of 3 needs 7.
		if ((iResto == 0) || (iResto == 1 && iModulo == 11))
			iDigito1 = 0;
		else
			iDigito1 = iModulo - iResto;

		if (iDigito1 != Integer.parseInt(String.valueOf(ie.charAt(8))))
			return false;

		Integer[] multiplicadores2 = { 9, 8, 7, 6, 5, 4, 3, 2 };
		iSoma = 0;
		int iDigito2;

		// The second sum reuses indices 0 to 6 with weights 9 down to 3 and puts the digit
		// computed above in the eighth slot with weight 2. Its result is compared with index 7.
		for (int i = 0; i < 8; i++) {
			int s1 = 0;
			if (i == 7)
				s1 = iDigito1;
			else
				s1 = Integer.parseInt(String.valueOf(ie.charAt(i)));
			iSoma += s1 * multiplicadores2[i];
		}

		iResto = iSoma % iModulo;

		if ((iResto == 1 && iModulo == 11) || (iResto == 0))
			iDigito2 = 0;
		else
			iDigito2 = iModulo - iResto;

		if (iDigito2 != Integer.parseInt(String.valueOf(ie.charAt(7))))
			return false;

		return true;
	}

	/*
	 * IE prefixo AP
	 */
	private static boolean CheckIEAP(String ie) {
		// Nine digits. The seven digits at indices 1 to 7, read as one number, choose a starting
		// value for the sum and a fallback digit.
		if (ie.length() != 9)
			return false;

		int p;
		int d;
		int iDigito;
		int p1;
		int iNumero = Integer.parseInt(ie.substring(1, 8));
		p = 9;

		// 3000001 to 3017000 starts the sum at 5 with fallback 0; 3017001 to 3019022 starts it at
		// 9 with fallback 1; anything else starts at 0 with fallback 0.
		if ((iNumero >= 3000001) && (iNumero <= 3017000)) {
			p1 = 5;
			iDigito = 0;
		} else if ((iNumero >= 3017001) && (iNumero <= 3019022)) {
			p1 = 9;
			iDigito = 1;
		} else {
			p1 = 0;
			iDigito = 0;
		}

		for (int i = 0; i <= 7; i++) {
			d = Integer.parseInt(String.valueOf(ie.charAt(i)));
			p1 += d * p;
			p = p - 1;
		}

		// p is reused here as 11 minus the remainder, so it ranges from 1 to 11.
		p = 11 - (p1 % 11);

		// com resultado 11 o dígito mantém o valor definido pela faixa
		if (p == 10)
			iDigito = 0;
		else if (p != 11)
			iDigito = p;

		if (iDigito == Integer.parseInt(String.valueOf(ie.charAt(8))))
			return true;
		else
			return false;
	}

	/*
	 * IE prefixo AM
	 */
	private static boolean CheckIEAM(String ie) {
		// Nine digits weighted 9 down to 2 over indices 0 to 7, compared with index 8.
		if (ie.length() != 9)
			return false;

		int iSoma = 0;
		int iDigito;
		int p = 9;

		for (int i = 0; i <= 7; i++) {
			iSoma = iSoma + Integer.parseInt(String.valueOf(ie.charAt(i))) * p;
			p = p - 1;
		}
		// A sum below 11 is used directly as 11 minus the sum, so a sum of 5 needs check digit 6.
		// Larger sums use the remainder, with 0 or 1 giving 0.
		if (iSoma < 11)
			iDigito = 11 - iSoma;
		else {
			iSoma = iSoma % 11;
			if (iSoma <= 1)
				iDigito = 0;
			else
				iDigito = 11 - iSoma;
		}

		if (iDigito == Integer.parseInt(String.valueOf(ie.charAt(8))))
			return true;
		else
			return false;
	}

	/*
	 * IE prefixo AL
	 */
	private static boolean CheckIEAL(String ie) {
		// Nine digits weighted 9 down to 2. The sum times 10, taken modulo 11, is the check digit,
		// with 10 becoming 0.
		if (ie.length() != 9)
			return false;

		int iSoma = 0;
		int iDigito;
		int iModulo;
		int p = 9;

		for (int i = 0; i <= 7; i++) {
			iSoma = iSoma + Integer.parseInt(String.valueOf(ie.charAt(i))) * p;
			p = p - 1;
		}
		iSoma = iSoma * 10;
		// iSoma / 11 is integer division, so this equals iSoma % 11 for these non-negative sums.
		// For example, a sum of 100 gives 1000 - 90 × 11 = 10, hence 0.
		iModulo = (int) (iSoma - Math.floor(iSoma / 11) * 11);

		if (iModulo == 10)
			iDigito = 0;
		else
			iDigito = iModulo;

		if (iDigito == Integer.parseInt(String.valueOf(ie.charAt(8))))
			return true;
		else
			return false;
	}

	/*
	 * IE prefixo AC
	 */
	private static boolean CheckIEAC(String ie) {
		// Thirteen digits checked twice, with the same weight cycles as CheckIEDF: 4, 3, 2, 9 down
		// to 2 over indices 0 to 10, then 5, 4, 3, 2, 9 down to 2 over indices 0 to 11.
		if (ie.length() != 13)
			return false;

		int d;
		int iSoma = 0;
		int iDigito;
		int p = 4;

		for (int i = 0; i <= 10; i++) {
			d = Integer.parseInt(String.valueOf(ie.charAt(i)));
			iSoma = iSoma + d * p;
			p = p - 1;
			if (p == 1) {
				p = 9;
			}
		}

		iDigito = 11 - (iSoma % 11);

		if (iDigito >= 10)
			iDigito = 0;
		// Comparing the string forms of the computed digit and the character gives the same result
		// as comparing numbers, since the digit is always 0 to 9 here.
		if (!String.valueOf(iDigito).equals(String.valueOf(ie.charAt(11))))
			return false;

		p = 5;
		iSoma = 0;

		for (int i = 0; i <= 11; i++) {
			d = Integer.parseInt(String.valueOf(ie.charAt(i)));
			iSoma = iSoma + d * p;
			p = p - 1;
			if (p == 1)
				p = 9;
		}

		iDigito = 11 - (iSoma % 11);

		if (iDigito >= 10)
			iDigito = 0;
		if (String.valueOf(iDigito).equals(String.valueOf(ie.charAt(12))))
			return true;
		else
			return false;
	}

	/*
	 * IE prefixo MG
	 */
	private static boolean CheckIEMG(String ie) {
		// Values beginning with PR or ISENT are accepted before any length check. Other input must
		// have thirteen digits, with check digits at indices 11 and 12.
		if ("PR".equals(ie.substring(0, 2)))
			return true;
		if ("ISENT".equals(ie.substring(0, 5)))
			return true;
		if (ie.length() != 13)
			return false;

		int iSoma = 0;
		String iDigito1;
		String iDigito2;
		iDigito1 = ie.substring(11, 12);
		iDigito2 = ie.substring(12, 13);

		// CALCULO PARA O DIGITO1 DE VALIDACAO -----------------------
		char[] ieAux = (ie.substring(0, 3) + "0" + ie.substring(3, 11)).toCharArray();
		int d;
		int p = 1;
		// The first eleven digits, with a 0 inserted after the third, form twelve characters.
		// Scanning from the right, the weights alternate 2, 1, 2, 1, because p resets to 0 after
		// each 2.
		for (int i = 11; i >= 0; i--) {
			p += 1;
			d = Integer.parseInt(String.valueOf(ieAux[i])) * p;
			// A product of 10 or more is replaced by its digit sum; for example, 7 × 2 = 14
			// becomes 5.
			if (d >= 10)
				d = d - 9;
			iSoma = iSoma + d;
			if (p == 2)
				p = 0;
		}

		// The check digit is 10 minus the last decimal digit of the sum, with 0 kept as 0: a sum
		// of 47 needs 3, and a sum of 50 needs 0.
		int iDigito = iSoma % 10;
		iDigito = 10 - (iDigito == 0 ? 10 : iDigito);

		if (iDigito != Integer.parseInt(iDigito1))
			return false;

		// CALCULO PARA O DIGITO2 DE VALIDACAO -----------------------
		ieAux = ie.toCharArray();
		p = 1;
		iSoma = 0;
		// The second pass reads the original twelve digits, including the first check digit. From
		// the right, the weights climb 2 to 11 over indices 11 to 2, then wrap so indices 1 and 0
		// get 2 and 3.
		for (int i = 11; i >= 0; i--) {
			p += 1;
			if (p == 12)
				p = 2;
			iSoma += Integer.parseInt(String.valueOf(ieAux[i])) * p;
		}

		p = iSoma % 11;
		// Remainders 0 and 1 are mapped to 11 so that 11 minus it gives 0; any other remainder
		// gives 11 minus itself.
		p = (p == 0 || p == 1 ? 11 : p);
		p = 11 - p;

		if (p == Integer.parseInt(iDigito2))
			return true;
		else
			return false;
	}

	/**
	 * Valida a Inscrição Estadual de acordo com o Estado. Antes de validar remove
	 * todos os . (pontos), / (barras) e os - (hifens) da Ie
	 * 
	 * <br/>
	 * <br/>
	 * <b> UF suportadas: <b/> <br/>
	 * MG, AC, AL, AM, AP, BA, CE, DF, ES, GO, MA, MT, MS, PA, PB, PR, PE, PI, RJ,
	 * RN, RS, RO, RR, SC, SP, SE, TO
	 * 
	 * @param ie     O parâmetro representa a Inscrição Estadual a ser validada.
	 * @param estado O parâmetro representa o estado da inscrição estadual.
	 * @return Este método devolve true se o parâmetro for um Inscrição Estadual
	 *         válido.
	 */
	public static boolean isValidIE(String ie, final String estado) {
		// Stripping uses the same quoted-dot pattern as the CPF and CNPJ methods, so every checker
		// receives the value without separators.
		ie = ie.replaceAll(Pattern.quote("."), "").replaceAll("/", "").replaceAll("-", "");
		// Prints the stripped value to standard output on every call.
		System.out.println("IE a validar: " + ie);
		// The exact, case-sensitive text ISENTO passes for any state before the state code is
		// looked at.
		if ("ISENTO".equals(ie))
			return true;
		// State codes match case-insensitively. A null state matches none of them, since
		// equalsIgnoreCase returns false for a null argument.
		if ("MG".equalsIgnoreCase(estado))
			return Validar.CheckIEMG(ie);
		if ("AC".equalsIgnoreCase(estado))
			return Validar.CheckIEAC(ie);
		if ("AL".equalsIgnoreCase(estado))
			return Validar.CheckIEAL(ie);
		if ("AM".equalsIgnoreCase(estado))
			return Validar.CheckIEAM(ie);
		if ("AP".equalsIgnoreCase(estado))
			return Validar.CheckIEAP(ie);
		if ("BA".equalsIgnoreCase(estado))
			return Validar.CheckIEBA(ie);
		if ("CE".equalsIgnoreCase(estado))
			return Validar.CheckIECE(ie);
		if ("DF".equalsIgnoreCase(estado))
			return Validar.CheckIEDF(ie);
		if ("ES".equalsIgnoreCase(estado))
			return Validar.CheckIEES(ie);
		if ("GO".equalsIgnoreCase(estado))
			return Validar.CheckIEGO(ie);
		if ("MA".equalsIgnoreCase(estado))
			return Validar.CheckIEMA(ie);
		if ("MT".equalsIgnoreCase(estado))
			return Validar.CheckIEMT(ie);
		if ("MS".equalsIgnoreCase(estado))
			return Validar.CheckIEMS(ie);
		if ("PA".equalsIgnoreCase(estado))
			return Validar.CheckIEPA(ie);
		if ("PB".equalsIgnoreCase(estado))
			return Validar.CheckIEPB(ie);
		if ("PR".equalsIgnoreCase(estado))
			return Validar.CheckIEPR(ie);
		// For PE, RO and TO, the two formats require different lengths (9 and 14, 14 and 9, 9 and
		// 11), so at most one checker of each pair can return true.
		if ("PE".equalsIgnoreCase(estado))
			return Validar.CheckIEPE(ie) || Validar.CheckIEPEantigo(ie);
		if ("PI".equalsIgnoreCase(estado))
			return Validar.CheckIEPI(ie);
		if ("RJ".equalsIgnoreCase(estado))
			return Validar.CheckIERJ(ie);
		if ("RN".equalsIgnoreCase(estado))
			return Validar.CheckIERN(ie);
		if ("RS".equalsIgnoreCase(estado))
			return Validar.CheckIERS(ie);
		if ("RO".equalsIgnoreCase(estado))
			return Validar.CheckIERO(ie) || Validar.CheckIEROantigo(ie);
		if ("RR".equalsIgnoreCase(estado))
			return Validar.CheckIERR(ie);
		if ("SC".equalsIgnoreCase(estado))
			return Validar.CheckIESC(ie);
		if ("SP".equalsIgnoreCase(estado))
			return Validar.CheckIESP(ie);
		if ("SE".equalsIgnoreCase(estado))
			return Validar.CheckIESE(ie);
		if ("TO".equalsIgnoreCase(estado))
			return Validar.CheckIETO(ie) || Validar.CheckIETOantigo(ie);

		// An unrecognised state code returns false.
		return false;
	}

}
