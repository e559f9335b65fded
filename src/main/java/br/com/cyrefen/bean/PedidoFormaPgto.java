/*
 * Maps one payment-method line of an order to SQLite, with the DDL, a trigger that requires the
 * parent order, and a trigger that deletes the lines when their order is deleted. Column values
 * live in one ContentValues map, which setters fill and getters read. The class is Parcelable: it
 * writes the map as a nested Parcelable and reads it back through the Parcel constructor that
 * CREATOR calls.
 */
package br.com.cyrefen.bean;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

public class PedidoFormaPgto implements Parcelable{

	public static String TABELA = "TTPEDIDOFORMAPGTO";

	public static String CDPEDIDOFORMAPGTO = "CDPEDIDOFORMAPGTO";
	public static String CDPEDIDO = "CDPEDIDO";
	public static String FGFORMAPAG = "FGFORMAPAG";
	public static String MNVALOR = "MNVALOR"; 

	/**
	 * Codes stored in FGFORMAPAG, from 1 to 11. The column has no CHECK, so any integer is
	 * accepted.
	 */
	public static final int FGFORMAPGTO_DUPLICATA = 1;
	public static final int FGFORMAPGTO_CHEQUE = 2;
	public static final int FGFORMAPGTO_CARTEIRA = 3;
	public static final int FGFORMAPGTO_CREDITOCC = 4;
	public static final int FGFORMAPGTO_CHQTERCEIROS = 5;
	public static final int FGFORMAPGTO_ENCDECONTAS = 6;
	public static final int FGFORMAPGTO_DINHEIRO = 7;
	public static final int FGFORMAPGTO_CARTAODEBITO = 8;
	public static final int FGFORMAPGTO_CARTAOCREDITO = 9;
	public static final int FGFORMAPGTO_VALE = 10;
	public static final int FGFORMAPGTO_PIX = 11;
	
	public static final String CRIAR_TABELA = "CREATE TABLE IF NOT EXISTS " + TABELA + " ("
			+ CDPEDIDOFORMAPGTO + " INTEGER PRIMARY KEY NOT NULL, "
			+ CDPEDIDO + " INTEGER NOT NULL,"
			+ FGFORMAPAG + " INTEGER, " + MNVALOR + " NUMERIC(12,4), "
			+ "FOREIGN KEY(" + CDPEDIDO + ") REFERENCES " + Pedido.TABELA + "(" + Pedido.CDPEDIDO + "));";

	/**
	 * Before each insert, aborts with the message when NEW.CDPEDIDO has no matching order row. A
	 * NULL CDPEDIDO aborts too, because the lookup matches nothing.
	 */
	public final static String TRIGGER_CDPEDIDO_FK = "CREATE TRIGGER IF NOT EXISTS "
			+ TABELA + "_CDPEDIDO_FK" + " BEFORE INSERT ON " + TABELA
			+ " BEGIN SELECT CASE WHEN ((SELECT " + Pedido.TABELA
			+ ".CDPEDIDO FROM " + Pedido.TABELA
			+ " WHERE "+Pedido.TABELA+".CDPEDIDO = NEW.CDPEDIDO) IS NULL)"
			+ " THEN RAISE(ABORT, 'Não foi encontrado um pedido para esta forma de pagamento') END; END;";
	
	/**
	 * Fires before each deleted order row. For example, deleting order 42 first removes every
	 * TTPEDIDOFORMAPGTO row with CDPEDIDO 42, so the order table's delete leaves no orphaned
	 * payment lines.
	 */
	public final static String TRIGGER_DELETE_ON_PEDIDO = "CREATE TRIGGER IF NOT EXISTS "
			+ "TRIGGER_DELETE_ON_PEDIDO" + " BEFORE DELETE ON " + Pedido.TABELA + " FOR EACH ROW"
			+ " BEGIN DELETE FROM " + TABELA + " WHERE " + TABELA + "." + CDPEDIDO + " = OLD." + CDPEDIDO +";"
			+ "  END;";

	private ContentValues values = null;

	public PedidoFormaPgto() {
		values = new ContentValues();
	}

	/**
	 * Reads the map with ContentValues' class loader, in the same position writeToParcel wrote it.
	 */
	protected PedidoFormaPgto(Parcel in) {
		values = in.readParcelable(ContentValues.class.getClassLoader());
	}

	/**
	 * Android uses this factory to rebuild instances and arrays when unparcelling.
	 */
	public static final Creator<PedidoFormaPgto> CREATOR = new Creator<PedidoFormaPgto>() {
		@Override
		public PedidoFormaPgto createFromParcel(Parcel in) {
			return new PedidoFormaPgto(in);
		}

		@Override
		public PedidoFormaPgto[] newArray(int size) {
			return new PedidoFormaPgto[size];
		}
	};

	public ContentValues getAsContentValues() {
		return values;
	}

	/**
	 * Returns the same live map as getAsContentValues.
	 */
	public ContentValues getValues() {
		return values;
	}

	/**
	 * Stores the given map by reference. Passing null makes every later getter and setter throw
	 * NullPointerException.
	 */
	public void setValues(ContentValues values) {
		this.values = values;
	}

	/**
	 * Unboxes the stored Integer, so it throws NullPointerException if the key is absent. The
	 * other getters behave the same way.
	 */
	public int getCpedidoformapgto() {
		return values.getAsInteger(CDPEDIDOFORMAPGTO);
	}

	public void setCdpedidoformapgto(int cdpedidoformapgto) {
		values.put(CDPEDIDOFORMAPGTO, cdpedidoformapgto);
	}

	public int getCdpedido() {
		return values.getAsInteger(CDPEDIDO);
	}

	public void setCdpedido(int cdpedido) {
		values.put(CDPEDIDO, cdpedido);
	}

	public int getFgformapag() {
		return values.getAsInteger(FGFORMAPAG);
	}

	public void setFgformapag(int fgformapag) {
		values.put(FGFORMAPAG, fgformapag);
	}

	public double getMnvalor() {
		return values.getAsDouble(MNVALOR);
	}

	public void setMnvalor(double mnvalor) {
		values.put(MNVALOR, mnvalor);
	}

	/**
	 * Returns 0 because no file descriptors are written to the parcel.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// must mirror readParcelable in the Parcel constructor
		dest.writeParcelable(values, flags);
	}

}
